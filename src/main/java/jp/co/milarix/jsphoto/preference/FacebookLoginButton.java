/*
 * A Facebook SDK login button that also works as the on/off switch for the Facebook link. Session
 * states from the SDK drive the flow: opening reports a sync start, an opened session stores its
 * token and expiry and enables the link with a sync, and failed or closed sessions disable it.
 * Authenticator dialog callbacks lead into the same onPreferenceChanged, which stores the enabled
 * flag. When a sync is requested, it also registers a receiver, tracked by mReceiverRegistered,
 * that is removed on the completed broadcast or on detach.
 */
package jp.co.milarix.jsphoto.preference;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.AttributeSet;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.widget.LoginButton;

import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.authenticator.FacebookAuthenticator;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;

public class FacebookLoginButton extends LoginButton implements Facebook.DialogListener {

	private BaseExternalServicePreference.OnSynchronizeListener mOnSynchronizeListener;

	private FacebookAuthenticator mAuthenticator;

	/**
	 * True while mSynchronizedReceiver is registered. It is checked before each unregister,
	 * because unregistering a receiver that is not registered throws.
	 */
	private boolean mReceiverRegistered;

	public FacebookLoginButton(Context context) {
		super(context);
		// Each constructor creates its own authenticator and routes its dialog callbacks to this
		// button.
		setAuthenticator(context);
	}

	public FacebookLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAuthenticator(context);
	}

	public FacebookLoginButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setAuthenticator(context);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		// Wired only after inflation, so a button built in code without inflating gets no
		// permissions or callbacks.
		registerLoginCallback();
	}

	private void setAuthenticator(Context context) {
		mAuthenticator = new FacebookAuthenticator(context);
		mAuthenticator.setFacebookAuthListener(this);
	}

	private void registerLoginCallback() {
		this.setReadPermissions("user_photos", "user_videos");
		this.setOnErrorListener(new LoginButton.OnErrorListener() {

			@Override
			public void onError(FacebookException error) {
				notifySynchronizeFinished();

				// An error from the button ends the progress report and shows the authenticator's
				// generic error.
				FacebookAuthenticator.notifyUnknownError(getContext());
			}
		});

		this.setSessionStatusCallback(new Session.StatusCallback() {

			@Override
			public void call(Session session,
					SessionState state, Exception exception) {
				// Example: a login goes from OPENING to OPENED. OPENING reports a start; OPENED
				// reports a finish, stores the token and starts a sync that enables the link.
				// CLOSED disables the link without a sync.
				switch (state) {
				case OPENING:
					notifySynchronizeStarted();
					break;
				case OPENED:
				case OPENED_TOKEN_UPDATED:
					notifySynchronizeFinished();
					AccountAccessor.setFacebookToken(getContext(), session.getAccessToken());
					AccountAccessor.setFacebookExpires(getContext(),
							session.getExpirationDate().getTime());
					onPreferenceChanged(true, true);
					break;
				case CLOSED_LOGIN_FAILED:
					notifySynchronizeFinished();
					onPreferenceChanged(false, false);
					break;
				case CLOSED:
					// In this branch the state is saved before the finish is reported; the other
					// branches report first.
					onPreferenceChanged(false, false);
					notifySynchronizeFinished();
					break;
				// Any other state only ends the progress report.
				default:
					notifySynchronizeFinished();
					break;
				}
			}
		});
	}

	public void setOnSynchronizeListener(BaseExternalServicePreference.OnSynchronizeListener onSynchronizeListener) {
		mOnSynchronizeListener = onSynchronizeListener;
	}

	void notifySynchronizeStarted() {
		if (mOnSynchronizeListener != null) {
			mOnSynchronizeListener.onSynchronizeStarted();
		}
	}

	void notifySynchronizeFinished() {
		if (mOnSynchronizeListener != null) {
			mOnSynchronizeListener.onSynchronizeFinished();
		}
	}

	public void onActivityResultForAuthenticator(int requestCode, int resultCode, Intent data) {
		onActivityResult(requestCode, resultCode , data) ;
		// Each result goes first to the button's own handler, then to the authenticator.
		mAuthenticator.dispatchOnActivityResult((Activity) getContext(), requestCode, resultCode , data);
	}

	void onPreferenceChanged(boolean isEnabled, boolean synchronize) {
		Activity context = (Activity) getContext();
		AccountAccessor.setFacebookEnabled(getContext(), isEnabled);
		if (synchronize) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_STARTED);
			filter.addAction(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED);
			context.registerReceiver(mSynchronizedReceiver, filter);
			mReceiverRegistered = true;

			// There are no account names for this service, so both are null and only isEnabled
			// picks the types.
			SynchronizeType[] synchronizeTypes = getSynchronizeTypes(isEnabled, null, null);
			((JsPhotoApplication) context.getApplication()).executeSynchronize(synchronizeTypes);
		}
	}

	SynchronizeType[] getSynchronizeTypes(boolean isEnabled, String accountName,
		String oldAccountName) {
		final SynchronizeType[] types;
		if (isEnabled) {
			// Enabled gives FACEBOOKALBUM then LOCAL; disabled gives FACEBOOKDETACH then LOCAL.
			types = new SynchronizeType[] {SynchronizeType.FACEBOOKALBUM, SynchronizeType.LOCAL};
		} else {
			types = new SynchronizeType[] {SynchronizeType.FACEBOOKDETACH, SynchronizeType.LOCAL};
		}
		return types;
	}

	private BroadcastReceiver mSynchronizedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_STARTED)) {

			} else if (action.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED)) {
				// The flag stops this method and onDetachedFromWindow from both unregistering; the
				// finish is reported either way.
				if (mReceiverRegistered) {
					mReceiverRegistered = false;
					getContext().unregisterReceiver(mSynchronizedReceiver);
				}
				notifySynchronizeFinished();
			}
		}
	};

	@Override
	protected void onDetachedFromWindow() {
		if (mReceiverRegistered) {
			mReceiverRegistered = false;
			getContext().unregisterReceiver(mSynchronizedReceiver);
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void onComplete(Bundle values) {
		// Success enables the link and starts a sync without a start report. Failure, error and
		// cancel report a finish and disable the link without a sync.
		onPreferenceChanged(true, true);
	}

	@Override
	public void onFacebookError(FacebookError e) {
		notifySynchronizeFinished();
		onPreferenceChanged(false, false);
	}

	@Override
	public void onError(DialogError e) {
		notifySynchronizeFinished();
		onPreferenceChanged(false, false);
	}

	@Override
	public void onCancel() {
		notifySynchronizeFinished();
		onPreferenceChanged(false, false);
	}

}
