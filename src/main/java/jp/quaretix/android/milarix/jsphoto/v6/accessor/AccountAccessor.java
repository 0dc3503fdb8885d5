/*
 * Stores and reads per-service account settings (an enabled flag, an account name, a token and an
 * expiry) through a content provider, with one content URI per service: GoogleCalendar, Picasa and
 * Facebook. The private helpers each work on one column of whatever URI they are given. The public
 * methods only bind a service's URI to one of those helpers. Reads take the first row the URI
 * returns. Writes send an update with no selection, so the provider behind that URI decides which
 * rows change. Calendar and Picasa expose the flag and the account name; Facebook exposes the
 * flag, the token and the expiry.
 */
package jp.quaretix.android.milarix.jsphoto.v6.accessor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.quaretix.android.milarix.jsphoto.v6.provider.AccountProvider;

public class AccountAccessor {

	/***** 内部用アクセサ *****/
	private static boolean isAccountEnabled(Context context, Uri uri) {
		// Defaults to false, so a null cursor and an empty result both read as disabled.
		boolean enabled = false;

		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] { "enabled" };
		Cursor c = cr.query(uri, projection, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				// Only a stored value of exactly 1 counts as enabled; 0 or any other number gives
				// false.
				enabled = c.getInt(0) == 1;
			}
			c.close();
		}
		return enabled;
	}

	private static void setAccountEnabled(Context context, Uri uri, boolean enabled) {
		ContentValues values = new ContentValues();
		// The read side in isAccountEnabled reads this column as an integer and treats only 1 as
		// true.
		values.put("enabled", enabled);

		ContentResolver cr = context.getContentResolver();
		// No selection or arguments are passed, so every row the provider maps this URI to
		// receives the new value.
		cr.update(uri, values, null, null);
	}

	private static String getAccountName(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] { "name" };
		Cursor c = cr.query(uri, projection, null, null, null);
		// Only the first row is read; any further rows at this URI are ignored.
		c.moveToFirst();
		String accountName = c.getString(0);
		c.close();
		return accountName;
	}

	private static void setAccountName(Context context, Uri uri, String accountName) {
		ContentValues values = new ContentValues();
		values.put("name", accountName);

		ContentResolver cr = context.getContentResolver();
		cr.update(uri, values, null, null);
	}

	private static String getToken(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] { "token" };
		Cursor c = cr.query(uri, projection, null, null, null);
		c.moveToFirst();
		String token = c.getString(0);
		c.close();
		return token;
	}

	private static void setToken(Context context, Uri uri, String token) {
		ContentValues values = new ContentValues();
		values.put("token", token);

		ContentResolver cr = context.getContentResolver();
		cr.update(uri, values, null, null);
	}

	private static long getExpires(Context context, Uri uri) {
		ContentResolver cr = context.getContentResolver();
		String[] projection = new String[] { "expires" };
		Cursor c = cr.query(uri, projection, null, null, null);
		c.moveToFirst();
		// The expiry is returned as the long that setExpires stored; its unit is whatever the
		// caller wrote.
		long expires = c.getLong(0);
		c.close();
		return expires;
	}

	private static void setExpires(Context context, Uri uri, long expires) {
		ContentValues values = new ContentValues();
		values.put("expires", expires);

		ContentResolver cr = context.getContentResolver();
		cr.update(uri, values, null, null);
	}

	/***** GoogleCalendar *****/
	public static boolean isCalendarEnabled(Context context) {
		// Calendar and Picasa use the same helpers; only the content URI decides which account row
		// is read or written.
		return isAccountEnabled(context, AccountProvider.GoogleCalendar.CONTENT_URI);
	}

	public static void setCalendarEnabled(Context context, boolean enabled) {
		setAccountEnabled(context, AccountProvider.GoogleCalendar.CONTENT_URI, enabled);
	}

	/***** Picasa *****/
	public static boolean isPicasaEnabled(Context context) {
		return isAccountEnabled(context, AccountProvider.Picasa.CONTENT_URI);
	}

	public static void setPicasaEnabled(Context context, boolean enabled) {
		setAccountEnabled(context, AccountProvider.Picasa.CONTENT_URI, enabled);
	}

	/***** アカウント名 *****/
	public static String getCalendarAccount(Context context) {
		return getAccountName(context, AccountProvider.GoogleCalendar.CONTENT_URI);
	}

	public static void setCalendarAccount(Context context, String accountName) {
		setAccountName(context, AccountProvider.GoogleCalendar.CONTENT_URI, accountName);
	}

	public static String getPicasaAccount(Context context) {
		return getAccountName(context, AccountProvider.Picasa.CONTENT_URI);
	}

	public static void setPicasaAccount(Context context, String accountName) {
		setAccountName(context, AccountProvider.Picasa.CONTENT_URI, accountName);
	}
	
	/***** Facebook *****/
	public static boolean isFacebookEnabled(Context context) {
		return isAccountEnabled(context, AccountProvider.Facebook.CONTENT_URI);
	}

	public static void setFacebookEnabled(Context context, boolean enabled) {
		setAccountEnabled(context, AccountProvider.Facebook.CONTENT_URI, enabled);
	}
	
	/**
	 * Facebook keeps a token and an expiry instead of an account name, and both live on the
	 * Facebook URI.
	 */
	public static String getFacebookToken(Context context) {
		return getToken(context, AccountProvider.Facebook.CONTENT_URI);
	}

	public static void setFacebookToken(Context context, String token) {
		setToken(context, AccountProvider.Facebook.CONTENT_URI, token);
	}
	
	public static long getFacebookExpires(Context context) {
		return getExpires(context, AccountProvider.Facebook.CONTENT_URI);
	}
	
	public static void setFacebookExpires(Context context, long expires) {
		setExpires(context, AccountProvider.Facebook.CONTENT_URI, expires);
	}
}
