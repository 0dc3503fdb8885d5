/*
 * Shows the user's albums as a pull-to-refresh list, with a header grid of recommended albums
 * built from reminders. Two loaders feed it: the album cursor goes into an AlbumGridAdapter, and
 * the reminder list fills the header grid. Reloads are started by doReflesh, which runs when the
 * view is first set up, when content observers fire, on sync broadcasts and on a
 * "action.force_reload" broadcast. A bound synchronization service is asked whether it is idle,
 * and only then is the refresh indicator stopped and the empty text chosen. Observers, receivers
 * and the binding are registered in onCreate and released in onDestroy, so those two must stay
 * paired.
 */
package jp.co.milarix.jsphoto.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.AlbumCreateActivity;
import jp.co.milarix.jsphoto.app.AlbumDeleteActivity;
import jp.co.milarix.jsphoto.app.AlbumListActivity;
import jp.co.milarix.jsphoto.app.PhotoGridActivity;
import jp.co.milarix.jsphoto.app.SharePhotoGridActivity;
import jp.co.milarix.jsphoto.entity.AlbumInfo;
import jp.co.milarix.jsphoto.widget.AbsHeaderTransformer;
import jp.co.milarix.jsphoto.widget.RecommendAlbumItemLayout;
import jp.quaretix.android.core.content.v4.ObjectLoader;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.ReminderAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.content.AlbumLoader;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.define.Constants;
import jp.quaretix.android.milarix.jsphoto.v6.entity.Reminder;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.ISynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Pull-to-refresh callbacks arrive through onRefreshStarted, which hands the work to the host
 * AlbumListActivity.
 */
public class AlbumListFragment extends BaseAdapterViewFragment implements
		OnRefreshListener {
	
	/**
	 * Taken from the inflated layout in onViewCreated. The sync receiver, the load callback and
	 * the delayed header placement in onResume all use it.
	 */
	private PullToRefreshLayout mPullToRefreshView;
	
    /**
     * Header grid for recommended albums. It stays null until onViewCreated, and setRelatedAlbums
     * does nothing while it is null.
     */
    private GridLayout mRelatedAlbumLayout;

	private static final int LOADER_ALBUMS = 0;
    /**
     * Loader id for the reminder list. It must differ from LOADER_ALBUMS, because both loaders
     * share one LoaderManager.
     */
    private static final int LOADER_REMINDERS = 3;
	
	/**
	 * Column count of the recommendation grid, also used to turn an item index into a row and
	 * column.
	 */
	private static final int RELATEDALBUM_COLUMN_NUM = 3;

	public AlbumListFragment() {
		// Passes the framework ids of the progress, content, list and empty views, so the layout
		// must use these ids.
		super(android.R.id.progress, android.R.id.content, android.R.id.list,
				android.R.id.empty);
		// Without this, the fragment's menu items would never be created.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.albumlist, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_createalbum) {
			Intent intent = new Intent(getActivity(),
					AlbumCreateActivity.class);
			// A new album starts in the "all" category with id 0. "categroy" is the key the
			// receiving activity reads.
			intent.putExtra("categroy", DBParams.CATEGORY_ALL);
			intent.putExtra("album_id", 0L);
			startActivity(intent);
			return false;
		} else if (id == R.id.action_deletealbum) {
			// Deletion is scoped to the category and kind the host activity is currently showing,
			// so this cast requires an AlbumListActivity host.
			int category = ((AlbumListActivity) getActivity()).getCategory();
			int kind = ((AlbumListActivity) getActivity()).getKind();
			Intent intent = new Intent(getActivity(),
					AlbumDeleteActivity.class);
			intent.putExtra("categroy", category);
			intent.putExtra("kind", kind);
			startActivity(intent);
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any change under the album table, or to the photo-shown notification URI, triggers
		// doReflesh through mContentObserver. Passing true also matches descendant URIs.
		getActivity().getContentResolver().registerContentObserver(
				JsPhotoProvider.Album.CONTENT_URI_TABLE, true, mContentObserver);
		getActivity().getContentResolver().registerContentObserver(
				JsPhotoIntent.NOTIFY_UPDATE_PHOTO_SHOWN, true,
				mContentObserver);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_STARTED);
		intentFilter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_PROGRESS);
		intentFilter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED);
		// Sync STARTED, PROGRESS and COMPLETED broadcasts drive the refresh indicator and reloads,
		// as handled in mMediaSyncReceiver.
		getActivity().registerReceiver(mMediaSyncReceiver, intentFilter);

		{
			Intent intent = new Intent(getActivity(), SynchronizeManager.class);
			// The result is kept because a binding that was requested must be undone even if no
			// connection has arrived yet.
			mSyncServiceBound = getActivity().bindService(intent, mSyncServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Initial empty text. onLoadFinished may replace it once the service reports that it is
		// idle.
		setEmptyText(R.string.album_not_empty);

		IntentFilter filter = new IntentFilter();
		filter.addAction("action.force_reload");
		getActivity().registerReceiver(mReloadRequestReceiver, filter);
	}

	@Override
	public void onDestroyView() {
		// addHeaderView wraps the list adapter in a HeaderViewListAdapter, so it is unwrapped
		// first to reach the AlbumGridAdapter and cancel its pending image loads before the views
		// go away.
		ListView lv = (ListView) getListView();
		Adapter adapter = (lv == null) ? null : lv.getAdapter();
		if (adapter != null && adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}

		if (adapter != null && adapter instanceof AlbumGridAdapter) {
			((AlbumGridAdapter) adapter).cancelLoadImage();
		}

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().getContentResolver().unregisterContentObserver(
				mContentObserver);
		if (mMediaSyncReceiver != null)
			getActivity().unregisterReceiver(mMediaSyncReceiver);
		if (mReloadRequestReceiver != null)
			getActivity().unregisterReceiver(mReloadRequestReceiver);
		// Unbinding follows the result of bindService, since the binding persists even while
		// mSynchronizeManager is null.
		if (mSyncServiceBound)
			getActivity().unbindService(mSyncServiceConnection);
	}

	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent; the fragment manager attaches the returned view.
		return inflater.inflate(R.layout.fragment_albunlist, null, false);
	}

	@SuppressLint("NewApi")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ListView lv = (ListView) getListView();
		// The header is added here, before onActivityCreated sets the adapter. Older ListView
		// releases accept headers only before setAdapter.
		lv.addHeaderView(createRelateAlbumView());
		lv.setDivider(null);

		lv.setRecyclerListener(new AbsListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				// Each row that scrolls into the scrap heap is handed to the adapter for
				// recycling.
				AlbumGridAdapter.recycleView(view);
			}
		});
		lv.setScrollingCacheEnabled(false);
		lv.setFastScrollEnabled(true);

		// pull to refresh のviewを取得
		mPullToRefreshView = (PullToRefreshLayout) view
				.findViewById(R.id.ptr_layout);
		Options.Builder option = new Options.Builder()
				.headerTransformer(new AbsHeaderTransformer());
		// We need to insert the PullToRefreshLayout into the Fragment's
		// ViewTree
		ActionBarPullToRefresh.from(getActivity()).options(option.build())
				.theseChildrenArePullable(android.R.id.list, android.R.id.empty)
				.listener(this).setup(mPullToRefreshView);

	}

	@Override
	public void onResume() {
		super.onResume();
		// After a 350 ms delay, the pull-to-refresh header window is moved to the top of the
		// screen, just below the status bar when one is shown. Nothing is done on API 11–13. Below
		// API 11 the header's parent is moved instead of the header itself.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB
						&& android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
					return;
				}
				if (mPullToRefreshView != null) {
					View refreshHeader = mPullToRefreshView.getHeaderView();
					if (refreshHeader != null) {
						if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
							refreshHeader = (View) refreshHeader.getParent();
						}

						// These defaults apply only when the header has no layout params;
						// otherwise its own width and height are kept.
						int width = ViewGroup.LayoutParams.MATCH_PARENT;
						int height = ViewGroup.LayoutParams.WRAP_CONTENT;

						ViewGroup.LayoutParams params = refreshHeader.getLayoutParams();
						if (params != null) {
							width = params.width;
							height = params.height;
						}

						int x;
						int y;

						if (!JsPhotoLib.isStatusbarShown(getActivity())) {
							x = 0;
							y = 0;
						} else {
							View decorView = getActivity().getWindow()
									.getDecorView();
							Rect rect = new Rect();
							decorView.getWindowVisibleDisplayFrame(rect);

							x = 0;
							// The top of the visible display frame is where the status bar ends.
							// For example, with a 50 px bar, rect.top is 50 and the header sits at
							// y = 50.
							y = rect.top;
						}

						WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
								width,
								height,
								WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
								WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
										| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
								PixelFormat.TRANSLUCENT);
						windowParams.x = x;
						windowParams.y = y;
						windowParams.gravity = Gravity.TOP;
						// Failures while updating the header window are caught and ignored, so a
						// header that is not attached to a window does not crash onResume.
						try {
							getActivity().getWindowManager().updateViewLayout(
									refreshHeader, windowParams);
						} catch (Exception e) {
						}
					}
				}
			}
		}, 350);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		AlbumGridAdapter adapter = new AlbumGridAdapter(getActivity());
		adapter.setOnItemClickListener(mOnItemClickListener);
		// The adapter must be set before doReflesh, because onLoadFinished casts getAdapter() and
		// swaps the cursor into it.
		setAdapter(adapter);
		// Shows the progress view until the first album cursor arrives.
		setListShown(false);

		doReflesh();
	}

	/**
	 * Restarts both loaders with the host activity's current category and kind. The getActivity()
	 * check lets observers and receivers call it safely after the fragment has been detached.
	 */
	public void doReflesh() {
		if (getActivity() != null) {
			int category = ((AlbumListActivity) getActivity()).getCategory();
			int kind = ((AlbumListActivity) getActivity()).getKind();

			Log.i(AlbumListFragment.class.getSimpleName(), "doReflesh");
			Bundle bundle = new Bundle();
			// For the "all" category the key is left out, so onCreateLoader falls back to its
			// CATEGORY_ALL default.
			if (category != DBParams.CATEGORY_ALL)
				bundle.putInt(AlbumLoader.EXTRA_CATEGORY, category);
			bundle.putInt(AlbumLoader.EXTRA_KIND, kind);
			getLoaderManager().restartLoader(LOADER_ALBUMS, bundle,
					mLoaderCallbacks);
            getLoaderManager().restartLoader(LOADER_REMINDERS, null, mRemindLoaderCallbacks);
		}
	}

	/**
	 * The category and kind are copied from the loader arguments in onCreateLoader, so
	 * onLoadFinished can pick the matching empty-state message.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

		int category;
		int kind;

		@Override
		public android.support.v4.content.Loader<Cursor> onCreateLoader(
				int id, Bundle args) {
			category = args.getInt(AlbumLoader.EXTRA_CATEGORY, DBParams.CATEGORY_ALL);
			kind = args.getInt(AlbumLoader.EXTRA_KIND, DBParams.KIND_ALL);
			AlbumLoader loader = new AlbumLoader(getActivity(), args);
			return loader;
		}

		@Override
		public void onLoadFinished(
				android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
			if (getActivity() == null || getView() == null)
				return;
			setListShown(true);
			AlbumGridAdapter adapter = (AlbumGridAdapter) getAdapter();
			adapter.swapCursor(cursor);
			// If the service is not connected, or isIdle throws, the refresh indicator is left
			// running and the empty text is left unchanged.
			boolean idle = true;
			try {
				if (mSynchronizeManager != null) {
					idle = mSynchronizeManager.isIdle();
				}
			} catch (RemoteException e) {
			}
			if (mSynchronizeManager != null && idle) {
				mPullToRefreshView.setRefreshComplete();
				if (adapter.isEmpty()) {
					int emptyText = R.string.album_empty;
					// Three filter combinations get the album_list_empty message instead of
					// album_empty: a category with KIND_PICASA, all categories with KIND_LOCAL, or
					// a category with KIND_FACEBOOK.
					if ((category != DBParams.CATEGORY_ALL && kind == DBParams.KIND_PICASA)
							|| (category == DBParams.CATEGORY_ALL && kind == DBParams.KIND_LOCAL)
							|| (category != DBParams.CATEGORY_ALL && kind == DBParams.KIND_FACEBOOK)) {
						emptyText = R.string.album_list_empty;
					}
					setEmptyText(emptyText);
				}
			}
		}
		

		@Override
		public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		}
	};
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view,
				int position, long id) {
			// getItemAtDataPosition is given the raw list position, which counts the header row.
			AlbumInfo tag = ((AlbumGridAdapter) getAdapter())
					.getItemAtDataPosition(position);
			final int priority = tag.priority;
			final int category = tag.category;
			final Intent intent;
			// An album with no share id (shareId of 0 or less) opens in PhotoGridActivity; a
			// shared album opens in SharePhotoGridActivity without a category.
			if (tag.shareId <= 0) {
				intent = new Intent(getActivity(), PhotoGridActivity.class);
				intent.putExtra("album_id", id);
				intent.putExtra("name", tag.getName(getActivity()));
				intent.putExtra("priority", priority);
				// The category extra is omitted only when priority is -1 and category is 0
				// together.
				if (!(priority == -1 && category == 0)) {
					intent.putExtra("categroy", category);
				}
			} else {
				intent = new Intent(getActivity(),
						SharePhotoGridActivity.class);
				intent.putExtra("album_id", id);
				intent.putExtra("name", tag.getName(getActivity()));
				intent.putExtra("priority", priority);
			}
			startActivity(intent);
		}
	};

    //region: -----おすすめアルバムリスト関連
    private static class ReminderLoader extends ObjectLoader<ArrayList<Reminder>> {
        public ReminderLoader(Context context) {
            super(context);
        }

        @Override
        public ArrayList<Reminder> loadInBackground() {
            // Every reminder is dropped when all of them are previous-day reminders. An empty list
            // also passes this check and comes back as a new empty list.
            ArrayList<Reminder> list = ReminderAccessor.getRemindList(getContext(), false);
            
            // 前回アルバムのリマインドしかない場合は表示しない
            boolean onlyPrevious = true;
            for (Reminder info : list) {
            	if (info.remind_category == Constants.REMIND_CATEGORY_PREVIOUSDAY) continue;
            	onlyPrevious = false;
            	break;
            }
            if (onlyPrevious) {
            	list = new ArrayList<>();
            }

            return list;
        }
    }

    /**
     * Handles the "action.force_reload" broadcast registered in onCreate.
     */
    private BroadcastReceiver mReloadRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            doReflesh();
        }
    };

    private LoaderManager.LoaderCallbacks<ArrayList<Reminder>> mRemindLoaderCallbacks = new LoaderManager.LoaderCallbacks<ArrayList<Reminder>>() {
        @Override
        public android.support.v4.content.Loader<ArrayList<Reminder>> onCreateLoader(int id, Bundle args) {
            return new ReminderLoader(getActivity());
        }

        @Override
        public void onLoadFinished(android.support.v4.content.Loader<ArrayList<Reminder>> loader, ArrayList<Reminder> data) {
            // Rebuilds the header grid each time the reminder loader delivers.
            setRelatedAlbums(data);
        }

        @Override
        public void onLoaderReset(android.support.v4.content.Loader<ArrayList<Reminder>> loader) {
        }
    };

	/**
	 * 同期サービスへのインターフェース
	 */
	private ISynchronizeManager mSynchronizeManager;

	/**
	 * Set from bindService's return value in onCreate and checked in onDestroy before unbinding.
	 */
	private boolean mSyncServiceBound;
	
	private ServiceConnection mSyncServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared when the service disconnects, so onLoadFinished stops ending the refresh
			// until it reconnects.
			mSynchronizeManager = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mSynchronizeManager = ISynchronizeManager.Stub.asInterface(service);
		}
	};

	@Override
	public void onRefreshStarted(View view) {
		((AlbumListActivity) getActivity()).executeSynchronize();
	}
	
	private BroadcastReceiver mMediaSyncReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// STARTED only shows the indicator. PROGRESS also reloads so partial results appear.
			// COMPLETED only reloads, and the indicator is stopped in onLoadFinished once the
			// service reports idle.
			if (action.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_STARTED)) {
				mPullToRefreshView.setRefreshing(true);
			} else if (action
					.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_PROGRESS)) {
				mPullToRefreshView.setRefreshing(true);
				doReflesh();
			} else if (action
					.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED)) {
				doReflesh();
			}

		}
	};
	
	/**
	 * The Handler is created on the thread that builds the fragment, so onChange runs there and
	 * can restart loaders.
	 */
	private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			doReflesh();
		}
	};

	private View createRelateAlbumView() {
		mRelatedAlbumLayout = new GridLayout(getActivity());
		mRelatedAlbumLayout.setColumnCount(RELATEDALBUM_COLUMN_NUM);
		// Starts with no rows; setRelatedAlbums sizes the grid once the reminders are known.
		mRelatedAlbumLayout.setRowCount(0);
		mRelatedAlbumLayout.setBackgroundColor(Color.rgb(0xbf, 0x16, 0x22));
		return mRelatedAlbumLayout;
	}

	private void setRelatedAlbums(ArrayList<Reminder> reminders) {
		if (mRelatedAlbumLayout == null)
			return;
		mRelatedAlbumLayout.removeAllViews();

		if (reminders == null) {
			mRelatedAlbumLayout.setRowCount(0);
		} else {
			final int column_nums = reminders.size();
			// The row count is size / 3 + 1. For example, 4 reminders give 2 rows, and 3 reminders
			// also give 2 rows, the second one empty.
			mRelatedAlbumLayout.setRowCount(column_nums / RELATEDALBUM_COLUMN_NUM + 1);
			for (int i = 0; i < column_nums; i++) {
				final View child = createRecommendAlbumChildView(reminders
						.get(i));
				// Items fill the grid row by row. Index 4 lands in row 1, column 1.
				final int col = i % RELATEDALBUM_COLUMN_NUM;
				final int row = i / RELATEDALBUM_COLUMN_NUM;

				final GridLayout.LayoutParams params = new GridLayout.LayoutParams(
						GridLayout.spec(row),
						GridLayout.spec(col));

				child.setLayoutParams(params);
				mRelatedAlbumLayout.addView(child);
			}
		}
	}

	@SuppressLint("InflateParams")
	private View createRecommendAlbumChildView(Reminder reminder) {
		final RecommendAlbumItemLayout view = (RecommendAlbumItemLayout) getLayoutInflater(null)
				.inflate(R.layout.line_recommend_album, null);
		view.bind(reminder);
		// The album id is stored as a view tag and read back in the click listener through
		// toString and Long.parseLong.
		view.setTag(R.string.viewid_id, reminder.album_id);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final long tag = Long
						.parseLong(v.getTag(R.string.viewid_id).toString());
				Intent intent = new Intent(getActivity(),
						PhotoGridActivity.class);
				// A recommendation opens PhotoGridActivity with only the album id, unlike list
				// items, which also pass name and priority.
				intent.putExtra("album_id", tag);
				startActivity(intent);
			}
		});

		return view;
	}
	//endregion
}
