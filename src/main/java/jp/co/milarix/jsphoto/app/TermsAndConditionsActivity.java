/*
 * Fills the single container with one fragment chosen at creation: the terms-and-conditions
 * fragment while the friend terms are not recorded as agreed, otherwise the nickname preference
 * fragment.
 */
package jp.co.milarix.jsphoto.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.view.PreferenceNicknameFragment;
import jp.co.milarix.jsphoto.view.TermsAndConditionsFragment;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

/**
 * Activity that shows Terms And Conditions, or the nickname setting once they are agreed.
 */
public class TermsAndConditionsActivity extends BaseActivity {

    /**
     * The container id.
     */
    public static final int CONTAINER_ID = R.id.container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_container);

        // The check runs on each onCreate, so once agreement is stored, the next creation shows
        // the nickname screen instead.
        if (!JsPhotoLib.isFriendTerms(this)) {
            Fragment termsandconditions = new TermsAndConditionsFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(CONTAINER_ID, termsandconditions).commit();
        } else {
            Fragment nickname = new PreferenceNicknameFragment();
            getSupportFragmentManager().beginTransaction().replace(CONTAINER_ID, nickname).commit();
        }
    }
}
