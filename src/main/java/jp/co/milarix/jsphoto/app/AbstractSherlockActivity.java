/*
 * Base activity that creates a DefaultExceptionHandler in onCreate and forwards both
 * ExceptionHandler methods to it. The handler is null until onCreate runs, so earlier calls would
 * throw. On every resume it also removes the full-screen flag from this window.
 */
package jp.co.milarix.jsphoto.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import jp.co.milarix.jssharelib.v6.util.DefaultExceptionHandler;
import jp.co.milarix.jssharelib.v6.util.ExceptionHandler;

public abstract class AbstractSherlockActivity extends FragmentActivity
		implements ExceptionHandler {
	private ExceptionHandler mExceptionHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must follow super.onCreate. The handler receives this activity.
		mExceptionHandler = new DefaultExceptionHandler(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, so the full-screen flag cannot stay on while this activity is
		// visible.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/* ExceptionHandler */
	@Override
	public boolean handleException(Throwable e, boolean upload) {
		return mExceptionHandler.handleException(e, upload);
	}

	@Override
	public boolean assertException(ExceptionHandler.NetErrors errorCode, Throwable e,
			boolean upload) {
		return mExceptionHandler.assertException(errorCode, e, upload);
	}

	protected DisplayMetrics getDisplayMetrics() {
		// Returns null when either the application context or its resources are missing, so
		// callers must check for null.
		if (getApplicationContext() == null) {
			return null;
		}
		if (getApplicationContext().getResources() == null) {
			return null;
		}
		return getApplicationContext().getResources().getDisplayMetrics();
	}

	protected ExceptionHandler getExceptionHandler() {
		return this.mExceptionHandler;
	}
}
