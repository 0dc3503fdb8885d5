/*
 * Stand-in for ActionBar-PullToRefresh's listeners.OnRefreshListener: told when a pull starts a
 * refresh.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

	/**
	 * @param view the pullable view that was pulled
	 */
	void onRefreshStarted(View view);
}
