/*
 * Shows the KPI opt-in consent text loaded from an asset file and records the user's answer.
 * onCreate builds the asset path under consent/ from a file name AppUtil chooses, then fills the
 * title and text views. onClick records agreement or refusal through AgreementManager, stores
 * kpiEnabled in the KPI preferences, and finishes with RESULT_OK or RESULT_CANCELED so the caller
 * learns the choice.
 */
package jp.co.milarix.jsphoto.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import jp.co.milarix.common.AgreementManager;
import jp.co.milarix.common.util.AppUtil;
import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.kpi.provider.KPIPreference;

//*****************************************************************
//KPI オプトイン確認画面
//*****************************************************************
/**
 * KPI オプトイン同意画面
 * 
 */

public class OptinKpiActivity extends jp.co.milarix.common.ui.activities.BaseActivity implements View.OnClickListener {

	public static final String TYPE_OPTIN_AGREEMENT = "optin_kpi_agreement";

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView, or Android throws when the
		// feature is requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.optin_kpi_agreement);

		// 同意書ファイルを読み込んでテキスト貼り付け
		String title = getString(R.string.title_optin_kpi_agreement);
		String file = "consent/" + AppUtil.getOptinAgreementTextFileName(mContext, "optinKpiAgreement");
		String result = AppUtil.getTextFromAssetFile(getAssets(), file);

		TextView txtTitle = (TextView) findViewById(R.id.title);
		txtTitle.setText(title);

		TextView ca = (TextView) findViewById(R.id.txt_consent_agreement);
		ca.setText(result);

		Button btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(this);

		Button btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(this);
	}

	/**
	 * {@inheritDoc} 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_ok){
						
			try {
				// A NameNotFoundException here is only printed; the preference and result are
				// still set, so the screen always closes with the user's choice.
				AgreementManager.KPI.agree(this);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			KPIPreference.putBoolean(getContentResolver(), "kpiEnabled", true);
			setResult(RESULT_OK);
			finish();
		}
		
		if(v.getId() == R.id.btn_cancel){

			try {
				AgreementManager.KPI.disagree(this);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Refusing stores kpiEnabled as false, so an earlier agreement is overwritten.
			KPIPreference.putBoolean(getContentResolver(), "kpiEnabled", false);
			setResult(RESULT_CANCELED);
			finish();
		}

	}

	/* (non-Javadoc)
	 * @see jp.co.milarix.common.ui.activities.BaseActivity#applyTheme()
	 */
	@Override
	protected void applyTheme() {
		// Dialog-style instances keep their own theme; only the others get the custom mode theme.
		if(!isDialogActivity()){
			setTheme(R.style.JSBackupCustomModeTheme);
		}
	}
}
