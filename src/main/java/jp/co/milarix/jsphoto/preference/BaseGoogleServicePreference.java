/*
 * Links a Google service to the toggle. Turning it on by touch starts account choice through the
 * injected authenticator, whose callbacks come back to this class; turning it off goes through the
 * confirmation dialog. Every outcome ends in onPreferenceChanged, which stores the enabled state
 * and account through subclass hooks. When a sync is requested, it also registers a receiver and
 * starts the application's synchronize run with types chosen by the subclass. getContext() is cast
 * to Activity in several methods, so the view must live in an Activity.
 */
package jp.co.milarix.jsphoto.preference;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.authenticator.BaseGooglePlayAuthenticator;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;

public abstract class BaseGoogleServicePreference
	extends BaseExternalServicePreference implements BaseGooglePlayAuthenticator.GooglePlayAuthListener {
	
	private BaseGooglePlayAuthenticator mAuthenticator;

	public BaseGoogleServicePreference(Context context, AttributeSet attrs, BaseGooglePlayAuthenticator authenticator) {
		super(context, attrs);
		
		mAuthenticator = authenticator;
		mAuthenticator.setGooglePlayAuthListener(this);
		// The toggle starts from the stored setting, without notifying. The abstract hooks run
		// here inside the super constructor, before subclass fields are set.
		boolean enabled = isPreferenceEnabled();
		setChecked(enabled, false);
	}
	
	abstract boolean isPreferenceEnabled();
	abstract void setPreferenceEnabled(boolean enabled);
	
	BaseGooglePlayAuthenticator getAuthenticator() {
		return mAuthenticator;
	}
	
	abstract String getScope();
	
	abstract String getPreferenceAccount();
	abstract void setPreferenceAccount(String account);
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards activity results so the authenticator can finish the flow begun in
		// chooseAccount; the same scope is passed as there.
		mAuthenticator.dispatchOnActivityResult(
			(Activity) getContext(), getScope(), requestCode, resultCode, data);
	}
	
	final void chooseAccount() {
		getAuthenticator().chooseAccount((Activity) getContext(), getScope());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked,
		boolean isInTouch) {
		// A tap starts the connect or disconnect flow. A non-touch call, such as the one
		// onPreferenceChanged makes when the state is unchanged, only stores the state.
		if (isInTouch) {
			notifySynchronizeStarted();
			if (isChecked) {
				chooseAccount();
			} else {
				disable();
			}
		} else {
			setPreferenceEnabled(isChecked);
		}
		
	}
	
	@Override
	public void onGooglePlayAuthCompleted(String selectedAccountName) {
		onPreferenceChanged(true, selectedAccountName, true);
	} 

	@Override
	public void onGooglePlayAuthFailed(int errorCode) {
		notifySynchronizeFinished();
		onPreferenceChanged(false, null, false);
	}
	
	@Override
	public void onGooglePlayAuthCanceled() {
		notifySynchronizeFinished();
		onPreferenceChanged(false, null, false);
	}

	abstract SynchronizeType[] getSynchronizeTypes(boolean isEnabled, String accountName,
		String oldAccountName);
	
	private BroadcastReceiver mSynchronizedReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_STARTED)) {
				
			} else if (action.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED)) {
				// The receiver removes itself on completion, so each registration covers one sync
				// run; the started action is received but ignored.
				getContext().unregisterReceiver(mSynchronizedReceiver);
				
				notifySynchronizeFinished();
			}
		}
	};
	
	@Override
	void onPreferenceChanged(boolean isEnabled, String accountName,
		boolean synchronize) {
		// The super call updates the toggle first. The old account is read before
		// setPreferenceAccount overwrites it, so getSynchronizeTypes receives both.
		super.onPreferenceChanged(isEnabled, accountName, synchronize);
		
		String oldAccountName = getPreferenceAccount();
		Activity context = (Activity) getContext();
		setPreferenceEnabled(isEnabled);
		// A null account keeps the stored one, as on disable, failure and cancel.
		if (accountName != null) {
			setPreferenceAccount(accountName);
		}
		if (synchronize) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_STARTED);
			filter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED);
			context.registerReceiver(mSynchronizedReceiver, filter);
			
			SynchronizeType[] synchronizeTypes = getSynchronizeTypes(
				isEnabled, accountName, oldAccountName);
			((JsPhotoApplication) context.getApplication()).executeSynchronize(synchronizeTypes);
		}
	}
}
