/*
 * Settings screen for linking Picasa, Google Calendar and Facebook. The three linkage widgets
 * share one listener that makes them all unclickable while a sync runs and clickable again when it
 * finishes. mOperationEnabled records that state, survives recreation and blocks the back key
 * while false. A visible placeholder button forwards taps to the Facebook login button on newer
 * API levels and shows an information dialog on older ones, and every activity result is passed on
 * to all three widgets.
 */
package jp.co.milarix.jsphoto.app;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.DialogHelper;
import jp.co.milarix.jsphoto.preference.BaseExternalServicePreference;
import jp.co.milarix.jsphoto.preference.FacebookLoginButton;
import jp.co.milarix.jsphoto.preference.LinkageGoogleCalendarPreference;
import jp.co.milarix.jsphoto.preference.LinkagePicasaPreference;

/**
 * 外部アプリ連携を行うユーザ用のアクティビティ。
 */
public class PreferenceExternalServiceActivity extends
		BaseActionBarActivity {

	/**
	 * {@link #mOperationEnabled}を保持するためのブール型エクストラキー。
	 */
	private static final String EXTRA_OPERATION_ENABLED = "operation_enabled";

	/**
	 * オペレーションを受け付けるかどうか。
	 */
	private boolean mOperationEnabled;

	private LinkagePicasaPreference mPicasaPreference;
	private LinkageGoogleCalendarPreference mGoogleCalenderPreference;

	/**
	 * ボタン型プリファレンス
	 */
	private FacebookLoginButton mFacebookPreference;
	private Button mDummyFacebookPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_external_service);
		ActionBar ab = getActionBar();
		ab.setCustomView(R.layout.actionbar_custom_title);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayUseLogoEnabled(false);
		View cv = ab.getCustomView();

		View v = cv.findViewById(R.id.back);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView name = (TextView) cv.findViewById(R.id.name);
		name.setText(R.string.extserv_title);

		// First creation starts enabled; a restore defaults to true if the key is missing.
		if (savedInstanceState == null) {
			mOperationEnabled = true;
		} else {
			mOperationEnabled = savedInstanceState.getBoolean(
					EXTRA_OPERATION_ENABLED, true);
		}

		// mOnSynchronizeListener is a field initialiser, so it is already set before onCreate
		// registers it here.
		mPicasaPreference = (LinkagePicasaPreference) findViewById(R.id.picasaalbum);
		mPicasaPreference
				.setOnSynchronizeListener(mOnSynchronizeListener);

		mGoogleCalenderPreference = (LinkageGoogleCalendarPreference) findViewById(R.id.googlecalender);
		mGoogleCalenderPreference
				.setOnSynchronizeListener(mOnSynchronizeListener);

		mFacebookPreference = (FacebookLoginButton) findViewById(R.id.facebookLoginButton);
		mFacebookPreference
				.setOnSynchronizeListener(mOnSynchronizeListener);

		mDummyFacebookPreference = (Button) findViewById(R.id.dummyFacebookLoginButton);
		mDummyFacebookPreference.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// JELLY_BEAN is API 16, so only API 17 and above forward the tap; 16 and below get
				// the dialog.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
					mFacebookPreference.performClick();
				} else {
					new DialogHelper(PreferenceExternalServiceActivity.this)
							.setTitle(R.string.word_information)
							.setMessage(R.string.message_facebook_disabled)
							.setMessageGravity(Gravity.LEFT)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.show();
				}
			}
		});

		// Applies the initial or restored flag to the widgets; a restored false keeps them
		// unclickable until a finish callback re-enables them.
		setOperationEnabled(mOperationEnabled);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(EXTRA_OPERATION_ENABLED, mOperationEnabled);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each result is forwarded to all three widgets whatever its requestCode; the Facebook
		// button takes it through its own authenticator method.
		mGoogleCalenderPreference.onActivityResult(requestCode, resultCode,
				data);
		mPicasaPreference.onActivityResult(requestCode, resultCode, data);
		mFacebookPreference.onActivityResultForAuthenticator(requestCode, resultCode, data);
	}

	private BaseExternalServicePreference.OnSynchronizeListener mOnSynchronizeListener = new BaseExternalServicePreference.OnSynchronizeListener() {
		@Override
		public void onSynchronizeStarted() {
			setOperationEnabled(false);
		}

		@Override
		public void onSynchronizeFinished() {
			setOperationEnabled(true);
		}
	};

	/**
	 * Stores the flag first, so onBackPressed and onSaveInstanceState see the same value the
	 * widgets were given.
	 */
	private void setOperationEnabled(boolean enabled) {
		this.mOperationEnabled = enabled;
		mPicasaPreference.setClickable(enabled);
		mGoogleCalenderPreference.setClickable(enabled);
		mFacebookPreference.setClickable(enabled);
	}

	public void onBackPressed() {
		// The back key is ignored while a sync is running.
		if (mOperationEnabled) {
			super.onBackPressed();
		}
	};

	/**
	 * Every options item, including home, closes the screen before the superclass sees it.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return super.onOptionsItemSelected(item);
	};

}
