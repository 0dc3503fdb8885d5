/*
 * Connects the Google service toggle to calendar access. The enabled state and account are kept in
 * AccountAccessor's calendar entries, and the scope requested is a read-only calendar scope.
 */
package jp.co.milarix.jsphoto.preference;

import android.content.Context;
import android.util.AttributeSet;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.authenticator.GoogleCalendarAuthenticator;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;

public class LinkageGoogleCalendarPreference extends BaseGoogleServicePreference {

	public LinkageGoogleCalendarPreference(Context context, AttributeSet attrs) {
		super(context, attrs, new GoogleCalendarAuthenticator(context));
	}
	
	@Override
	String getScope() {
		return "https://www.googleapis.com/auth/calendar.readonly";
	}
	
	@Override
	int getDisableMessageResource() {
		return R.string.extserv_googlecalendar_message;
	}

	@Override
	boolean isPreferenceEnabled() {
		return AccountAccessor.isCalendarEnabled(getContext());
	}

	@Override
	void setPreferenceEnabled(boolean enabled) {
		AccountAccessor.setCalendarEnabled(getContext(), enabled);
	}
	
	@Override
	String getPreferenceAccount() {
		return AccountAccessor.getCalendarAccount(getContext());
	}

	@Override
	void setPreferenceAccount(String account) {
		AccountAccessor.setCalendarAccount(getContext(), account);
	}
	
	@Override
	SynchronizeType[] getSynchronizeTypes(boolean isEnabled, String accountName,
		String oldAccountName) {
		final SynchronizeType[] types;
		// Enabling syncs GOOGLE_CALENDAR then LOCAL; disabling syncs only LOCAL.
		if (isEnabled) {
			types = new SynchronizeType[] {SynchronizeType.GOOGLE_CALENDAR, SynchronizeType.LOCAL};
		} else {
			types = new SynchronizeType[] {SynchronizeType.LOCAL};
		}
		return types;
	}
	
	@Override
	public void onGooglePlayAuthFailed(int errorCode) {
		// The base call reports the finish and disables the link first. Then error code -2 shows
		// the auth-failed notice, 1 the network notice and any other code the unknown-error
		// notice.
		super.onGooglePlayAuthFailed(errorCode);
		switch (errorCode) {
		case -2:
			GoogleCalendarAuthenticator.notifyAuthFailed(getContext());
			break;
		case 1:
			GoogleCalendarAuthenticator.notifyNetworkConnectionFailed(getContext());
			break;
		default:
			GoogleCalendarAuthenticator.notifyUnknownError(getContext());
		}
	}

	@Override
	void notifySynchronizeFinished() {
		// Before every finish report the toggle is reset, without notifying, to the stored flag,
		// so after a cancelled or failed flow the switch matches storage.
		setChecked(AccountAccessor.isCalendarEnabled(getContext()), false);
		super.notifySynchronizeFinished();
	}
}
