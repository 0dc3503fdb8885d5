/*
 * Tutorial variant of the external-service preference screen: it keeps the parent's behaviour but
 * uses its own options menu, where the top action closes the screen with RESULT_OK.
 */
package jp.co.milarix.jsphoto.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import jp.co.milarix.jsphoto.R;

public class TutorialPreferenceExternalServiceActivity extends PreferenceExternalServiceActivity {

	/**
	 * Public request code for starting this screen with startActivityForResult.
	 */
	public static final int REQUESTCODE_PREFERENCE_EXTRENALSERVICE = 9;

	/*
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/*
	 * 
	 * @see
	 * jp.co.milarix.jsphoto.app.PreferenceExternalServiceActivity#onCreateOptionsMenu
	 * (android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.tutorial_preference_external_service_activity, menu);
		return true;
	}
	

	/*
	 * 
	 * @see
	 * jp.co.milarix.jsphoto.app.PreferenceExternalServiceActivity#onOptionsItemSelected
	 * (android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the top action is handled here. It ends the screen with RESULT_OK, and every other
		// item falls through to the parent's handling.
		if (item.getItemId() == R.id.action_top) {
			setResult(RESULT_OK);
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

}
