/*
 * Shows a shared album's name, message, remaining public days and media grid, and lets the user
 * change only the message, which is sent to the sharing library after a confirmation dialog.
 * loadInformation reads the album id from the launching intent and fills the name, message and
 * media fields from the provider's cached album and media tables. initCustom then binds those
 * fields to the views, so they must be loaded before it runs. The fields survive recreation
 * through the instance-state bundle. The OK button of the dialog starts a background update and,
 * on success, finishes with RESULT_OK.
 */
package jp.co.milarix.jsphoto.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.DialogHelper;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.model.MediaInfo;
import jp.co.milarix.jssharelib.v6.net.cache.db.CCachedShareAlbums;
import jp.co.milarix.jssharelib.v6.net.cache.db.CCachedShareMedias;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Album;
import jp.co.milarix.jssharelib.v6.provider.JorlleShareProvider;
import jp.co.milarix.jssharelib.v6.ui.ImageGridAdapter;
import jp.co.milarix.jssharelib.v6.util.DBUtil;

/**
 * アルバム編集Activity
 */
public class AlbumSharedEditActivity extends AbstractAlbumSharedActivity {
	
	/**
	 * Intent extra holding the album id as a long; loadInformation throws when it is missing.
	 */
	public static final String EXTRA_ALBUM_ID = AlbumSharedEditActivity.class.getName() + ".EXTRA_ALBUM_ID";
	/**
	 * Boxed so that null can mean "no album"; onOptionsItemSelected and initCustom both test for
	 * null before using it.
	 */
	private Long mAlbumId = null;
	private String mAlbumName = null;
	private String mAlbumMessage = null;
	/**
	 * This same list instance is handed to the ImageGridAdapter in initCustom, so loading and
	 * restoring clear and refill it in place.
	 */
	private ArrayList<MediaInfo> mMediaEntry = new ArrayList<MediaInfo>();
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String clsName = this.getClass().getSimpleName();
		
		// アルバムID
		if (null != mAlbumId) {
			// Keys are prefixed with the runtime class's simple name, e.g.
			// "AlbumSharedEditActivity.mAlbumId".
			outState.putLong(clsName + ".mAlbumId", mAlbumId);
		}
		// アルバム名
		if (!TextUtils.isEmpty(mAlbumName)) {
			// An empty name or message is not saved, so on restore the missing key turns "" into
			// null.
			outState.putString(clsName + ".mAlbumName", mAlbumName);
		}
		// メッセージ
		if (!TextUtils.isEmpty(mAlbumMessage)) {
			outState.putString(clsName + ".mAlbumMessage", mAlbumMessage);
		}
		// メディア
		if (null != mMediaEntry) {
			// MediaInfo is Parcelable, as this call requires, so the whole media list is stored in
			// the bundle.
			outState.putParcelableArrayList(clsName + ".mMediaEntry", mMediaEntry);
		}
	}

	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String clsName = this.getClass().getSimpleName();
		
		// アルバムID
		this.mAlbumId = (null == savedInstanceState || !savedInstanceState.containsKey(clsName + ".mAlbumId")? null : savedInstanceState.getLong(clsName + ".mAlbumId"));
		// アルバム名
		this.mAlbumName = (null == savedInstanceState || !savedInstanceState.containsKey(clsName + ".mAlbumName")? null : savedInstanceState.getString(clsName + ".mAlbumName"));
		// メッセージ
		this.mAlbumMessage = (null == savedInstanceState || !savedInstanceState.containsKey(clsName + ".mAlbumMessage")? null : savedInstanceState.getString(clsName + ".mAlbumMessage"));
		// メディア
		if (null != savedInstanceState && savedInstanceState.containsKey(clsName + ".mMediaEntry")) {
			ArrayList<MediaInfo> mediaList = savedInstanceState.getParcelableArrayList(clsName + ".mMediaEntry");
			// Clear and addAll keep the list object that the grid adapter already holds.
			this.mMediaEntry.clear();
			this.mMediaEntry.addAll(mediaList);
		} else if (null == this.mMediaEntry) {
			this.mMediaEntry = new ArrayList<MediaInfo>();
		} else {
			// When no media were saved, the list is emptied.
			this.mMediaEntry.clear();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Set up action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.share_album_edit, menu);
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// While the keyboard is shown, the first press only hides it; a second press closes
			// the screen.
			if (mShowKeyboard) {
				InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(this.findViewById(R.id.txtMessage).getWindowToken(), 0);
			} else {
				finish();
			}
			break;
		case R.id.action_execute:
			// The execute action also hides the keyboard first, so the confirm dialog only opens
			// on a later tap.
			if (mShowKeyboard) {
				// キーボードを閉じる
				InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(this.findViewById(R.id.txtMessage).getWindowToken(), 0);
			} else {
				// Without an album id nothing can be updated; returning true still consumes the
				// event.
				if (mAlbumId == null) {
					Toast.makeText(getApplicationContext(), getString(R.string.share_album_shared_edit_error), Toast.LENGTH_LONG).show();
					return true;
				}
				// 入力内容を取得
				mAlbumMessage = ((TextView) findViewById(R.id.txtMessage)).getText().toString();
				// アルバム編集 確認ダイアログ表示
				showEditDialog();
			}
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	/**
	 * アルバムデータの読み込み（情報とメディア）
	 */
	protected void loadInformation() {
		// 選択メディア情報をクリア
		this.mMediaEntry.clear();
		
		// アルバムIDを取得
		Bundle bundle = getIntent().getExtras();
		// getLong runs only when the key exists; otherwise mAlbumId keeps whatever value it
		// already had.
		if (null != bundle && bundle.containsKey(EXTRA_ALBUM_ID)) {
			mAlbumId = bundle.getLong(EXTRA_ALBUM_ID);
		}
		// Throwing stops the screen from opening without an album instead of showing an empty
		// form.
		if (null == mAlbumId) {
			// アルバムIDが指定されていなければエラー
			throw new IllegalArgumentException("アルバムが指定されていません");
		}
		
		// アルバム情報を取得
		Album album = this.loadShareAlbum(this, mAlbumId);
		// An id with no row in the cached album table is treated the same as a missing id.
		if (null == album) {
			throw new IllegalArgumentException("アルバムが指定されていません");
		}
		this.mAlbumName = album.albumName;
		// These are the values initCustom shows and showEditDialog reuses.
		this.mAlbumMessage = album.message;
		
		// アルバム内のメディア情報を取得
		this.mMediaEntry.addAll(this.loadShareMedias(this, mAlbumId));
	}

	/**
	 * Activity固有の独自の初期化処理を行う
	 */
	@Override
	protected void initCustom() {
		((TextView) findViewById(R.id.txtTitle)).setText(R.string.share_album_shared_edit_title);
		((TextView) findViewById(R.id.txtAlbumTitle)).setText(R.string.share_album_shared_edit_album);
		((TextView) findViewById(R.id.txtCategoryTitle)).setText(R.string.share_album_shared_edit_category);
		
		// メッセージの入力欄にヒントを表示
		EditText txtMessage = (EditText) findViewById(R.id.txtMessage);
		txtMessage.setHint(R.string.share_album_shared_edit_message);
		
		// 公開期間を取得
		long day = 0;
		try {
			// The remaining days come from the sharing library; with no album id the period shows
			// 0.
			day = mAlbumId != null ? JsShareLib.getRemainingDays(getApplicationContext(), mAlbumId) : 0;
		} catch(Exception ex) {
			// finish only schedules closing, so the rest of this method still binds the views with
			// day left at 0.
			Toast.makeText(getApplicationContext(), R.string.album_update_failed, Toast.LENGTH_LONG).show();
			finish();
		}
		// 公開期間を表示
		TextView txtSharedPeriod = (TextView) findViewById(R.id.txtSharedPeriod);
		txtSharedPeriod.setVisibility(View.VISIBLE);
		// day is boxed as a Long to fill the format argument of the string resource.
		txtSharedPeriod.setText(getResources().getString(R.string.share_album_shared_period, Long.valueOf(day)));

		// アルバム名を表示
		TextView txtAlbum = (TextView) findViewById(R.id.txtAlbum);
		txtAlbum.setText(this.mAlbumName);
		// アルバム名は編集ができない
		txtAlbum.setEnabled(false);
		// The name is shown read-only, and the update sends mAlbumName unchanged.
		txtAlbum.setFocusable(false);
		// メッセージを表示
		txtMessage.setText(this.mAlbumMessage);
		
		// アルバムにあるメディアを表示
		GridView imageContainer = (GridView) findViewById(R.id.imageContainer);
		// The adapter is built on mMediaEntry itself, not on a copy made here.
		ImageGridAdapter adapter = new ImageGridAdapter(getApplicationContext(), this.mMediaEntry);
		imageContainer.setAdapter(adapter);
	}
	
	/**
	 * アルバム情報を取得する。
	 * @param context アプリケーションコンテキスト
	 * @param albumId アルバムID
	 * @return アルバム情報
	 */
	private Album loadShareAlbum(Context context, Long albumId) {
		// アルバムIDを指定しているか
		if (albumId == null) {
			// A null id gives null, which loadInformation turns into an exception.
			return null;
		}
		
		Cursor cursor = null;
		try {
			Album album = new Album();
			// Looks up the cached album row whose album_id matches; only the first row returned is
			// used.
			cursor = context.getContentResolver().query(
					JorlleShareProvider.getUriFor(context, "extsv_cached_share_albums"),
					CCachedShareAlbums.PROJECTION,
					"album_id=?",
					new String[]{ String.valueOf(albumId) },
					null);
			if (null != cursor && cursor.moveToNext()) {
				// albumId is filled from the _id column, not from album_id.
				album.albumId = DBUtil.getLong(cursor, "_id");
				album.albumToken = DBUtil.getString(cursor, "album_token");
				album.albumName = DBUtil.getString(cursor, "album_name");
				album.message = DBUtil.getString(cursor, "message");
				album.ownerFlag = DBUtil.getBoolean(cursor, "owner_flg");
				album.ownerNickName = DBUtil.getString(cursor, "nickname");
				album.syncVersion = DBUtil.getLong(cursor, "sync_version");
				album.expired = DBUtil.getLong(cursor, "expired");
				album.insertDatetime = DBUtil.getLong(cursor, "insert_date_time");
				album.updateDatetime = DBUtil.getLong(cursor, "update_date_time");
				album.mediaCount = DBUtil.getInt(cursor, "media_count");
				album.mediaCapacity = DBUtil.getLong(cursor, "media_capacity");
				album.sharerCount = DBUtil.getInt(cursor, "share_count");
				// アルバムのメディア情報
				album.mediaList = null;
				// アルバムの共有者情報
				album.sharerList = null;
				// アルバムの履歴情報
				album.historyList = null;
				
				// The nested media, sharer and history lists are left null; only the summary
				// columns are read from the cache.
				return album;
			}
		} finally {
			// The cursor is closed both after the early return and when no row was found.
			if (null != cursor) {
				cursor.close();
			}
		}
		
		// No matching row gives null.
		return null;
	}
	
	/**
	 * アルバムのメディア情報を取得する
	 * @param context アプリケーションコンテキスト
	 * @param albumId アルバムID
	 * @return アルバムのメディア情報リスト
	 */
	private ArrayList<MediaInfo> loadShareMedias(Context context, Long albumId) {
		if (null == albumId) {
			return null;
		}
		
		Cursor cursor = null;
		try {
			ArrayList<MediaInfo> infoList = new ArrayList<MediaInfo>();
			// Rows are ordered by service type, account and album, then newest insert_date first,
			// with media_id breaking ties.
			cursor = context.getContentResolver().query(
					JorlleShareProvider.getUriFor(context, "extsv_cached_share_medias"),
					CCachedShareMedias.PROJECTION,
					"album_id=?",
					new String[]{String.valueOf(albumId)},
					"service_type, service_account, album_id, insert_date DESC, media_id");
			// A null cursor leaves the loop at once, so the caller gets an empty list, not null.
			while (null != cursor && cursor.moveToNext()) {
				MediaInfo info = new MediaInfo(
						DBUtil.getString(cursor, "service_type"),	// サービスタイプ
						DBUtil.getString(cursor, "service_account"),	// サービスユーザアカウント
						DBUtil.getString(cursor, "media_id"),	// メディアＩＤ
						DBUtil.getString(cursor, "media_uri"),	// メディアURI
						DBUtil.getString(cursor, "thumbnail_data"));	// サムネイル情報
				infoList.add(info);
			}
			return infoList;
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
	}
	
	/**
	 * アルバムを編集するダイアログを表示する。
	 */
	private void showEditDialog() {
		// YES NO ダイアログ
		String msg = getResources().getString(R.string.share_album_shared_edit_message_album_edit);
		// The "[0]" placeholder in the string resource is replaced with the album name.
		msg = msg.replace("[0]", null != mAlbumName ? mAlbumName : "");
		// Cancel only closes the dialog; OK runs mEditAlbumListener.
		new DialogHelper(this, R.layout.simple_alertdialog_yesno)
				.setTitle(getString(R.string.share_album_shared_edit_title_album_edit))
				.setMessage(msg)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, mEditAlbumListener)
				.show();
	}
	
	/**
	 * アルバムを編集する。
	 */
	DialogInterface.OnClickListener mEditAlbumListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The update runs off the UI thread, and the progress dialog is shown and dismissed on
			// it.
			new AsyncTask<Void, Void, Boolean>() {
				private ProgressDialog mProgress = null;
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					mProgress = new ProgressDialog(AlbumSharedEditActivity.this, R.style.JsPhoto_ProgressDialog_Share);
					mProgress.setMessage(getApplicationContext().getString(R.string.jssl__message_progress));
					// Not cancelable, so the user cannot leave the screen while the update is
					// running.
					mProgress.setCancelable(false);
					mProgress.show();
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					// Both lists stay empty, so only the name and message are sent and the album's
					// media are left unchanged.
					List<Long> addMediaIdList = new ArrayList<Long>();
					List<Long> deleteMediaIdList = new ArrayList<Long>();
					return JsShareLib.updateAlbum(getApplicationContext(), mAlbumId, mAlbumName, mAlbumMessage, addMediaIdList, deleteMediaIdList);
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					mProgress.dismiss();
					// A null or false result shows an error and keeps the screen open so the user
					// can try again.
					if (null == result || !result) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.share_album_shared_edit_error), Toast.LENGTH_LONG).show();
					} else {
						// RESULT_OK tells the caller that the album was changed.
						setResult(RESULT_OK);
						finish();
					}
				}
				
			}.execute();
		}
	};
}
