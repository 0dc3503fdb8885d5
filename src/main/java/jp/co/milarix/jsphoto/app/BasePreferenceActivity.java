package jp.co.milarix.jsphoto.app;

import android.preference.PreferenceActivity;

/**
 * Base of the app's settings screens; it adds nothing to PreferenceActivity.
 */
public class BasePreferenceActivity extends PreferenceActivity {
}
