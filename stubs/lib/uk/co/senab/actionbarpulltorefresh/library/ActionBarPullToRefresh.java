/*
 * Stand-in for ActionBar-PullToRefresh's ActionBarPullToRefresh: sets a PullToRefreshLayout up
 * for an activity, with its options, its pullable children and its listener.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

	public static Setup from(Activity activity) {
		return new Setup(activity);
	}

	public static class Setup {

		private final Activity mActivity;

		private Options mOptions;

		private int[] mPullableIds = new int[0];

		private OnRefreshListener mListener;

		Setup(Activity activity) {
			mActivity = activity;
		}

		public Setup options(Options options) {
			mOptions = options;
			return this;
		}

		/**
		 * @param viewIds ids of the layout's descendants that start a pull
		 */
		public Setup theseChildrenArePullable(int... viewIds) {
			mPullableIds = viewIds;
			return this;
		}

		public Setup listener(OnRefreshListener listener) {
			mListener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			Options options = mOptions != null ? mOptions : new Options.Builder().build();
			layout.setup(mActivity, options.headerTransformer, mPullableIds, mListener);
		}
	}
}
