/*
 * Shows one list screen in two modes: pending friend requests, or the sharers of one shared album.
 * onCreate reads the mode and album ID from the intent extras and looks up the album's owner flag
 * in the cached album table. It then installs a ListAdapter over a one-row placeholder cursor and
 * calls refresh. refresh asks the share service, on a background thread, to update the cache, then
 * swaps in a cursor from query, which falls back to the placeholder when no rows come back.
 * mWindowMode, mAlbumId and mIsAlbumOwner drive every projection, column name and query, and both
 * the click handler and the adapter read them.
 */
package jp.co.milarix.jsphoto.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.DialogHelper;
import jp.co.milarix.jsphoto.view.FriendListAdapter;
import jp.co.milarix.jssharelib.v6.IJsShareService;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.net.cache.db.CCachedShareAlbumSharers;
import jp.co.milarix.jssharelib.v6.net.cache.db.CCachedShareAlbums;
import jp.co.milarix.jssharelib.v6.net.cache.db.CCachedShareNotifications;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Album;
import jp.co.milarix.jssharelib.v6.provider.JorlleShareProvider;
import jp.co.milarix.jssharelib.v6.util.DBUtil;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;

/**
 * フレンドリスト画面。
 * 
 */
public class FriendListActivity extends AbstractActivity {
	/**
	 * Mode values passed in EXTRAS_WINDOW_MODE; onCreate maps any value other than 1 to the
	 * friend-request mode, so an extra of 5 becomes WINDOW_MODE_FREND_REQ.
	 */
	public static final int WINDOW_MODE_ALBUM_FREND = 1;
	public static final int WINDOW_MODE_FREND_REQ = 2;

	/**
	 * _id given to the single placeholder row; bindView hides that row's icons for it and the
	 * click listener ignores taps on it.
	 */
	private static final long DUMMY_ROW_ID = -999;
	/** 申請承認画面起動用リクエストコード */
	private static final int REQUEST_FRIEND_REQ = 2;
	/** 参加者追加画面起動用リクエストコード */
	private static final int REQUEST_ADD_SHARER = 3;

	/** 画面モード。 */
	public static final String EXTRAS_WINDOW_MODE = FriendListActivity.class.getName() + ".EXTRAS_WINDOW_MODE";
	/** 対象のアルバムID。WINDOW_MODE_ALBUM_FREND時のみ有効。 */
	public static final String EXTRAS_ALBUM_ID = FriendListActivity.class.getName() + ".EXTRAS_ALBUM_ID";

	/** 2重タップ防止用フラグ。 */
	private boolean mIsDuplicateFlag = false;
	/** 画面モード */
	private int mWindowMode = WINDOW_MODE_FREND_REQ;
	/** アルバムID */
	private Long mAlbumId = null;
	/** アルバムのオーナーか否かフラグ */
	private Boolean mIsAlbumOwner = null;
	/** onDestroy 済みか否かフラグ */
	private boolean mIsDestroyed = false;

	/**
	 * カーソルのプロジェクション。
	 * @return The projection of the cursor for the current mode.
	 */
	private String[] getCursorProjection() {
		// Projection for the placeholder MatrixCursor; it matches the columns the real cursor from
		// query carries in this mode, so the adapter can read either cursor the same way.
		return isModeFrendReq()
			? CCachedShareNotifications.PROJECTION
			: CCachedShareAlbumSharers.PROJECTION;
	}

	/**
	 * 共有データ用PKカラム名を返します。
	 * @return A string of column name to index in database.
	 */
	private String getColumnNameForId() {
		// CursorAdapter takes row ids from the _id column, so the DUMMY_ROW_ID stored under this
		// name is the id onItemClick receives for the placeholder.
		return "_id";
	}

	/**
	 * ユーザー名カラム名を返します。
	 * @return The column name of the user name.
	 */
	private String getColumnNameForName() {
		// Request rows name the sender (from_nickname) and sharer rows name the sharer (nickname);
		// the placeholder's message is also written into this column.
		return isModeFrendReq()
			? "from_nickname"
			: "nickname";
	}

	//==========================================================================
	// events
	//==========================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_friend_list);

		// With no intent or no extras the mode stays friend-request and mAlbumId stays null.
		Bundle extras
			= getIntent() == null
				? null
				: getIntent().getExtras();
		if (extras != null && extras.containsKey(EXTRAS_WINDOW_MODE)) {
			// WINDOW_MODE_ALBUM_FREND以外はフレンド申請に倒す。
			mWindowMode = extras.getInt(EXTRAS_WINDOW_MODE);
			mWindowMode
				= mWindowMode == WINDOW_MODE_ALBUM_FREND
					? WINDOW_MODE_ALBUM_FREND
					: WINDOW_MODE_FREND_REQ;
		}
		if (extras != null) {
			// A missing key leaves the ID null rather than getLong's default of 0, so the null
			// check below can tell the ID was not given.
			mAlbumId
				= !extras.containsKey(EXTRAS_ALBUM_ID)
					? null
					: extras.getLong(EXTRAS_ALBUM_ID);
		}
		if (isModeAlbumFriend()) {
			// アルバムとオーナーフラグの取得。
			Album album
				= mAlbumId == null
					? null
					: loadShareAlbum(this, mAlbumId);
			// Left null when the album is not found; every later check treats null like false, so
			// the add button, trash icons and removal dialog stay off.
			mIsAlbumOwner
				= album != null
					? album.ownerFlag
					: null;
			if (album == null) {
				// 不正なアルバムID
				Toast.makeText(getApplicationContext(), getString(R.string.album_list_empty), Toast.LENGTH_LONG).show();
				// finish() does not end onCreate; the title, list setup and refresh below still
				// run before the activity closes.
				finish();
			}
			if (mIsAlbumOwner != null && mIsAlbumOwner) {
				// 参加者追加ボタンを追加。
				setupSharerButton();
			}
		}
		// タイトル、プルリスのアダプターを初期化。
		setTitle(
			getString(
				isModeAlbumFriend()
					? R.string.friend_list
					: R.string.friend_requests));
		// initCtrl has to run before refresh, because refresh's onPostExecute swaps the cursor
		// only when the list already has a CursorAdapter.
		initCtrl();
		refresh();
	}

	/**
	 * 共有参加者一覧のヘッダーに参加者追加ボタンを追加します。
	 */
	private void setupSharerButton() {
		// The add-sharer screen receives mAlbumId; coming back with REQUEST_ADD_SHARER makes
		// onActivityResult refresh the list.
		ImageView btn = (ImageView)findViewById(R.id.btnAddSharer);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), AlbumSharerAddActivity.class);
				i.putExtra(AlbumSharerAddActivity.EXTRA_ALBUM_ID, mAlbumId);
				startActivityForResult(i, REQUEST_ADD_SHARER);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys carry the class's simple name as a prefix, and onRestoreInstanceState reads the
		// same keys; nullable fields are written only when set, so a missing key restores as null.
		String prefix = getClass().getSimpleName();
		outState.putBoolean(prefix + ".mIsDuplicateFlag", mIsDuplicateFlag);
		outState.putInt(prefix + ".mWindowMode", mWindowMode);
		if (mAlbumId != null) outState.putLong(prefix + ".mAlbumId", mAlbumId);
		if (mIsAlbumOwner != null) outState.putBoolean(prefix + ".mIsAlbumOwner", mIsAlbumOwner);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String prefix = getClass().getSimpleName();
		mIsDuplicateFlag = false;
		// The mode falls back to 1, which is WINDOW_MODE_ALBUM_FREND, when its key is missing; the
		// duplicate-tap flag is always reset, not restored.
		mWindowMode = savedInstanceState != null && savedInstanceState.containsKey(prefix + ".mWindowMode") ? savedInstanceState.getInt(prefix + ".mWindowMode") : 1;
		mAlbumId = savedInstanceState != null && savedInstanceState.containsKey(prefix + ".mAlbumId") ? savedInstanceState.getLong(prefix + ".mAlbumId") : null;
		mIsAlbumOwner = savedInstanceState != null && savedInstanceState.containsKey(prefix + ".mIsAlbumOwner") ? savedInstanceState.getBoolean(prefix + ".mIsAlbumOwner") : null;
	}

	@Override
	protected void onDestroy() {
		// リストアダプターからカーソルを除去。
		mIsDestroyed = true;
		ListView lv = (ListView)findViewById(R.id.lstList);
		Adapter adapter = lv.getAdapter();
		// changeCursor(null) closes the adapter's current cursor, and cancelLoadImage stops
		// pending icon loads before the views go away.
		if (adapter != null && adapter instanceof CursorAdapter) CursorAdapter.class.cast(adapter).changeCursor(null);
		if (adapter != null && adapter instanceof FriendListAdapter) FriendListAdapter.class.cast(adapter).cancelLoadImage();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both child screens can change the cached data, so either one reloads the list, whatever
		// its result code.
		switch (requestCode) {
		case REQUEST_FRIEND_REQ:
			refresh();
			break;
		case REQUEST_ADD_SHARER:
			refresh();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//==========================================================================
	// private methods
	//==========================================================================
	/**
	 * Assigns a title of this window.
	 * @param title A string of title to assign.
	 */
	private void setTitle(String title) {
		((TextView)findViewById(R.id.txtTitle)).setText(title);
	}
	
	/**
	 * コントロールを初期化。
	 */
	private void initCtrl() {
		// プルリスのアダプター設定
		ListView lv = (ListView)findViewById(R.id.lstList);
		// The list starts on the placeholder cursor so it is never empty; refresh replaces it once
		// the cache has been updated.
		lv.setAdapter(new ListAdapter(this, getDummyCursor(), false));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (id == DUMMY_ROW_ID) return;
				if (isModeFrendReq()) {
					// フレンド申請の場合、カーソルからキャッシュIDを取得。
					String cacheId = null;
					Adapter adapter = parent.getAdapter();
					if (adapter != null && adapter instanceof ListAdapter) {
						// getItem on a CursorAdapter returns the cursor moved to that position, so
						// the columns read here belong to the tapped row.
						Cursor c = Cursor.class.cast(ListAdapter.class.cast(adapter).getItem(position));
						if (c != null) cacheId = DBUtil.getString(c, ListAdapter.class.cast(adapter).getColumnNameForSelectedItem());
					}
					// 申請承認画面へ遷移（戻り時に一覧を更新するためstartActivityForResult）。
					Intent i = new Intent(FriendListActivity.this, ShareAcceptActivity.class);
					// cacheId stays null when no ListAdapter or cursor was found, and is passed to
					// the accept screen as null.
					i.putExtra(ShareAcceptActivity.EXTRA_NOTIFICATION_CACHE_ID, cacheId);
					startActivityForResult(i, REQUEST_FRIEND_REQ);
				} else if (mIsAlbumOwner != null && mIsAlbumOwner) {
					// アルバムのオーナーの場合、カーソルから参加者IDを取得。
					String
						  accountId = null
						, name = null;
					Adapter adapter = parent.getAdapter();
					if (adapter != null && adapter instanceof ListAdapter) {
						Cursor c = Cursor.class.cast(ListAdapter.class.cast(adapter).getItem(position));
						if (c != null) {
							name = DBUtil.getString(c, ListAdapter.class.cast(adapter).getColumnNameForName());
							// In album mode the selected-item column is album_sharer_id, so
							// accountId holds the sharer's ID as text.
							accountId = DBUtil.getString(c, ListAdapter.class.cast(adapter).getColumnNameForSelectedItem());
						}
					}
					// アルバム共有者削除。
					final long sharerId
						= TextUtils.isEmpty(accountId)
							? -1L
							: Long.parseLong(accountId);
					// An empty sharer ID becomes -1 and is still sent for removal if the user
					// confirms; a missing name is shown as an empty string in the message.
					new DialogHelper(FriendListActivity.this, R.layout.simple_alertdialog_yesno)
						.setTitle(getString(R.string.share_friend_list_remove_title))
						.setMessage(
							getString(
								R.string.share_friend_list_remove_message,
								TextUtils.isEmpty(name) ? "" : name))
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								(new AsyncTask<Void, Void, Boolean>() {
									// Kept in a field so the non-cancelable dialog shown in
									// onPreExecute can be dismissed in onPostExecute, both on the
									// UI thread.
									private ProgressDialog mProgress = null;
									@Override
									protected void onPreExecute() {
										super.onPreExecute();
										// ダイアログ生成・表示
										mProgress = new ProgressDialog(FriendListActivity.this, R.style.JsPhoto_ProgressDialog_Share);
										mProgress.setMessage(getApplicationContext().getString(R.string.jssl__message_progress));
										mProgress.setCancelable(false);
										mProgress.show();
									}
									@Override
									protected Boolean doInBackground(Void ... params) {
										// Runs off the UI thread; its Boolean picks the success or
										// error toast in onPostExecute.
										return JsShareLib.removeAlbumSharer(getApplicationContext(), mAlbumId, sharerId);
									}
									@Override
									protected void onPostExecute(Boolean result) {
										super.onPostExecute(result);
										mProgress.dismiss();
										// A null result counts as failure and leaves the screen
										// open.
										if (result != null && result) {
											Toast.makeText(getApplicationContext(), getString(R.string.share_album_shared_edit_req_delete), Toast.LENGTH_LONG).show();
											// After a successful removal the share library is
											// asked to start a cache update, and the screen closes
											// instead of refreshing in place.
											JsShareLib.startConfirmUpdate(getApplicationContext(), null);
											// 一覧画面を閉じる。
											finish();
										} else {
											Toast.makeText(getApplicationContext(), getString(R.string.share_album_shared_edit_error), Toast.LENGTH_LONG).show();
										}
									};
								}).execute();
							}
						}).show();
				}
			}
		});
	}

	/**
	 * プルリスを更新。
	 */
	private void refresh() {
		// キャッシュデータを最新にして、アダプターのカーソルを切り替え。
		(new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Without a bound share service the cache is not updated; onPostExecute ignores
				// the result and still requeries whatever the cache already holds.
				IJsShareService service
					= ((JsPhotoApplication)getApplication()).getJsShareService();
				if (service == null) return false;
				try {
					// Request mode refreshes only the notification cache; album mode starts the
					// general update through startConfirmUpdate.
					if (isModeFrendReq())
						service.refreshNotificationCache();
					else
						service.startConfirmUpdate();
					return true;
				} catch (RemoteException e) {
					return false;
				}
			}
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (mIsDestroyed) return;
				// Runs on the UI thread, so query also runs there; changeCursor closes the cursor
				// it replaces, whether that is the placeholder or an earlier result.
				ListView lv = (ListView)findViewById(R.id.lstList);
				android.widget.ListAdapter
					adapter
						= lv == null
							? null
							: lv.getAdapter();
				if (adapter != null && adapter instanceof CursorAdapter)
					CursorAdapter.class.cast(adapter).changeCursor(query());
			}
		}).execute();
	}

	/**
	 * 画面モードがフレンド申請画面か否か判定します。
	 * @return Returns true if this activity mode is friend request.
	 */
	private boolean isModeFrendReq() {
		// Every mode other than album friend counts as friend request, in line with how onCreate
		// clamps the extra.
		return !isModeAlbumFriend();
	}

	/**
	 * 画面モードがアルバム共有画面か否か判定します。
	 * @return Returns true if this activity mode is album sharer list.
	 */
	private boolean isModeAlbumFriend() {
		return mWindowMode == WINDOW_MODE_ALBUM_FREND;
	}

	/**
	 * 共有アルバムを外アプリより取得します。
	 * @param context A context being able to get content resolver.
	 * @param albumId An album id in table 'extsv_cached_share_albums'.
	 * @return A structure of album cache, or null if not found.
	 */
	private Album loadShareAlbum(Context context, long albumId) {
		Cursor c = null;
		try {
			// キャッシュから取得
			Album album = new Album();
			// Rows are matched on album_id, but the Album's albumId is filled from the row's _id
			// column; only the first matching row is used.
			c = context.getContentResolver()
				.query(
					JorlleShareProvider.getUriFor(context, "extsv_cached_share_albums"),
					CCachedShareAlbums.PROJECTION,
					"album_id=?", new String[] { String.valueOf(albumId) }, null);
			// カーソルから値をセットして返却。
			if (c != null && c.moveToNext()) {
				album.albumId = DBUtil.getLong(c, "_id");
				album.albumToken = DBUtil.getString(c, "album_token");
				album.albumName = DBUtil.getString(c, "album_name");
				album.message = DBUtil.getString(c, "message");
				album.ownerFlag = DBUtil.getBoolean(c, "owner_flg");
				album.ownerNickName = DBUtil.getString(c, "nickname");
				album.syncVersion = DBUtil.getLong(c, "sync_version");
				album.expired = DBUtil.getLong(c, "expired");
				album.insertDatetime = DBUtil.getLong(c, "insert_date_time");
				album.updateDatetime = DBUtil.getLong(c, "update_date_time");
				album.mediaCount = DBUtil.getInt(c, "media_count");
				album.mediaCapacity = DBUtil.getLong(c, "media_capacity");
				album.sharerCount = DBUtil.getInt(c, "share_count");
				// The media, sharer and history lists are not read from the cached row and stay
				// null.
				album.mediaList = null;
				album.sharerList = null;
				album.historyList = null;
				return album;
			} else {
				return null;
			}
		} finally {
			// The cursor is closed on every path, including after a row was read into the Album.
			if (c != null) c.close();
		}
	}

	/**
	 * プルリス用カーソルを取得。
	 * 
	 * @return A cursor of album sharer cache or friend request notification cache.
	 */
	private Cursor query() {
		// In album mode a null mAlbumId gives no cursor, so the placeholder is used.
		Cursor ret
			= isModeFrendReq()
				? queryNotifications(this)
				: (mAlbumId == null ? null : queryAlbumSharers(this, mAlbumId));
		// moveToNext puts the cursor on its first row; a null or empty result is replaced by the
		// placeholder, and an empty cursor is closed first. CursorAdapter positions the cursor
		// itself, so leaving it on row 0 does no harm.
		if (ret == null || !ret.moveToNext()) {
			if (ret != null) ret.close();
			ret = getDummyCursor();
		}
		return ret;
	}

	/**
	 * アルバムの共有者をカーソルとして取得。
	 * 
	 * @param context A context to open database
	 * @param albumId An id of album to open sharers cache of.
	 * @return A cursor of album sharer cache.
	 */
	private Cursor queryAlbumSharers(Context context, long albumId) {
		// Sorted by nickname, the same column the list shows as the sharer's name.
		return context.getContentResolver()
			.query(
				JorlleShareProvider.getUriFor(context, "extsv_cached_share_album_sharers"),
				CCachedShareAlbumSharers.PROJECTION,
				"album_id=?", new String[] { String.valueOf(albumId) }, "nickname");
	}

	/**
	 * フレンド申請の通知をカーソルとして取得。
	 * 
	 * @param context A context to open database.
	 * @return A cursor of friend requests cache.
	 */
	private Cursor queryNotifications(Context context) {
		// Only rows whose notice_type is 0 are listed, sorted by sender nickname.
		return context.getContentResolver()
			.query(
				JorlleShareProvider.getUriFor(context, "extsv_cached_share_notifications"),
				CCachedShareNotifications.PROJECTION,
				"notice_type=?", new String[] { String.valueOf(0) }, "from_nickname");
	}

	/**
	 * リスト表示なしのアダプターデータを取得。
	 * 
	 * @param title 表示する文言。
	 * @return プルリスに表示するダミーデータ。
	 */
	private MatrixCursor getDummyCursor(String title) {
		// Every column of the one row is null except _id, set to DUMMY_ROW_ID, and the name
		// column, which holds the given text. Both column names must be in the projection, because
		// getColumnIndex returns -1 for a missing column.
		String[] projection = getCursorProjection();
		MatrixCursor c = new MatrixCursor(projection);
		Object[] values = new Object[projection.length];
		values[ c.getColumnIndex(getColumnNameForId()) ] = DUMMY_ROW_ID;
		values[ c.getColumnIndex(getColumnNameForName()) ] = title;
		c.addRow(values);
		return c;
	}

	/**
	 * ダミーのカーソルを取得します。
	 * @return Returns a cursor of dummy data.
	 */
	private MatrixCursor getDummyCursor() {
		// Picks the mode's empty-list string as the placeholder row's text.
		return isModeFrendReq()
			? getDummyCursor(getString(R.string.share_request_none))
			: getDummyCursor(getString(R.string.share_friend_none));
	}

	//==========================================================================
	// inner classes
	//==========================================================================
	/**
	 * プルリスト用アダプター。
	 */
	private class ListAdapter extends FriendListAdapter {
		//==========================================================================
		// ctors
		//==========================================================================
		/**
		 * コンストラクタ。
		 * 
		 * @param context このアダプターが動作するコンテキスト。
		 * @param c カーソル。
		 * @param isSelectable 選択可能か。
		 */
		public ListAdapter(Context context, Cursor c, boolean isSelectable) {
			// initCtrl passes isSelectable as false; the column names the base adapter asks for
			// come from the overrides below, each switching on the activity's mode.
			super(context, c, isSelectable);
		}

		//==========================================================================
		// overwritables
		//==========================================================================
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);

			// ダミー時はアイコン等を非表示にする
			ImageView
				  imgIcon = (ImageView)view.findViewById(R.id.imgIcon)
				, imgTrash = (ImageView)view.findViewById(R.id.imgTrash);
			TextView txtAlbumName = (TextView)view.findViewById(R.id.txtAlbumName);
			// The placeholder is recognised by its _id, and for it the icon, trash and album-name
			// views are all hidden.
			Long id = DBUtil.getLong(cursor, getColumnNameForId());
			if (id != null && id == DUMMY_ROW_ID) {
				if (imgIcon != null) imgIcon.setVisibility(View.GONE);
				if (imgTrash != null) imgTrash.setVisibility(View.GONE);
				if (txtAlbumName != null) txtAlbumName.setVisibility(View.GONE);
			} else {
				if (imgIcon != null) imgIcon.setVisibility(View.VISIBLE);
				if (imgTrash != null) {
					// The trash icon never shows for requests, and for sharers only when the user
					// owns the album, the same case in which a tap offers removal.
					if (isModeFrendReq()) {
						imgTrash.setVisibility(View.GONE);
					} else {
						imgTrash.setVisibility(
							mIsAlbumOwner != null && mIsAlbumOwner
								? View.VISIBLE
								: View.GONE);
					}
				}
				if (txtAlbumName != null) {
					// Request rows show the album name; in sharer mode this returns null, so the
					// view is hidden.
					String columnName = getColumnNameForAlbumName();
					if (!TextUtils.isEmpty(columnName)) {
						txtAlbumName.setVisibility(View.VISIBLE);
						String albumName = DBUtil.getString(cursor, columnName);
						txtAlbumName.setText(TextUtils.isEmpty(albumName) ? "" : albumName);
					} else {
						txtAlbumName.setVisibility(View.GONE);
					}
				}
			}
		}

		//------------------------------------------------------------------------
		// Implements for FriendListAdapter
		//------------------------------------------------------------------------
		@Override
		protected String getColumnNameForId() {
			return FriendListActivity.this.getColumnNameForId();
		}

		@Override
		protected String getColumnNameForIconNum() {
			// Request rows keep the sender's icon in from_ columns, while sharer rows use the
			// plain columns.
			return isModeFrendReq()
				? "from_icon_num"
				: "icon_num";
		}

		@Override
		protected String getColumnNameForIconUrl() {
			return isModeFrendReq()
				? "from_icon_uri"
				: "icon_uri";
		}

		@Override
		protected String getColumnNameForName() {
			return FriendListActivity.this.getColumnNameForName();
		}

		@Override
		protected String getColumnNameForSelectedItem() {
			// This column feeds the click listener: a notification cache ID for the accept screen,
			// or a sharer ID parsed as a long for removal.
			return isModeFrendReq()
				? "notification_cache_id"
				: "album_sharer_id";
		}

		//------------------------------------------------------------------------
		// accessor
		//------------------------------------------------------------------------
		/**
		 * アルバム名カラム名を返します。
		 * <br />申請の場合はアルバム名を表示し、共有者一覧の場合は表示しない（null）。
		 * @return Returns the column name of album name or null.
		 */
		private String getColumnNameForAlbumName() {
			return isModeFrendReq()
				? "album_name"
				: null;
		}
	}
}
