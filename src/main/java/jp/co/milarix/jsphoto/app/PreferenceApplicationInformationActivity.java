/*
 * Shows the application-information preference screen, titled from a string resource and filled
 * from its XML.
 */
package jp.co.milarix.jsphoto.app;

import android.os.Bundle;

import jp.co.milarix.jsphoto.R;

public class PreferenceApplicationInformationActivity extends
		BasePreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.setting_appinfo_title);
		addPreferencesFromResource(R.xml.preference_application_information);
	}
}
