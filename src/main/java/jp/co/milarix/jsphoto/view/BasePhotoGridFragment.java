/*
 * Shows the contents of one album as a photo grid, taking the album id, name, category and
 * priority from the fragment arguments or from saved state. Two loaders feed it: one returns the
 * media list for the adapter and one returns the album row used to refresh the title and album
 * fields. A sync-completed broadcast restarts both loaders after a short delay, and
 * pull-to-refresh only redraws the grid. Tapping a file opens a photo pager, or a selection pager
 * whose result updates the adapter's checked map. Tapping an album entry opens a nested grid.
 */
package jp.co.milarix.jsphoto.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.PhotoEditionalPagerActivity;
import jp.co.milarix.jsphoto.app.PhotoPagerActivity;
import jp.co.milarix.jsphoto.app.SharePhotoGridActivity;
import jp.co.milarix.jsphoto.helper.AlbumHelper;
import jp.co.milarix.jsphoto.movie.maker.MetadataExtractor;
import jp.co.milarix.jsphoto.widget.AbsHeaderTransformer;
import jp.quaretix.android.milarix.jsphoto.v6.content.AlbumLoader;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.content.PhotoListLoader2;
import jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo;
import jp.quaretix.android.milarix.jsphoto.v6.logic.PhotoLogic;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Subclasses may set mKind before the photo loader is created, switch selection mode through
 * requestItemSelectEnabled, and override the package-private hooks onPhotosLoaded and onPageReady.
 */
public abstract class BasePhotoGridFragment extends BaseAdapterViewFragment
		implements OnRefreshListener {

	/**
	 * Request code for the selection pager, so onActivityResult can read its "check_list" back.
	 */
	private static final int REQUEST_CHECKLIST = 2;

	/**
	 * Each callbacks object builds a loader only for its own id and returns null for any other id.
	 */
	private static final int LOADER_PHOTOS = 0;
	private static final int LOADER_ALBUM = 1;
	/**
	 * Delay in milliseconds used by doReflesh to coalesce refresh requests.
	 */
	private static final int DELAY_MILLIS = 100;
	protected static final int LOADER_EXECUTE = 9000;

	/**
	 * Stays -1 when the arguments carry no "album_id".
	 */
	protected long mAlbumId = -1;
	/**
	 * Null when "categroy" is absent; onSaveInstanceState writes it only when it is non-null, so
	 * null survives recreation.
	 */
	protected Integer mAlbumCategory;
	protected Integer mAlbumPriority;
	protected Integer mKind;
	private String mAlbumName;

	/**
	 * Only this constructor turns on the options menu; the four-id constructor leaves that to the
	 * caller.
	 */
	public BasePhotoGridFragment() {
		super(android.R.id.progress, android.R.id.content, android.R.id.list,
				R.id.empty);
		setHasOptionsMenu(true);
	}

	public BasePhotoGridFragment(int contencyId, int contentId, int listId,
			int emptyId) {
		super(contencyId, contentId, listId, emptyId);
	}

	public long getAlbumId() {
		return mAlbumId;
	}

	public String getAlbumName() {
		return mAlbumName;
	}

	public Integer getCategory() {
		return mAlbumCategory;
	}

	public Integer getPriority() {
		return mAlbumPriority;
	}

	private PullToRefreshLayout mPullToRefreshView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A fresh fragment reads its arguments, where priority defaults to -1. A recreated one
		// reads the bundle written by onSaveInstanceState.
		if (savedInstanceState == null) {
			mAlbumId = getArguments().getLong("album_id", -1);
			mAlbumName = getArguments().getString("name");
			if (getArguments().containsKey("categroy")) {
				mAlbumCategory = getArguments().getInt("categroy", 0);
			}
			mAlbumPriority = getArguments().getInt("priority", -1);
		} else {
			mAlbumId = savedInstanceState.getLong("album_id");
			mAlbumName = savedInstanceState.getString("name");
			if (savedInstanceState.containsKey("categroy")) {
				mAlbumCategory = savedInstanceState.getInt("categroy", 0);
			}
			mAlbumPriority = savedInstanceState.getInt("priority");
		}

		// Registered here and unregistered in onDestroy, so the receiver is live from creation
		// until destruction.
		IntentFilter filter = new IntentFilter();
		filter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED);
		getActivity().registerReceiver(mMediaSyncReceiver, filter);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("album_id", mAlbumId);
		outState.putString("name", mAlbumName);
		if (mAlbumCategory != null) {
			outState.putInt("categroy", mAlbumCategory);
		}
		outState.putInt("priority", mAlbumPriority);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_photogrid, null,
				false);
		return result;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Resources res = getResources();

		// The cast requires the list view in fragment_photogrid to be a GridView.
		GridView grid = (GridView) getListView();
		grid.setNumColumns(res.getInteger(R.integer.photo_grid_columnNum));
		grid.setHorizontalSpacing(res
				.getDimensionPixelSize(R.dimen.photo_grid_horizontal_spacing));
		grid.setVerticalSpacing(res
				.getDimensionPixelSize(R.dimen.photo_grid_vertical_spacing));

		// Each view the grid moves to its scrap heap is passed to PhotoGridAdapter.recycleView.
		grid.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View scrapView) {
				PhotoGridAdapter.recycleView(scrapView);
			}

		});
		grid.setFastScrollEnabled(true);

		mPullToRefreshView = (PullToRefreshLayout) view
				.findViewById(R.id.ptr_layout);
		Options.Builder option = new Options.Builder()
				.headerTransformer(new AbsHeaderTransformer());
		// Both the list and the empty view accept the pull gesture, so refresh can start on an
		// empty grid.
		ActionBarPullToRefresh.from(getActivity()).options(option.build())
				.theseChildrenArePullable(android.R.id.list, android.R.id.empty)
				.listener(this).setup(mPullToRefreshView);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CHECKLIST:
			// A result delivered with no intent leaves the selection as it is.
			if (data == null) {
				break;
			}
			// The selection map is rebuilt from scratch. Every adapter id is set to false, then
			// each returned id is set to true. For example, ids 5, 6 and 7 with check_list [6]
			// give {5=false, 6=true, 7=false}. resultCode is not checked.
			ArrayList<?> list = data
					.getParcelableArrayListExtra("check_list");
			HashMap<Long, Boolean> allMap = new HashMap<Long, Boolean>();
			PhotoGridAdapter adapter = (PhotoGridAdapter) getAdapter();
			for (int i = 0, count = adapter.getCount(); i < count; i++) {
				long id = adapter.getItemId(i);

				allMap.put(id, false);
			}
			if (list != null) {
				for (Object o : list) {
					allMap.put((Long) o, true);
				}
			}
			adapter.setSelectedMap(allMap);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter must be set before the photo loader starts, because onLoadFinished casts
		// getAdapter(). bindAlbumData(null) fills the title from the fragment's fields before any
		// album row exists.
		PhotoGridAdapter adapter = new PhotoGridAdapter(getActivity());
		setAdapter(adapter);
		setListShown(false);

		initialLoad();
		bindAlbumData(null);
		onPageReady();
	}

	/**
	 * restartLoader drops any earlier photo loader, so a new one is built from the current album
	 * fields.
	 */
	void initialLoad() {
		getLoaderManager().restartLoader(LOADER_PHOTOS, null,
				mMediaLoaderCallbacks);
	}

	Handler mRefleshHandler = new Handler(Looper.getMainLooper());

	/**
	 * Clearing pending posts first means a burst of calls within 100 ms restarts the loaders only
	 * once.
	 */
	void doReflesh() {
		mRefleshHandler.removeCallbacksAndMessages(null);
		mRefleshHandler.postDelayed(new Runnable() {
			public void run() {
				getLoaderManager().restartLoader(LOADER_PHOTOS, null,
						mMediaLoaderCallbacks);
				getLoaderManager().restartLoader(LOADER_ALBUM, null,
						mCursorLoaderCallbacks);
			}
		}, DELAY_MILLIS);
	}

	/**
	 * Priority is left unchanged. Loaders read these fields only when they are created, so the
	 * grid shows the new album only after a restart such as initialLoad or doReflesh.
	 */
	protected void changeAlbum(long aid, int category, String name) {
		mAlbumId = aid;
		mAlbumCategory = category;
		mAlbumName = name;
		TextView text = (TextView) getActivity().getActionBar()
				.getCustomView().findViewById(R.id.name);
		text.setText(mAlbumName);
	}

	private BroadcastReceiver mMediaSyncReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action
					.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED)) {
				doReflesh();
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		getActivity().unregisterReceiver(mMediaSyncReceiver);
	}

	private LoaderManager.LoaderCallbacks<ArrayList<MediaInfo>> mMediaLoaderCallbacks = new LoaderManager.LoaderCallbacks<ArrayList<MediaInfo>>() {

		@Override
		public Loader<ArrayList<MediaInfo>> onCreateLoader(int id, Bundle args) {
			Loader<ArrayList<MediaInfo>> lodaer = null;
			switch (id) {
			case LOADER_PHOTOS:
				// The album id, category and kind are captured at creation; later field changes
				// need a restart.
				lodaer = new PhotoListLoader2(BasePhotoGridFragment.this
						.getActivity(), mAlbumId, mAlbumCategory, mKind, true);
				break;
			default:
				// ありえない
			}
			return lodaer;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onLoadFinished(Loader<ArrayList<MediaInfo>> loader,
				ArrayList<MediaInfo> data) {

			int id = loader.getId();
			switch (id) {
			case LOADER_PHOTOS:
				// Each photo result stops the pull-to-refresh indicator.
				mPullToRefreshView.setRefreshComplete();
				// スライドショーダイアログのためのデータを準備
				try {
					// If extraction throws, the slideshow data is set to null, so the photo list
					// below is still swapped in.
					List<String> cursor = MetadataExtractor
							.extractUsedImagesFromAlbumId(getActivity(),
									getAlbumId());
					((PhotoGridAdapter) getAdapter()).swapSlideshowData(cursor);
				} catch (Exception e) {
					e.printStackTrace();
					((PhotoGridAdapter) getAdapter()).swapSlideshowData(null);
				}
				((PhotoGridAdapter) getAdapter()).swapCursor(data);
				// This can finish the host activity when the list is empty.
				onPhotosLoaded(data);
				break;
			default:
				// ありえない
			}
		}

		@Override
		public void onLoaderReset(Loader<ArrayList<MediaInfo>> loader) {
		}
	};

	private LoaderManager.LoaderCallbacks<Cursor> mCursorLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Loader<Cursor> lodaer = null;
			switch (id) {
			case LOADER_ALBUM:
				lodaer = new AlbumLoader(BasePhotoGridFragment.this
						.getActivity(), mAlbumId, mAlbumPriority,
						mAlbumCategory);
				break;
			default:
				// ありえない
			}
			return lodaer;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

			int id = loader.getId();
			switch (id) {
			case LOADER_ALBUM:
				// The album is bound only for exactly one row, and the cursor is closed only in
				// that case.
				if (cursor != null && cursor.getCount() == 1
						&& cursor.moveToFirst()) {
					bindAlbumData(cursor);
					onPageReady();
					cursor.close();
				}
				break;
			default:
				// ありえない
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	};

	void onPhotosLoaded(ArrayList<MediaInfo> data) {
		// アルバムが空の場合は画面を閉じる
		if (data.size() == 0) {
			getActivity().finish();
		} else {
			// Reveals the grid that onActivityCreated hid.
			setListShown(true);
		}
	}

	/**
	 * Called after album data is bound; it does nothing here.
	 */
	void onPageReady() {
	}

	/**
	 * With a cursor, the name, category and priority come from the album row, and a null category
	 * column gives null. Without one, the current fields are reused. The title is left untouched
	 * for PRIORITY_ALL and PRIORITY_CATEGORY_ALL.
	 */
	private void bindAlbumData(Cursor data) {
		Integer category = null;
		String albumName;
		int priority;
		if (data != null) {
			albumName = AlbumHelper.getName(getActivity(), data);
			if (!data.isNull(data.getColumnIndex("category"))) {
				category = data.getInt(data.getColumnIndex("category"));
			}
			priority = data.getInt(data.getColumnIndex("priority"));
		} else {
			albumName = mAlbumName;
			category = mAlbumCategory;
			priority = mAlbumPriority;
		}

		if (priority != DBParams.PRIORITY_ALL && priority != DBParams.PRIORITY_CATEGORY_ALL) {
			TextView text = (TextView) getActivity().getActionBar()
					.getCustomView().findViewById(R.id.name);
			text.setText(albumName);
		}

		mAlbumName = albumName;
		mAlbumCategory = category;
		mAlbumPriority = priority;
	}

	/**
	 * mEditMode decides which branch onListItemClick takes.
	 */
	protected void requestItemSelectEnabled(boolean b) {
		mEditMode = b;
		((PhotoGridAdapter) getAdapter()).setEditMode(b);
	}

	private boolean mEditMode;

	@Override
	public void onListItemClick(AdapterView<?> l, View v, int position, long id) {
		// Items are dividers (ignored), files, or otherwise album entries.
		MediaInfo item = (MediaInfo) l.getItemAtPosition(position);
		if (item.isDivider()) {
			return;
		} else if (item.isFile()) {
			Integer category = getCategory();
			PhotoGridAdapter mAdapter = (PhotoGridAdapter) getAdapter();
			// Turns the grid position into a file index by subtracting the directory count and
			// getDividerCount(position). For example, position 5 with 2 directories and a divider
			// count of 1 gives 2.
			position -= mAdapter.getDirectoryCount()
					+ mAdapter.getDividerCount(position);
			// mEditMode follows requestItemSelectEnabled, so while item selection is off this
			// branch is taken.
			if (mEditMode == false) {
				Intent intent = new Intent(getActivity(),
						PhotoPagerActivity.class);
				intent.putExtra("album_id", getAlbumId());
				intent.putExtra("name", getAlbumName());
				if (category != null) {
					intent.putExtra("categroy", getCategory());
				}
				intent.putExtra("priority", getPriority());
				intent.putExtra("position", position);
				intent.putExtra("media_flag", item.mediaFlag);
				intent.putExtra("kind", mKind);
				startActivity(intent);
			} else {
				// Collects only the ids currently marked true.
				Map<Long, Boolean> idMap = mAdapter.getSelectedMap();
				ArrayList<Long> checkList = new ArrayList<Long>();
				for (Map.Entry<Long, Boolean> entry : idMap.entrySet()) {
					if (entry.getValue()) {
						checkList.add((Long) entry.getKey());
					}
				}

				// Holds the id of every adapter item in grid order, including directories and
				// dividers, while position is the file index.
				long[] photolist = new long[mAdapter.getCount()];
				for (int i = 0; i < photolist.length; i++) {
					MediaInfo media = (MediaInfo) l.getItemAtPosition(i);
					photolist[i] = media.id;
				}
				Intent intent = new Intent(getActivity(),
						PhotoEditionalPagerActivity.class);
				intent.putExtra("album_id", getAlbumId());
				if (category != null) {
					intent.putExtra("categroy", getCategory());
				}
				intent.putExtra("position", position);
				intent.putExtra("photo_id", photolist);
				intent.putExtra("check_list", checkList);
				intent.putExtra("media_flag", item.mediaFlag);
				// The pager's result returns to onActivityResult under REQUEST_CHECKLIST.
				startActivityForResult(intent, REQUEST_CHECKLIST);
			}
		} else {
			// Album entries open a nested grid. In selection mode a toast is shown instead.
			if (mEditMode == false) {
				Intent intent = new Intent(getActivity(),
						SharePhotoGridActivity.class);
				intent.putExtra("album_id", item.id);
				intent.putExtra("name", item.name);
				intent.putExtra("categroy", item.category);
				startActivity(intent);
			} else {
				Toast.makeText(getActivity(), R.string.album_edit_message,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Marks the album as read on a background thread. It is skipped when priority is null,
	 * PRIORITY_ALL, PRIORITY_FAVORITE or PRIORITY_CATEGORY_ALL.
	 */
	protected void doPhotoShown() {
		if (mAlbumPriority == null) {
			return;
		}
		switch (mAlbumPriority) {
		case DBParams.PRIORITY_ALL:
		case DBParams.PRIORITY_FAVORITE:
		case DBParams.PRIORITY_CATEGORY_ALL:
			return;
		}
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// Reports true when the fragment has no activity, so no toast follows.
				return (getActivity() != null ? Boolean.valueOf(PhotoLogic
						.readed(getActivity(), mAlbumId)) : Boolean.valueOf(true));
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// On a false result, a new thread posts the failure toast to the main looper.
				if (result.booleanValue() == false) {
					// Toastエラー表示
					new Thread(new Runnable() {
						@Override
						public void run() {
							Handler handler = new Handler(Looper
									.getMainLooper());
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(
											getActivity(),
											R.string.photo_update_readed_failed,
											Toast.LENGTH_SHORT).show();
								}
							});
						}
					}).start();
				}
			}
		}.execute();
	}

	/**
	 * The grid is redrawn from the adapter's current data and no loader is restarted. The
	 * indicator is cleared after 500 ms.
	 */
	@Override
	public void onRefreshStarted(View view) {
		((PhotoGridAdapter) getAdapter()).notifyDataSetChanged();
		view.postDelayed(new Runnable() {
			public void run() {
				mPullToRefreshView.setRefreshComplete();
			}
		}, 500L);
	}
}
