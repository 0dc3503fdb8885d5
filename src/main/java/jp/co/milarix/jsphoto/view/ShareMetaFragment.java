/*
 * Shows the sharing details of one album: it loads share metadata and the album's photo count
 * through two loaders, fills a share panel and a custom action bar title, and enables or hides the
 * options-menu actions. bindView and the file-count loader set the flags mSharingFlag, mOwnerFlag,
 * mIsParent and mPhotoCount. refleshActionMenu reads those flags and is called from both loader
 * callbacks and from onCreateOptionsMenu, so the menu is right whichever of these finishes last. A
 * content observer and a sync-completed broadcast call doReflesh, which restarts both loaders. The
 * menu actions open other screens keyed by mShareId, and some first pass a certification check on
 * a background thread.
 */
package jp.co.milarix.jsphoto.view;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.AlbumListActivity;
import jp.co.milarix.jsphoto.app.AlbumSharedEditActivity;
import jp.co.milarix.jsphoto.app.AlbumSharerAddActivity;
import jp.co.milarix.jsphoto.app.AlbumUrlManageActivity;
import jp.co.milarix.jsphoto.app.FriendListActivity;
import jp.co.milarix.jsphoto.app.PhotoGridActivity;
import jp.co.milarix.jsphoto.app.PhotoShareActivity;
import jp.co.milarix.jsphoto.helper.AlbumHelper;
import jp.co.milarix.jsphoto.helper.ShareHelper;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.net.cache.db.CCachedShareAlbums;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Album;
import jp.co.milarix.jssharelib.v6.provider.JorlleShareProvider;
import jp.co.milarix.jssharelib.v6.util.DBUtil;
import jp.quaretix.android.milarix.jsphoto.v6.content.AlbumFileCountLoader;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.content.ShareMetaLoader;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;

public class ShareMetaFragment extends Fragment {

	/**
	 * Separate ids let both loaders run under one LoaderManager; each callbacks object builds a
	 * loader only for its own id and returns null for any other.
	 */
	private static final int LOADER_META = 0;
	private static final int LOADER_FILECOUNT = 1;
	
	/**
	 * Read from the "album_id" argument in onCreate; both loaders and the remove dialog use it.
	 */
	private long mAlbumId;
	/**
	 * Null until bindView has run once; loadShareAlbum returns null for a null id, which leaves
	 * sharing switched off.
	 */
	private Long mShareId;
	/**
	 * Set by the file-count loader; when it is 0 and the user is the parent, the edit action stays
	 * disabled.
	 */
	private long mPhotoCount;
	/**
	 * True only when the cached share album table has a row for mShareId; it controls the share
	 * panel's visibility and most menu items.
	 */
	private boolean mSharingFlag;
	/**
	 * Taken from that cached row's owner_flg column, and false when there is no row.
	 */
	private boolean mOwnerFlag;
	/**
	 * Copied from the metadata's is_self column; it decides which name is shown and whether the
	 * edit item is shown.
	 */
	private boolean mIsParent;
	/**
	 * Set from the parent_id column in bindView and read by doMoveParentDirectory.
	 */
	private Long mParentDirectoryId;
	
	/**
	 * All menu item fields stay null until onCreateOptionsMenu runs, so refleshActionMenu checks
	 * each one for null before using it.
	 */
	private MenuItem mMenuItemAdd;
	private MenuItem mMenuItemEdit;
	private MenuItem mMenuItemRemove;
	private MenuItem mMenuItemFriendList;
	private MenuItem mMenuItemShareOther;
	private MenuItem mMenuItemManageAlbumUrl;
	
	// 共有パネル
	private LinearLayout mSharePanelView;
	private TextView mUsernameLabelView;
	private TextView mUsernameView;
	private TextView mCountToGoView;
	private TextView mDateView;

	/**
	 * コンストラクタ
	 */
	public ShareMetaFragment() {
		super();
		
		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
		// be invoked.
		setHasOptionsMenu(true);
	}
	
	/**
	 * i/f onCreate()
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ActionBarにカスタムViewを生成する
		final ActionBar actionBar = getActivity().getActionBar();
		// The custom layout must contain the icon, back and name ids; onCreate and bindView look
		// them up by those ids.
		actionBar.setCustomView(R.layout.actionbar_custom_title);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.category_share)));
		// アイコン
		final View view = actionBar.getCustomView();
		final ImageView iconView = (ImageView)view.findViewById(R.id.icon);
		iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_share));
		// バックボタン
		final View backView = view.findViewById(R.id.back);
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
			
		});
		// Bundle.getLong returns 0 when the key is absent, so both loaders would then query album
		// id 0.
		mAlbumId = getArguments().getLong("album_id");
		
		// アルバムの同期完了に対する処理の登録
		getActivity().getContentResolver().registerContentObserver(
				JsPhotoProvider.Album.CONTENT_URI_TABLE, true, mContentObserver);
		// メディアの同期完了に対する処理の登録
		IntentFilter filter = new IntentFilter();
		filter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED);
		// The receiver is registered on the activity and must be unregistered in onDestroy, or the
		// activity would leak it.
		getActivity().registerReceiver(mMediaSyncReceiver, filter);
		
		// 共有情報の更新確認を開始する
		JsShareLib.startConfirmUpdate(getActivity(), null);
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		getActivity().getContentResolver().unregisterContentObserver(mShareUpdatedObserver);
		getActivity().getContentResolver().unregisterContentObserver(mDeleteObserver);
		getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
		getActivity().unregisterReceiver(mMediaSyncReceiver);
	}
	
	/**
	 * i/f onCreateView
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Passing a null root means the container does not supply the layout root's layout
		// parameters.
		return inflater.inflate(R.layout.fragment_sharemeta, null, false);
	}
	
	/**
	 * i/f onViewCreated
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// onViewCreated runs before onActivityCreated, so these fields are set before the first
		// doReflesh can reach bindView.
		mSharePanelView = (LinearLayout) view.findViewById(R.id.share_panel);
		mUsernameLabelView = (TextView) view.findViewById(R.id.username_label);
		mUsernameView = (TextView) view.findViewById(R.id.username);
		mCountToGoView = (TextView) view.findViewById(R.id.count_to_go);
		mDateView = (TextView) view.findViewById(R.id.date);
	}
	
	/**
	 * i/f onActivityCreated
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The first load starts only after the views exist, because bindView writes into them.
		doReflesh();
	}
	
	/**
	 * 再読み込みを行う
	 */
	private void doReflesh() {
		// restartLoader drops any existing loader with the same id, so each observer or broadcast
		// call runs a fresh query rather than returning the cached result.
		getLoaderManager().restartLoader(LOADER_META, null, mMetaLoaderCallbacks);
		getLoaderManager().restartLoader(LOADER_FILECOUNT, null, mFileCountLoaderCallbacks);
	}
	
	/**
	 * アルバムメタ情報のLoader
	 */
	private LoaderManager.LoaderCallbacks<Cursor> mMetaLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Loader<Cursor> loader = null;
			switch (id) {
			case LOADER_META:
				loader = new ShareMetaLoader(getActivity(), mAlbumId);
				break;
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			switch (loader.getId()) {
			case LOADER_META:
				// Only the first row is bound; a null or empty cursor leaves the panel and flags
				// as they were.
				if (cursor != null && cursor.moveToFirst()) {
					bindView(cursor);
					cursor.close();
				}
				break;
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	};

	/**
	 * 写真枚数用のLoader
	 */
	private LoaderManager.LoaderCallbacks<Integer> mFileCountLoaderCallbacks = new LoaderManager.LoaderCallbacks<Integer>() {

		@Override
		public Loader<Integer> onCreateLoader(int id, Bundle args) {
			Loader<Integer> loader = null;
			switch (id) {
			case LOADER_FILECOUNT:
				loader = new AlbumFileCountLoader(getActivity(), mAlbumId);
				break;
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Integer> loader, Integer count) {
			// Any change in the count feeds into the edit item's state, so the menu is
			// re-evaluated here.
			mPhotoCount = count.intValue();
			refleshActionMenu();
		}

		@Override
		public void onLoaderReset(Loader<Integer> loader) {
			// 何も行わない
		}
	};
	
	/**
	 * アルバム情報をレイアウトにバインドする
	 */
	private void bindView(Cursor cursor) {
		String parentname;
		String username;
		int shareCount;
		long dateExpired;
		String albumName;
		boolean isSelf;
		int countToGo;
		int remainingDay;
		long parentDirectoryId;
		Long shareId;
		
		//---------------------------------------------------------------------
		// 項目取得
		//---------------------------------------------------------------------
		shareId = cursor.getLong(cursor.getColumnIndex("_id"));
		parentname = cursor.getString(cursor.getColumnIndex("parent_username"));
		username = cursor.getString(cursor.getColumnIndex("username"));
		shareCount = cursor.getInt(cursor.getColumnIndex("usercount"));
		dateExpired = cursor.getLong(cursor.getColumnIndex("date_expired"));
		// An is_self value of 1 means the current user is the parent of the share; any other value
		// means a child.
		isSelf = cursor.getInt(cursor.getColumnIndex("is_self")) == 1? true : false;
		albumName = cursor.getString(cursor.getColumnIndex("name"));
		
		// A usercount of 3 gives 2; 0 or a negative value gives 0, and then no count text is
		// shown.
		countToGo = (shareCount > 0)? shareCount-1 : 0;
		remainingDay = ShareHelper.remainingDay(dateExpired);
		
		parentDirectoryId = cursor.getLong(cursor.getColumnIndex("parent_id"));
		
		//---------------------------------------------------------------------
		// 保持
		//---------------------------------------------------------------------
		mShareId = shareId;
		mIsParent = isSelf;
		mParentDirectoryId = parentDirectoryId;
		
		//---------------------------------------------------------------------
		// 編集フラグ取得
		//---------------------------------------------------------------------
		Context context = getActivity().getApplicationContext();
		// The cached share album lookup runs on the UI thread; when it finds no row, the panel is
		// hidden and the share-dependent actions turn off.
		Album album = loadShareAlbum(context,mShareId);
		mSharingFlag = album != null;
		mOwnerFlag = album == null ? false : album.ownerFlag;
		mSharePanelView.setVisibility(mSharingFlag ? View.VISIBLE : View.GONE);
		
		//---------------------------------------------------------------------
		// 日付表示(共通項目)
		//---------------------------------------------------------------------
		String dateText = getString(R.string.date_expired_format);
		// Every "%d" in the resource text is replaced by the day count, for example 5 gives "5".
		// The result then goes through Html.fromHtml, so the resource may contain markup.
		dateText = dateText.replaceAll("%d", String.valueOf(remainingDay));
		
		//---------------------------------------------------------------------
		// ユーザー名表示
		//---------------------------------------------------------------------
		if(isSelf) {
			// 自分が親→相手の名前
			if (!TextUtils.isEmpty(username)) {
				// When username is empty, this view keeps whatever text it had before.
				mUsernameView.setText(getString(R.string.share_username_format, username));
			}
			mUsernameLabelView.setText(R.string.share_photo_username_label_parent);
			
			if (countToGo > 0) {
				mCountToGoView.setText(getString(R.string.share_count_to_go_format, countToGo));
			} else {
				// Clearing the text keeps a count from an earlier load from staying visible after
				// a reload drops it to 0.
				mCountToGoView.setText("");
			}

		} else {
			// 自分が子→親の名前
			mUsernameView.setText(getString(R.string.share_username_format, parentname));
			mUsernameLabelView.setText(R.string.share_photo_username_label_child);
			
		}
		mDateView.setText(Html.fromHtml(dateText));
		
		//---------------------------------------------------------------------
		// ActionBar情報設定
		//---------------------------------------------------------------------
		final ActionBar actionBar = getActivity().getActionBar();
		// The name view belongs to the custom action bar view set up in onCreate.
		final TextView nameView = (TextView)actionBar.getCustomView().findViewById(R.id.name);
		nameView.setText(albumName);
		
		//---------------------------------------------------------------------
		// MenuItem設定
		//---------------------------------------------------------------------
		refleshActionMenu();
	}
	
	/**
	 * ActionMenuの有効化等を行う
	 */
	private void refleshActionMenu() {
		
		// Each item is first reset to enabled and then disabled by its conditions, so repeated
		// calls follow the flags both ways.
		if(mMenuItemAdd != null){
			mMenuItemAdd.setIcon(R.drawable.jsphoto_ic_photo_addition);
			mMenuItemAdd.setEnabled(true);
			if(!mSharingFlag){
				mMenuItemAdd.setEnabled(false);
				mMenuItemAdd.setIcon(R.drawable.jsphoto_ic_photo_addition_disable);
			}
		}
		
		if(mMenuItemEdit != null){
			mMenuItemEdit.setEnabled(true);
			// Edit becomes visible only for the parent; it starts hidden in onCreateOptionsMenu
			// and is never hidden again here. For example, a sharing owner who is the parent with
			// 0 photos sees edit but cannot use it.
			if (mIsParent) {
				if( mPhotoCount == 0 ){
					mMenuItemEdit.setEnabled(false);
				}
				mMenuItemEdit.setVisible(true);
			}
			if (!mSharingFlag || !mOwnerFlag) {
				mMenuItemEdit.setEnabled(false);
			}
		}

		if(mMenuItemRemove != null){
			mMenuItemRemove.setEnabled(true);
			// Remove is shown to the parent or the owner, but it is enabled only when both
			// mSharingFlag and mOwnerFlag are true.
			if (mIsParent || mOwnerFlag) {
				mMenuItemRemove.setVisible(true);
			}
			if (!mSharingFlag || !mOwnerFlag) {
				mMenuItemRemove.setEnabled(false);
			}
		}

		if(mMenuItemFriendList != null){
			mMenuItemFriendList.setEnabled(true);
			// The friend list needs only an active share, not ownership.
			if (!mSharingFlag) {
				mMenuItemFriendList.setEnabled(false);
			}
		}

		if(mMenuItemShareOther != null){
			mMenuItemShareOther.setEnabled(true);
			if (!mSharingFlag || !mOwnerFlag) {
				mMenuItemShareOther.setEnabled(false);
			}
		}

		if(mMenuItemManageAlbumUrl != null){
			mMenuItemManageAlbumUrl.setEnabled(true);
			if (!mSharingFlag || !mOwnerFlag) {
				mMenuItemManageAlbumUrl.setEnabled(false);
			}
		}
		
	}
	
	/**
	 * i/f onCreateOptionsMenu
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// メニューの追加
		if(menu == null || menu.findItem(R.id.action_add) == null){
				// Inflating only when action_add is absent keeps a repeated onCreateOptionsMenu
				// call from adding the same items twice.
				inflater.inflate(R.menu.share_photogrid, menu);
		}
		// アイテムの捕捉
		mMenuItemAdd = menu.findItem(R.id.action_add);
		mMenuItemEdit = menu.findItem(R.id.action_edit);
		mMenuItemRemove = menu.findItem(R.id.action_remove);
		mMenuItemFriendList = menu.findItem(R.id.action_friend_list);
		mMenuItemShareOther = menu.findItem(R.id.action_share_other);
		mMenuItemManageAlbumUrl = menu.findItem(R.id.action_manage_album_url);
		
		// Items start disabled, and edit and remove start hidden; refleshActionMenu then applies
		// the current flags, which may already be set if metadata loaded before the menu was
		// created.
		mMenuItemAdd.setEnabled(false);
		mMenuItemEdit.setEnabled(false);
		mMenuItemEdit.setVisible(false);
		mMenuItemRemove.setEnabled(false);
		mMenuItemRemove.setVisible(false);
		mMenuItemFriendList.setEnabled(false);
		mMenuItemShareOther.setEnabled(false);
		mMenuItemManageAlbumUrl.setEnabled(false);
		refleshActionMenu();
	}
	
	/**
	 * i/f onOptionsItemSelected
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		final int itemId = item.getItemId();
		if (itemId == R.id.action_add) {
			// アルバムへの追加が許可されているかチェック
			if(JsShareLib.isPermitAppendAlbum(getActivity()) == JsShareLib.RESULT.OK){
				doMoveAdd();
			}else{
				// 許可されていない場合は送信アクティビティに飛ばさない
				new Thread(new Runnable(){
					@Override
					public void run() {
						// The toast is posted to the main looper, so it is shown on the UI thread
						// even though the Runnable is started on a new thread.
						new Handler(Looper.getMainLooper()).post(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(getActivity(), R.string.album_share_error_message_during_upload, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}).start();
				result = false;
			}
		} else if (itemId == R.id.action_edit) {
			doMoveEdit();
		} else if (itemId == R.id.action_remove) {
			doRemove();
		} else if (itemId == R.id.action_friend_list){
			doFriendList();
		} else if (itemId == R.id.action_share_other) {
			doShareOther();
		} else if (itemId == R.id.action_manage_album_url) {
			doManageAlbumUrl();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	/**
	 * 写真の追加を行う
	 */
	private void doMoveAdd() {
		Intent intent = new Intent(getActivity(), PhotoShareActivity.class);
		// The PhotoShareActivity intent carries 0 as "album_id" and the share id under
		// AlbumSharedEditActivity's album-id key.
		intent.putExtra("album_id", 0L);
		intent.putExtra(AlbumSharedEditActivity.EXTRA_ALBUM_ID, mShareId);
		startActivity(intent);
	}
	
	/**
	 * アルバムの編集を行う
	 */
	private void doMoveEdit() {
		// The certification call runs off the UI thread; an exception counts as not certified, and
		// then nothing opens and no message is shown.
		new AsyncTask<Void, Void, Boolean>(){

			@Override
			protected Boolean doInBackground(Void... params) {
				final Context context = getActivity().getApplicationContext();
				try {
					boolean certified = JsShareLib.confirmCertifyService(context);
					return certified;
				} catch (Exception e) { }
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					final Intent intent = new Intent(getActivity(), AlbumSharedEditActivity.class);
					intent.putExtra(AlbumSharedEditActivity.EXTRA_ALBUM_ID, mShareId);
					startActivity(intent);
				}
			}
		}.execute();
	}
	
	/**
	 * アルバムの削除を行う
	 */
	private void doRemove() {
		// Any earlier dialog with the same tag is removed first, so at most one remove dialog is
		// shown.
		final FragmentManager fm = getFragmentManager();
		final Fragment old = fm.findFragmentByTag("remove_dialog");
		if (old != null) {
			fm.beginTransaction().remove(old).commit();
		}

		final Bundle bundle = new Bundle();
		bundle.putLong("album_id", mAlbumId);
		bundle.putLong("share_id", mShareId);
		final ShareAlbumRemoveDialogFragment dialog = new ShareAlbumRemoveDialogFragment();
		dialog.setArguments(bundle);
		dialog.setOnConfirmListener(new BaseConfirmDialogFragment.SimpleConfiemListener() {
			@Override
			public void onCancel(Bundle bundle) {
				getActivity().getContentResolver().unregisterContentObserver(mDeleteObserver);
			}
			
			@Override
			public void onCompleted(Bundle bundle) {
				getActivity().finish();
			}
		});
		dialog.show(fm, "remove_dialog");
		// The observer is registered after the dialog is shown. A notification at the dialog's
		// delete-result URI finishes the activity through mDeleteObserver.
		getActivity().getContentResolver().registerContentObserver(
				ShareAlbumRemoveDialogFragment.ASYNCRESULT_DELETE, true,
				mDeleteObserver);
	}
	
	/**
	 * 親アルバムへの移動を行う
	 */
	private void doMoveParentDirectory() {
		// Does nothing while the parent id is unknown, that is, before the first bind.
		if (mParentDirectoryId != null) {
			new AsyncTask<Void, Void, Cursor>() {
				Intent intent = null;
				// The parent id is copied when the task is created, so a later reload does not
				// change the destination.
				long albumId = mParentDirectoryId;
				@Override
				protected Cursor doInBackground(Void... params) {
					return new AlbumLogic(getActivity()).getAlbumById(albumId);
				}
				
				@Override
				protected void onPostExecute(Cursor result) {
					// アルバムが見つかれば写真一覧、無ければアルバム一覧へ遷移する
					if(result != null){
						// When an album is found, PhotoGridActivity receives its id, name and
						// priority; the category extra is added only when priority is not -1 or
						// category is not 0. For example, priority -1 with category 0 adds no
						// category extra.
						if(result.getCount() > 0){
							intent = new Intent(getActivity(), PhotoGridActivity.class);
							String name = AlbumHelper.getName(getActivity(), result);
							int priority = result.getInt(result.getColumnIndex("priority"));
							int category = result.getInt(result.getColumnIndex("category"));
							intent.putExtra("album_id", albumId);
							intent.putExtra("name", name);
							intent.putExtra("priority", priority);
							if(priority != -1 || category != 0) {
								intent.putExtra("categroy", category);
							}
						}
						result.close();
					}
					// A null or empty result falls back to the album list.
					if(intent == null){
						intent = new Intent(getActivity(), AlbumListActivity.class);
					}
					startActivity(intent);
					// Finishing after the new screen starts means Back does not return to this
					// fragment.
					getActivity().finish();
				}
			}.execute();
		}
	}
	
	/**
	 * フレンドリストの表示を行う
	 */
	private void doFriendList() {
		Intent i = new Intent(getActivity(), FriendListActivity.class);
		i.putExtra(FriendListActivity.EXTRAS_WINDOW_MODE, 1);
		// The friend list is opened with the share id rather than the local album id.
		i.putExtra(FriendListActivity.EXTRAS_ALBUM_ID, mShareId);
		startActivity(i);
	}
	
	/**
	 * アルバムの共有を行う
	 */
	private void doShareOther() {
		// Follows the same certification check as doMoveEdit before opening the sharer-add screen.
		new AsyncTask<Void, Void, Boolean>(){

			@Override
			protected Boolean doInBackground(Void... params) {
				final Context context = getActivity().getApplicationContext();
				try {
					boolean certified = JsShareLib.confirmCertifyService(context);
					return certified;
				} catch (Exception e) { }
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if(result){
					final Intent intent = new Intent(getActivity(), AlbumSharerAddActivity.class);
					intent.putExtra(AlbumSharerAddActivity.EXTRA_ALBUM_ID, mShareId);
					startActivity(intent);
				}
			}
		}.execute();
	}
	
	/**
	 * アルバムURLの設定を行う
	 */
	private void doManageAlbumUrl() {
		// Any stale dialog with this tag is removed before navigating; the URL management itself
		// happens in a separate activity.
		final FragmentManager fm = getFragmentManager();
		final Fragment old = fm.findFragmentByTag("manage_album_url_dialog");
		if (old != null) {
			fm.beginTransaction().remove(old).commit();
		}
		
		// アルバムURL管理画面へ遷移する
		final Intent i = new Intent(getActivity(), AlbumUrlManageActivity.class);
		i.putExtra("share_id", mShareId);
		startActivity(i);
	}

	/**
	 * アルバムの同期完了イベントに対するObserver
	 */
	private ContentObserver mContentObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			doReflesh();
		}
	};

	/**
	 * 共有更新に対するObserver
	 */
	private ContentObserver mShareUpdatedObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			// 共有の更新通知が返ってきた場合は再読込
			doReflesh();
		}
	};

	/**
	 * 削除完了に対するObserver
	 */
	private ContentObserver mDeleteObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			// The observer unregisters itself first, so a second delete notification cannot call
			// finish again.
			getActivity().getContentResolver().unregisterContentObserver(
					mDeleteObserver);
			getActivity().finish();
		}
	};

	/**
	 * メディア同期完了に対するReceiver
	 */
	private BroadcastReceiver mMediaSyncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The intent filter holds only this action, but the action is still checked before
			// reloading.
			if (action.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED)) {
				doReflesh();
			}
		}
	};

	/**
	 * ShareIDでAlbumの中身を取り出す
	 */
	private Album loadShareAlbum(Context context,Long shareId){
		// Before the first bind mShareId is null, and the method returns null without running a
		// query.
		if(shareId == null){
			return null;
		}
		Cursor c = null;
		try {
			Album album = new Album();
			
			// The cached share album table is matched on album_id equal to the share id; only the
			// first matching row is used.
			c = context.getContentResolver().query(
					JorlleShareProvider.getUriFor(context, "extsv_cached_share_albums"),
					CCachedShareAlbums.PROJECTION, "album_id=?", 
					new String[]{String.valueOf(shareId)}, null);
			
			if(c != null) {
				while(c.moveToNext()){
					// albumId is filled from the cache row's _id column, not from the shareId
					// argument.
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
					album.mediaList = null;
					album.sharerList = null;
					album.historyList = null;

					// 先頭の1件のみ使用する
					return album;
				}
			}
		} finally {
			// The finally block closes the cursor on every path, including the early return from
			// inside the loop.
			if (c != null) {
				c.close();
 			}
		}
		// Reached when the query returns no cursor or no rows; the caller treats this as not
		// sharing.
		return null;
	}

}
