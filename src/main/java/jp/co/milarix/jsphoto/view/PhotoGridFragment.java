/*
 * Album grid on top of BasePhotoGridFragment that adds an options menu for playing and editing the
 * slideshow, editing the album, adding, deleting and sharing photos, and deleting the album
 * through a confirmation dialog. The list reloads through doReflesh on every resume and whenever
 * the album table changes, with the observer living from onCreate to onDestroy. Results from the
 * add, delete and album-edit screens produce toasts, and a successful edit moves the base class to
 * the returned album before reloading. The first onPageReady call on an instance runs doPhotoShown
 * once.
 */
package jp.co.milarix.jsphoto.view;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.util.Map;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.AlbumEditActivity;
import jp.co.milarix.jsphoto.app.PhotoAddActivity;
import jp.co.milarix.jsphoto.app.PhotoDeleteActivity;
import jp.co.milarix.jsphoto.app.PhotoShareActivity2;
import jp.co.milarix.jsphoto.app.SlideshowEditActivity;
import jp.co.milarix.jsphoto.app.SlideshowPlayActivity;
import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;

public class PhotoGridFragment extends BasePhotoGridFragment {
	/**
	 * Request codes matched in onActivityResult; EDIT_SLIDESHOW_EDIT has no branch there and only
	 * reaches super.
	 */
	public static final int ADD_REQUEST = 10;
	public static final int DELETE_REQUEST = 20;
	public static final int EDIT_REQUEST = 30;
	public static final int EDIT_SLIDESHOW_EDIT = 40;

	
	/**
	 * アルバム内フォルダ変更監視
	 */
	private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			// Any change under the album table URI, descendants included, reloads the grid.
			doReflesh();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().getContentResolver().registerContentObserver(JsPhotoProvider.Album.CONTENT_URI_TABLE, true, mContentObserver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on each resume also shows changes made in the screens started from the menu
		// when the user returns.
		doReflesh();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
	}

	private MenuItem mSlideMenuView;

	private MenuItem mEditSlideMenuView;

	private MenuItem mEditAlbumMenuView;

	protected MenuItem mAddPhotoMenuView;

	protected MenuItem mDeletePhotoMenuView;

	private MenuItem mDeleteAlbumMenuView;

	private MenuItem mShareMenuView;
	
	/**
	 * False for each new instance and not saved, so a recreated fragment marks photos as shown
	 * again.
	 */
	private boolean mUnreadUpdated;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflating only when R.id.slide is absent keeps repeated calls on the same menu from
		// adding duplicate items, and keeps the cached items pointing at that menu.
		if (menu.findItem(R.id.slide) == null) {
			inflater.inflate(R.menu.photo_grid, menu);
			mSlideMenuView = menu.findItem(R.id.slide);
			mEditSlideMenuView = menu.findItem(R.id.edit_slide);
			mEditAlbumMenuView = menu.findItem(R.id.edit_album);

			mAddPhotoMenuView = menu.findItem(R.id.photo_add);
			mDeletePhotoMenuView = menu.findItem(R.id.photo_delete);
			mDeleteAlbumMenuView = menu.findItem(R.id.album_delete);
			mShareMenuView = menu.findItem(R.id.share);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched against the cached fields; before the menu is created these are null,
		// nothing matches, and the call goes straight to super.
		if (item.equals(mSlideMenuView)) {
			String metaData = RecolleMovieUtil.getMetadataPath(getActivity(),
					getAlbumId());
			// Playback needs the metadata file at this path; while it is missing a toast is shown
			// and the selection returns false without reaching super.
			if (!(new File(metaData)).exists()) {
				Toast.makeText(getActivity(), R.string.slideshow_creating_message, Toast.LENGTH_LONG).show();
				return false;
			}
			Intent intent = new Intent(getActivity(), SlideshowPlayActivity.class);
			intent.putExtra("metadata", metaData);
			startActivity(intent);
		} else if (item.equals(mEditSlideMenuView)) {
			Intent intent = new Intent(getActivity(), SlideshowEditActivity.class);
			intent.putExtra("album_id", getAlbumId());
			intent.putExtra("priority", getPriority());
			intent.putExtra("name", getAlbumName());
			intent.putExtra("categroy", getCategory());
			startActivityForResult(intent,
					EDIT_SLIDESHOW_EDIT);
		} else if (item.equals(mEditAlbumMenuView)) {
			// Only the photo ids whose selection flag is true are sent to the album editor.
			Map<Long, Boolean> map = ((PhotoGridAdapter) getAdapter()).getSelectedMap();
			long[] photo_id = createIdArrayAll(map);
			Intent intent = new Intent(getActivity(), AlbumEditActivity.class);
			intent.putExtra("album_id", getAlbumId());
			intent.putExtra("priority", getPriority());
			intent.putExtra("name", getAlbumName());
			intent.putExtra("categroy", getCategory());
			intent.putExtra("photo_id", photo_id);
			startActivityForResult(intent, EDIT_REQUEST);
		} else if (item.equals(mAddPhotoMenuView)) {
			Intent intent = new Intent(getActivity(), PhotoAddActivity.class);
			intent.putExtra("album_id", getAlbumId());
			intent.putExtra("priority", getPriority());
			intent.putExtra("name", getAlbumName());
			intent.putExtra("categroy", getCategory());
			startActivityForResult(intent, ADD_REQUEST);
			// The add and delete branches return false right after starting their screens,
			// skipping super; the other branches fall through to it.
			return false;
		} else if (item.equals(mDeletePhotoMenuView)) {
			Intent intent = new Intent(getActivity(), PhotoDeleteActivity.class);
			intent.putExtra("album_id", getAlbumId());
			intent.putExtra("priority", getPriority());
			intent.putExtra("name", getAlbumName());
			intent.putExtra("categroy", getCategory());
			startActivityForResult(intent, DELETE_REQUEST);
			return false;
		} else if (item.equals(mDeleteAlbumMenuView)) {
			doDelete();
		} else if (item.equals(mShareMenuView)) {
			Intent intent = new Intent(getActivity(), PhotoShareActivity2.class);
			intent.putExtra("album_id", getAlbumId());
			intent.putExtra("priority", getPriority());
			intent.putExtra("name", getAlbumName());
			intent.putExtra("categroy", getCategory());
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * アルバム削除
	 */
	private void doDelete() {
		// ダイアログ作成
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		// Removing an earlier "dialog" fragment first keeps only one confirmation dialog showing.
		if (prev != null) {
			getFragmentManager().beginTransaction().remove(prev).commit();
		}
		// ダイアログ表示用の引数
		long[] albumId = new long[] { getAlbumId() };
		Bundle args = new Bundle();
		args.putLongArray("album_id", albumId);
		// The dialog receives a one-element id array plus a flag marking a single-album delete.
		args.putBoolean("one_album", true);
		// ダイアログ生成
		AlbumDeleteConfirmFragment newFragment = new AlbumDeleteConfirmFragment();
		newFragment.setArguments(args);
		newFragment.show(getFragmentManager(), "dialog");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK gets a toast; a cancelled add stays silent.
		if (requestCode == ADD_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(getActivity(), R.string.photo_add_text, Toast.LENGTH_SHORT).show();
			}
		}
		
		if (requestCode == DELETE_REQUEST) {
			// RESULT_FIRST_USER means the delete screen reported a failure; any other code shows
			// nothing.
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(getActivity(), R.string.photo_delete_ok, Toast.LENGTH_SHORT).show();
			} else if (resultCode == Activity.RESULT_FIRST_USER) {
				Toast.makeText(getActivity(), R.string.photo_delete_fail, Toast.LENGTH_SHORT).show();
			}
		}
		
		if (requestCode == EDIT_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				// アルバム情報更新
				long album_id = data.getLongExtra("album_id", -1);
				int category = data.getIntExtra("categroy", 0);
				String name = data.getStringExtra("name");
				// The album fields are updated before doReflesh so the reload runs after the
				// switch to the returned album.
				changeAlbum(album_id, category, name);
				doReflesh();
			}
		}
	}

	@Override
	void onPageReady() {
		// The flag limits doPhotoShown to the first page-ready call of this instance.
		if (!mUnreadUpdated) {
			doPhotoShown();
			mUnreadUpdated = true;
		}
	}

	/**
	 * Two passes over the map, first counting the true values to size the array, then copying
	 * their keys in iteration order; for example {5=true, 8=false, 9=true} gives [5, 9], an empty
	 * map gives an empty array, and a null value throws on unboxing.
	 */
	private static long[] createIdArrayAll(final Map<Long, Boolean> map) {
		int count = 0;
		for (final Boolean checkec : map.values()) {
			if (checkec) {
				count++;
			}
		}
		long[] ids = new long[count];
		int i = 0;
		for (final Map.Entry<Long, Boolean> entry : map.entrySet()) {
			if (entry.getValue()) {
				ids[i++] = entry.getKey();
			}
		}
		return ids;
	}

}
