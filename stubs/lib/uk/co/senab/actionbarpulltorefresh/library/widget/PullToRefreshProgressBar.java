/*
 * Stand-in for ActionBar-PullToRefresh's widget.PullToRefreshProgressBar: the header's progress
 * bar, a horizontal ProgressBar.
 */
package uk.co.senab.actionbarpulltorefresh.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class PullToRefreshProgressBar extends ProgressBar {

	public PullToRefreshProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}
}
