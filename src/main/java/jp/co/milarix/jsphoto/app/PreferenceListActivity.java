/*
 * Builds the main settings screen from a preference XML and connects each entry to its behaviour.
 * Two switches, KPI statistics and crash log, mirror opt-in agreements held by AgreementManager.
 * Turning one on opens a consent activity for a result, and onActivityResult puts the switch back
 * to the agreement state read again from AgreementManager unless the result is RESULT_OK. Turning one off
 * withdraws the agreement at once. The other entries open sub-screens, and the synchronized-data
 * entry is enabled only while a cloud account is active.
 */
package jp.co.milarix.jsphoto.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.widget.Toast;

import jp.co.milarix.common.AgreementManager;
import jp.co.milarix.common.ui.activities.OptinActivity;
import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;

/**
 * メイン設定画面
 * 
 * */
public class PreferenceListActivity extends BasePreferenceActivity {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult;
	 * REMIND_REQUEST has no case there, so its result falls through to default.
	 */
	private static final int OPTIN_REQUEST = 1;
	private static final int OPTIN_KPI_REQUEST = 2;
	private static final int REMIND_REQUEST = 3;

	protected Context mContext;
	private SwitchPreference geoPref;
	private SwitchPreference bugsense;
	private Preference mRemoveSynchronizedDataPreference;
	private SwitchPreference kpiPreference;
	/**
	 * Agreement states read in onCreate and again in onActivityResult, which restores the switches
	 * to these values when consent is not given. A NameNotFoundException from AgreementManager leaves them
	 * false.
	 */
	private boolean mIsCheckOptinAgreement = false;
	private boolean mIsCheckOptinKpiAgreement = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getApplicationContext();
		setTitle(R.string.setting_title);
		// preferenceのXMLを読み込む
		addPreferencesFromResource(R.xml.preference);

		kpiPreference = (SwitchPreference) findPreference("title_utilization_statistics_summary");
		try {
			mIsCheckOptinKpiAgreement = AgreementManager.KPI.isAgreed(mContext);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		kpiPreference.setChecked(mIsCheckOptinKpiAgreement);
		kpiPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			// チェックボックスのチェック時の処理
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean checked = (Boolean) newValue;
				// While onPreferenceChange runs, the switch still holds its old value, so the
				// consent screen opens only on an off-to-on change. Returning true lets the switch
				// show on before consent is known.
				if (checked) {
					// チェックを入れる場合
					if (!((SwitchPreference) preference).isChecked()) {

						Intent i = new Intent(mContext, OptinKpiActivity.class);
						startActivityForResult(i, OPTIN_KPI_REQUEST);
					}
				} else {
					try {
						// Switching off withdraws the KPI agreement immediately, with no
						// confirmation screen and no toast, unlike the crash-log switch.
						AgreementManager.KPI.disagree(mContext);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});
		

		bugsense = (SwitchPreference) findPreference("bugsense");
		
		
		PreferenceScreen applicationInformationPref = (PreferenceScreen) findPreference("application_information");
		applicationInformationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PreferenceListActivity.this, PreferenceApplicationInformationActivity.class);
				PreferenceListActivity.this.startActivity(intent);
				return true;
			}
		});
		
		PreferenceScreen remindPref = (PreferenceScreen) findPreference("remind");
		remindPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PreferenceListActivity.this, PreferenceRemindActivity.class);
				PreferenceListActivity.this.startActivityForResult(intent, REMIND_REQUEST);
				return true;
			}
		});
		
		PreferenceScreen imageRecognitionPref = (PreferenceScreen) findPreference("imageRecognition");
		imageRecognitionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PreferenceListActivity.this, PreferenceImageRecognitionActivity.class);
				PreferenceListActivity.this.startActivity(intent);
				return true;
			}
		});
		
		PreferenceScreen calendarPref = (PreferenceScreen) findPreference("calendar");
		calendarPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PreferenceListActivity.this, PreferenceCalendarActivity.class);
				PreferenceListActivity.this.startActivity(intent);
				return true;
			}
		});
		
		mRemoveSynchronizedDataPreference = (Preference) findPreference("remove_synchronized_data");
		// Must run after mRemoveSynchronizedDataPreference is assigned; the enabled state is
		// computed only here, once per onCreate.
		checkEnabled();
		
		try {
			mIsCheckOptinAgreement = AgreementManager.CRASHLOG.isAgreed(mContext);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		bugsense.setChecked(mIsCheckOptinAgreement);
		bugsense.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			// チェックボックスのチェック時の処理
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean checked = (Boolean) newValue;
				if (checked) {
					// チェックを入れる場合
					if (!((SwitchPreference) preference).isChecked()) {

						Intent i = new Intent(mContext, OptinActivity.class);
						startActivityForResult(i, OPTIN_REQUEST);
					}
				} else {
					try {
						AgreementManager.CRASHLOG.disagree(mContext);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					// Only the crash-log switch reports the withdrawal, with a long toast showing
					// the message_optin_agreement_not_apply string.
					Toast.makeText(mContext, getString(R.string.message_optin_agreement_not_apply), Toast.LENGTH_LONG)
							.show();
				}
				return true;
			}
		});
	}

	/**
	 * クラウド系アカウント有効判定
	 */
	private void checkEnabled() {
		Context context = getApplicationContext();
		// True when at least one of the Picasa, Calendar or Facebook accounts is enabled; for
		// example, Calendar alone gives true, and none enabled greys the entry out.
		boolean enabled = AccountAccessor.isPicasaEnabled(context)
				|| AccountAccessor.isCalendarEnabled(context)
				|| AccountAccessor.isFacebookEnabled(context);
		mRemoveSynchronizedDataPreference.setEnabled(enabled);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case OPTIN_REQUEST:
			// Any result other than RESULT_OK, including the user backing out with
			// RESULT_CANCELED, reverts the switch already shown as on to the current agreement
			// state, for example false when consent had not been given.
			if (resultCode != RESULT_OK) {
				try {
					mIsCheckOptinAgreement = AgreementManager.CRASHLOG.isAgreed(mContext);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				bugsense.setChecked(mIsCheckOptinAgreement);
			}
			break;

		case OPTIN_KPI_REQUEST:
			if (resultCode != RESULT_OK) {
				try {
					mIsCheckOptinKpiAgreement = AgreementManager.KPI.isAgreed(mContext);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				kpiPreference.setChecked(mIsCheckOptinKpiAgreement);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
