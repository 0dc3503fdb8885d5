/*
 * Image-recognition settings screen built from its preference XML. The Wi-Fi-only switch starts
 * from the value JsPhotoLib holds, and every change is written back through JsPhotoLib.
 */
package jp.co.milarix.jsphoto.app;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

public class PreferenceImageRecognitionActivity extends
        BasePreferenceActivity {

    protected Context mContext;
    SwitchPreference mSendEditedAlbumTitle;
    SwitchPreference mLimitImageRecognitionWithWiFi;
    
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The application context is kept so the change listener can pass it to JsPhotoLib after
        // onCreate has returned.
        mContext = getApplicationContext();
        
        setTitle(R.string.setting_image_recognition_title);
        addPreferencesFromResource(R.xml.preference_imagerecognition);
        
        mLimitImageRecognitionWithWiFi = (SwitchPreference) findPreference("limit_image_recognition_with_wifi");
        // The starting state is read from JsPhotoLib, so the switch matches the value the library
        // uses when the screen opens.
        mLimitImageRecognitionWithWiFi.setChecked(JsPhotoLib.isLimitImageRecognitionWithWiFi(mContext));
        mLimitImageRecognitionWithWiFi.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean checked = (Boolean) newValue;
                JsPhotoLib.saveLimitImageRecognitionWithWiFi(mContext, checked);
                // Returning true lets the switch take the new value as well as saving it through
                // JsPhotoLib.
                return true;
            }
        });
        
        
    }
}
