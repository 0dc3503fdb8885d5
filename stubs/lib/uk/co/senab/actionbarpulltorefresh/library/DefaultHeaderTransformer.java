/*
 * Stand-in for ActionBar-PullToRefresh's DefaultHeaderTransformer: the header (layout
 * default_header) shows the action bar's background, a text for the state and a progress bar
 * that fills while pulling and runs while refreshing.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.milarix.jsphoto.R;

public class DefaultHeaderTransformer extends HeaderTransformer {

	private TextView mHeaderTextView;

	private ProgressBar mHeaderProgressBar;

	@Override
	public void onViewCreated(Activity activity, View headerView) {
		mHeaderTextView = (TextView) headerView.findViewById(R.id.ptr_text);
		mHeaderProgressBar = (ProgressBar) headerView.findViewById(R.id.ptr_progress);
		headerView.findViewById(R.id.ptr_content).setBackgroundDrawable(getActionBarBackground(activity));
		onReset();
	}

	@Override
	public void onReset() {
		mHeaderTextView.setText(R.string.pull_to_refresh_pull_label);
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		mHeaderProgressBar.setIndeterminate(false);
		mHeaderProgressBar.setProgress(0);
	}

	@Override
	public void onPulled(float percentagePulled) {
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		mHeaderProgressBar.setProgress(Math.round(mHeaderProgressBar.getMax() * percentagePulled));
	}

	@Override
	public void onRefreshStarted() {
		mHeaderTextView.setText(R.string.pull_to_refresh_refreshing_label);
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		mHeaderProgressBar.setIndeterminate(true);
	}

	/**
	 * The background of the theme's action bar style, or null when the theme has none.
	 */
	protected Drawable getActionBarBackground(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.actionBarStyle });
		int style = a.getResourceId(0, 0);
		a.recycle();
		if (style == 0) {
			return null;
		}
		a = context.obtainStyledAttributes(style, new int[] { android.R.attr.background });
		Drawable background = a.getDrawable(0);
		a.recycle();
		return background;
	}
}
