/*
 * Stand-in for the Facebook SDK's com.facebook.android.FacebookError: an error answer of the
 * Graph API.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
