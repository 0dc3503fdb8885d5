/*
 * Stand-in for the Facebook SDK's com.facebook.android.DialogError: a sign-in dialog that failed.
 * The local sign-in has no dialog, so nothing raises it.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
