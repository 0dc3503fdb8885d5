/*
 * Shows one album's photos in a grid and lets the user select among them. onCreate restores the
 * album id, name, category and priority from the launch arguments or saved state, and registers
 * for the album-sync-completed broadcast. onActivityCreated installs a PhotoGridAdapter, pushes
 * the album's slideshow images into it and starts the photo loader. Each sync broadcast runs
 * doReflesh, which restarts both the photo loader and the album loader after a short debounce; a
 * one-row album result then overwrites the cached name, category and priority. Tapping a file
 * opens PhotoEditionalPagerActivity with the ids and the current selection, and its result
 * replaces the adapter's selection map.
 */
package jp.co.milarix.jsphoto.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.PhotoEditionalPagerActivity;
import jp.co.milarix.jsphoto.helper.AlbumHelper;
import jp.co.milarix.jsphoto.movie.maker.MetadataExtractor;
import jp.co.milarix.jsphoto.widget.AbsHeaderTransformer;
import jp.quaretix.android.core.content.v4.ObjectLoader;
import jp.quaretix.android.milarix.jsphoto.v6.content.AlbumLoader;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.content.PhotoListLoader2;
import jp.quaretix.android.milarix.jsphoto.v6.content.SharePhotoListLoader;
import jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class BaseAlbumSelectFragment extends
        BaseAdapterViewFragment implements OnRefreshListener {
    /**
     * Debounce delay in milliseconds for doReflesh, so sync broadcasts arriving within 100 ms of
     * each other collapse into one pair of loader restarts.
     */
    private static final int DELAY_MILLIS = 100;
    /**
     * アルバム追加用アルバムID
     */
    private long mAddAlbumId = 0;

    /**
     * アルバム追加用category
     */
    private int mAddAlbumCategory = DBParams.CATEGORY_ALL;

    /**
     * アルバム追加用priority
     */
    private int mAddAlbumPriority = DBParams.PRIORITY_ALL;

    /**
     * アルバムID。存在しない場合は、指定しない.
     */
    private long mAlbumId = -1;

    /**
     * アルバム名前。
     */
    private String mAlbumName;

    /**
     * アルバムカテゴリー。
     */
    private Integer mAlbumCategory;

    /**
     * アルバムプライオリティ。
     */
    private Integer mAlbumPriority;

    /**
     * アルバム追加モード。
     */
    private boolean mAddMode = false;

    /**
     * When set and mAddMode is not, the photo loader is SharePhotoListLoader and the album loader
     * gets no category. An empty photo result then closes the activity with a toast.
     */
    private boolean mShareMode = false;
    /**
     * アルバムチェックリストリクエスト。
     */
    protected static final int REQUEST_CHECKLIST = 2;
    protected static final int LOADER_EXECUTE = 9000;
    /**
     * LOADER_PHOTOS is served by mMediaLoaderCallbacks and LOADER_ALBUM by mCursorLoaderCallbacks;
     * each callback set ignores the other id.
     */
    private static final int LOADER_PHOTOS = 0;
    private static final int LOADER_ALBUM = 1;

    /**
     * Assigned in onViewCreated. The photo load callback and the refresh runnable both call
     * setRefreshComplete on it, so they assume the view has already been created.
     */
    private PullToRefreshLayout mPullToRefreshView;

    /**
     * コンストラクタ
     */
    public BaseAlbumSelectFragment() {
        // Uses the platform progress, content and list ids plus R.id.empty; onViewCreated later
        // casts the list to a GridView and makes the list and the empty view pullable.
        super(android.R.id.progress, android.R.id.content, android.R.id.list, R.id.empty);
        setHasOptionsMenu(true);
    }

    /**
     * Lets a subclass supply its own container ids; unlike the no-argument constructor, it does
     * not call setHasOptionsMenu.
     */
    public BaseAlbumSelectFragment(int progressContainerId,
            int listContainerId, int listId, int emptyId) {
        super(progressContainerId, listContainerId, listId, emptyId);
    }

    public long getAddAlbumId() {
        return mAddAlbumId;
    }

    public Integer getAddAlbumCategory() {
        return mAddAlbumCategory;
    }

    public Integer getAddAlbumPriority() {
        return mAddAlbumPriority;
    }

    /**
     * アルバムIDを取得する
     * 
     * @return アルバムIDを返す。
     */
    public long getAlbumId() {
        return mAlbumId;
    }

    /**
     * アルバム名を取得する。
     * 
     * @return アルバム名を返す。
     */
    public String getAlbumName() {
        return mAlbumName;
    }

    /**
     * Returns null when no category was supplied; onListItemClick uses that to decide whether to
     * send the "categroy" extra.
     */
    public Integer getCategory() {
        return mAlbumCategory;
    }

    public Integer getPriority() {
        return mAlbumPriority;
    }

    /**
     * Read when the loaders are created and when an item is clicked, so it only affects loads
     * started after it is set, such as the one in onActivityCreated or in doReflesh.
     */
    public void setAddMode(boolean add) {
        mAddMode = add;
    }

    public void setShareMode(boolean share) {
        mShareMode = share;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start reads the launch arguments; a recreation reads the values
        // onSaveInstanceState wrote under the same keys.
        if (savedInstanceState == null) {
            // A missing id defaults to -1 and a missing priority to -1. Category stays null unless
            // its key is present with a non-null value.
            mAlbumId = getArguments().getLong("album_id", -1);
            mAlbumName = getArguments().getString("name");
            // The key "categroy" is spelled the same way here, in onSaveInstanceState and in the
            // extras built by onListItemClick, so all of them must change together.
            if (getArguments().containsKey("categroy")
                    && getArguments().get("categroy") != null) {
                mAlbumCategory = getArguments().getInt("categroy", 0);
            }
            mAlbumPriority = getArguments().getInt("priority", -1);
        } else {
            mAlbumId = savedInstanceState.getLong("album_id");
            mAlbumName = savedInstanceState.getString("name");
            // Category is saved only when it is non-null, so if the key is absent on restore the
            // field stays null.
            if (savedInstanceState.containsKey("categroy")) {
                mAlbumCategory = savedInstanceState.getInt("categroy");
            }
            mAlbumPriority = savedInstanceState.getInt("priority");
        }

        // The receiver stays registered from here until onDestroy; each matching broadcast runs
        // doReflesh.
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
        // Priority is always assigned in onCreate, from the arguments (default -1) or from saved
        // state, so unboxing here has a value.
        outState.putInt("priority", mAlbumPriority);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root view.
        return inflater.inflate(R.layout.fragment_album_create, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Resources resources = getResources();
        // The cast requires the list in this layout to be a GridView. Column count and spacing
        // come from resources, so they can differ by configuration.
        GridView gridView = (GridView) getListView();
        gridView.setNumColumns(resources.getInteger(R.integer.photo_grid_columnNum));
        gridView.setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.photo_grid_horizontal_spacing));
        gridView.setVerticalSpacing(resources.getDimensionPixelSize(R.dimen.photo_grid_vertical_spacing));
        // Cells moving to the scrap heap are passed to PhotoGridAdapter.recycleView before they
        // are reused.
        gridView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                PhotoGridAdapter.recycleView(view);
            }
        });

        gridView.setFastScrollEnabled(true);

        // Now find the PullToRefreshLayout to setup
        mPullToRefreshView = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);

        // Now setup the PullToRefreshLayout
        Options.Builder option = new Options.Builder();
        option.headerTransformer(new AbsHeaderTransformer());

        // Both the list and the empty view are pullable, so a pull can start even when no photos
        // are shown; onRefreshStarted on this fragment receives it.
        ActionBarPullToRefresh.from(getActivity())
        .options(option.build()).theseChildrenArePullable(android.R.id.list, android.R.id.empty)
        .listener(this).setup(mPullToRefreshView);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHECKLIST:
                // The result replaces the whole selection: every shown id is reset to false, then
                // only the returned ids are set to true. If check_list is null, everything ends up
                // unselected. A result with no intent leaves the selection as it is.
                if (data == null) {
                    break;
                }
                // Each element is cast to Long below, so the pager must return its ids as Long
                // values.
                ArrayList<?> selected = data.getParcelableArrayListExtra("check_list");
                HashMap<Long, Boolean> map = new HashMap<Long, Boolean>();
                PhotoGridAdapter adapter = (PhotoGridAdapter) getAdapter();
                // Example: grid ids 5, 7 and 9 with check_list [7] give {5:false, 7:true,
                // 9:false}. An id in check_list that is not in the grid is still added as true.
                int count = adapter.getCount();
                for (int position = 0; position < count; position++) {
                    long id = adapter.getItemId(position);
                    map.put(id, false);
                }
                if (selected != null) {
                    for (Object id : selected) {
                        map.put((Long) id, true);
                    }
                }
                adapter.setSelectedMap(map);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Adapterの作成
        setAdapter(new PhotoGridAdapter(getActivity()));

        // The grid stays hidden behind the progress view until onPhotosLoaded receives at least
        // one photo.
        setListShown(false);

        // Only the photo loader starts here; the album loader starts only from doReflesh. So at
        // this point bindAlbumData(null) simply writes back the values read in onCreate.
        initialLoad();
        bindAlbumData(null);

    }

    /**
     * 初期ロード時の各種処理.
     */
    void initialLoad() {
        // Slideshow images reach the adapter before the photo load starts. On any exception the
        // adapter receives null instead, and loading still goes on.
        try {
            List<String> slideshowList = MetadataExtractor.extractUsedImagesFromAlbumId(
                    getActivity(), getAlbumId());
            ((PhotoGridAdapter) getAdapter()).swapSlideshowData(slideshowList);
        } catch (Exception e) {
            e.printStackTrace();
            ((PhotoGridAdapter) getAdapter()).swapSlideshowData(null);
        }
        // restartLoader discards any earlier photo load, so the loader is rebuilt from the current
        // mode flags and album id.
        getLoaderManager().restartLoader(LOADER_PHOTOS, null, mMediaLoaderCallbacks);
    }

    /**
     * 更新時の各種処理.
     */
    void doReflesh() {
        try {
            List<String> slideshowList = MetadataExtractor.extractUsedImagesFromAlbumId(
                    getActivity(), getAlbumId());
            ((PhotoGridAdapter) getAdapter()).swapSlideshowData(slideshowList);
        } catch (Exception e) {
            e.printStackTrace();
            ((PhotoGridAdapter) getAdapter()).swapSlideshowData(null);
        }

        // Clearing pending callbacks first debounces repeated calls: only the last runnable
        // survives, and it reads the fragment state as of when it runs.
        mRefleshHandler.removeCallbacksAndMessages(null);
        mRefleshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getLoaderManager().restartLoader(LOADER_PHOTOS, null, mMediaLoaderCallbacks);
                getLoaderManager().restartLoader(LOADER_ALBUM, null, mCursorLoaderCallbacks);
            }
        }, DELAY_MILLIS);
    }

    /**
     * Only the field changes. Loaders pick up the new id the next time they are created, for
     * example in doReflesh, and onSaveInstanceState stores it.
     */
    protected void changeAlbumId(long newId) {
        mAlbumId = newId;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending delayed refreshes are dropped, so no loader restart runs after destruction; the
        // receiver registered in onCreate is released here.
        mRefleshHandler.removeCallbacksAndMessages(null);
        getActivity().unregisterReceiver(mMediaSyncReceiver);
    }

    private BroadcastReceiver mMediaSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED)) {
                doReflesh();
            }
        }
    };

    /*
     * ロードしたフォトの処理.
     * 
     * @param data ロードしたフォトのArrayList
     */
    void onPhotosLoaded(ArrayList<MediaInfo> data) {
        // An empty album finishes the hosting activity instead of showing the empty view.
        // Otherwise subclasses get onPageReady before the grid becomes visible.
        if (data.size() == 0) {
            getActivity().finish();
        } else {
            onPageReady();
            setListShown(true);
        }
    }

    /**
     * ロード完了時の表示処理.
     */
    void onPageReady() {

    }

    /**
     * アルバム情報をバインド.
     * 
     * @param cursor アルバム情報の入ったカーソル
     */
    private void bindAlbumData(Cursor cursor) {
        // With a cursor, values come from its current row, and a NULL category becomes null. With
        // null, the cached fields are written back as they are.
        String name;
        Integer category = null;
        int priority;

        if (cursor != null) {
            name = AlbumHelper.getName(getActivity(), cursor);
            if (!cursor.isNull(cursor.getColumnIndex("category"))) {
                category = cursor.getInt(cursor.getColumnIndex("category"));
            }
            priority = cursor.getInt(cursor.getColumnIndex("priority"));
        } else {
            name = mAlbumName;
            category = mAlbumCategory;
            priority = mAlbumPriority;
        }

        mAlbumName = name;
        mAlbumCategory = category;
        mAlbumPriority = priority;
    }

    /**
     * アダプタの選択モードを切り替える。
     * 
     * @param enabled 選択を有効にする場合は<code>true</code>
     */
    protected void requestItemSelectEnabled(boolean enabled) {
        PhotoGridAdapter adapter = (PhotoGridAdapter) getAdapter();
        adapter.setEditMode(enabled);
    }

    /**
     * 選択されたリスト情報を作成.
     * 
     * @param map 選択したビデオの情報
     * @return 選択されたIDの配列
     */
    public static long[] createIdArray(Map<Long, Boolean> map) {
        // Uses two passes: the first counts true values to size the array exactly, and the second
        // copies their keys in the map's iteration order. Example: {3:true, 4:false, 8:true}
        // yields a two-element array holding 3 and 8. Values must be non-null for the unboxing.
        int selectedCount = 0;
        for (Boolean value : map.values()) {
            if (value) {
                selectedCount++;
            }
        }
        int index = 0;

        long[] checkdArray = new long[selectedCount];
        for (Map.Entry<Long, Boolean> entry : map.entrySet()) {
            if (entry.getValue()) {
                checkdArray[index++] = entry.getKey();
            }
        }

        return checkdArray;
    }

    /**
     * 更新処理を遅延実行するハンドラ
     */
    Handler mRefleshHandler = new Handler(Looper.getMainLooper());

    /**
     * メディアデータをクエリするローダーコールバック
     */
    private LoaderManager.LoaderCallbacks<ArrayList<MediaInfo>> mMediaLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<ArrayList<MediaInfo>>() {

        @Override
        public Loader<ArrayList<MediaInfo>> onCreateLoader(int id, Bundle args) {
            // Add mode takes precedence: it loads the add-target album with its category.
            // Otherwise share mode uses SharePhotoListLoader for mAlbumId, and otherwise the
            // current album is loaded with mAlbumCategory, which may be null. Any other id yields
            // null.
            ObjectLoader loader = null;
            switch (id) {
                case LOADER_PHOTOS:
                    loader = mAddMode ? new PhotoListLoader2(getActivity(),
                            Long.valueOf(mAddAlbumId), Integer.valueOf(mAddAlbumCategory), true)
                            : mShareMode ? new SharePhotoListLoader(getActivity(), mAlbumId)
                                    : new PhotoListLoader2(getActivity(),
                                            Long.valueOf(mAlbumId),
                                            mAlbumCategory, true);
                    break;
                default:
                    break;

            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<MediaInfo>> loader,
                ArrayList<MediaInfo> data) {
            int id = loader.getId();
            switch (id) {
                case LOADER_PHOTOS:
                    // Notify PullToRefreshLayout that the refresh has finished
                    mPullToRefreshView.setRefreshComplete();
                    // An empty result in share mode finishes the activity and skips the adapter
                    // and onPhotosLoaded. The toast uses the application context, which outlives
                    // the finished activity. Outside share mode, an empty result reaches
                    // onPhotosLoaded, which also finishes.
                    if (data.size() == 0 && mShareMode) {
                        // 共有モードからきた時にデータがロードできない場合
                        final Context appContext = getActivity().getApplicationContext();
                        getActivity().finish();
                        // A short-lived thread posts the toast back to the main looper, so it is
                        // shown on the UI thread after this callback has returned.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(appContext,
                                                R.string.album_share_error_video,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }).start();
                        break;
                    }

                    ((PhotoGridAdapter) getAdapter()).swapCursorAlbum(data);
                    // The adapter receives the list before onPhotosLoaded decides whether to show
                    // the grid or finish.
                    onPhotosLoaded(data);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<MediaInfo>> loader) {
        }
    };
    /**
     * アルバム情報をクエリするローダーコールバック
     */
    private LoaderManager.LoaderCallbacks<Cursor> mCursorLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            AlbumLoader loader;
            switch (id) {
                case LOADER_ALBUM:
                    // Uses the same mode precedence as the photo loader; in share mode the
                    // category argument is null.
                    loader = mAddMode ? new AlbumLoader(getActivity(), mAddAlbumId,
                            Integer.valueOf(mAddAlbumPriority), Integer.valueOf(mAddAlbumCategory))
                            : mShareMode ? new AlbumLoader(getActivity(), mAlbumId, mAlbumPriority,
                                    null)
                                    : new AlbumLoader(getActivity(), mAlbumId,
                                            mAlbumPriority, mAlbumCategory);
                    break;
                default:
                    loader = null;
                    break;

            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            int id = loader.getId();
            switch (id) {
                case LOADER_ALBUM:
                    // Only a result with exactly one row is bound. Zero or several rows keep the
                    // cached name, category and priority and skip onPageReady.
                    if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
                        bindAlbumData(cursor);
                        onPageReady();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    @Override
    public void onListItemClick(AdapterView<?> l, View v, int position, long id) {
        // Divider items are ignored, and non-file items only show a toast; a file item opens the
        // pager for result.
        MediaInfo item = (MediaInfo) l.getItemAtPosition(position);

        // 日付レイアウトはクリック処理なし
        if (!item.isDivider()) {
            if (!item.isFile()) {
                Toast.makeText(getActivity(), R.string.album_edit_message, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            Integer category = getCategory();
            PhotoGridAdapter adapter = (PhotoGridAdapter) getAdapter();
            // Converts the adapter position into an index among photos by subtracting the
            // directory count and the divider count the adapter reports for that position.
            // Example: position 10 with 2 directories and a divider count of 3 gives 5.
            int showPosition = position - adapter.getDirectoryCount() - adapter.getDividerCount(position);
            Map<Long, Boolean> map = adapter.getSelectedMap();
            ArrayList<Long> selected = new ArrayList<Long>();
            for (Map.Entry<Long, Boolean> entry : map.entrySet()) {
                if (entry.getValue()) {
                    selected.add(entry.getKey());
                }
            }
            int count = adapter.getCount();
            // Holds the id of every adapter position, including dividers and directories, so its
            // indexes are not offset the way showPosition is.
            long[] photolist = new long[count];
            for (int index = 0; index < count; index++) {
                MediaInfo photo = (MediaInfo) l.getItemAtPosition(index);
                photolist[index] = photo.id;
            }
            Intent action = new Intent(getActivity(), PhotoEditionalPagerActivity.class);
            // In add mode the add-target album id and category are sent. In both branches, the
            // category extra is sent only when this fragment's own category is non-null.
            if (mAddMode) {
                action.putExtra("album_id", mAddAlbumId);
                if (category != null) {
                    action.putExtra("categroy", mAddAlbumCategory);
                }
            } else {
                action.putExtra("album_id", getAlbumId());
                if (category != null) {
                    action.putExtra("categroy", getCategory());
                }
            }
            action.putExtra("position", showPosition);
            action.putExtra("photo_id", photolist);
            // The selection goes out under check_list and comes back under the same key in
            // onActivityResult.
            action.putExtra("check_list", (ArrayList<Long>) selected);
            action.putExtra("media_flag", item.mediaFlag);
            startActivityForResult(action,
                    BaseAlbumSelectFragment.REQUEST_CHECKLIST);
        }
    }

    /**
     * A pull only redraws the grid from the adapter's current data and starts no loader; the
     * indicator is cleared after 500 ms.
     */
    @Override
    public void onRefreshStarted(View view) {
        ((PhotoGridAdapter) getAdapter()).notifyDataSetChanged();
        // PullToRefresh end
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshView.setRefreshComplete();
            }
        }, 500);
    }

}
