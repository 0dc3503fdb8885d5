/*
 * Selection screen for albums, built on BaseAdapterViewFragment. It inflates a list layout, puts a
 * grid of reminder items above the list as a header, and binds an AlbumGridSelectAdapter supplied
 * by the subclass. onActivityCreated sets the adapter, shows the progress view and calls
 * doReflesh. doReflesh restarts two loaders: the album cursor loader, whose result reveals the
 * list and goes to the adapter, and the reminder loader, whose result fills the header grid.
 * Selection changes re-evaluate whether the subclass's menu item is enabled.
 */
package jp.co.milarix.jsphoto.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.GridLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.widget.RecommendAlbumItemLayout;
import jp.co.milarix.jsphoto.widget.RecommendAlbumSelectItemLayout;
import jp.quaretix.android.core.content.v4.ObjectLoader;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.ReminderAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.content.AlbumLoader;
import jp.quaretix.android.milarix.jsphoto.v6.entity.Reminder;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public abstract class BaseAlbumListSelectFragment extends BaseAdapterViewFragment {
    private static final int RELATEDALBUM_COLUMN_NUM = 3;

    /**
     * Distinct loader IDs within this fragment's LoaderManager, so the two restarts do not replace
     * each other.
     */
    private static final int LOADER_ALBUMS = 0;

    private static final int LOADER_REMINDERS = 3;

    private GridLayout mRelatedAlbumLayout;

    public BaseAlbumListSelectFragment() {
        // These IDs must exist in the inflated layout, because ensureList looks the progress,
        // content, list and empty views up by them.
        super(android.R.id.progress, android.R.id.content, android.R.id.list,
                android.R.id.empty);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setEmptyText(R.string.album_not_empty);
    }

    @Override
    public void onDestroyView() {
        // The header added in onViewCreated makes ListView wrap the adapter, so the wrapper is
        // unwrapped before image loading is cancelled.
        final ListView gridView = (ListView) getListView();
        Adapter adapter = gridView == null ? null : gridView.getAdapter();
        if (adapter != null && adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (adapter != null && adapter instanceof AlbumGridAdapter) {
            ((AlbumGridAdapter) adapter).cancelLoadImage();
        }
        super.onDestroyView();
    }

    @SuppressLint("InflateParams")
	@Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_albunlist, null,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header is added here, before onActivityCreated sets the adapter, which keeps it in
        // place on Android versions that need headers added before setAdapter.
        final ListView gridView = (ListView) getListView();
        gridView.addHeaderView(createRelateAlbumView());
        gridView.setDivider(null);
        gridView.setRecyclerListener(new AbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {
                AlbumGridAdapter.recycleView(view);

            }
        });
        gridView.setScrollingCacheEnabled(false);
        gridView.setFastScrollEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setting the adapter and then hiding the list leaves the progress view up until the album
        // loader reports back.
        AlbumGridSelectAdapter adapter = createAdapter();
        adapter.setOnSelectedChangeListener(new AlbumGridSelectAdapter.OnSelectedChangeListener() {

            @Override
            public void onChanged(int numberOfSelectedItems) {
                ensureMenuItemEnabled();
            }
        });
        setAdapter(adapter);
        setListShown(false);
        doReflesh();
    }

    /**
     * The item is enabled only while at least one album is selected. A null item, for example
     * before the menu exists, is skipped.
     */
    protected void ensureMenuItemEnabled() {
        MenuItem item = getMenuItem();
        if (item != null) {
            item.setEnabled(((AlbumGridSelectAdapter) getAdapter()).getSelectedItems().size() > 0);
        }
    }

    /**
     * Copies the selected ids into a primitive array; the order is whatever the adapter's
     * collection yields.
     */
    long[] getSelectedItems() {
        ArrayList<Long> albumItems = new ArrayList<>();
        albumItems.addAll(((AlbumGridSelectAdapter) getAdapter()).getSelectedItems());
        final long[] records = new long[albumItems.size()];
        for (int i = 0; i < albumItems.size(); i++) {
            records[i] = albumItems.get(i);
        }
        return records;
    }

    /**
     * Does nothing while the fragment is detached. The category is sent only when it is not
     * CATEGORY_ALL, while kind is always sent, defaulting to KIND_ALL. restartLoader drops any
     * earlier results, so each call reloads both lists.
     */
    public void doReflesh() {
        if (getActivity() != null) {
            int category = getActivity().getIntent().getIntExtra("categroy", DBParams.CATEGORY_ALL);
            int kind = getActivity().getIntent().getIntExtra("kind", DBParams.KIND_ALL);

            Bundle args = new Bundle();
            if (category != DBParams.CATEGORY_ALL) {
                args.putInt(AlbumLoader.EXTRA_CATEGORY, category);
            }
            args.putInt(AlbumLoader.EXTRA_KIND, kind);

            getLoaderManager().restartLoader(LOADER_ALBUMS, args, mLoaderCallbacks);
            
            // RemindLoaderからReminder一覧を取得する.
            getLoaderManager().restartLoader(LOADER_REMINDERS, null, mRemindLoaderCallbacks);
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new AlbumLoader(BaseAlbumListSelectFragment.this.getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Results can arrive after the view is gone, and setListShown would throw then through
            // ensureList.
            if (getActivity() == null || getView() == null) {
                return;
            }
            setListShown(true);
            AlbumGridAdapter adapter = (AlbumGridAdapter) getAdapter();

            adapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    private View createRelateAlbumView() {
        mRelatedAlbumLayout = new GridLayout(getActivity());
        mRelatedAlbumLayout.setColumnCount(RELATEDALBUM_COLUMN_NUM);
        mRelatedAlbumLayout.setRowCount(0);
        mRelatedAlbumLayout.setBackgroundColor(Color.rgb(0xbf, 0x16, 0x22));
        return mRelatedAlbumLayout;
    }

    /**
     * Rebuilds the header from scratch on every load. Row count is count / 3 + 1. Example: four
     * reminders give two rows, and the fourth (i = 3) lands at row 1, column 0. Three reminders
     * also give two rows, the second one empty. A null list clears the grid.
     */
    private void setRelatedAlbums(ArrayList<Reminder> relates) {
        if (mRelatedAlbumLayout != null) {
            mRelatedAlbumLayout.removeAllViews();
            if(relates == null) {
                mRelatedAlbumLayout.setRowCount(0);
            } else {
                int count = relates.size();
                mRelatedAlbumLayout.setRowCount(count / RELATEDALBUM_COLUMN_NUM + 1);
                for (int i = 0; i < count; i++) {
                    RecommendAlbumItemLayout itemLayout = createRelatedAlbumChildView();
                    itemLayout.bind(relates.get(i));
                    int col = i % RELATEDALBUM_COLUMN_NUM;
                    int row = i / RELATEDALBUM_COLUMN_NUM;
                    android.widget.GridLayout.LayoutParams param = new android.widget.GridLayout.LayoutParams(
                            android.widget.GridLayout.spec(row), android.widget.GridLayout.spec(col));
                    itemLayout.setLayoutParams(param);
                    mRelatedAlbumLayout.addView(itemLayout);
                }
            }
        }
    }

    /**
     * The select layout is reused for display only: its checkbox is hidden and the item is
     * disabled and not clickable.
     */
    @SuppressLint("InflateParams")
	public RecommendAlbumItemLayout createRelatedAlbumChildView() {
        final RecommendAlbumSelectItemLayout view = (RecommendAlbumSelectItemLayout) getLayoutInflater(
                null)
                .inflate(R.layout.line_recommend_album_select, null);
        view.findViewById(R.id.checkbox).setVisibility(View.INVISIBLE);
        view.setEnabled(false);
        view.setClickable(false);
        return view;
    }

    abstract AlbumGridSelectAdapter createAdapter();

    abstract MenuItem getMenuItem();


    private static class ReminderLoader extends ObjectLoader<ArrayList<Reminder>> {

        public ReminderLoader(Context context) {
            super(context);
        }
        @Override
        public ArrayList<Reminder> loadInBackground() {
            // Runs off the main thread, called by the loader framework.
            return ReminderAccessor.getRemindList(getContext(), false);
        }
        
    }

    private LoaderManager.LoaderCallbacks<ArrayList<Reminder>> mRemindLoaderCallbacks = new LoaderManager.LoaderCallbacks<ArrayList<Reminder>>() {

        @Override
        public Loader<ArrayList<Reminder>> onCreateLoader(int arg0, Bundle arg1) {
            return new ReminderLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<Reminder>> loader,
                ArrayList<Reminder> data) {
            // Runs whenever the reminder list reloads, replacing the header's contents.
            setRelatedAlbums(data);
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<Reminder>> arg0) {
        }
    };
}
