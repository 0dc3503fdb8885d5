/*
 * Hosts an AdapterView (plain or expandable list) in a fragment and switches between a progress
 * container and the list container. ensureList finds the views by the IDs given to the constructor
 * once the fragment's view exists. It also wires click listeners that forward to the overridable
 * onListItemClick methods and re-applies any adapter stored before then. getListView and
 * setListShown both go through ensureList. onDestroyView drops every cached view, so the next view
 * hierarchy is looked up afresh. Empty text may be set before the view exists and is applied when
 * the list is found.
 */
package jp.co.milarix.jsphoto.view;

import android.app.Instrumentation;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

public abstract class BaseAdapterViewFragment extends Fragment {
    final private Handler mHandler = new Handler();

    /**
     * Posted from ensureList so focus is offered after the current layout pass; onDestroyView
     * removes it so it cannot run against a nulled mAdapterView.
     */
    final private Runnable mRequestFocus = new Runnable() {
        public void run() {
            mAdapterView.focusableViewAvailable(mAdapterView);
        }
    };

    final private AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onListItemClick(parent, v, position, id);
        }
    };

    final private ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            return onListItemClick(parent, v, groupPosition, childPosition, id);
        }

    };

    /**
     * The four IDs stay 0 when the no-argument constructor is used; findViewById then finds
     * nothing, which leaves the list unresolved unless the root view is itself an AdapterView.
     */
    private int mEmptyViewId;

    private int mProgressContainerId;

    private int mAdapterViewContainerId;

    private int mAdapterViewId;

    @SuppressWarnings("rawtypes")
    AdapterView mAdapterView;
    TextView mStandardEmptyView;
    boolean mAdapterViewShown;
    View mProgressContainer;
    View mAdapterViewContainer;
    View mEmptyView;
    CharSequence mEmptyText;

    private Adapter mAdapter;
    private ExpandableListAdapter mExpandableListAdapter;

    public BaseAdapterViewFragment() {
        super();
    }

    /**
     * The IDs are only read in ensureList, so they must match the layout that onCreateView
     * inflates.
     */
    public BaseAdapterViewFragment(int progressContainerId, int listContainerId, int listId, int emptyId) {
        mProgressContainerId = progressContainerId;
        mAdapterViewContainerId = listContainerId;
        mAdapterViewId = listId;
        mEmptyViewId = emptyId;
    }

    public BaseAdapterViewFragment(int progressContainerId, int listContainerId, int listId) {
        this(progressContainerId, listContainerId, listId, android.R.id.empty);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ensureList();
    }

    @Override
    public void onDestroyView() {
        // The cached views belong to the hierarchy being destroyed; clearing them makes ensureList
        // look everything up again when a new view is created.
        mHandler.removeCallbacks(mRequestFocus);
        mAdapterView = null;
        mAdapterViewShown = false;
        mAdapterViewContainer = null;
        mProgressContainer = null;
        mEmptyView = null;
        mStandardEmptyView = null;
        super.onDestroyView();
    }

    public void onListItemClick(AdapterView<?> l, View v, int position, long id) {
    }

    public boolean onListItemClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        return false;
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        // Only the first adapter set while the list is hidden reveals it; replacing an existing
        // adapter leaves visibility alone. The reveal animates only when the view is attached to a
        // window.
        final boolean hadAdapter = mAdapter != null;
        mAdapter = adapter;
        if (mAdapterView != null) {
            mAdapterView.setAdapter(adapter);
            if (!mAdapterViewShown && !hadAdapter) {
                setListShown(true, getView().getWindowToken() != null);
            }
        }
    }

    public void setExpandableListAdapter(ExpandableListAdapter adapter) {
        final boolean hadAdapter = mExpandableListAdapter != null;
        mExpandableListAdapter = adapter;
        // A non-expandable AdapterView ignores this adapter apart from storing it.
        if (mAdapterView != null && mAdapterView instanceof ExpandableListView) {
            ((ExpandableListView) mAdapterView).setAdapter(adapter);
            if (!mAdapterViewShown && !hadAdapter) {
                setListShown(true, getView().getWindowToken() != null);
            }
        }
    }

    public AdapterView<?> getListView() {
        ensureList();
        return mAdapterView;
    }

    /**
     * Forces the next ensureList call to search the current view again.
     */
    public void clearListView() {
        mAdapterView = null;
    }

    public void forceEnsure() {
        ensureList();
    }

    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    /**
     * Throws when the root view is itself the AdapterView, because no progress container exists
     * then. Returns early when already in the requested state, so repeated calls do not restart
     * the fades.
     */
    private void setListShown(boolean shown, boolean animate) {
        ensureList();
        if (mProgressContainer == null) {
            throw new IllegalStateException("Can't be used with a custom content view");
        }
        if (mAdapterViewShown == shown) {
            return;
        }
        mAdapterViewShown = shown;
        Context context = getActivity();
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        context, android.R.anim.fade_out));
                mAdapterViewContainer.startAnimation(AnimationUtils.loadAnimation(
                        context, android.R.anim.fade_in));
            } else {
                // Without animation any fade still running is cleared so it cannot leave the
                // containers at a stale alpha.
                mProgressContainer.clearAnimation();
                mAdapterViewContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.GONE);
            mAdapterViewContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        context, android.R.anim.fade_in));
                mAdapterViewContainer.startAnimation(AnimationUtils.loadAnimation(
                        context, android.R.anim.fade_out));
            } else {
                mProgressContainer.clearAnimation();
                mAdapterViewContainer.clearAnimation();
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            mAdapterViewContainer.setVisibility(View.GONE);
        }
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public ExpandableListAdapter getExpandableListAdapter() {
        return mExpandableListAdapter;
    }

    public void setEmptyText(int textRes) {
        setEmptyText(getText(textRes));
    }

    /**
     * Stored as well as applied, because ensureList uses mEmptyText to configure the standard
     * empty view if the list has not been found yet.
     */
    public void setEmptyText(CharSequence text) {
        mEmptyText = text;
        if (mStandardEmptyView != null) {
            mStandardEmptyView.setText(mEmptyText);
        }
    }

    public boolean isAdapterViewShown() {
        return mAdapterViewShown;
    }

    /**
     * Returns at once once a list is cached. Otherwise it needs getView() to be non-null, so it
     * can only run from onViewCreated onwards, and it throws earlier.
     */
    private void ensureList() {
        if (mAdapterView != null) {
            return;
        }
        View root = getView();
        if (root == null) {
            throw new IllegalStateException("Content view not yet created.");
        }
        if (root instanceof AdapterView<?>) {
            mAdapterView = (AdapterView<?>) root;
        } else {
            // A TextView with android.R.id.empty takes precedence over the custom empty ID. It is
            // hidden here and only becomes the empty view when empty text was supplied.
            mStandardEmptyView = ((TextView) root.findViewById(android.R.id.empty));
            if (mStandardEmptyView == null) {
                mEmptyView = root.findViewById(mEmptyViewId);
            } else {
                mStandardEmptyView.setVisibility(View.GONE);
            }
            mProgressContainer = root.findViewById(mProgressContainerId);
            mAdapterViewContainer = root.findViewById(mAdapterViewContainerId);
            View rawListView = root.findViewById(mAdapterViewId);
            if (rawListView instanceof AdapterView<?> || rawListView != null) {
                mAdapterView = (AdapterView<?>) rawListView;
            } else {
                throw new RuntimeException(
                        "not defined ListView whose id attribute is 'android.R.id.list'");
            }
            if (mEmptyView != null) {
                mAdapterView.setEmptyView(mEmptyView);
            } else if (mEmptyText != null) {
                mStandardEmptyView.setText(mEmptyText);
                mAdapterView.setEmptyView(mStandardEmptyView);
            }
        }
        // Marking the list shown first means the later setListShown(false, false) is not skipped
        // by its same-state check, so a list without an adapter starts out showing the progress
        // container.
        mAdapterViewShown = true;
        if (mAdapterView instanceof ExpandableListView) {
            ((ExpandableListView) mAdapterView).setOnChildClickListener(mOnChildClickListener);
        } else {
            mAdapterView.setOnItemClickListener(mOnClickListener);
        }
        // mAdapter is nulled so setAdapter treats the stored adapter as new and binds it to the
        // freshly found view.
        if (mAdapter != null) {
            Adapter adapter = mAdapter;
            mAdapter = null;
            setAdapter(adapter);
        } else {
            if (mProgressContainer != null) {
                setListShown(false, false);
            }
        }
        mHandler.post(mRequestFocus);
    }

    /**
     * Injects a BACK key press through Instrumentation on a background thread, since the
     * synchronous key-sending call cannot be made from the main thread. Any failure is only
     * printed.
     */
    public void pressBackKey() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

        };
        task.execute((Void) null);
    }


}
