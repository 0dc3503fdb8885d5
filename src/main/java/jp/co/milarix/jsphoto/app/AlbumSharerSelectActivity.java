/*
 * Lets the user pick share destinations for an album and passes the choice to
 * AlbumShareExecuteActivity. The album's session key, name, message and media list arrive as
 * intent extras in loadInformation, and onSaveInstanceState and onRestoreInstanceState carry them
 * across recreation. The list shows the rows from getFixedCursor merged with cached
 * account-history rows filtered by the search box. refresh asks the share service to reload
 * accounts in the background and then swaps in a fresh merged cursor. The sharing menu action
 * opens a confirmation dialog whose OK button starts the execute screen for a result; an OK result
 * closes this screen with OK as well.
 */
package jp.co.milarix.jsphoto.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.DialogHelper;
import jp.co.milarix.jssharelib.v6.IJsShareService;
import jp.co.milarix.jssharelib.v6.model.MediaInfo;
import jp.co.milarix.jssharelib.v6.net.cache.db.CCachedShareAccountsHistories;
import jp.co.milarix.jssharelib.v6.provider.JorlleShareProvider;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;

/**
 * アルバム共有先選択リスト画面表示処理
 */
public class AlbumSharerSelectActivity extends AbstractAlbumSharerActivity {
	/**
	 * vendor intent request code : EXTERNAL SHARE EXECUTE
	 */
	private static final int REQUEST_SHARE = 1;
	
	/**
	 * Intent key : session key
	 */
	public static final String EXTRA_SESSION_KEY = AlbumSharerSelectActivity.class.getName().concat(".EXTRA_SESSION_KEY");
	/**
	 * Intent key : Album name
	 */
	public static final String EXTRA_ALBUM_NAME = AlbumSharerSelectActivity.class.getName().concat(".EXTRA_ALBUM_NAME"); 
	/**
	 * Intent key : Album message
	 */
	public static final String EXTRA_ALBUM_MESSAGE = AlbumSharerSelectActivity.class.getName().concat(".EXTRA_ALBUM_MESSAGE"); 
	/**
	 * Intent key : Media list
	 */
	public static final String EXTRA_MEDIA_LIST = AlbumSharerSelectActivity.class.getName().concat(".EXTRA_MEDIA_LIST"); 

	/**
	 * セッションキー
	 */
	private Long mSessionKey = null;
	/**
	 * アルバム名
	 */
	private String mAlbumName = null;
	/**
	 * アルバム投稿メッセージ
	 */
	private String mAlbumMessage = null;
	/**
	 * メディアデータリスト
	 */
	private ArrayList<MediaInfo> mMediaEntry = new ArrayList<MediaInfo>();
	
	
	/* (non-Javadoc)
	 * @see jp.co.milarix.jsphoto.app.AbstractAlbumSharerActivity#getCursorProjection()
	 */
	@Override
	protected String[] getCursorProjection() {
		// Same projection that queryAccountsHistories requests from the provider, so the history
		// rows carry exactly these columns.
		return CCachedShareAccountsHistories.PROJECTION;
	}
	
	/* (non-Javadoc)
	 * @see jp.co.milarix.jsphoto.app.AbstractAlbumSharerActivity#getColumnNameForId()
	 */
	@Override
	protected String getColumnNameForId() {
		return "_id";
	}
	
	/* (non-Javadoc)
	 * @see jp.co.milarix.jsphoto.app.AbstractAlbumSharerActivity#getColumnNameForName()
	 */
	@Override
	protected String getColumnNameForName() {
		// nickname is also the column that queryAccountsHistories filters with LIKE and sorts by,
		// so the name shown and the search key are the same field.
		return "nickname";
	}
	
	/**
	 * QueryCursorの生成
	 * @return
	 */
	private Cursor getSearchCursor() {
		// The search text is read at call time, so every rebuild reflects what is typed in the box
		// right now.
		EditText txtSearch = (EditText)findViewById(R.id.txtSearch);
		
		// The fixed rows always come first and the history rows follow them; when changeCursor
		// replaces this MergeCursor, closing it closes both cursors inside it.
		Cursor fc = getFixedCursor();
		Cursor dc = queryAccountsHistories(this, txtSearch.getText().toString());
		return new MergeCursor(new Cursor[] { fc, dc });
	}

	/* (non-Javadoc)
	 * @see jp.co.milarix.jsphoto.app.AbstractAlbumSharerActivity#loadInformation()
	 */
	@Override
	protected void loadInformation() {

		// Starts from an empty media list so that calling this again does not add the intent's
		// items twice; fields whose extras are absent keep their current values (null on a first
		// run).
		mMediaEntry.clear();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Each extra is read only if its key is present; getLong returns 0 for a missing key,
			// so the check keeps mSessionKey null instead of turning it into 0.
			if(extras.containsKey(EXTRA_SESSION_KEY)) 
				mSessionKey	= extras.getLong(EXTRA_SESSION_KEY);
			if(extras.containsKey(EXTRA_ALBUM_NAME)) 
				mAlbumName = extras.getString(EXTRA_ALBUM_NAME);
			if(extras.containsKey(EXTRA_ALBUM_MESSAGE)) 
				mAlbumMessage = extras.getString(EXTRA_ALBUM_MESSAGE);
			if(extras.containsKey(EXTRA_MEDIA_LIST)) {
				ArrayList<MediaInfo> medias = extras.getParcelableArrayList(EXTRA_MEDIA_LIST);
				mMediaEntry.clear();
				mMediaEntry.addAll(medias);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sharer_selector, menu);
		super.onCreateOptionsMenu(menu);
		// Returns true no matter what the superclass returns, so the inflated menu is always
		// shown.
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both handled items report true; any other item defers to the superclass.
		boolean bResult = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// While the soft keyboard is shown, a Home press only hides it; the screen closes only
			// on a press made while the keyboard is hidden.
			if (mShowKeyboard) {
				View v = getCurrentFocus();
				if (v != null) {
					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					// hideSoftInputFromWindow needs a window token, taken from the focused view;
					// with no focused view the press does nothing at all.
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			} else
				finish();
			break;
		case R.id.action_sharing:
			// Same keyboard-first rule as Home: sharing proceeds only on a press made while the
			// keyboard is hidden.
			if (mShowKeyboard) {
				View v = getCurrentFocus();
				if (v != null) {
					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			} else {
				ArrayList<Intent> intents = getExternalIntent();
				ArrayList<String> accounts = getShareAccounts();
				// Either list being non-empty is enough; for example zero selected accounts but
				// one external intent still opens the dialog.
				if (intents.size()>0 || accounts.size()>0) {
					//ダイアログ表示
					showShareDialog(intents, accounts); 
				} else {
					// With neither external intents nor accounts selected, a long toast explains
					// this instead of opening the dialog.
					Toast.makeText(
									getApplicationContext(), 
									getString(R.string.share_sharer_selector_error_unselected), 
									Toast.LENGTH_LONG
									).show();
				}
			}
			break;
		default:
			bResult = super.onOptionsItemSelected(item);
			break;
		}
		return bResult;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Keys are prefixed with the runtime class's simple name; a null key or an empty name or
		// message is not written, and restore then treats the missing key as null.
		final String PREFIX = getClass().getSimpleName();
		if(mSessionKey != null) outState.putLong(PREFIX + ".mSessionKey", mSessionKey);
		if(!TextUtils.isEmpty(mAlbumName)) outState.putString(PREFIX + ".mAlbumName", mAlbumName);
		if(!TextUtils.isEmpty(mAlbumMessage)) outState.putString(PREFIX + ".mAlbumMessage", mAlbumMessage);
		if(mMediaEntry != null) outState.putParcelableArrayList(PREFIX + ".mMediaEntry", mMediaEntry);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		final String PREFIX = getClass().getSimpleName();
		// Every field is overwritten: a missing key resets it to null, so a saved session key of 0
		// comes back as 0, while an empty album name comes back as null.
		mSessionKey	= (savedInstanceState != null && savedInstanceState.containsKey(PREFIX + ".mSessionKey")) ? savedInstanceState.getLong(PREFIX + ".mSessionKey") : null;
		mAlbumName	= (savedInstanceState != null && savedInstanceState.containsKey(PREFIX + ".mAlbumName")) ? savedInstanceState.getString(PREFIX + ".mAlbumName") : null;
		mAlbumMessage	= (savedInstanceState != null && savedInstanceState.containsKey(PREFIX + ".mAlbumMessage")) ? savedInstanceState.getString(PREFIX + ".mAlbumMessage") : null;
		// Without a saved list the media list ends up empty, whether it existed before or has to
		// be created.
		if(savedInstanceState != null && savedInstanceState.containsKey(PREFIX + ".mMediaEntry")) {
			ArrayList<MediaInfo> medias = savedInstanceState.getParcelableArrayList(PREFIX + ".mMediaEntry");
			mMediaEntry.clear();
			mMediaEntry.addAll(medias);
		} else if(mMediaEntry == null) mMediaEntry = new ArrayList<MediaInfo>();
		else mMediaEntry.clear();
	}
	
	/* (non-Javadoc)
	 * @see jp.co.milarix.jsphoto.app.AbstractAlbumSharerActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SHARE:
			// Only an OK result from the execute screen is acted on; a cancel leaves this screen
			// open so the user can change the selection.
			if (resultCode == RESULT_OK) {
				// Passes OK on to whoever started this screen before closing it.
				setResult(RESULT_OK);
				finish();
			}
			break;
		default:
			break;
		}
		
		// super runs for every request code, including REQUEST_SHARE, so the base class still sees
		// the result.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/* (non-Javadoc)
	 * @see jp.co.milarix.jsphoto.app.AbstractAlbumSharerActivity#initCustom()
	 */
	@Override
	protected void initCustom() {
		// Until search or refresh runs, the list holds only the getFixedCursor rows, with no
		// history rows.
		ListAdapter adapter = new ListAdapter(this, getFixedCursor(), true);
		ListView lv = (ListView)findViewById(R.id.list);
		lv.setAdapter(adapter);
		
		ImageButton btnSearch = (ImageButton)findViewById(R.id.btnSearch);
		// The search button is the only trigger for filtering; typing in the box does not re-query
		// on its own.
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see jp.co.milarix.jsphoto.app.AbstractAlbumSharerActivity#refresh()
	 */
	@Override
	protected void refresh() {
		// The remote call runs off the UI thread; onPostExecute rebuilds the list on the UI
		// thread.
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean result = false;
				// If the service is not available or the remote call throws, the result stays
				// false.
				IJsShareService service = ((JsPhotoApplication)getApplication()).getJsShareService();
				if (service != null) {
					try {
						service.refreshShareAccount();
						result = true;
					} catch (RemoteException e) {
						result = false;
					}
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				
				// The result is not checked, so the list is rebuilt even after a failed reload and
				// shows whatever history is cached; the null and type checks skip the rebuild when
				// the list or its CursorAdapter is absent.
				ListView lv = (ListView)findViewById(R.id.list);
				android.widget.ListAdapter adapter = (lv == null) ? null : lv.getAdapter();
				if (adapter != null && adapter instanceof CursorAdapter) {
					((CursorAdapter)adapter).changeCursor(getSearchCursor());
				}
			}
		};
		task.execute();
	}
	
	/**
	 * 検索
	 */
	private void search() {
		ListView lv = (ListView)findViewById(R.id.list);
		android.widget.ListAdapter adapter = (lv == null) ? null : lv.getAdapter();
		
		if (adapter != null && adapter instanceof CursorAdapter) {
			// Unlike refresh, a search clears the selected ids before swapping the cursor.
			clearSelectedIds();
			((CursorAdapter)adapter).changeCursor(getSearchCursor());
		}
	}
	
	/**
	 * アカウント情報の問い合わせ
	 * @param context -- Application/Activity Context
	 * @param keyword 
	 *
	 * @return cursor
	 */
	private Cursor queryAccountsHistories(Context context, String keyword) {
		// 問い合わせ
		String selection = "nickname like ? escape '$'";
		// The keyword is wrapped in % for a substring match, and an empty keyword becomes "%"
		// alone, which matches every nickname; for example "ta" becomes "%ta%" and matches both
		// "Kanta" and "taro". The keyword itself is not escaped, so a typed % or _ acts as a
		// wildcard. Rows come sorted by nickname.
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(JorlleShareProvider.getUriFor(context, "extsv_cached_share_accounts_histories"), 
				CCachedShareAccountsHistories.PROJECTION, 
				selection, 
				new String[] { TextUtils.isEmpty(keyword) ? "%" : "%" + keyword + "%" },  
				"nickname"
				);
		return cursor;
	}
	
	/**
	 * シェア先選択ダイアログ表示
	 * @param intents
	 * @param accounts
	 */
	private void showShareDialog(final ArrayList<Intent> intents, final ArrayList<String> accounts) {
		DialogHelper dh = new DialogHelper(this, R.layout.simple_alertdialog_yesno);
		// "[0]" in the message text is replaced with the album name; Cancel has no listener and
		// only closes the dialog.
		dh.setTitle(getString(R.string.share_album_shared_title_album_share))
		.setMessage(getString(R.string.share_album_shared_message_album_share).replace("[0]",  mAlbumName != null ? mAlbumName : ""))
		.setMessageGravity(Gravity.LEFT)
		.setNegativeButton(android.R.string.cancel, null)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The album data and both destination lists chosen when the dialog opened go to
				// the execute screen, which is started for a result so onActivityResult can close
				// this screen after a successful share.
				Intent i = new Intent(AlbumSharerSelectActivity.this, AlbumShareExecuteActivity.class);
				i.putExtra(AlbumShareExecuteActivity.EXTRA_SESSION_KEY, mSessionKey);
				i.putExtra(AlbumShareExecuteActivity.EXTRA_ALBUM_NAME, mAlbumName);
				i.putExtra(AlbumShareExecuteActivity.EXTRA_ALBUM_MESSAGE, mAlbumMessage);
				i.putExtra(AlbumShareExecuteActivity.EXTRA_MEDIA_LIST, mMediaEntry);
				i.putExtra(AlbumShareExecuteActivity.EXTRA_EXTERNAL_INTENT, intents);
				i.putExtra(AlbumShareExecuteActivity.EXTRA_SHARE_ACCOUNTS, accounts);
				startActivityForResult(i, REQUEST_SHARE);
			}
		})
		.show();
	}
	
}
