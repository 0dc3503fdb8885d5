/*
 * Shows a favorites album grid that reloads itself whenever album data changes. A content observer
 * on the album table URI is registered in onCreate and removed in onDestroy. Each change it
 * reports calls doReflesh, and so does each onResume. The options menu comes from photo_favorite,
 * and its five items are kept in fields. onOptionsItemSelected matches the chosen item against
 * those fields and starts the matching slideshow, add, delete or share activity, passing album
 * details as extras.
 */
package jp.co.milarix.jsphoto.view;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.PhotoAddActivity;
import jp.co.milarix.jsphoto.app.PhotoDeleteActivity;
import jp.co.milarix.jsphoto.app.PhotoShareActivity2;
import jp.co.milarix.jsphoto.app.SlideshowEditActivity;
import jp.co.milarix.jsphoto.app.SlideshowPlayActivity;
import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;

public class PhotoGridForFavoriteFragment extends BasePhotoGridFragment {
	protected MenuItem mEditSlideMenuView;
	private MenuItem mPhotoAddMenuView;
	private MenuItem mPhotoDeleteMenuView;
	private MenuItem mShareMenuView;
	private MenuItem mSlideMenuView;

	/**
	 * new Handler() binds to the looper of the thread that constructs the fragment, so onChange,
	 * and with it doReflesh, runs on that thread.
	 */
	private ContentObserver mContentObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			doReflesh();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// notifyForDescendants is true, so a change to any URI under the album table URI also
		// triggers a reload.
		getActivity().getContentResolver().registerContentObserver(
				JsPhotoProvider.Album.CONTENT_URI_TABLE, true, mContentObserver);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloads on each resume as well as on observer callbacks.
		doReflesh();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The observer registered in onCreate is unregistered here.
		getActivity().getContentResolver().unregisterContentObserver(
				mContentObserver);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// メニューインフレート
		inflater.inflate(R.menu.photo_favorite, menu);
		mSlideMenuView = menu.findItem(R.id.slide);
		mEditSlideMenuView = menu.findItem(R.id.edit_slide);
		
		mPhotoAddMenuView = menu.findItem(R.id.add);
		mPhotoDeleteMenuView = menu.findItem(R.id.delete);
		mShareMenuView = menu.findItem(R.id.share);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are compared with the references cached in onCreateOptionsMenu, which stay null
		// until the menu is built.
		if (item.equals(mSlideMenuView)) {
			// Slideshow playback gets only the metadata path for this album, not the album extras.
			String metaPath = RecolleMovieUtil.getMetadataPath(
					getActivity(), this.getAlbumId());
			Intent intent = new Intent(getActivity(),
					SlideshowPlayActivity.class);
			intent.putExtra("metadata", metaPath);
			startActivity(intent);
			return false;
		} else if (item.equals(mEditSlideMenuView)) {
			
			// Editing passes album_id, name and categroy but not priority, unlike the add, delete
			// and share branches.
			Intent intent = new Intent(getActivity(), SlideshowEditActivity.class);
			intent.putExtra("album_id", this.getAlbumId());
			intent.putExtra("name", this.getAlbumName());
			intent.putExtra("categroy", this.getCategory());
			startActivity(intent);
			
			return false;
		} else if (item.equals(mPhotoAddMenuView)) {
			// 写真追加
			Intent intent = new Intent(getActivity(), PhotoAddActivity.class);
			intent.putExtra("album_id", this.getAlbumId());
			intent.putExtra("priority", this.getPriority());
			intent.putExtra("name", this.getAlbumName());
			intent.putExtra("categroy", this.getCategory());
			startActivity(intent);

			return false;
		} else if (item.equals(mPhotoDeleteMenuView)) {
			// 写真削除
			Intent intent = new Intent(getActivity(), PhotoDeleteActivity.class);
			intent.putExtra("album_id", this.getAlbumId());
			intent.putExtra("priority", this.getPriority());
			intent.putExtra("name", this.getAlbumName());
			intent.putExtra("categroy", this.getCategory());
			startActivity(intent);

			return false;
		} else if (item.equals(mShareMenuView)) {
			// 共有 
			Intent intent = new Intent(getActivity(), PhotoShareActivity2.class);
			intent.putExtra("album_id", this.getAlbumId());
			intent.putExtra("priority", this.getPriority());
			intent.putExtra("name", this.getAlbumName());
			intent.putExtra("categroy", this.getCategory());
			// Unlike the other branches, share does not return early, so after starting the
			// activity it also reaches super.onOptionsItemSelected.
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

}
