/*
 * Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil, as
 * google-api-client-android's GoogleAccountCredential calls it. No Google server is asked: a
 * Google account that AccountManager holds gets the token "local-token:<account name>", which the
 * local Picasa and Calendar stand-ins map back to that account.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	public static final String TOKEN_PREFIX = "local-token:";

	/**
	 * The token is the same for every scope.
	 */
	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (account.name.equals(accountName)) {
				return TOKEN_PREFIX + account.name;
			}
		}
		throw new GoogleAuthException("No Google account " + accountName);
	}

	/**
	 * Tokens are made from the account name and kept nowhere, so there is nothing to drop.
	 */
	public static void invalidateToken(Context context, String token) {
	}
}
