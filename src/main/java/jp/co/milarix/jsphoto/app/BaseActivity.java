package jp.co.milarix.jsphoto.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens. mContext is the application context, set in onCreate before a
 * subclass's own onCreate code runs.
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * コンテキスト
	 */
	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
	}
}
