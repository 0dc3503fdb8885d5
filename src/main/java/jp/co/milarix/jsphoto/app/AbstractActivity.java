package jp.co.milarix.jsphoto.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import jp.co.milarix.jssharelib.v6.util.DefaultExceptionHandler;
import jp.co.milarix.jssharelib.v6.util.ExceptionHandler;

/**
 * Base activity that passes both ExceptionHandler methods on to a DefaultExceptionHandler built in
 * onCreate, and clears fullscreen on every resume. Subclasses must let super.onCreate run before
 * anything calls handleException or assertException, because the delegate is null until then.
 */
public abstract class AbstractActivity extends FragmentActivity implements ExceptionHandler {

    private ExceptionHandler mExceptionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mExceptionHandler = new DefaultExceptionHandler(this);

    }

    @Override
    protected void onResume() {
        // Doing this in onResume rather than only in onCreate makes the window leave fullscreen
        // each time the screen comes back to the foreground.
        super.onResume();

        // フルスクリーンの解除
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public boolean handleException(Throwable t, boolean assertTo) {
        return mExceptionHandler.handleException(t, assertTo);
    }

    @Override
    public boolean assertException(NetErrors error, Throwable t, boolean assertTo) {
        return mExceptionHandler.assertException(error, t, assertTo);
    }

    /**
     * Returns null instead of throwing when the application context or its resources are missing,
     * so callers must check the result.
     */
    protected DisplayMetrics getDisplayMetrics() {
        return getApplicationContext() != null
                && getApplicationContext().getResources() != null ? getApplicationContext()
                .getResources().getDisplayMetrics() : null;
    }

    protected ExceptionHandler getExceptionHandler() {
        return mExceptionHandler;
    }

}
