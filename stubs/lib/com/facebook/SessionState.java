/*
 * Stand-in for the Facebook SDK's com.facebook.SessionState: the states a Session's status
 * callback is told of.
 */
package com.facebook;

public enum SessionState {
	OPENING,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED
}
