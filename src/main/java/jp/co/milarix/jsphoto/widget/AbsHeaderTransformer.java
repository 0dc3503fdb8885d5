/*
 * Restyles the pull-to-refresh header on top of the library's default transformer. onViewCreated
 * caches the header and its text view. Pulling gives that text a fixed background, color and
 * prompt. Refresh start clears the text, hides the progress bar and gives the text view the action
 * bar's background. onViewCreated must run before the other callbacks, because they use the cached
 * views without creating them.
 */
package jp.co.milarix.jsphoto.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import jp.co.milarix.jsphoto.R;

import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.widget.PullToRefreshProgressBar;

public class AbsHeaderTransformer  extends DefaultHeaderTransformer { 

    private View mHeaderView;

    private TextView mHeaderTextView;

    
    @Override
    public void onViewCreated(Activity activity, View headerView) {
    	super.onViewCreated(activity, headerView);
    	mHeaderView = headerView;
    	mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.ptr_text);
    }
    @Override
    public void onPulled(float percentagePulled) {
    	super.onPulled(percentagePulled);
    	// The style is set again on every pull callback because onRefreshStarted replaces this
    	// background with the action bar's.
    	mHeaderTextView.setBackgroundResource(R.drawable.bg_actionbar);
    	mHeaderTextView.setTextColor(Color.parseColor("#0099CC"));
    	mHeaderTextView.setText(R.string.pull_to_refresh_pull);
    }
    @SuppressLint("NewApi")
	@Override
    public void onRefreshStarted() {
    	if (mHeaderTextView != null) {
            mHeaderTextView.setText(null);
        }
        // The cast assumes the header layout's ptr_progress view is the library's progress bar.
        final PullToRefreshProgressBar progress = (PullToRefreshProgressBar) mHeaderView.findViewById(R.id.ptr_progress);
        progress.setVisibility(View.GONE);
        Drawable background = getActionBarBackground(mHeaderView.getContext());
        
        // View.setBackground exists only from Jelly Bean (API 16), so older releases take the
        // setBackgroundDrawable branch, and the NewApi warning is suppressed for the newer call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	mHeaderView.findViewById(R.id.ptr_text).setBackground(background);
        } else {
        	mHeaderView.findViewById(R.id.ptr_text).setBackgroundDrawable(background);
        }
        
    }
}
