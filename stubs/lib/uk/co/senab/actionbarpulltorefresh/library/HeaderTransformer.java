/*
 * Stand-in for ActionBar-PullToRefresh's HeaderTransformer: the hooks through which the header
 * view follows the pull. PullToRefreshLayout shows and hides the header itself.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

public abstract class HeaderTransformer {

	/**
	 * Called once, when the header view has been inflated.
	 */
	public abstract void onViewCreated(Activity activity, View headerView);

	/**
	 * Called before the header is shown for a new pull, and when a refresh is complete.
	 */
	public abstract void onReset();

	/**
	 * @param percentagePulled how far the pull has come towards the refresh, 0 to 1
	 */
	public abstract void onPulled(float percentagePulled);

	public abstract void onRefreshStarted();
}
