/*
 * Shows the photo grid for the category and kind chosen in the hosting AlbumListActivity, and
 * opens the create, add, delete and share screens from its menu. doReflesh reads category and kind
 * from the activity, derives the priority and album id, and then lets the base class reload. It
 * runs on every resume, on any change under the album content URI, and on the
 * "action.force_reload" broadcast. The observer and receiver registered in onCreate are removed in
 * onDestroy. Results from the add and delete screens come back under ADD_REQUEST and
 * DELETE_REQUEST and are shown as toasts.
 */
package jp.co.milarix.jsphoto.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.AlbumCreateActivity;
import jp.co.milarix.jsphoto.app.AlbumListActivity;
import jp.co.milarix.jsphoto.app.PhotoAddActivity;
import jp.co.milarix.jsphoto.app.PhotoDeleteActivity;
import jp.co.milarix.jsphoto.app.PhotoShareActivity2;
import jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public class PhotoAllGridFragment extends BasePhotoGridFragment {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult tells the add and delete
	 * results apart by these values.
	 */
	public static final int ADD_REQUEST    = 10;
	public static final int DELETE_REQUEST = 20;
	private MenuItem mCreateMenuView;
	private MenuItem mAddMenuView;
	private MenuItem mDeleteMenuView;
	private MenuItem mShareMenuView;
	/**
	 * Set after the first onPageReady, so doPhotoShown runs once per fragment instance even though
	 * pages may become ready many times.
	 */
	private boolean  mUnreadUpdated;
	
	/** Reloads on content change */
	private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			doReflesh();		
		}
	};
	
	/** Reloads on reload request broadcast */
	private BroadcastReceiver mReloadRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			doReflesh();	
		}
	};
	

	@Override
	void doReflesh() {
		// The cast requires the host to be AlbumListActivity; any other host throws
		// ClassCastException here.
		AlbumListActivity activity = ((AlbumListActivity)getActivity());
		mAlbumCategory = activity.getCategory();
		// Any category other than CATEGORY_ALL forces PRIORITY_CATEGORY_ALL; under CATEGORY_ALL
		// the priority keeps its current value.
		if (mAlbumCategory != DBParams.CATEGORY_ALL) {
			mAlbumPriority = DBParams.PRIORITY_CATEGORY_ALL;
		}
		mKind = activity.getKind();
		// Kind 3 gives album id -1L; every other kind, for example 1, gives 0L.
		if (mKind == 3) {
			mAlbumId = -1L;
		} else {
			mAlbumId = 0L;
		}
		// Runs last, so the base reload sees the category, priority, kind and album id set above.
		super.doReflesh();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reload request broadcast
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.force_reload");
		// Registered here and unregistered in onDestroy. The pair must stay matched, because
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		getActivity().registerReceiver(mReloadRequestReceiver, filter);
		// Passing true also reports changes to URIs below the album table URI, so those trigger a
		// reload too.
		getActivity().getContentResolver().registerContentObserver(
				JsPhotoProvider.Album.CONTENT_URI_TABLE, true, mContentObserver);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume means changes made in the launched screens appear on return,
		// even without a content notification.
		doReflesh();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
		getActivity().unregisterReceiver(mReloadRequestReceiver);
	}
	
	/*********************************************************************************/
	/*            DEFAULT Interface                                                  */
	/*********************************************************************************/
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		inflater.inflate(R.menu.photo_all_grid, menu);
		mCreateMenuView = menu.findItem(R.id.create);
		mAddMenuView = menu.findItem(R.id.add_album);
		mDeleteMenuView = menu.findItem(R.id.delete_album);
		mShareMenuView = menu.findItem(R.id.share);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Every branch sends the same album id, priority, name and category extras; receivers must
		// read the category under the exact key "categroy".
		if (item.equals(mCreateMenuView)) {
			Intent intent = new Intent(getActivity(), AlbumCreateActivity.class);
			intent.putExtra("album_id", getAlbumId());
			intent.putExtra("priority", getPriority());
			intent.putExtra("name", getAlbumName());
			intent.putExtra("categroy", getCategory());
		    startActivity(intent);
		} else if (item.equals(mAddMenuView)) {
			Intent intent = new Intent(getActivity(), PhotoAddActivity.class);
			intent.putExtra("album_id", getAlbumId());
			intent.putExtra("priority", getPriority());
			intent.putExtra("name", getAlbumName());
			intent.putExtra("categroy", getCategory());
		    // Add and delete are started for a result so their outcome can be shown as a toast in
		    // onActivityResult.
		    startActivityForResult(intent, ADD_REQUEST);
		} else if (item.equals(mDeleteMenuView)) {
			Intent intent = new Intent(getActivity(), PhotoDeleteActivity.class);
			intent.putExtra("album_id", getAlbumId());
			intent.putExtra("priority", getPriority());
			intent.putExtra("name", getAlbumName());
			intent.putExtra("categroy", getCategory());
			startActivityForResult(intent, DELETE_REQUEST);
		} else if (item.equals(mShareMenuView)) {
			Intent intent = new Intent(getActivity(), PhotoShareActivity2.class);
			intent.putExtra("album_id", getAlbumId());
			intent.putExtra("priority", getPriority());
			intent.putExtra("name", getAlbumName());
			intent.putExtra("categroy", getCategory());
			startActivity(intent);
			// Share returns the base class's answer, while create, add and delete fall through to
			// return false.
			return super.onOptionsItemSelected(item);
		} else {
			return super.onOptionsItemSelected(item);
		}
		
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The base class handles the result first; the toasts below only react to this fragment's
	    // two request codes.
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    if (requestCode == ADD_REQUEST) {
			if(resultCode == Activity.RESULT_OK){
				Toast.makeText(getActivity(), R.string.photo_add_text, Toast.LENGTH_SHORT).show();
			}
	    }
	    
	    if (requestCode == DELETE_REQUEST) {
			if(resultCode == Activity.RESULT_OK){
				Toast.makeText(getActivity(), R.string.photo_delete_ok, Toast.LENGTH_SHORT).show();
			} else if(resultCode == Activity.RESULT_FIRST_USER){
				Toast.makeText(getActivity(), R.string.photo_delete_fail, Toast.LENGTH_SHORT).show();
			}
	    }

	}
	
	/**
	 * 画面描画完了.
	 */
	@Override
	void onPageReady() {
		// 未読カウント処理
		if (mUnreadUpdated == false) {
			// The unread-count handling runs only on the first page ready.
			doPhotoShown();
			mUnreadUpdated = true;
		}
	}

	/**
	 * 写真読み込み完了イベント用コールバック.
	 */
	@Override
	void onPhotosLoaded(ArrayList<MediaInfo> photos) {
		// The loaded list is not inspected; this callback only reveals the grid.
		setListShown(true);
	}

}
