/*
 * Shows the crash-log consent text and records the user's choice. onCreate fills in the layout's
 * title and body text and wires both buttons to this activity. The body is read from an asset file
 * under consent/ whose name comes from AppUtil. Accepting or declining stores the result through
 * AgreementManager.CRASHLOG and sets the handled-exception reporting flag to match. It then
 * returns RESULT_OK or RESULT_CANCELED to the caller and closes with a toast.
 */
package jp.co.milarix.common.ui.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.milarix.common.AgreementManager;
import jp.co.milarix.common.util.AppUtil;
import jp.co.milarix.common.util.BugSenseHelper;
import jp.co.milarix.jsphoto.R;

public class OptinActivity extends BaseActivity implements View.OnClickListener {

    public static final String TYPE_OPTIN_AGREEMENT = "optin_agreement";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets mContext, and the lookup of the asset file name below depends on it.
        super.onCreate(savedInstanceState);

        // タイトルなし
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.optin_agreement);

        // タイトル
        String title = getString(R.string.title_optin_agreement);
        // 内容文
        String message = AppUtil.getTextFromAssetFile(getAssets(),
                "consent/" + AppUtil.getOptinAgreementTextFileName(mContext, "optinAgreement"));

        // 内容:タイトル
        TextView txtTitle = (TextView) findViewById(R.id.title);
        txtTitle.setText(title);

        // 内容:共通同意文
        TextView ca = (TextView) findViewById(R.id.txt_consent_agreement);
        ca.setText(message);

        // 決定ボタン
        Button btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(this);

        // キャンセルボタン
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);

    }

    @Override
    protected void applyTheme() {
        // isDialogActivity is not overridden, so it returns false here and the custom theme is
        // always applied.
        if (!isDialogActivity()) {
            setTheme(R.style.JSBackupCustomModeTheme);
        }
    }

    @Override
    public void onClick(View v) {
        // 決定ボタン
        if (v.getId() == R.id.btn_ok) {
            try {
                // If storing the agreement fails, the error is only printed, and the activity
                // still enables reporting and returns RESULT_OK.
                AgreementManager.CRASHLOG.agree(this);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            BugSenseHelper.setUseHandledExceptions(true);
            setResult(RESULT_OK);
            finish();
            Toast.makeText(this, getString(R.string.message_optin_agreement_apply),
                    Toast.LENGTH_LONG).show();
        }

        // キャンセルボタン
        if (v.getId() == R.id.btn_cancel) {
            try {
                // Declining stores 0, so AgreementManager.needConfirm will not ask again until the
                // key is purged.
                AgreementManager.CRASHLOG.disagree(this);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            BugSenseHelper.setUseHandledExceptions(false);
            setResult(RESULT_CANCELED);
            finish();
            Toast.makeText(this, getString(R.string.message_optin_agreement_not_apply),
                    Toast.LENGTH_LONG).show();
        }

    }
}
