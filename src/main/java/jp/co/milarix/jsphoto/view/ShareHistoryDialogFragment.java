/*
 * Shows a full-screen alert dialog that lists one album's share history, with a title and an
 * optional message taken from the album's metadata. The dialog's view is inflated in
 * onCreateDialog. onActivityCreated then attaches a non-selectable header and a cursor adapter,
 * and restarts two loaders keyed by the "album_id" argument. The history loader's cursor is
 * swapped into the adapter, while the first row of the metadata cursor fills the title and the
 * header message. When the view is destroyed, pending avatar image loads in the adapter are
 * cancelled.
 */
package jp.co.milarix.jsphoto.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jssharelib.v6.util.LoadImageUtil;
import jp.quaretix.android.milarix.jsphoto.v6.content.ShareHistoryLoader;
import jp.quaretix.android.milarix.jsphoto.v6.content.ShareMetaLoader;

/**
 * 共有履歴のダイアログ
 */
public class ShareHistoryDialogFragment extends DialogFragment {
    /**
     * Loader ids. onCreateLoader and onLoadFinished both dispatch on them, so the two values must
     * stay distinct.
     */
    private static final int LOADER_HISTORY = 1;
    private static final int LOADER_META = 2;

    private TextView mTitleView;
    private TextView mMessageView;
    private ListView mListView;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final Dialog dialog;
        {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            // The close button has no listener of its own, because an AlertDialog button dismisses
            // the dialog when clicked.
            dialogBuilder.setNegativeButton(R.string.close, null);
            View view = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.fragment_share_history, null, false);
            // The view is built inside onCreateDialog rather than returned from onCreateView, so
            // onViewCreated is called by hand here. That call fills mTitleView and mListView
            // before onActivityCreated uses them.
            onViewCreated(view, savedInstanceState);
            dialogBuilder.setView(view);
            dialog = dialogBuilder.create();
        }
        return dialog;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mTitleView = (TextView)view.findViewById(R.id.title);
        mListView = (ListView)view.findViewById(R.id.list);
    }
    
    @Override
    public void onDestroyView() {
        // Once a header is added, ListView wraps the adapter in a HeaderViewListAdapter, so the
        // DataAdapter must be unwrapped before its image loads can be cancelled. A null list view
        // yields a null adapter and skips both steps.
        Adapter adapter = mListView == null ? null : mListView.getAdapter();
        if(adapter != null && adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter)adapter).getWrappedAdapter();
        }
        if(adapter != null && adapter instanceof DataAdapter) {
            ((DataAdapter)adapter).cancelLoadImage();
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        {
            // The header is added before setAdapter so that the list wraps the adapter.
            // onLoadFinished relies on this when it casts getAdapter() to HeaderViewListAdapter.
            // Passing false makes the header unselectable.
            mListView.addHeaderView(onCreateHeaderView(), null, false);
            mListView.setAdapter(new DataAdapter(getActivity()));
        }
        
        // Stretches the dialog window to fill the screen in both directions instead of wrapping
        // its content.
        getDialog().getWindow().setLayout(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // restartLoader discards any earlier results for both ids, so the queries run afresh on
        // each activity creation.
        doReflesh();
    }
    
    private View onCreateHeaderView() {
        LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = li.inflate(R.layout.line_share_history_header, null, false);
        
        mMessageView = (TextView)headerView.findViewById(R.id.message);
        return headerView;
    }
    
    private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Both loaders read the same album id from the fragment arguments. If the key is
            // absent, Bundle.getLong returns 0.
            long albumId = getArguments().getLong("album_id");
            CursorLoader loader;
            switch (id) {
            case LOADER_HISTORY: {
                loader = new ShareHistoryLoader(getActivity(), albumId);
                break;
            }
            case LOADER_META: {
                loader = new ShareMetaLoader(getActivity(), albumId);
                break;
            }
            // An unknown id produces a null loader.
            default:
                loader = null;
                break;
            }
            return loader;
        }
        
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            switch (loader.getId()) {
            case LOADER_HISTORY: {
                // swapCursor installs the new history cursor and hands back the old one without
                // closing it, so closing stays with the loader.
                HeaderViewListAdapter adapter = (HeaderViewListAdapter)mListView.getAdapter();
                ((CursorAdapter)adapter.getWrappedAdapter()).swapCursor(cursor);
                break;
            }
            case LOADER_META: {
                // The loader owns the cursor and closes it; a restarted dialog gets the same
                // cursor again.
                bindMeta(cursor);
                break;
            }
            }
        }
        
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {}
    };
    
    private void doReflesh() {
        getLoaderManager().restartLoader(LOADER_HISTORY, null, mLoaderCallbacks);
        getLoaderManager().restartLoader(LOADER_META, null, mLoaderCallbacks);
    }
    
    private void bindMeta(Cursor cursor) {
        // Only the first row is read. Its "name" column becomes the dialog title and its "message"
        // column fills the header text.
        cursor.moveToFirst();
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String message = cursor.getString(cursor.getColumnIndex("message"));
        mTitleView.setText(name);
        // A null or empty message hides the header's message view instead of showing a blank line.
        if (TextUtils.isEmpty(message)) {
            mMessageView.setVisibility(View.GONE);
        }
        else {
            mMessageView.setText(message);
        }
    }
    
    private static class DataAdapter extends CursorAdapter {
        private LayoutInflater mInflater;
        /**
         * Display metrics are read once in the constructor and later used to scale each avatar's
         * size.
         */
        private final DisplayMetrics displayMetrics = new DisplayMetrics();
        
        private final LoadImageUtil mLoadImageUtil;
        
        public DataAdapter(Context context) {
            // The adapter starts with no cursor and with automatic requery turned off, so rows
            // appear only after onLoadFinished swaps in the history cursor.
            super(context, null, false);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The image loader holds the context only through a weak reference.
            mLoadImageUtil = new LoadImageUtil(new WeakReference<Context>(context));
            
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(displayMetrics);
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.line_share_history, null, false);
            {
                // Each row view carries a ViewHolder tag so that bindView can reach its child
                // views without repeated findViewById lookups.
                ViewHolder holder = new ViewHolder();
                holder.iconView = (ImageView)view.findViewById(R.id.icon);
                holder.operationView = (TextView)view.findViewById(R.id.operation);
                holder.usernameView = (TextView)view.findViewById(R.id.username);
                holder.dateView = (TextView)view.findViewById(R.id.date);
                view.setTag(holder);
            }
            return view;
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            int iInsertCount = cursor.getInt(cursor.getColumnIndex("insert_count"));
            int iDeleteCount = cursor.getInt(cursor.getColumnIndex("delete_count"));
            String username = cursor.getString(cursor.getColumnIndex("username"));
            int iconNum = cursor.getInt(cursor.getColumnIndex("icon"));
            String iconUri = cursor.getString(cursor.getColumnIndex("icon_uri"));
            long updated = cursor.getLong(cursor.getColumnIndex("date_updated"));
            
            ViewHolder holder = (ViewHolder)view.getTag();
            
            // The avatar size is 45 times scaledDensity, with a density of 1 used when the metric
            // is zero or negative. For example, a density of 2.0 gives 90 and 1.5 gives (int)67.5
            // = 67. The image view is passed weakly so that a pending load does not hold on to the
            // row.
            mLoadImageUtil.loadAvatarIcon(
                    new WeakReference<ImageView>(holder.iconView),
                    iconUri,
                    iconNum,
                    (int)((displayMetrics.scaledDensity <= 0 ? 1 : displayMetrics.scaledDensity) * 45));
            String operation;
            // The cursor's last row is worded as the first addition and names the user and the
            // insert count. Other rows are classified first by insert count, then by delete count,
            // and otherwise as an edit. For example, a middle row with insert 0 and delete 3 shows
            // the removed text with 3.
            if (cursor.getPosition() == cursor.getCount() - 1) {
                operation = context.getString(R.string.share_history_first_added, username, iInsertCount);
            }
            else if (iInsertCount > 0) {
                operation = context.getString(R.string.share_history_added, iInsertCount);
            }
            else if (iDeleteCount > 0) {
                operation = context.getString(R.string.share_history_removed, iDeleteCount);
            }
            else {
                operation = context.getString(R.string.share_history_edited);
            }
            holder.operationView.setText(operation);
            holder.usernameView.setText(mContext.getString(R.string.share_history_username_format, username));
            {
                Time time = new Time();
                // Time.set(long) treats the updated value as milliseconds since the epoch. The
                // display pattern then comes from the album_date_format resource.
                time.set(updated);
                holder.dateView.setText(time.format(context.getString(R.string.album_date_format)));
            }
        }
        
        private static class ViewHolder {
            ImageView iconView;
            TextView operationView;
            TextView usernameView;
            TextView dateView;
        }
        
        /**
         * Called from the fragment's onDestroyView so that image loads still in flight stop once
         * the list is gone.
         */
        public void cancelLoadImage() {
            if (mLoadImageUtil != null) {
                mLoadImageUtil.cancel();
            }
        }
    }
}
