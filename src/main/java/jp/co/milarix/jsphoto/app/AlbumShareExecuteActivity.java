/*
 * Runs the last step of sharing an album. It either creates a new shared album from the passed
 * media or adds share contacts to an existing album, then hands the share link to each external
 * app in turn. onCreate reads the request from Intent extras; a non-null album ID selects
 * AddShareTask, otherwise NewShareTask runs. Both tasks hide the cancel button once they pass
 * their last cancel point, and on success copy the album token, name, ID and URL into the
 * activity's fields. executeExternal then launches the external intents one at a time, is
 * re-entered from onActivityResult, and finishes the activity once the list or the URL runs out.
 */
package jp.co.milarix.jsphoto.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.google.api.client.http.HttpResponseException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jssharelib.v6.JsShareDefine;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.accessor.ShareProviderAccessor;
import jp.co.milarix.jssharelib.v6.model.ContactInfo;
import jp.co.milarix.jssharelib.v6.model.MediaInfo;
import jp.co.milarix.jssharelib.v6.net.clients.ClientManager;
import jp.co.milarix.jssharelib.v6.net.jsshare.JsShareServerClient;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Album;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.TransactionKey;
import jp.co.milarix.jssharelib.v6.service.MediaShareManager;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

public class AlbumShareExecuteActivity extends AbstractActivity {
	
	/**
	 * Request code shared by every external share launch, so each returning result advances the
	 * chain in executeExternal.
	 */
	private static final int REQUEST_EXTERNAL = 1;
	
	public static final String EXTRA_SESSION_KEY = 
			AlbumShareExecuteActivity.class.getName().concat(".EXTRA_SESSION_KEY");
	
	public static final String EXTRA_ALBUM_NAME = 
			AlbumShareExecuteActivity.class.getName().concat(".EXTRA_ALBUM_NAME");

	public static final String EXTRA_ALBUM_MESSAGE = 
			AlbumShareExecuteActivity.class.getName().concat(".EXTRA_ALBUM_MESSAGE");
	
	public static final String EXTRA_MEDIA_LIST = 
			AlbumShareExecuteActivity.class.getName().concat(".EXTRA_MEDIA_LIST");
	
	public static final String EXTRA_ALBUM_ID = 
			AlbumShareExecuteActivity.class.getName().concat(".EXTRA_ALBUM_ID");
	
	public static final String EXTRA_EXTERNAL_INTENT = 
			AlbumShareExecuteActivity.class.getName().concat(".EXTRA_EXTERNAL_INTENT");

	public static final String EXTRA_SHARE_ACCOUNTS = 
			AlbumShareExecuteActivity.class.getName().concat(".EXTRA_SHARE_ACCOUNTS");
	
	/**
	 * Request data loaded from the Intent; mAlbumId also decides which task runs and is later
	 * overwritten with the ID of the album actually shared.
	 */
	private Long mSessionKey = null;
	private String mAlbumName = null;
	private String mAlbumMessage = null;
	private ArrayList<MediaInfo> mMediaEntry = new ArrayList<MediaInfo>();
	private Long mAlbumId = null;
	private ArrayList<Intent> mExternalIntent = null;
	private ArrayList<String> mShareAccounts = null;

	private String mAlbumToken;
	
	/**
	 * Index of the next intent in mExternalIntent to launch; it is saved across recreation so the
	 * chain resumes where it stopped.
	 */
	private int mExternalIntentPosition = 0;

	/**
	 * Filled only by a task's successful onPostExecute; while mSharingURL is empty,
	 * executeExternal finishes instead of launching anything.
	 */
	private String mSharingURL = null;
	private String mSharingName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_execute);
		
		// 作成情報の取得処理
		loadInformation();
		// 初期化
		init();

		// 共有する
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(getClass().getSimpleName() + ".mSharingURL")) {
			// Recreated after the share succeeded in an earlier instance: onActivityResult
			// continues any external share chain.
		} else if (mAlbumId != null) {
			// An existing album ID means contacts are being added to that album, so the session
			// key, name, message and media are not passed.
			mAddShareTask = new AddShareTask(
					new WeakReference<Context>(this),
					mAlbumId,
					mExternalIntent,
					mShareAccounts);
			mAddShareTask.execute();
		} else {
			mNewShareTask = new NewShareTask(
					new WeakReference<Context>(this),
					mSessionKey,
					mAlbumName,
					mAlbumMessage,
					mMediaEntry,
					mExternalIntent,
					mShareAccounts);
			mNewShareTask.execute();
		}
	}
	
	private void hideCancelButton() {
		findViewById(R.id.btnCancel).setVisibility(View.INVISIBLE);
	}

	/** アルバム情報の作成情報をIntentから取得する。*/
	private void loadInformation() {
		// Each key is read only if present, so any extra the caller omits leaves its field at the
		// initial null, or an empty media list.
		mMediaEntry.clear();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if(extras.containsKey(EXTRA_SESSION_KEY)){
				mSessionKey = extras.getLong(EXTRA_SESSION_KEY);
			}
			
			if(extras.containsKey(EXTRA_ALBUM_NAME)){
				mAlbumName = extras.getString(EXTRA_ALBUM_NAME);
			}
	
			if(extras.containsKey(EXTRA_ALBUM_MESSAGE)){
				mAlbumMessage = extras.getString(EXTRA_ALBUM_MESSAGE);
			}
	
			if(extras.containsKey(EXTRA_MEDIA_LIST)){
				ArrayList<MediaInfo> medias = extras.getParcelableArrayList(EXTRA_MEDIA_LIST);
				mMediaEntry.clear();
				mMediaEntry.addAll(medias);
			}
	
			if(extras.containsKey(EXTRA_ALBUM_ID)){
				mAlbumId = extras.getLong(EXTRA_ALBUM_ID);
			}
	
			if(extras.containsKey(EXTRA_EXTERNAL_INTENT)){
				mExternalIntent = extras.getParcelableArrayList(EXTRA_EXTERNAL_INTENT);
			}
	
			if (extras.containsKey(EXTRA_SHARE_ACCOUNTS)) {
				mShareAccounts = extras.getStringArrayList(EXTRA_SHARE_ACCOUNTS);
			}
		}
	}
	
	/** 初期化処理を行う */
	private void init() {
		
		// キャンセルボタン
		findViewById(R.id.btnCancel).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// cancel(false) does not interrupt the worker; the task stops only at its
						// next isCancelled check, and AsyncTask then calls onCancelled instead of
						// onPostExecute.
						NewShareTask newShareTask = mNewShareTask;
						if (newShareTask != null) {
							newShareTask.cancel(false);
						}
						AddShareTask addShareTask = mAddShareTask;
						if (addShareTask != null) {
							addShareTask.cancel(false);
						}
					}
				});
	}

	/**
	 * Only one of these is ever set, depending on the branch taken in onCreate; the cancel
	 * listener checks both.
	 */
	private NewShareTask mNewShareTask = null;
	private AddShareTask mAddShareTask = null;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Keys are prefixed with the simple class name. Nulls and empty strings are not written,
		// so restore turns them back into null.
		String prefix = getClass().getSimpleName();
		if(mSessionKey != null){
			outState.putLong(prefix + ".mSessionKey", mSessionKey);
		}
		if(!TextUtils.isEmpty(mAlbumName)){
			outState.putString(prefix + ".mAlbumName", mAlbumName);
		}
		if(!TextUtils.isEmpty(mAlbumMessage)){
			outState.putString(prefix + ".mAlbumMessage", mAlbumMessage);
		}
		if(mMediaEntry != null){
			outState.putParcelableArrayList(prefix + ".mMediaEntry", mMediaEntry);
		}
		if(mAlbumId != null){
			outState.putLong(prefix + ".mAlbumId", mAlbumId);
		}
		if(mExternalIntent != null){
			outState.putParcelableArrayList(prefix + ".mExternalIntent", mExternalIntent);
		}
		if(mShareAccounts != null) {
			outState.putStringArrayList(prefix + ".mShareAccounts", mShareAccounts);
		}
		// Saved unconditionally, so restore reads back 0 only when no state was ever written.
		outState.putInt(prefix + ".mExternalIntentPosition", mExternalIntentPosition);

		if (!TextUtils.isEmpty(mSharingURL)) {
			outState.putString(prefix + ".mSharingURL", mSharingURL);
		}

		if (!TextUtils.isEmpty(mSharingName)) {
			outState.putString(prefix + ".mSharingName", mSharingName);
		}
		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Android calls this after onCreate, so the values restored here replace those that
		// loadInformation read from the Intent.
		String prefix = getClass().getSimpleName();
		
		// getLong returns a primitive that is boxed here; a missing key yields null rather than 0.
		mSessionKey = savedInstanceState != null && savedInstanceState.containsKey(prefix + ".mSessionKey")
				? savedInstanceState.getLong(prefix + ".mSessionKey") : null;
		
		mAlbumName = savedInstanceState != null && savedInstanceState.containsKey(prefix + ".mAlbumName")
				? savedInstanceState.getString(prefix + ".mAlbumName") : null;

		mAlbumMessage = savedInstanceState != null && savedInstanceState.containsKey(prefix + ".mAlbumMessage")
				? savedInstanceState.getString(prefix + ".mAlbumMessage") : null;
				
		if(savedInstanceState != null && savedInstanceState.containsKey(prefix + ".mMediaEntry")){
			ArrayList<MediaInfo> medias = savedInstanceState.getParcelableArrayList(prefix + ".mMediaEntry");
			mMediaEntry.clear();
			mMediaEntry.addAll(medias);
		}else if(mMediaEntry==null){
			mMediaEntry = new ArrayList<MediaInfo>();
		}else{
			mMediaEntry.clear();
		}
		
		mAlbumId = savedInstanceState != null && savedInstanceState.containsKey(prefix + ".mAlbumId")
				? savedInstanceState.getLong(prefix + ".mAlbumId") : null;
				
		if(savedInstanceState != null && savedInstanceState.containsKey(prefix + ".mExternalIntent")){
			mExternalIntent = savedInstanceState.getParcelableArrayList(prefix + ".mExternalIntent");
		}else{
			mExternalIntent = null;
		}
		
		mShareAccounts = savedInstanceState != null && savedInstanceState.containsKey(prefix + ".mShareAccounts")
				? savedInstanceState.getStringArrayList(prefix + ".mShareAccounts") : null;

		mExternalIntentPosition = savedInstanceState != null && savedInstanceState.containsKey(prefix + ".mExternalIntentPosition")
				? savedInstanceState.getInt(prefix + ".mExternalIntentPosition") : 0;

		mSharingURL = savedInstanceState != null && savedInstanceState.containsKey(prefix + ".mSharingURL")
				? savedInstanceState.getString(prefix + ".mSharingURL") : null;

		mSharingName = savedInstanceState != null && savedInstanceState.containsKey(prefix + ".mSharingName")
				? savedInstanceState.getString(prefix + ".mSharingName") : null;
	}
	
	/** バックキーとメニューキーを殺す */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Menu are consumed by returning true, so the user can leave only through the
		// cancel button or when a task finishes the activity.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every external share returns here whatever its result code, and the next intent in the
		// list is launched.
		switch (requestCode) {
		case REQUEST_EXTERNAL:
			executeExternal();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void executeExternal() {
		// The chain ends when there are no intents or every one has been launched. For example,
		// with two intents, positions 0 and 1 are launched on successive calls, and the third call
		// sees position 2 >= size and finishes.
		if (mExternalIntent == null || mExternalIntent.size() <= 0 
				|| mExternalIntentPosition >= mExternalIntent.size()) {
			finish();
		} else {
			if (TextUtils.isEmpty(mSharingURL)) {
				finish();
			} else {
				// The position is advanced before launching, so a failure below moves on to the
				// next intent instead of retrying the same one.
				Intent intent = mExternalIntent.get(mExternalIntentPosition++);
				try {
					intent.setType("text/plain");
					String androidDownloadUrl = getString(R.string.share_sharer_android_download_url);
					String iosDownloadUrl = getString(R.string.share_sharer_ios_download_url);
					// The share text is built from the album name, the ID and token parsed back
					// out of the share URL, the URL itself and the two app download links.
					String text = getString(
							R.string.share_sharer_selector_intent_text,
							mSharingName,
							getAlbumIdFromUrl(mSharingURL),
							getAlbumTokenFromUrl(mSharingURL),
							mSharingURL,
							androidDownloadUrl,
							iosDownloadUrl
							);
					intent.putExtra(Intent.EXTRA_TEXT, text);
					startActivityForResult(intent,REQUEST_EXTERNAL);
				} catch (Exception e) {
					// Any failure while filling or starting this intent, including a URL whose ID
					// or token cannot be read, skips straight to the next intent.
					executeExternal();
				}
			}
		}
	}

	/**
	 * Takes the last path segment, so a path of /a/b/123 gives 123. A URL with no path segments
	 * makes get(-1) throw; executeExternal catches that.
	 */
	private String getAlbumIdFromUrl(String url) {
		Uri uri = Uri.parse(url);
		List<String> segments = uri.getPathSegments();
		return segments.get(segments.size() - 1);
	}

	private String getAlbumTokenFromUrl(String url) {
		Uri uri = Uri.parse(url);
		// Returns null when the query has no albumToken parameter.
		return uri.getQueryParameter("albumToken");
	}

	/** アルバム共有作業タスク */
	private class NewShareTask extends AsyncTask<Void, Void, Pair<Boolean, String>> {

		/**
		 * The task's own fields shadow the activity's fields of the same names; inside the task,
		 * unqualified names refer to these copies.
		 */
		private final WeakReference<Context> mWeakContext;
		private final Long mSessionKey;
		private final String mAlbumName;
		private final String mAlbumMessage;
		private final ArrayList<MediaInfo> mMediaEntry;
		private final ArrayList<Intent> mExternalIntent;
		private final ArrayList<String> mShareAccounts;
		private String mAlbumToken;
		private Long mAlbumId;

		public NewShareTask(
				WeakReference<Context> weakContext,
				Long sessionKey,
				String albumName,
				String albumMessage,
				ArrayList<MediaInfo> mediaEntry,
				ArrayList<Intent> externalIntent,
				ArrayList<String> shareAccounts) {
			mWeakContext = weakContext;
			mSessionKey = sessionKey;
			mAlbumName = albumName;
			mAlbumMessage = albumMessage;
			mMediaEntry = mediaEntry;
			mExternalIntent = externalIntent;
			mShareAccounts = shareAccounts;
		}

		@Override
		protected Pair<Boolean, String> doInBackground(Void... params) {
			// The context is held weakly, so if the activity has been collected the task reports
			// failure without touching the server.
			Context context = mWeakContext == null ? null : mWeakContext.get();
			if (context == null) {
				return new Pair<Boolean, String>(false, null);
			}

			if (isCancelled()) {
				return new Pair<Boolean, String>(false, null);
			}

			List<ContactInfo> contactList = new ArrayList<ContactInfo>();
			
			// Each account string is parsed as a long and used for both IDs of a ContactInfo; an
			// empty or null list creates the album with no contacts.
			if (mShareAccounts != null && mShareAccounts.size() > 0) {
				for (String accountId : mShareAccounts) {
					Long id = Long.parseLong(accountId);
					ContactInfo contactinfo = new ContactInfo(id, id, true);
					contactList.add(contactinfo);
				}
			}

			if (isCancelled()) {
				return new Pair<Boolean, String>(false, null);
			}

			boolean result = false;
			TransactionKey transaction = new TransactionKey();
			try {
				JsShareServerClient client = ClientManager.getJsShareServerClient(
					AlbumShareExecuteActivity.this.getApplicationContext());

				// トランザクションキーを取得
				if (transaction.transactionId == null) {
					// The transaction key from the server ties together album creation, the
					// reserved upload and a possible delete on failure.
					transaction = client.getTransactionKey();
					if (transaction == null) {
						throw new IOException("Transaction key can not be obtained.");
					}
				}

				if (isCancelled()) {
					return new Pair<Boolean, String>(false, null);
				}
				int existAlbumCount = 0;
				
				// Counts only albums this user owns; reaching five of them makes the task fail
				// before anything is created.
				List<Album> existAlbums = client.getAlbumList(null, null, 0);
				if (existAlbums != null) {
					for (Album existAlbum : existAlbums) {
						if (existAlbum.ownerFlag) {
							existAlbumCount += 1;
						}
					}
				}
				
				if (existAlbumCount >= JsShareDefine.SHARED_ALBUM_MAX) {
					return new Pair<Boolean, String>(false, null);
				}
				
				if (isCancelled()) {
					return new Pair<Boolean, String>(false, null);
				}
				
				// Past this point the album is created on the server, so the cancel button is
				// hidden on the UI thread through onProgressUpdate.
				publishProgress();

				// アルバム作成
				Album album = null;
				try {
					album = client.createAlbum(
							transaction,
							mAlbumName,
							mAlbumMessage);
				}
				catch (HttpResponseException e) {
					// 413 Request Entity Too Large
					if (e.getStatusCode() == 413) {
						return new Pair<Boolean, String>(false, null);
					}
					else {
						throw e;
					}
				}
				if (album == null) {
					throw new IOException("Can not create an album. " + mAlbumName);
				}
				
				// Records the upload of the media and contacts for the new album; the actual
				// upload starts only later, in onPostExecute.
				result = ShareProviderAccessor.reserveNewAlbumUpload(
						context,
						transaction.transactionId,
						album.albumId,
						album.albumToken,
						mAlbumName,
						mAlbumMessage,
						JsShareLib.getNickname(context),
						mMediaEntry,
						contactList);
				
				if(!result){
					// エラーだったからアルバム消す
					client.deleteAlbum(transaction, album.albumToken, album.albumId);
					return new Pair<Boolean, String>(false, null);
				}
				
				// 共有URLを取得
				String sharingURL = JsShareLib.getSharingURL(context, album.albumToken);
				
				// Stored on the task so onPostExecute can hand them to the activity; they are set
				// only on this successful path.
				mAlbumToken = album.albumToken;
				mAlbumId = album.albumId;
				
				// result is always true here, since a false result returned above after deleting
				// the album.
				return new Pair<Boolean, String>(result, sharingURL);			
			} catch (Exception e) {
				
			}

			// 結果を返す
			return new Pair<Boolean, String>(false, null);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// キャンセル不可に設定
			hideCancelButton();
		}

		@Override
		protected void onCancelled(Pair<Boolean, String> result) {
			// A cancel that arrives after the album was created and the upload reserved still
			// completes the share.
			if (result != null && result.first.booleanValue()) {
				onPostExecute(result);
			} else {
				onCancelled();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Toast.makeText(getApplicationContext(),
					getString(R.string.share_album_shared_share_error),
					Toast.LENGTH_LONG).show();
			finish();
		}

		@Override
		protected void onPostExecute(Pair<Boolean, String> result) {
			super.onPostExecute(result);
			// Any failure, including an empty album name or an exception swallowed in
			// doInBackground, ends with the same error toast and closes the activity.
			if (result == null || result.first.booleanValue() == false) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.share_album_shared_share_error),
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				// A session is opened only for a non-negative session key; a missing key or -1
				// skips it.
				if(mSessionKey!=null && mSessionKey>-1){
					JsPhotoLib.newShareSession(
							getApplicationContext(),
							mSessionKey);
				}
				
				// スライドショーのアップロード情報をPreferenceから取得
				SharedPreferences prefs = getSharedPreferences("jsphoto preference", Context.MODE_MULTI_PROCESS);
				String slideShowMetaJson = prefs.getString("slide_meta_upload", null);
				
				Gson gson = new Gson();
				// The preference holds a JSON map keyed by session key; missing or empty JSON
				// gives null, which is replaced with an empty map.
				HashMap<String, String> slideShowMeta = gson.fromJson(slideShowMetaJson, (new TypeToken<HashMap<String, String>>() {}).getType());
				if(slideShowMeta==null){
					slideShowMeta = new HashMap<String, String>();
				}
				// Only an entry that already exists for this session is overwritten with the new
				// album ID; sessions not yet in the map are not added.
				if(mSessionKey != null && slideShowMeta.containsKey(mSessionKey.toString())){
					slideShowMeta.put(mSessionKey.toString(), mAlbumId.toString());
				}
				prefs.edit().putString("slide_meta_upload", gson.toJson(slideShowMeta)).commit();
				
				// Starts the background upload of what reserveNewAlbumUpload recorded.
				MediaShareManager.startUploadMedia(getApplicationContext(), null);

				setResult(RESULT_OK);

				mSharingURL = result.second;
				// The task's results are copied into the activity so that executeExternal and
				// onSaveInstanceState can use them.
				AlbumShareExecuteActivity.this.mAlbumToken = mAlbumToken;
				AlbumShareExecuteActivity.this.mSharingName = mAlbumName;
				AlbumShareExecuteActivity.this.mAlbumId = mAlbumId;

				// 外部へ共有する場合
				executeExternal();
			}
		}
	}

	/** アルバム共有作業タスク */
	private class AddShareTask extends AsyncTask<Void, Void, Pair<Boolean, String>> {

		private final WeakReference<Context> mWeakContext;
		private final Long mAlbumId;
		private final ArrayList<Intent> mExternalIntent;
		private final ArrayList<String> mShareAccounts;
		private String mAlbumToken = null;
		private String mAlbumName = null;

		public AddShareTask(
				WeakReference<Context> weakContext,
				Long albumId,
				ArrayList<Intent> externalIntent,
				ArrayList<String> shareAccounts) {
			mWeakContext = weakContext;
			mAlbumId = albumId;
			mExternalIntent = externalIntent;
			mShareAccounts = shareAccounts;
		}

		@Override
		protected Pair<Boolean, String> doInBackground(Void... params) {
			// Works on an album that already exists, so nothing is created or deleted and failure
			// leaves the server unchanged.
			Context context = mWeakContext == null ? null : mWeakContext.get();
			if (context == null) {
				return new Pair<Boolean, String>(false, null);
			}

			if (isCancelled()) {
				return new Pair<Boolean, String>(false, null);
			}

			Album album = null;
			if (context != null) {
				try {
					// Either library exception leaves album null, which the check below turns into
					// a failure result.
					album = JsShareLib.getAlbum(context, mAlbumId, false, false);
				} catch (JsShareLib.InvalidAlbumIdException e) {
				} catch (JsShareLib.JsShareLibException e) {
				}
			}

			if (isCancelled() || album == null) {
				return new Pair<Boolean, String>(false, null);
			}

			// 共有URLを取得
			String sharingURL = JsShareLib.getSharingURL(context, album.albumToken);
			// The name and token come from the server copy of the album, not from Intent extras,
			// so the share text always shows the stored name.
			mAlbumName = album.albumName;
			mAlbumToken = album.albumToken;

			if (isCancelled()) {
				return new Pair<Boolean, String>(false, null);
			}

			// The cancel button is hidden before the server update, the only step below that
			// changes the album.
			publishProgress();

			boolean result = false;
			// With no accounts given, nothing is updated and the task still succeeds, so only the
			// external share chain runs.
			if (mShareAccounts != null && mShareAccounts.size() > 0) {
				List<Long> contactList = new ArrayList<Long>();
				for (String accountId : mShareAccounts) {
					contactList.add(Long.parseLong(accountId));
				}
				// Keeps the album's current name and message, passes the chosen accounts as
				// contact IDs and passes an empty list as the last argument.
				result = JsShareLib.updateAlbum(
						context,
						album.albumId,
						album.albumName,
						album.message,
						contactList,
						new ArrayList<>());
				
				return new Pair<Boolean, String>(result, sharingURL);
			}
			return new Pair<Boolean, String>(true, sharingURL);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			// キャンセル不可に設定
			hideCancelButton();
		}

		@Override
		protected void onCancelled(Pair<Boolean, String> result) {
			// A cancel that arrives after the server update still completes the share.
			if (result != null && result.first.booleanValue()) {
				onPostExecute(result);
			} else {
				onCancelled();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Toast.makeText(getApplicationContext(),
					getString(R.string.share_album_shared_edit_error),
					Toast.LENGTH_LONG).show();
			finish();
		}

		@Override
		protected void onPostExecute(Pair<Boolean, String> result) {
			super.onPostExecute(result);
			if (result == null || result.first.booleanValue() == false) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.share_album_shared_edit_error),
						Toast.LENGTH_LONG).show();
				finish();
			} else {
				setResult(RESULT_OK);

				mSharingURL = result.second;
				// mAlbumName here is the task's field, the name read from the server, and it
				// becomes the name used in the external share text.
				mSharingName = mAlbumName;
				AlbumShareExecuteActivity.this.mAlbumToken = mAlbumToken;
				AlbumShareExecuteActivity.this.mAlbumId = mAlbumId;

				// 外部へ共有する場合
				executeExternal();
			}
		}
	}
}
