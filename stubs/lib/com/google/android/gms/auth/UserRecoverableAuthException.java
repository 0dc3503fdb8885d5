/*
 * Stand-in for Google Play services' com.google.android.gms.auth.UserRecoverableAuthException:
 * an auth failure the user can mend in the screen its intent opens. The stand-in
 * GoogleAuthUtil never throws it; google-api-client-android and the app catch it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent mIntent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent == null ? null : new Intent(mIntent);
	}
}
