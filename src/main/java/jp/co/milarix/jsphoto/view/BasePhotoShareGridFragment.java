/*
 * Shows the photos of one album in a grid so the user can choose which to share. The album id
 * comes from the arguments or saved state. Two loaders fill the screen: one gives the media list
 * to a PhotoGridAdapter, the other reads the album row for name, category and priority, and only
 * once that row arrives is item selection enabled. The selection lives in the adapter's
 * id-to-boolean map. Grid taps, the all/none buttons and the pager result all rewrite or recount
 * that map, and a subclass turns the count into a message. The Next action checks the selection
 * before handing off to the subclass.
 */
package jp.co.milarix.jsphoto.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.SharePhotoEditionalPagerActivity;
import jp.co.milarix.jsphoto.helper.AlbumHelper;
import jp.co.milarix.jsphoto.widget.AbsHeaderTransformer;
import jp.co.milarix.jssharelib.v6.util.MediaUtil;
import jp.quaretix.android.milarix.jsphoto.v6.content.AlbumLoader;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.content.SharePhotoListLoader;
import jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class BasePhotoShareGridFragment extends
        BaseEditableAdapterViewFragment implements PhotoGridAdapter.OnCheckChangedListener, OnRefreshListener {
	/**
	 * The only branch for this request code is an empty one taken on RESULT_OK. Request codes and
	 * loader ids are separate namespaces, so sharing the value 1 with LOADER_ALBUM is harmless.
	 */
	private static final int REQUEST_SELECT_CATEGORY = 1;

	/**
	 * Loader ids pick the branch inside each callbacks object. Each object only creates and
	 * handles its own id.
	 */
	private static final int LOADER_PHOTOS = 0;
    private static final int LOADER_ALBUM = 1;
    private static final int REQUEST_CHECKLIST = 2;

    /**
     * -1 means no album. onCreate throws if the value is still -1 after reading the arguments or
     * the saved state.
     */
    private long mAlbumId = -1;
    
    /**
     * Filled by bindAlbumData when the album row loads. It is passed to the pager screen on item
     * click.
     */
    private String mAlbumName;
    
    /**
     * Seeded from the "categroy" argument on first creation, then overwritten from the album row.
     * It is not saved, so after recreation it is 0 until the row loads.
     */
    private int mAlbumCategory;
    
    /**
     * Seeded from the arguments (default PRIORITY_ALL) and given to AlbumLoader. It is not saved,
     * so after recreation AlbumLoader gets the field default 0.
     */
    private int mAlbumPriority;

    private TextView mShareCheckMessage;
    private Button mShareAllCheckView;
    private Button mShareNoneCheckView;
    
    private PullToRefreshLayout mPullToRefreshView;
    /**
     * Null until onCreateOptionsMenu runs. Disabled when Next is accepted and enabled again in
     * onResume.
     */
    private MenuItem mNextMenuItem;

    /**
     * Registered in onCreate and unregistered in onDestroy. When a sync completes it reloads both
     * the photos and the album row.
     */
    private BroadcastReceiver mMediaSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED)) {
                doReflesh();
            }
        }
    };
    
    public long getAlbumId() {
        return mAlbumId;
    }
    
    public String getAlbumName() {
        return mAlbumName;
    }

    public int getCategory() {
        return mAlbumCategory;
    }

    public int getPriority() {
        return mAlbumPriority;
    }

    /**
     * Uses the platform ids for the loading, content and list views. Only this constructor turns
     * on the options menu, so subclasses using the other one get no Next/refresh menu unless they
     * enable it themselves.
     */
    public BasePhotoShareGridFragment() {
        super(android.R.id.progress, android.R.id.content, android.R.id.list, R.id.empty);
        setHasOptionsMenu(true);
    }
    
    public BasePhotoShareGridFragment(int loadingViewId, int contentViewId,
            int listViewId, int emptyViewId) {
        super(loadingViewId, contentViewId, listViewId, emptyViewId);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Only the album id is kept in saved state, so on recreation category and priority are not
        // restored here.
        if (savedInstanceState == null) {
            mAlbumId = getArguments().getLong("album_id");
            mAlbumCategory = getArguments().getInt("categroy", 0);
            mAlbumPriority = getArguments().getInt("priority", DBParams.PRIORITY_ALL);
        } else {
            mAlbumId = savedInstanceState.getLong("album_id");
        }
        
        if (mAlbumId == -1) {
            throw new IllegalArgumentException("アルバムが指定されていません");
        }
        
        // Replaces the activity's action bar with a custom share-colored title, a share icon and a
        // fixed title string. The custom back view finishes the activity.
        ActionBar actionBar = getActivity().getActionBar();
        
        actionBar.setCustomView(R.layout.actionbar_custom_title);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(true);
        
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.category_share)));
        View view = actionBar.getCustomView();
        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_share));

        View backView = view.findViewById(R.id.back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        TextView titleView = (TextView) view.findViewById(R.id.name);
        titleView.setText(R.string.album_share);

        IntentFilter filter = new IntentFilter();
        filter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED);
        getActivity().registerReceiver(mMediaSyncReceiver, filter);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("album_id", mAlbumId);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with no parent, so the root's XML layout params are not applied against a
        // container.
        return inflater.inflate(R.layout.fragment_photosharegrid, null, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        Resources resources = getResources();
        // The layout must put a GridView at the list id, because the cast fails otherwise.
        GridView gridView = (GridView) getListView();
        gridView.setNumColumns(resources.getInteger(R.integer.photo_grid_columnNum));
        gridView.setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.photo_grid_horizontal_spacing));
        gridView.setVerticalSpacing(resources.getDimensionPixelSize(R.dimen.photo_grid_vertical_spacing));

        mShareCheckMessage = (TextView)view.findViewById(R.id.share_check_message);
        mShareAllCheckView = (Button)view.findViewById(R.id.share_all_check);
        // Both buttons rewrite the adapter's whole selection map and then recount the message
        // themselves through checkMessage.
        mShareAllCheckView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PhotoGridAdapter)getAdapter()).setAllMap();
                checkMessage();
            }
        });
        mShareNoneCheckView = (Button)view.findViewById(R.id.share_none_check);
        mShareNoneCheckView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PhotoGridAdapter)getAdapter()).setNoneMap();
                checkMessage();
            }
        });
        // Looked up in the activity's view tree, not the fragment's, so the host layout must
        // contain ptr_layout. Only the list and the empty view start a pull.
        mPullToRefreshView = (PullToRefreshLayout) getActivity().findViewById(R.id.ptr_layout);
        
        Options.Builder option = new Options.Builder().headerTransformer(
                new AbsHeaderTransformer());
        ActionBarPullToRefresh.from(getActivity())
                .options(option.build())
                .theseChildrenArePullable(android.R.id.list, android.R.id.empty)
                .listener(this)
                .setup(mPullToRefreshView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undoes the disable done when Next was accepted, so returning to this screen allows
        // another submit.
        if (mNextMenuItem != null) mNextMenuItem.setEnabled(true);
    }

    /**
     * This interface method is left empty. The adapter is given its own anonymous listener in
     * onActivityCreated instead.
     */
    @Override
    public void onChanged(int selectedCount, int allCount) {
    }

    /**
     * Counts only entries whose value is true, so unchecked ids in the map do not count. For
     * example, {10:true, 11:false, 12:true} gives 2.
     */
    public void checkMessage() {
        Map<Long, Boolean> map = ((PhotoGridAdapter)getAdapter()).getSelectedMap();
        ArrayList<Long> list = new ArrayList<Long>();
        for (Map.Entry<Long, Boolean> entry : map.entrySet()) {
            if (entry.getValue()) {
                list.add(entry.getKey());
            }
        }
        int size = list.size();
        setCheckMessage(mShareCheckMessage, size);
    }
    abstract protected void setCheckMessage(TextView textView, int size);

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // The checklist branch runs for any result code as long as data is present. Anything else,
        // including a non-OK category result, goes to super.
        if (requestCode == REQUEST_SELECT_CATEGORY && resultCode == Activity.RESULT_OK) {
        } else if (requestCode == REQUEST_CHECKLIST && data != null) {
            //SharePhotoEditionalPagerActivityから戻ってきた時の処理
            ArrayList<?> checkIds = data.getParcelableArrayListExtra("check_list");
            // Rebuilds the map from scratch: every adapter item id starts false, then each id
            // returned by the pager becomes true. For example, adapter ids 5, 6, 7 and returned
            // [6] give {5:false, 6:true, 7:false}. Returned ids missing from the adapter are still
            // added as true.
            Adapter adapter = getAdapter();
            int count = adapter.getCount();
            HashMap<Long, Boolean> map = new HashMap<Long, Boolean>();
            for (int i = 0; i < count; i++) {
                long itemId = adapter.getItemId(i);
                map.put(itemId, false);
            }
            if (checkIds != null) {
                for (Object id : checkIds) {
                    map.put((Long)id, true);
                }
            }
            ((PhotoGridAdapter)getAdapter()).setSelectedMap(map);
            checkMessage();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The adapter has to exist before the loaders are started here, because their callbacks
        // cast and fill it. setListShown(false) keeps the loading view up until the photo list
        // arrives.
        PhotoGridAdapter adapter = new PhotoGridAdapter(getActivity());
        adapter.setOnCheckChangedListener(new PhotoGridAdapter.OnCheckChangedListener() {
            @Override
            public void onChanged(int selectedCount, int allCount) {
                setCheckMessage(mShareCheckMessage, selectedCount);
            }
        });
        setAdapter(adapter);
        setListShown(false);
        doReflesh();
    }

    /**
     * restartLoader drops any running load with the same id and starts a fresh one. That lets the
     * first load, the refresh action and the sync broadcast all share this path.
     */
    void doReflesh(){
        getLoaderManager().restartLoader(LOADER_PHOTOS, null, mMediaLoaderCallbacks);
        getLoaderManager().restartLoader(LOADER_ALBUM, null, mCursorLoaderCallbacks);
    }
    
    /**
     * Called only after Next passes both the video check and the empty-selection check, with the
     * Next item already disabled.
     */
    protected abstract void onExecuteClicked();

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Pairs with the registration in onCreate. Without it the receiver would outlive the
        // activity.
        getActivity().unregisterReceiver(mMediaSyncReceiver);
    }
    
    private LoaderManager.LoaderCallbacks<ArrayList<MediaInfo>> mMediaLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<ArrayList<MediaInfo>>() {
                @Override
                public void onLoadFinished(
                        Loader<ArrayList<MediaInfo>> loader,
                        ArrayList<MediaInfo> cursor) {
                    switch (loader.getId()) {
                        case LOADER_PHOTOS:
                            // Stops any pull indicator before branching, so it clears even when
                            // the screen is about to close.
                            mPullToRefreshView.setRefreshComplete();
                            // An empty media list closes the screen. The application context is
                            // taken before finish() so the toast uses a context that outlives the
                            // activity. The worker thread only posts the toast back to the main
                            // looper, and the return skips the adapter swap.
                            if (cursor.size() == 0) {
                                final Context appContext = getActivity().getApplicationContext();
                                getActivity().finish();
                                new Thread(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        handler.post(new Runnable() {
                                            
                                            @Override
                                            public void run() {
                                                Toast.makeText(appContext, R.string.album_share_error_video, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }).start();
                                return;
                            }
                            ((PhotoGridAdapter)getAdapter()).swapCursor(cursor);
                            setListShown(true);
                            onPhotosLoaded(cursor);
                            break;
                    }
                }
                
                @Override
                public Loader<ArrayList<MediaInfo>> onCreateLoader(int id,
                        Bundle args) {
                    // Returns null for any id other than LOADER_PHOTOS.
                    Loader<ArrayList<MediaInfo>> loader = null;
                    switch (id) {
                        case LOADER_PHOTOS:
                            loader = new SharePhotoListLoader(getActivity(), mAlbumId);
                            break;
                    }
                    return loader;
                }
                
                @Override
                public void onLoaderReset(Loader<ArrayList<MediaInfo>> loader) {
                };
            };

    private LoaderManager.LoaderCallbacks<Cursor> mCursorLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public void onLoadFinished(
                        Loader<Cursor> loader,
                        Cursor cursor) {
                    switch (loader.getId()) {
                    case LOADER_ALBUM:
                        // Acts only on exactly one row. With zero or several rows the album fields
                        // keep their previous values and onPageReady is not called, so selection
                        // stays off.
                        if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
                            bindAlbumData(cursor);
                            onPageReady(cursor);
                            cursor.close();
                        }
                        break;
                }
                }
                
                @Override
                public Loader<Cursor> onCreateLoader(int id,
                        Bundle args) {
                    Loader<Cursor> loader = null;
                    switch (id) {
                    case LOADER_ALBUM :
                        // Uses the current mAlbumPriority, which is either the argument value or
                        // the value bound from an earlier album row.
                        loader = new AlbumLoader(getActivity(), mAlbumId, mAlbumPriority, null);
                        break;
                    }
                    return loader;
                }
                
                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                };
            };
    
    /**
     * Package-private hook run after the photo list is bound. By default it refreshes the
     * selection message.
     */
    void onPhotosLoaded(ArrayList<MediaInfo> photos) {
        checkMessage();
    }
    
    /**
     * Item selection turns on only once the album row has been bound.
     */
    void onPageReady(Cursor cursor) {
        requestItemSelectEnabled(true);
    }

    /**
     * The name comes from AlbumHelper. Category and priority are read by column name and replace
     * the values taken from the arguments.
     */
    private void bindAlbumData(Cursor cursor) {
        String name = AlbumHelper.getName(
                getActivity(),
                cursor);
        int category = cursor.getInt(cursor.getColumnIndex("category"));
        int priority = cursor.getInt(cursor.getColumnIndex("priority"));

        mAlbumName = name;
        mAlbumCategory = category;
        mAlbumPriority = priority;
    }
    
    /**
     * Maps the base class's selection switch onto the adapter's edit mode.
     */
    @Override
    protected void requestItemSelectEnabled(boolean enabled) {
        ((PhotoGridAdapter)getAdapter()).setEditMode(enabled);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.select_share_photo, menu);
        mNextMenuItem = menu.findItem(R.id.action_next);
        menu.findItem(R.id.action_refresh);
    }
    
    public MenuItem getNextMenuItem() {
        return mNextMenuItem;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        // Every branch except default returns false.
        switch (item.getItemId()) {
        case android.R.id.home:
            getActivity().finish();
            result = false;
            break;

        case R.id.action_next:
            // Each selected id is looked up in the adapter. If any one is a video, judged by the
            // MIME type derived from its data path starting with "video", Next is rejected with a
            // toast and nothing is submitted.
            Map<Long, Boolean> map = ((PhotoGridAdapter)getAdapter()).getSelectedMap();
            ArrayList<Long> keys = new ArrayList<Long>();
            for (Map.Entry<Long, Boolean> entry : map.entrySet()) {
                if (entry.getValue()) {
                	MediaInfo data = ((PhotoGridAdapter)getAdapter()).getDataById(entry.getKey().longValue());
                	if (MediaUtil.getMimeTypeFromPath(data.data).startsWith("video")) {
                        Toast.makeText(getActivity(), R.string.album_share_error_video, Toast.LENGTH_SHORT).show();
                        return false;
                	}
                    keys.add(entry.getKey());
                }
            }
            
            // With no true entries the user gets a toast and the Next item stays enabled.
            if (keys.size() == 0) {
                Toast.makeText(getActivity(), R.string.photo_nonselect_error, Toast.LENGTH_SHORT).show();
                return false;
            }
            
            //ボタン二度押し対策
            mNextMenuItem.setEnabled(false);
            onExecuteClicked();
            
            result = false;
            break;
        // With no break this falls through to default, so after the reload super's result is
        // returned.
        case R.id.action_refresh:
            doReflesh();
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActionModeExecuted() {
    }
    
    @Override
    protected void onActionModeCanceled() {
    }

    /**
     * Clicking a photo opens the pager with the current checked ids. Changes made there come back
     * through onActivityResult under REQUEST_CHECKLIST. Clicks on dividers do nothing.
     */
    @Override
    public void onListItemClick(AdapterView<?> l, View v, int position, long id) {
        Map<Long, Boolean> map = ((PhotoGridAdapter)getAdapter()).getSelectedMap();
        ArrayList<Long> keys = new ArrayList<Long>();
        for (Map.Entry<Long, Boolean> entry : map.entrySet()) {
            if (entry.getValue()) {
                keys.add(entry.getKey());
            }
        }
        
        PhotoGridAdapter adapter = ((PhotoGridAdapter)getAdapter());
        if (!adapter.getItem(position).isDivider()) {
            // The pager counts only media, so each divider before the clicked item is subtracted.
            // For example, items [divider, photo, photo, divider, photo] clicked at 4 have 2
            // dividers before them, giving pager position 2.
            int newPosition = position;
            for (int i = 0; i < position; i++) {
                if (adapter.getItem(i).isDivider()) {
                    newPosition--;
                }
            }
            Intent i = new Intent(getActivity(), SharePhotoEditionalPagerActivity.class);
            i.putExtra("album_id", getAlbumId());
            i.putExtra("name", getAlbumName());
            i.putExtra("categroy", getCategory());
            i.putExtra("position", newPosition);
            i.putExtra("check_list", keys);
            startActivityForResult(i, REQUEST_CHECKLIST);
        }
    }

    /**
     * A pull only redraws the adapter from its current data and does not restart the loaders. The
     * indicator is cleared after 500 ms.
     */
    @Override
    public void onRefreshStarted(View view) {
        ((PhotoGridAdapter)getAdapter()).notifyDataSetChanged();

        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshView.setRefreshComplete();
            }
        }, 500);
    }
}
