/*
 * Presents the image-recognition consent screen and saves the user's choice as preferences before
 * closing. Reject and accept both write the settings through setImageRecognitionConfig and then
 * finish. Accepting is possible only while the read-terms checkbox is ticked. The terms dialog
 * only shows the text, though its OK button also turns recognition use on.
 */
package jp.co.milarix.jsphoto.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.DialogHelper;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

public class TutorialImageRecognitionActivity extends Activity {
    private Button mResolveView;
    private CheckBox mLimitWiFiView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every action bar element is hidden, so the screen shows only its own layout.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setHomeButtonEnabled(false);

        setContentView(R.layout.tutorial_imagerecognition);

        onViewCreated();
    }

    private void onViewCreated() {
        findViewById(R.id.btn_tos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTosDialog();
            }
        });

        findViewById(R.id.btn_reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setImageRecognitionConfig(false);
                finish();
            }
        });

        // The accept button follows the read-terms checkbox: it is enabled while the box is
        // checked and disabled when it is cleared.
        mResolveView = (Button)findViewById(R.id.btn_resolve);
        mResolveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setImageRecognitionConfig(true);
                finish();
            }
        });
        ((CheckBox)findViewById(R.id.chk_read_tos)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mResolveView.setEnabled(isChecked);
            }
        });
        // Read only on accept, in setImageRecognitionConfig.
        mLimitWiFiView = (CheckBox)findViewById(R.id.chk_limit_WiFi);
    }
    
    private void showTosDialog() {
        DialogInterface.OnClickListener onPositiveClicked = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reading the terms is not consent: only the accept button turns recognition on.
                dialog.dismiss();
            }
        };
        DialogInterface.OnCancelListener onCancelClicked = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        };
        new DialogHelper(this)
            .setTitle(R.string.agreement_image_recognition_title)
            .setMessage(Html.fromHtml(getString(R.string.agreement_image_recognition)))
            .setMessageGravity(Gravity.LEFT)
            .setPositiveButton(R.string.ok, onPositiveClicked)
            .setOnCancelListener(onCancelClicked).show();
    }

    /**
     * Recognition use and album-title sending both follow resolved; the Wi-Fi limit is written
     * only on accept, from the checkbox state, so a reject leaves its earlier value in place.
     */
    private void setImageRecognitionConfig(boolean resolved) {
    	if (resolved) {
    		JsPhotoLib.saveLimitImageRecognitionWithWiFi(
                    this, mLimitWiFiView.isChecked());
    	}
    	JsPhotoLib.saveUseImageRecognition(this, resolved);

    	// アルバムのタイトルを画像認識に送信するにする
        JsPhotoLib.saveSendEditedAlbumTitleForImageRecognition(this, resolved);
    }
}
