/*
 * Shows two memory-notification switches, place and date, each initialised from and saved through
 * JsPhotoLib. Turning the place switch on also writes true to the GeoPreference key
 * positioningEnabled through the content resolver; turning it off leaves that key as it is.
 */
package jp.co.milarix.jsphoto.app;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.geo.provider.GeoPreference;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

/*
 * おもいで通知設定画面
 * 
 * */
public class PreferenceRemindActivity extends BasePreferenceActivity {
	private SwitchPreference mPlace;
	private SwitchPreference mDatedating;
	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getApplicationContext();
		setTitle(R.string.setting_remind_title);
		addPreferencesFromResource(R.xml.preference_remind);

		mPlace = (SwitchPreference) findPreference("place");
		mPlace.setChecked(JsPhotoLib.isRemindedPlace(mContext));
		mPlace.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean checked = (Boolean) newValue;
				if (checked) {
					// Both branches save and set the same value, and returning true then lets the
					// framework apply it as well, so the stored flag and the switch agree.
					JsPhotoLib.saveRemindedPlace(mContext, checked);
					mPlace.setChecked(checked);
					// Only the on branch touches positioningEnabled, so switching place reminders
					// off never sets it back to false.
					GeoPreference.putBoolean(mContext
							.getContentResolver(),
							"positioningEnabled",
							checked);
				} else {
					JsPhotoLib.saveRemindedPlace(mContext, checked);
					mPlace.setChecked(checked);
				}
				return true;
			}
		});

		mDatedating = (SwitchPreference) findPreference("datedating");
		mDatedating.setChecked(
				JsPhotoLib.isRemindedDateDating(mContext));
		mDatedating.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The date switch has no side effect beyond its own stored flag, whichever way it
				// is turned.
				boolean checked = (Boolean) newValue;
				if (checked) {
					JsPhotoLib.saveRemindedDateDating(mContext, checked);
					mDatedating.setChecked(checked);
				} else {
					JsPhotoLib.saveRemindedDateDating(mContext, checked);
					mDatedating.setChecked(checked);
				}
				return true;
			}
		});

	}

}
