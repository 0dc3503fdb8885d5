/*
 * Shows the friend-sharing settings. One entry opens FriendListActivity with window mode 2 and
 * another opens the nickname screen; both are enabled only when JsPhotoLib reports agreement. The
 * action bar replaces its title and home icon with a custom layout whose back view finishes the
 * activity and whose name view shows the same title passed to setTitle.
 */
package jp.co.milarix.jsphoto.app;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

/*
 * 友達共有設定 画面
 * 
 * */
public class PreferenceShareActivity extends BasePreferenceActivity {
	protected Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getApplicationContext();

		setTitle(R.string.setting_share);
		// preferenceのXMLを読み込む
		addPreferencesFromResource(R.xml.preference_share);

		PreferenceScreen friendConsentPref = (PreferenceScreen) findPreference("friend_consent");
		friendConsentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PreferenceShareActivity.this, FriendListActivity.class);
				intent.putExtra(FriendListActivity.EXTRAS_WINDOW_MODE, 2);
				PreferenceShareActivity.this.startActivity(intent);
				return true;
			}
		});
		// Agreement is checked once here, so a change in agreement shows up only when the activity
		// is created again.
		friendConsentPref.setEnabled(JsPhotoLib.isAgreed(this));
		
		PreferenceScreen nicknamePref = (PreferenceScreen) findPreference("nickname");
		nicknamePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PreferenceShareActivity.this,
						PreferenceNicknameActivity2.class);
				PreferenceShareActivity.this.startActivity(intent);
				return true;
			}
		});
		nicknamePref.setEnabled(JsPhotoLib.isAgreed(this));
		
		// Home, title and logo are hidden so that the custom view's back and name views take their
		// place.
		final ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.actionbar_custom_title);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);

		View view = actionBar.getCustomView();
		View backView = view.findViewById(R.id.back);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The custom layout must contain views with the ids back and name, or these lookups return
		// null and the calls that follow throw.
		TextView titleView = (TextView)view.findViewById(R.id.name);
		titleView.setText(R.string.setting_share);
	}
}
