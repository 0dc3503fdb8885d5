package jp.quaretix.android.milarix.jsphoto.v6.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the started activities of the application: the first one started calls
 * onActivityForeground, the last one stopped calls onActivityBackground. An activity that is only
 * being recreated for a configuration change does not count as leaving.
 */
public abstract class ActivityTracker implements Application.ActivityLifecycleCallbacks {

	private int mStartedCount = 0;

	private boolean mForeground = false;

	protected abstract void onActivityForeground();

	protected abstract void onActivityBackground();

	@Override
	public void onActivityStarted(Activity activity) {
		mStartedCount++;
		if (!mForeground) {
			mForeground = true;
			onActivityForeground();
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (mStartedCount > 0) {
			mStartedCount--;
		}
		if (mStartedCount == 0 && mForeground && !activity.isChangingConfigurations()) {
			mForeground = false;
			onActivityBackground();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
