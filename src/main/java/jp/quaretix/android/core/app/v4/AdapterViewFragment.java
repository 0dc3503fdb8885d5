package jp.quaretix.android.core.app.v4;

import android.annotation.SuppressLint;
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

/**
 * list + progress
 *
 */
@SuppressLint("ValidFragment")
public class AdapterViewFragment extends Fragment {

	private int mProgressContainerId;
	private int mAdapterViewContainerId;
	private int mAdapterViewId;
	private int mEmptyViewId;

	final private Handler mHandler = new Handler();

	/**
	 * Posted by ensureList and cancelled in onDestroyView, because it dereferences mAdapterView,
	 * which is null after the view is destroyed.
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
        public boolean onChildClick(ExpandableListView parent, View v,
                int groupPosition, int childPosition, long id) {
            return onListItemClick(parent, v, groupPosition, childPosition, id);
        }
	};

	AdapterView mAdapterView;

	TextView mStandardEmptyView;
	View mEmptyView;

	View mProgressContainer;
	View mAdapterViewContainer;

	CharSequence mEmptyText;

	boolean mAdapterViewShown;

	private Adapter mAdapter;
	private ExpandableListAdapter mExpandableListAdapter;

	/**
	 * Define the fragment without using an argument.<br>
	 * This constructor does not set any container, list or empty view ids.<br>
	 * <br>
	 * 
	 */
	public AdapterViewFragment() {}
	
	/**
	 * 空のx個目のlistviewまで指定してfragmentをつくる
	 * 複数のリストビューがあるときよう
	 * @param progressContainerId
	 * @param listContainerId
	 * @param listId
	 * @param emptyId
	 */
	public AdapterViewFragment(int progressContainerId, int listContainerId,  int listId,
			int emptyId) {
		super();
		this.mProgressContainerId = progressContainerId;
		this.mAdapterViewContainerId = listContainerId;
		this.mAdapterViewId = listId;
		this.mEmptyViewId = emptyId;
	}
	
	/**
	 * 空のx個目までのlistviewを指定する
	 * @param progressContainerId
	 * @param listContainerId
	 * @param listId
	 */
	public AdapterViewFragment(int progressContainerId, int listContainerId, int listId) {
		this(progressContainerId,
				listContainerId,
				listId,
				android.R.id.empty);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ensureList();
	}

	@Override
	public void onDestroyView() {
		// The callback must be removed before mAdapterView is nulled, or a pending focus request
		// would run against a null view.
		mHandler.removeCallbacks(mRequestFocus);
		mAdapterView = null;
		mAdapterViewShown = false;

		mAdapterViewContainer = null;
		mProgressContainer = null;
		mEmptyView = null;
		mStandardEmptyView = null;
		super.onDestroyView();
	}

	public void setAdapter(Adapter adapter) {
		// Only the first adapter set switches from progress to list; replacing an existing adapter
		// leaves visibility alone.
		boolean hadAdapter = mAdapter != null;
		mAdapter = adapter;
		if (mAdapterView != null) {
			((AdapterView) mAdapterView).setAdapter(adapter);
			if (!mAdapterViewShown && !hadAdapter) {
				// Animate only while the view is attached to a window; before attachment the
				// switch is immediate.
				setListShown(true, getView().getWindowToken() != null);
			}
		}
	}


    public void setExpandableListAdapter(ExpandableListAdapter adapter) {
        boolean hadAdapter = mExpandableListAdapter != null;
        mExpandableListAdapter = adapter;
        // The adapter is stored either way; if no ExpandableListView exists yet, ensureList
        // applies it once the view is bound.
        if (mAdapterView != null && mAdapterView instanceof ExpandableListView) {
            ((ExpandableListView)mAdapterView).setAdapter(adapter);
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
	 * The next getListView or forceEnsure call looks the view up again through ensureList.
	 */
	public void clearListView() {
		mHandler.removeCallbacks(mRequestFocus);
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
	 * Throws when no progress container was found, for example when the root view is itself the
	 * AdapterView. Calling it with the current state does nothing, so animations are not
	 * restarted.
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
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
				mAdapterViewContainer.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
			} else {
				mProgressContainer.clearAnimation();
				mAdapterViewContainer.clearAnimation();
			}
			mProgressContainer.setVisibility(View.GONE);
			mAdapterViewContainer.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
				mAdapterViewContainer.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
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

	public void setEmptyText(int resid) {
		CharSequence text = getText(resid);
		setEmptyText(text);
	}

	public void setEmptyText(CharSequence text) {
		if (mStandardEmptyView != null && mAdapterView != null) {
			mStandardEmptyView.setText(text);
			if (mEmptyText == null) {
				mAdapterView.setEmptyView(mStandardEmptyView);
			}
		}
		this.mEmptyText = text;
	}

	public boolean isAdapterViewShown() {
		return mAdapterViewShown;
	}

	/**
	 * Binds the views lazily and only once, while mAdapterView is null. Requires getView() to be
	 * non-null, i.e. after onCreateView has returned a view.
	 */
	private void ensureList() {
		if (mAdapterView != null) {
			return;
		}
		View root = getView();
		if (root == null) {
			throw new IllegalStateException("Content view not yet created.");
		}
		if (root instanceof AdapterView) {
			mAdapterView = (AdapterView) root;
		} else {
			// A view with android.R.id.empty is cast to TextView and wins; mEmptyViewId is looked
			// up only when there is none.
			mStandardEmptyView = (TextView) root.findViewById(android.R.id.empty);
			if (mStandardEmptyView == null) {
				mEmptyView = root.findViewById(mEmptyViewId);
			} else {
				mStandardEmptyView.setVisibility(View.GONE);
			}
			mProgressContainer = root.findViewById(mProgressContainerId);
			mAdapterViewContainer = root.findViewById(mAdapterViewContainerId);
			View rawAdapterView = root.findViewById(mAdapterViewId);
			if (rawAdapterView == null) {
				throw new RuntimeException("not defined ListView whose id attribute is 'android.R.id.list'");
			}
			mAdapterView = (AdapterView) rawAdapterView;
			// The standard empty view is attached here only if setEmptyText ran before this point
			// and the layout has one; later text is applied by setEmptyText.
			if (mEmptyView != null) {
				mAdapterView.setEmptyView(mEmptyView);
			} else if (mEmptyText != null && mStandardEmptyView != null) {
				mStandardEmptyView.setText(mEmptyText);
				mAdapterView.setEmptyView(mStandardEmptyView);
			}
		}
		// Start as "shown" so that the replayed setAdapter below does not toggle visibility, while
		// the no-adapter path can still switch to progress.
		mAdapterViewShown = true;
		if (mAdapterView instanceof ExpandableListView) {
		    ((ExpandableListView)mAdapterView).setOnChildClickListener(mOnChildClickListener);
		} else {
		    mAdapterView.setOnItemClickListener(mOnClickListener);
		}
		if (mAdapter != null) {
			// Clearing mAdapter first makes setAdapter treat this as the first adapter.
			Adapter adapter = mAdapter;
			mAdapter = null;
			setAdapter(adapter);
		} else if (mExpandableListAdapter != null && mAdapterView instanceof ExpandableListView) {
			ExpandableListAdapter adapter = mExpandableListAdapter;
			mExpandableListAdapter = null;
			setExpandableListAdapter(adapter);
		} else {
			// We are starting without an adapter, so assume we won't
			// have our data right away and start with the progress indicator.
			if (mProgressContainer != null) {
				setListShown(false, false);
			}
		}
		// Focus is requested later on the handler's thread, not during view setup.
		mHandler.post(mRequestFocus);
	}

	/**
	 * This method will be called when an item in the list is selected.
	 * Subclasses should override. Subclasses can call
	 * getListView().getItemAtPosition(position) if they need to access the
	 * data associated with the selected item.
	 * 
	 * @param l
	 *            The AdapterView where the click happened
	 * @param v
	 *            The view that was clicked within the AdapterView
	 * @param position
	 *            The position of the view in the list
	 * @param id
	 *            The row id of the item that was clicked
	 */
	public void onListItemClick(AdapterView<?> l, View v, int position, long id) {}

	/**
	 * 
	 * This method will be called when a child item of group item is selected.<br>
	 * 
	 * @param parent
	 * 
	 * @param v
	 * 
	 * @param groupPosition
	 * 
	 * @param childPosition
	 * 
	 * @param id
	 * @return
	 */
	public boolean onListItemClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
			long id) {
		return false;
	}
	
	/**
	 * Instrumentation's synchronous key injection cannot run on the main thread, so it runs in a
	 * background task. Failures are only printed.
	 */
	public void pressBackKey() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
            	try {
            		 Instrumentation inst =new Instrumentation();
                     inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                } catch (Exception e) {
                     e.printStackTrace();
                }
                return null;
            }
        }.execute((Void) null);
    }
	
}
