/*
 * Lets the user pick who to add as sharers of an album from a list that joins fixed rows with past
 * share accounts not yet sharing this album, filtered by a nickname search. The album id comes
 * from an intent extra and is kept across recreation. Confirming looks up the album, then starts
 * AlbumShareExecuteActivity with the chosen external intents and accounts; a RESULT_OK from it
 * closes this screen too. refresh asks the share service in the background to refresh its accounts
 * and then swaps in a new cursor.
 */
package jp.co.milarix.jsphoto.app;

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
import android.view.MenuInflater;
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
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.net.cache.db.CCachedShareAccountsHistories;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Album;
import jp.co.milarix.jssharelib.v6.provider.JorlleShareProvider;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;

/**
 * 共有ユーザ追加画面
 */
public class AlbumSharerAddActivity extends AbstractAlbumSharerActivity {
	
	/**
	 * Intent extra holding the album id as a long.
	 */
	public static final String EXTRA_ALBUM_ID = AlbumSharerAddActivity.class.getName() + ".EXTRA_ALBUM_ID";
	private Long mAlbumId = null;
	/**
	 * Request code matched in onActivityResult when the execute screen returns.
	 */
	private final static int REQUEST_SHARE = 1;
	
	/**
	 * Supplies the history table's projection, with nickname as the name column and _id as the id
	 * column.
	 */
	@Override
	protected String[] getCursorProjection() {
		return CCachedShareAccountsHistories.PROJECTION;
	}

	@Override
	protected String getColumnNameForName() {
		return "nickname";
	}

	@Override
	protected String getColumnNameForId() {
		return "_id";
	}
	
	/**
	 * 共有先選択カーソルを取得
	 * @return 共有先選択カーソル
	 */
	private Cursor getSearchCursor() {
		// Fixed rows come first, followed by the history rows.
		EditText txtSearch = (EditText) findViewById(R.id.txtSearch);
		Cursor fc = getFixedCursor();
		Cursor dc = queryAccountsHistories(this, mAlbumId, txtSearch.getText().toString());		// null になる場合がある
		// MergeCursor skips a null entry, so with no album id only the fixed rows appear.
		return new MergeCursor(new Cursor[] { fc, dc });
	}
	
	/**
	 * アルバムデータの読み込み（情報とメディア）
	 */
	protected void loadInformation() {
		// アルバムIDを取得
		Bundle bundle = getIntent().getExtras();
		// There is no default, so mAlbumId stays null when the extra is absent, and the history
		// query then returns null.
		if (null != bundle && bundle.containsKey(EXTRA_ALBUM_ID)) {
			mAlbumId = bundle.getLong(EXTRA_ALBUM_ID);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Set up action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sharer_selector, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The keyboard is hidden through the focused view; if nothing has focus, the press
			// does nothing.
			if (mShowKeyboard) {
				View v = getCurrentFocus();
				if (v != null) {
					InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			} else {
				finish();
			}
			break;
		case R.id.action_sharing:
			if (mShowKeyboard) {
				View v = getCurrentFocus();
				if (v != null) {
					InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			} else {
				ArrayList<Intent> intents = getExternalIntent();
				ArrayList<String> accounts = getShareAccounts();
				// At least one external intent or one account must be selected before the dialog
				// is shown.
				if (intents.size() <= 0 && accounts.size() <= 0) {
					// ChooserIntentもShareAccountも選択されていない場合
					Toast.makeText(getApplicationContext(), getString(R.string.share_sharer_selector_error_unselected), Toast.LENGTH_LONG).show();
				} else {
					// 共有先に追加（共有する）するための追加ダイアログを表示
					showShareDialog(intents, accounts);
				}
			}
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String clsName = this.getClass().getSimpleName();
		
		// アルバムID
		if (null != mAlbumId) {
			// Uses the same class-name prefixed key as onRestoreInstanceState.
			outState.putLong(clsName + ".mAlbumId", mAlbumId);
		}
	}

	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String clsName = this.getClass().getSimpleName();
		
		// アルバムID
		this.mAlbumId = (null == savedInstanceState || !savedInstanceState.containsKey(clsName + ".mAlbumId")? null : savedInstanceState.getLong(clsName + ".mAlbumId"));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SHARE:
			// Only a successful return from the execute screen closes this one; a cancel leaves
			// the selection open.
			if (resultCode == RESULT_OK) {
				// アルバム共有先 指定から戻ってきたとき
				finish();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Activity固有の独自の初期化処理を行う
	 */
	@Override
	protected void initCustom() {
		// The list starts with only the fixed rows; history rows appear after a search or a
		// refresh.
		ListAdapter adapter = new ListAdapter(this, getFixedCursor(), true);
		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		
		ImageButton btnSearch = (ImageButton) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				search();
			}
		});
	}
	
	/**
	 * 共有アカウント情報を更新し、リストを再表示する。
	 */
	@Override
	protected void refresh() {
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// With no service the result is false, but onPostExecute reloads the list whatever
				// the result.
				IJsShareService service = ((JsPhotoApplication)getApplication()).getJsShareService();
				if (null == service) {
					return false;
				}
				try {
					service.refreshShareAccount();
					return true;
				} catch (RemoteException e) {
					return false;
				}
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				
				ListView lv = (ListView) findViewById(R.id.list);
				android.widget.ListAdapter la = (null == lv? null : lv.getAdapter());
				// changeCursor closes the previous cursor, so the old query results are released.
				if (null != la && la instanceof CursorAdapter) {
					((CursorAdapter) la).changeCursor(getSearchCursor());
				}
			}
			
		}.execute();
	}

	/**
	 * 共有先アカウントを検索する。
	 */
	private void search() {
		ListView lv = (ListView) findViewById(R.id.list);
		android.widget.ListAdapter la = (null == lv? null : lv.getAdapter());
		// The selection is cleared because the new rows replace the ones it referred to.
		if (null != la && la instanceof CursorAdapter) {
			// 選択状態を全て解除
			clearSelectedIds();
			// カーソルを変更
			((CursorAdapter) la).changeCursor(getSearchCursor());
		}
	}
	
	
	/**
	 * アルバムの共有先候補を履歴の中から取得（アルバムに含まれていない）
	 * @param context コンテキスト
	 * @param albumId アルバムID
	 * @param searchText 検索項目所有者ニックネームの文字列（NULL or 空の場合は全て取得）
	 * @return アルバムの履歴カーソル
	 */
	private Cursor queryAccountsHistories(Context context, Long albumId, String searchText) {
		if (albumId == null) {
			return null;
		}
		Cursor cursor = null;
		// extsv_cached_share_album_sharers に存在しないアカウントのみを取得するクエリを生成
		String statement = "";
		// Raw SQL is run through the provider's CACHE_RAW_QUERY uri. NOT EXISTS drops accounts
		// whose sharer_id already appears as share_account_id for this album.
		statement += " SELECT " + TextUtils.join(",", CCachedShareAccountsHistories.PROJECTION);
		statement += " FROM " + "extsv_cached_share_accounts_histories";
		statement += " WHERE NOT EXISTS ( SELECT * FROM " + "extsv_cached_share_album_sharers" + " WHERE "
					+ String.format("%s.%s", "extsv_cached_share_album_sharers", "share_account_id") + "="
					+ String.format("%s.%s", "extsv_cached_share_accounts_histories", "sharer_id") + " AND "
					+ String.format("%s.%s", "extsv_cached_share_album_sharers", "album_id") + "=?)";
		// '$' is the LIKE escape character.
		statement += " AND " + String.format("%s.%s", "extsv_cached_share_accounts_histories", "nickname") + " like ? escape '$'";
		// LIKE のワイルドカードをエスケープ
		String escapedText = TextUtils.isEmpty(searchText)? searchText
				: searchText.replace("$", "$$").replace("%", "$%").replace("_", "$_");
		// SQLを実行
		cursor = context.getContentResolver().query(
				JorlleShareProvider.getUriFor(context, "CACHE_RAW_QUERY"),
				null,
				statement,
				new String[]{
				String.valueOf(albumId),
				TextUtils.isEmpty(searchText)? "%" : "%" + escapedText + "%" },
				null);
		// The result may be null when the id is null or the provider returns no cursor.
		return cursor;
	}
	
	/**
	 * アルバムを共有する処理
	 * @param intents Intentリスト
	 * @param accounts 共有アカウントリスト
	 */
	private void showShareDialog(final ArrayList<Intent> intents, final ArrayList<String> accounts) {
		Album album = null;
		try {
			// Any exception from the lookup is treated as "album not found" and shows the error
			// toast below.
			album = JsShareLib.getAlbum(this, mAlbumId, false, false);
		} catch (Exception ex) {			
		}
		if (album == null) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.share_album_shared_edit_error), Toast.LENGTH_LONG).show();
		} else {
			// Reuses the edit message resource, with its "[0]" placeholder replaced by the album
			// name.
			new DialogHelper(this, R.layout.simple_alertdialog_yesno)
					.setTitle(getString(R.string.share_album_shared_title_album_share))
					.setMessage(getResources().getString(R.string.share_album_shared_edit_message_album_edit)
							.replace("[0]", album.albumName))
					.setMessageGravity(Gravity.LEFT)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK passes the album id, intents and accounts to the execute screen,
							// whose result returns under REQUEST_SHARE.
							Intent intent = new Intent(AlbumSharerAddActivity.this, AlbumShareExecuteActivity.class);
							intent.putExtra(AlbumShareExecuteActivity.EXTRA_ALBUM_ID, mAlbumId);
							// ChooserIntent && ShareAccount
							intent.putExtra(AlbumShareExecuteActivity.EXTRA_EXTERNAL_INTENT, intents);
							intent.putExtra(AlbumShareExecuteActivity.EXTRA_SHARE_ACCOUNTS, accounts);
							startActivityForResult(intent, REQUEST_SHARE);
						}
					})
					.show();
		}
	}
}
