/*
 * Shows one album's photos in a grid, loaded through a LoaderManager loader, and opens the pager
 * activity when a photo is tapped. The album id, optional category and name come from the fragment
 * arguments. A content observer on the album table and a broadcast receiver for completed album
 * syncs both call doReflesh, which restarts the loader. Each finished load hands the new list to
 * the adapter, reveals the grid, and calls PhotoLogic.readed for the album in the background, with
 * a toast if it returns false. Observer and receiver are registered in onCreate and removed in
 * onDestroy, so they stay active for the whole fragment lifetime.
 */
package jp.co.milarix.jsphoto.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.PhotoPagerActivity;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.content.PhotoListLoader2;
import jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo;
import jp.quaretix.android.milarix.jsphoto.v6.logic.PhotoLogic;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;

public class PhotoGridForShareFragment extends BaseAdapterViewFragment {
	
	/**
	 * The only id onCreateLoader handles; any other id would get a null loader.
	 */
	private static final int LOADER_PHOTOS = 0;
	
	/**
	 * Set in onCreate before any loader or click can read it, and unboxed by the -1 check there.
	 */
	private Long mAlbumId;
	
	/**
	 * Stays null when the arguments carry no "categroy" key; the loader and the pager intent then
	 * get no category.
	 */
	private Integer mAlbumCategory;
	
	private String mAlbumName;
	
	/**
	 * アルバムディレクトリ監視
	 */
	private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
		// The observer is registered with descendants included, so a change anywhere under the
		// album table URI reloads the whole list.
		@Override
		public void onChange(boolean selfChange) {
			doReflesh();
		}
	};
	
	/**
	 * その他の状況確認
	 */
	private BroadcastReceiver mMediaSyncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter registered in onCreate admits only this action, so other actions never
			// reach here.
			if (action.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED)) {
				doReflesh();
			}
		}
	};
	
	/**
	 * The loader yields a plain list rather than a cursor; the adapter takes it through
	 * swapCursor.
	 */
	private LoaderManager.LoaderCallbacks<ArrayList<MediaInfo>> mCursorLoaderCallbacks = new LoaderManager.LoaderCallbacks<ArrayList<MediaInfo>>() {
		@Override
		public Loader<ArrayList<MediaInfo>> onCreateLoader(int id, Bundle args) {
			Loader<ArrayList<MediaInfo>> ret = null;
			switch (id) {
			case LOADER_PHOTOS:
				// Built from the current field values, so each restartLoader call picks up
				// whatever album id and category the fragment holds at that moment.
				ret = new PhotoListLoader2(getActivity(), mAlbumId, mAlbumCategory, false);
				break;
			}
			return ret;
		}
		@Override
		public void onLoadFinished(Loader<ArrayList<MediaInfo>> loader, ArrayList<MediaInfo> data) {
			int id = loader.getId();
			switch (id) {
			case LOADER_PHOTOS:
				((PhotoGridAdapter) getAdapter()).swapCursor(data);
				// Every finished load, including each reload started by the observer or the
				// receiver, reveals the grid and runs doPhotoShown again.
				setListShown(true);
				doPhotoShown();
				break;
			}
		}
		// The adapter keeps its last list after a reset, since nothing is cleared here.
		@Override
		public void onLoaderReset(Loader<ArrayList<MediaInfo>> loader) {
		}
	};

	public PhotoGridForShareFragment() {
		super(android.R.id.progress, android.R.id.content, android.R.id.list, R.id.empty);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On a fresh start all three values come from the arguments; after recreation only the
		// album id is restored, so name falls back to null. Without a category the album's
		// photos are not filtered by one (shared albums are opened without it).
		if (savedInstanceState == null) {
			mAlbumId = getArguments().getLong("album_id");
			if (getArguments().containsKey("categroy")) {
				mAlbumCategory = getArguments().getInt("categroy");
			}
			mAlbumName = getArguments().getString("name");
		} else {
			mAlbumId = savedInstanceState.getLong("album_id");
		}
		
		// Only the value -1 is rejected; a missing "album_id" argument is read by getLong as 0 and
		// passes.
		if (mAlbumId == -1L) {
			throw new IllegalArgumentException("アルバムが指定されていません");
		}
		
		// Passing true also reports changes to URIs below the album table.
		getActivity().getContentResolver().registerContentObserver(JsPhotoProvider.Album.CONTENT_URI_TABLE, true, mContentObserver);
		
		IntentFilter mediaSyncFilter = new IntentFilter();
		mediaSyncFilter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED);
		getActivity().registerReceiver(mMediaSyncReceiver, mediaSyncFilter);	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both must mirror the registrations in onCreate; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
		getActivity().unregisterReceiver(mMediaSyncReceiver);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only this key is written, so the category is also gone after recreation.
		outState.putLong("album_id", mAlbumId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.simple_grid, null, false);
		
		return ret;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Resources resources = getResources();
		// The cast requires the list view found by the base class to be a GridView.
		GridView gridView = (GridView) getListView();
		gridView.setNumColumns(resources.getInteger(R.integer.photo_grid_columnNum));
		gridView.setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.photo_grid_horizontal_spacing));
		gridView.setVerticalSpacing(resources.getDimensionPixelSize(R.dimen.photo_grid_vertical_spacing));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter must be set before the first load, because onLoadFinished casts getAdapter()
		// to PhotoGridAdapter; the grid stays hidden until that load arrives.
		setAdapter(new PhotoGridAdapter(getActivity()));
		setListShown(false);
		doReflesh();
	}
	
	void doReflesh() {
		// restartLoader drops a load still in progress, so the most recent request is the one
		// whose result gets delivered.
		getLoaderManager().restartLoader(LOADER_PHOTOS, null, mCursorLoaderCallbacks);
	}
	
	@Override
	public void onListItemClick(AdapterView<?> l, View v, int position, long id) {
		// ページャーアクティビティ起動
		MediaInfo media = (MediaInfo) l.getItemAtPosition(position);
		// Divider rows are not photos and open nothing.
		if (media.isDivider()) {
			return;
		}
		
		PhotoGridAdapter adapter = ((PhotoGridAdapter) getAdapter());
		// Turns the grid position into the pager's position; for example, with 2 directories and a
		// divider count of 1, tapped position 7 becomes 7 - (2 + 1) = 4.
		position -= adapter.getDirectoryCount() + adapter.getDividerCount(position);
		Intent intent = new Intent(getActivity(), PhotoPagerActivity.class);
		intent.putExtra("album_id", mAlbumId);
		intent.putExtra("name", mAlbumName);
		// The category is forwarded only when known, under the same key onCreate reads.
		if (mAlbumCategory != null) {
			intent.putExtra("categroy", mAlbumCategory.intValue());
		}
		intent.putExtra("position", position);
		startActivity(intent);
	}
	
	protected void doPhotoShown() {
		AsyncTask<Void, Void, Boolean> task = 
				new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				// Runs off the main thread; the returned Boolean decides whether a failure toast
				// is shown.
				return PhotoLogic.readed(getActivity(), mAlbumId);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// onPostExecute already runs on the main thread; the extra thread only posts the
				// toast back to the main looper.
				if (!result) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							new Handler(Looper.getMainLooper())
								.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(getActivity(), R.string.photo_update_readed_failed, Toast.LENGTH_SHORT).show();
									}
								});
						}	
					}).start();
				}
			}
		};
		task.execute();		
	}

}
