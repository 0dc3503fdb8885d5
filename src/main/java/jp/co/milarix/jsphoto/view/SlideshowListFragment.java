/*
 * Shows slideshow albums in a list that refreshes itself on sync broadcasts, on a forced-reload
 * broadcast, and on changes to the album or photo-shown content URIs. Every refresh goes through
 * doReflesh, which restarts one loader whose result is handed to SlideshowListAdapter. If the
 * first album has no movie metadata, the list is held empty while that slideshow is generated, and
 * a broadcast receiver reloads once it is created. While scrolling, only the row covering the
 * list's centre point plays its slideshow. An action mode collects checked album ids and passes
 * them to a delete confirmation dialog.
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
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.AlbumListActivity;
import jp.co.milarix.jsphoto.movie.service.MovieServiceIntent;
import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;
import jp.co.milarix.jsphoto.widget.AbsHeaderTransformer;
import jp.co.milarix.jsphoto.widget.ImageView;
import jp.co.milarix.jsphoto.widget.SlideshowListItemLayout;
import jp.quaretix.android.milarix.jsphoto.v6.content.AlbumLoader;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.content.RecommendAlbumLoader;
import jp.quaretix.android.milarix.jsphoto.v6.logic.SlideshowHelper;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.ISynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeManager;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Receives pull-to-refresh callbacks through OnRefreshListener, which is wired up in
 * onViewCreated.
 */
public class SlideshowListFragment extends ListFragment 
							implements OnRefreshListener {

	/**
	 * Assigned in onViewCreated. Sync broadcasts turn its spinner on, and onLoadFinished turns it
	 * off once the sync service reports idle.
	 */
	private PullToRefreshLayout mPullToRefreshView;

	/**
	 * Waits for the slideshow of one album to be created. It is kept in a field so a newer request
	 * can replace it and onDestroy can unregister it if it is still pending.
	 */
	private BroadcastReceiver mSlideshowCreatedReceiver;

	/**
	 * True from the moment creation is requested until it finishes or fails. While true,
	 * onLoadFinished does not replace the "creating" text with the empty text.
	 */
	private boolean mWaitingSlideshowCreate = false;
	
	private TextView mEmptyTextView;

	/**
	 * Hosts the loading animation shown while a slideshow is being created.
	 */
	private ImageView mLoadingImage;
	
	/**
	 * Started only shows the spinner. Progress also reloads so that partial results appear.
	 * Completed only reloads, and the spinner is stopped later in onLoadFinished when the service
	 * reports idle.
	 */
	private BroadcastReceiver mMediaSyncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_STARTED)) {
				mPullToRefreshView.setRefreshing(true);
			} else if (action.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_PROGRESS)) {
				mPullToRefreshView.setRefreshing(true);
				doReflesh();
			} else if (action.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED)) {
				doReflesh();
			}
		}
	};
	
	/** 同期を行っているサービス */
	private ISynchronizeManager mSynchronizeManager;
	/**
	 * Holds the result of bindService; onDestroy unbinds only when this is true.
	 */
	private boolean mSyncServiceBound = false;
	/**
	 * Supplies mSynchronizeManager. It is null before the connection is made and after a
	 * disconnect, and onLoadFinished then leaves the refresh spinner untouched.
	 */
	private ServiceConnection mSyncServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mSynchronizeManager = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mSynchronizeManager = ISynchronizeManager.Stub.asInterface(service);
		}
	};

	/**
	 * Reloads on the "action.force_reload" broadcast that is registered in onCreate.
	 */
	private BroadcastReceiver mReloadRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			doReflesh();
		}
	};
	
	/**
	 * Its Handler is tied to the thread that constructs the fragment, and onChange is delivered
	 * there. It is registered for both URIs with descendants included.
	 */
	private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			doReflesh();
		}
	};

	/**
	 * Stays null until onViewCreated; onDestroy checks it before walking the rows.
	 */
	private ListView mListView;

	public SlideshowListFragment() {
		// Without this, onCreateOptionsMenu would not be called for this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// BEGIN: 同期プロセスバインド関連
		// メディアファイル同期イベント登録
		IntentFilter filter = new IntentFilter();
		// These are the same three actions that mMediaSyncReceiver handles.
		filter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_STARTED);
		filter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_PROGRESS);
		filter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED);
		getActivity().registerReceiver(mMediaSyncReceiver, filter);
		// 同期サービスのバインド
		Intent intent = new Intent(getActivity(), SynchronizeManager.class);
		// BIND_AUTO_CREATE starts the service if needed. The binder arrives later, asynchronously,
		// in mSyncServiceConnection.
		mSyncServiceBound = getActivity().bindService(intent, mSyncServiceConnection, Context.BIND_AUTO_CREATE);
		// END: 同期プロセスバインド関連

		// 再描画イベント登録
		IntentFilter reloadFilter = new IntentFilter();
		reloadFilter.addAction("action.force_reload");
		
		getActivity().registerReceiver(mReloadRequestReceiver, reloadFilter);
		// The second argument, true, also reports changes to any URI under these two.
		getActivity().getContentResolver().registerContentObserver(JsPhotoProvider.Album.CONTENT_URI_TABLE, true, mContentObserver);
		getActivity().getContentResolver().registerContentObserver(JsPhotoIntent.NOTIFY_UPDATE_PHOTO_SHOWN, true, mContentObserver);
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// バインドしていれば解除
		if (mSyncServiceBound) {
			// 同期プロセスのアンバインド
			getActivity().unbindService(mSyncServiceConnection);
		}
		if (mReloadRequestReceiver != null) {
			getActivity().unregisterReceiver(mReloadRequestReceiver);
		}
		if (mContentObserver != null) {
			getActivity().getContentResolver().unregisterContentObserver(mContentObserver);
		}
		getActivity().unregisterReceiver(mMediaSyncReceiver);
		
		// Each row still attached to the list is recycled and disposed. Rows already moved to the
		// scrap heap were recycled by the RecyclerListener.
		if (mListView != null) {
			int count = mListView.getChildCount();
			
			for (int i=0; i<count; ++i) {
				SlideshowListItemLayout layout = (SlideshowListItemLayout) mListView.getChildAt(i);
				layout.recycleView();
				layout.dispose();
			}
			
		}
		// Still set only if a creation request has not finished, because the receiver clears this
		// field once it fires.
		if (mSlideshowCreatedReceiver != null) {
			getActivity().unregisterReceiver(mSlideshowCreatedReceiver);
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent; ListFragment's own container is not used.
		return inflater.inflate(R.layout.fragment_slideshowlist, null, false);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.slideshowlist, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts delete mode only once. notifyDataSetChanged then rebinds the rows so bindView
		// passes selection mode as true.
		if (item.getItemId() == R.id.action_delete_slideshow) {
			if (mActionMode != null) {
				return false;
			}
			mActionMode = getActivity().startActionMode(mDeleteActionCallback);
			((SlideshowListAdapter) getListAdapter()).notifyDataSetChanged();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mListView = getListView();
		
		mListView.setDivider(null);
		mListView.setDividerHeight(0);
		// Lets a row that scrolls off screen release its content through recycleView.
		mListView.setRecyclerListener(new AbsListView.RecyclerListener() {
			
			@Override
			public void onMovedToScrapHeap(View view) {
				((SlideshowListItemLayout) view).recycleView();
			}
		});
		
		mListView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Stores the list's centre in its parent's coordinates. For example, left 0 and
				// right 720 give x = 360, since >> 1 halves the width.
				mListCenter.x = ((right - left) >> 1) + left;
				mListCenter.y = ((bottom - top) >> 1) + top;
			}
		});
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			Rect r = new Rect();
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Each child's visible rectangle is shifted into the parent's coordinates by
				// adding the child's offset in the list and the list's own offset. For example,
				// with the list top at 100, a row top at 200 and 300 pixels visible, the rectangle
				// spans y 300–600, so a centre at y 700 tells that row not to play.
				int count = view.getChildCount();
				for (int i=0; i<count; ++i) {
					SlideshowListItemLayout child = (SlideshowListItemLayout) view.getChildAt(i);
					if (child != null) {
						child.getLocalVisibleRect(r);
						r.offset(child.getLeft() + view.getLeft(), child.getTop() + view.getTop());
						child.slideshow(r.contains(mListCenter.x, mListCenter.y));
					}
				}
			}
		});
		
		mPullToRefreshView = (PullToRefreshLayout)view.findViewById(R.id.ptr_layout);
		
		// Both the list and the empty view can be pulled, so a refresh can start even when the
		// list is empty. Pulling calls onRefreshStarted.
		Options.Builder option = new Options.Builder().headerTransformer(new AbsHeaderTransformer());
		ActionBarPullToRefresh.from(getActivity())
		.options(option.build())
		.theseChildrenArePullable(android.R.id.list, R.id.empty_content)
		.listener(this)
		.setup(mPullToRefreshView);
		
		mEmptyTextView = (TextView) view.findViewById(android.R.id.empty);
		mLoadingImage = (ImageView) view.findViewById(R.id.anim_loading);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter starts with no cursor; doReflesh supplies the first one.
		ListAdapter listAdapter = new SlideshowListAdapter(getActivity());
		setListAdapter(listAdapter);
		
		doReflesh();
	}
	
	/**
	 * Left empty so ListFragment does not switch between list and progress views. The empty and
	 * loading states are driven by mEmptyTextView and mLoadingImage instead.
	 */
	@Override
	public void setListShown(boolean shown) {
		
	}
	
	/**
	 * 再描画
	 */
	private void doReflesh() {
		// Each refresh starts without the animation; onLoadFinished starts it again if creation is
		// still needed.
		clearCreatingAnimation();

		// Receivers and the observer can call this after detach, and then nothing is loaded.
		if (getActivity() != null) {

			int category = ((AlbumListActivity) getActivity()).getCategory();
			int kind = ((AlbumListActivity) getActivity()).getKind();

			Bundle args = new Bundle();
			// The category is left out for CATEGORY_ALL. onCreateLoader falls back to CATEGORY_ALL
			// when it is absent, so the loader gets the same value either way.
			if(category != DBParams.CATEGORY_ALL){
				args.putInt(AlbumLoader.EXTRA_CATEGORY, category);
			}
			args.putInt(AlbumLoader.EXTRA_KIND, kind);
			// Restarting loader id 0 drops any load still in progress, so after a burst of
			// refreshes only the latest result reaches onLoadFinished.
			getLoaderManager().restartLoader(0, args,
					new LoaderManager.LoaderCallbacks<Cursor>() {

						int category;
						int kind;
					@Override
					public Loader<Cursor> onCreateLoader(int id, Bundle args) {
						category = args.getInt(AlbumLoader.EXTRA_CATEGORY, DBParams.CATEGORY_ALL);
						kind = args.getInt(AlbumLoader.EXTRA_KIND, DBParams.KIND_ALL);

						return new RecommendAlbumLoader(getActivity(), category, kind);
						}

					@Override
					public void onLoadFinished(Loader<Cursor> loader,
							Cursor data) {
							
						// Ignores results that arrive after the activity or view is gone.
						if (getActivity() != null && getView() != null) {
							CursorAdapter adapter = (CursorAdapter) getListAdapter();
							
							// スライドショーが未作成のものは作成
							if (data != null && data.moveToFirst()) {
								final long albumId = data.getLong(
										data.getColumnIndex("_id"));
								
								if (!RecolleMovieUtil.checkMovieMetaDataExistance(getActivity(), albumId)) {
									setEmptyText(R.string.slideshow_creating);
									setCreatingAnimation();
									mWaitingSlideshowCreate = true;
									// Swapping in null below empties the list, so the "creating"
									// text and animation are shown instead of rows.
									data = null;
									if (mSlideshowCreatedReceiver != null) {
										getActivity().unregisterReceiver(mSlideshowCreatedReceiver);
									}
									mSlideshowCreatedReceiver = new BroadcastReceiver() {
										@Override
										public void onReceive(Context context, Intent intent) {
											long createdAlbumId = intent.getLongExtra(
													"extraAlbumId", -1);
											// Broadcasts for other albums are ignored. On a match
											// the wait ends and the list reloads; the new load
											// finds the metadata and shows the rows.
											if (createdAlbumId == albumId) {
												mSlideshowCreatedReceiver = null;
												mWaitingSlideshowCreate = false;
												doReflesh();
												getActivity().unregisterReceiver(this);
											}
										}
									};
									getActivity().registerReceiver(mSlideshowCreatedReceiver,
											new IntentFilter(MovieServiceIntent.ACTION_SLIDESHOW_CREATED));
									// If creation throws, the receiver registered just above is
									// removed and the waiting state is cleared.
									try {
										SlideshowHelper.getInstance().create(getActivity(), albumId);
									} catch (Exception ex) {
										// Undoes the setup from above so the list falls back to
										// the normal empty text.
										getActivity().unregisterReceiver(
												mSlideshowCreatedReceiver);
										mSlideshowCreatedReceiver = null;
										mWaitingSlideshowCreate = false;
										clearCreatingAnimation();
										setEmptyText(R.string.slideshow_empty);
									}
								}
							}
							// The overridden swapCursor rebuilds the sections before the cursor
							// reaches the base adapter.
							adapter.swapCursor(data);
							
							getListView().setFastScrollEnabled(true);
							
							// Stays true if the remote call throws, so the spinner is then stopped
							// as if the service were idle.
							boolean isIdle = true;
							if (mSynchronizeManager != null) {
								try {
									isIdle = mSynchronizeManager.isIdle();
								} catch (RemoteException e) {
								}
								if (isIdle) {
									mPullToRefreshView.setRefreshComplete();

									// Skipped while waiting, so the "creating" message stays
									// visible.
									if (!mWaitingSlideshowCreate && adapter.isEmpty()) {
										setEmptyText(R.string.slideshow_empty);
									}
								}
								
							}
							{
								// The "albumId" extra is removed after use, so later reloads do
								// not jump back to it; -1 means no extra.
								long initAlbumId = getActivity().getIntent().getLongExtra(
										"albumId", -1);
								if (initAlbumId != -1) {
									getActivity().getIntent().removeExtra("albumId");
									scrollSlideshowList(initAlbumId);
								}
							}
						}
						
					}

					@Override
					public void onLoaderReset(Loader<Cursor> loader) {
						// nothing
					}
				});
		}
	}
	
	/**
	 * Does nothing before onViewCreated has found the view.
	 */
	public void setEmptyText(int resId) {
		if (mEmptyTextView != null) {
			mEmptyTextView.setText(resId);
		}
	}
	
	private void setCreatingAnimation() {
		if (mLoadingImage != null) {
			// The animation is started right after being set as the background.
			AnimationDrawable anim = (AnimationDrawable) getActivity().getResources().getDrawable(R.drawable.anim_loading);
			mLoadingImage.setBackgroundDrawable(anim);
			anim.start();
		}
	}
	
	private void clearCreatingAnimation() {
		mLoadingImage.setBackgroundDrawable(null);
	}
	
	/**
	 * Scans the adapter's cursor for a matching _id and selects that row; if nothing matches, the
	 * selection is unchanged. It moves the cursor's position while scanning.
	 */
	private void setSelectionByAlbumId(long albumId) {
		// アルバムIDからポジションを算出
		Cursor cursor = ((CursorAdapter) getListAdapter()).getCursor();
		if (cursor.moveToFirst()) {
			int albumIdIndex = cursor.getColumnIndex("_id");
			do {
				if (albumId == cursor.getLong(albumIdIndex)) {
					getListView().setSelection(cursor.getPosition());
					break;
				}
			} while (cursor.moveToNext());
		}
	}
	
	/**
	 * A fast-scroll section: toString supplies the label shown, and index is the cursor row where
	 * the section starts.
	 */
	private static class SlideshowSection {
		public String label;
		public int index;
		
		public SlideshowSection(String label, int index) {
			this.label = label;
			this.index = index;
		}
		
		@Override
		public String toString() {
			return label;
		}
	}
	
	/**
	 * Feeds cursor rows into SlideshowListItemLayout rows and serves fast-scroll sections built
	 * from the cursor.
	 */
	class SlideshowListAdapter extends CursorAdapter implements SectionIndexer {
		
		/**
		 * Holds one entry per cursor row in row order, so section n starts at row n.
		 */
		private ArrayList<SlideshowSection> mSlideshowSections
			= new ArrayList<SlideshowSection>();
		
		private SlideshowSection[] mSection;
		
		/**
		 * Maps a row position back to its section, filled by makePosition2Section.
		 */
		private HashMap<Integer, Integer> mPosition2Section
			= new HashMap<Integer, Integer>();

		/**
		 * Album ids checked in delete mode; an id's presence as a key means it is checked.
		 */
		private LongSparseArray<Boolean> mCheckedList = new LongSparseArray<Boolean>();
		
		private final LayoutInflater mInflater;
		
		public SlideshowListAdapter(Context context) {
			super(context, null, false);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Returns the checked ids in LongSparseArray key order, which is ascending.
		 */
		public long[] getCheckedList() {
			int size = mCheckedList.size();
			long[] deleteAlbums = new long[size];
			for (int i=0; i<size; ++i) {
				deleteAlbums[i] = mCheckedList.keyAt(i);
			}
			return deleteAlbums;
		}
		
		/**
		 * The execute item is disabled because nothing is checked afterwards.
		 */
		public void clearCheckList() {
			mCheckedList.clear();
			if (mDeleteExecuteMenuItem != null) {
				mDeleteExecuteMenuItem.setEnabled(false);
			}
		}

		@SuppressLint("InflateParams")
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			SlideshowListItemLayout view = (SlideshowListItemLayout) mInflater.inflate(
					R.layout.line_slideshowlist, null, false);
			// Lets a row ask the list to select the row for a given album.
			view.setOnSelectionListener(new SlideshowListItemLayout.OnSelectionListener() {
				@Override
				public void onChanged(long albumId) {
					setSelectionByAlbumId(albumId);
				}
			});
			// Keeps mCheckedList in step with the row's checkbox and enables execute only while at
			// least one album is checked.
			view.setOnSelectChangedListener(
					new SlideshowListItemLayout.OnSelectChangedListener() {
				@Override
				public void OnChanged(long albumId, boolean selection) {
					if (selection) {
						mCheckedList.put(albumId, true);
					} else {
						mCheckedList.remove(albumId);
					}
					if (mDeleteExecuteMenuItem != null) {
						mDeleteExecuteMenuItem.setEnabled(mCheckedList.size() > 0);
					}
				}
			});
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			SlideshowListItemLayout convertView = (SlideshowListItemLayout) view;
			long albumId = cursor.getLong(cursor.getColumnIndex("_id"));
			// Delete-mode state and the checked flag are passed on every bind, so reused rows
			// never keep a stale check.
			convertView.bind(cursor, mActionMode != null,
					mCheckedList.get(albumId, false));
		}

		@Override
		public Cursor swapCursor(Cursor c) {
			// Sections are rebuilt from scratch each swap; a null cursor leaves none.
			mSlideshowSections.clear();
			if (c != null) {
				int timeColum = c.getColumnIndex("date_base");
				int kindColum = c.getColumnIndex("priority");
				if (c.moveToFirst()) {
					Calendar cal = Calendar.getInstance();
					do {
						long time = c.getLong(timeColum);
						// Favourite rows get an empty label. The continue still reaches the while
						// condition, so the loop moves on to the next row.
						if (c.getInt(kindColum) == DBParams.PRIORITY_FAVORITE) {
							mSlideshowSections.add(new SlideshowSection("", c.getPosition()));
							continue;
						}
						cal.setTimeInMillis(time);
						// Produces a four-digit year, a dot, and the month without a leading zero,
						// in the default time zone from Calendar.getInstance.
						CharSequence label = DateFormat.format("yyyy.M", cal);
						mSlideshowSections.add(new SlideshowSection(
								label.toString(),
								c.getPosition()));
					} while (c.moveToNext());
				}
			}
			
			// The sized array is filled by toArray and returned from getSections.
			mSection = new SlideshowSection[mSlideshowSections.size()];
			mSection = mSlideshowSections.toArray(mSection);
			
			makePosition2Section();
			
			return super.swapCursor(c);
		}

		@Override
		public Object[] getSections() {
			return mSection;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// An index past the end maps to row 0.
			return sectionIndex < mSlideshowSections.size()
					? mSlideshowSections.get(sectionIndex).index : 0;
		}
		
		private void makePosition2Section() {
			mPosition2Section.clear();
			// Each row's position is its own section's index, so this builds a position-to-section
			// map for every row.
			for (int n = 0; n < mSlideshowSections.size(); n++) {
				mPosition2Section.put(mSlideshowSections.get(n).index, n);
			}
		}

		@Override
		public int getSectionForPosition(int position) {
			Integer result = mPosition2Section.get(position);
			// Unknown positions fall back to section 0.
			return result == null ? 0 : result;
		}
	}
	
	/**
	 * プル更新.
	 */
	@Override
	public void onRefreshStarted(View view) {
		((AlbumListActivity)getActivity()).executeSynchronize();
	}
	
	///////////////////////////////////////////////////////////////
	// Begin: 削除モード用
	private ActionMode mActionMode;
	
	/**
	 * Set when delete mode starts. Starts disabled and is enabled while any album is checked.
	 */
	private MenuItem mDeleteExecuteMenuItem;
	
	/**
	 * Written by the layout listener and read by the scroll listener.
	 */
	private Point mListCenter = new Point();

	private ActionMode.Callback mDeleteActionCallback = new ActionMode.Callback() {
		
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true;
		}
		
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Leaving delete mode drops all checks, rebinds the rows out of selection mode, and
			// lets the activity's pager swipe again.
			mActionMode = null;
			((SlideshowListAdapter) getListAdapter()).clearCheckList();
			((SlideshowListAdapter) getListAdapter()).notifyDataSetChanged();
			((AlbumListActivity) getActivity()).setViewPagerEnabled(true);
		}
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.slideshowlist_delete, menu);
			mDeleteExecuteMenuItem = menu.findItem(R.id.action_delete_slideshow_execute);
			// Stays disabled until a row is checked. The pager is locked so that swiping does not
			// leave the page during selection.
			mDeleteExecuteMenuItem.setEnabled(false);
			((AlbumListActivity) getActivity()).setViewPagerEnabled(false);
			return true;
		}
		
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Disabled at once so repeated taps cannot fire again before the mode closes.
			item.setEnabled(false);
			if (item.getItemId() == R.id.action_delete_slideshow_execute) {
				// Must run before finish: finish triggers onDestroyActionMode, which clears the
				// checked ids this call reads.
				doDeleteSlideshow();
				mode.finish();
				return true;
			}
			return false;
		}
	};
	
	private void doDeleteSlideshow() {
		// Any existing "dialog" fragment is removed first, so only one confirmation is shown.
		Fragment f = getFragmentManager().findFragmentByTag("dialog");
		if (f != null) {
			getFragmentManager().beginTransaction().remove(f).commit();
		}
		Bundle extras = new Bundle();
		// The checked ids travel to the dialog under the "album_id" key.
		extras.putLongArray("album_id",
				((SlideshowListAdapter) getListAdapter()).getCheckedList());
		SlideshowDeleteConfirmFragment dialog = new SlideshowDeleteConfirmFragment();
		dialog.setArguments(extras);
		dialog.show(getFragmentManager(), "dialog");
	}
	// End: 削除モード用
	///////////////////////////////////////////////////////////////

	/**
	 * スライドショーリストのアイテムにスクロールする.
	 */
	public void scrollSlideshowList(long albumId) {
		// Compares column 0 of each row with albumId and selects the first match. With no match,
		// the selection goes back to where the cursor was before the scan.
		Cursor c = ((CursorAdapter) getListAdapter()).getCursor();
		if (c != null) {
			int basePos = c.getPosition();
			if (c.moveToFirst()) {
				do {
					if (c.getLong(0) == albumId) {
						mListView.setSelection(c.getPosition());
						return;
					}
				} while (c.moveToNext());
			}
			mListView.setSelection(basePos);
		}
	}
}
