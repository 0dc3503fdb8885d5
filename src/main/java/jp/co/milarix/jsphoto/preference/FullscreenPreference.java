/*
 * A switch preference that applies each new value to the hosting Activity's window at once: on
 * clears the fullscreen flag and off adds it.
 */
package jp.co.milarix.jsphoto.preference;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.Window;
import android.view.WindowManager;

public class FullscreenPreference extends SwitchPreference {
	
	/**
	 * The only listener this preference takes. It is installed through super in the constructor,
	 * since the override below throws IllegalAccessError for any other caller.
	 */
	private OnPreferenceChangeListener mOnPreferenceChangeListener = new OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean checked = (Boolean) newValue;
			Window window = ((Activity) getContext()).getWindow();
			if (checked) {
				window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			// Returning true lets the preference store the new value.
			return true;
		}
	};
	
	public FullscreenPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
	}

	@Override
	public void setOnPreferenceChangeListener(
			OnPreferenceChangeListener onPreferenceChangeListener) {
		throw new IllegalAccessError();
	}
	
}
