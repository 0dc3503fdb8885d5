/*
 * Stand-in for the Facebook SDK's com.facebook.Session, for a sign-in service that can't be
 * reached: a session is opened on the device with the local access token "local-token:me", which
 * the local server's Facebook stand-in takes as its one user. The open session is kept in the
 * application's SharedPreferences, so it is still the active one after a restart, until it is
 * closed.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class Session {

	private static final String ACCESS_TOKEN = "local-token:me";

	/** Sixty days, in milliseconds. */
	private static final long LIFETIME = 60L * 24 * 60 * 60 * 1000;

	private static final String PREFERENCES = "facebook_session";

	private static final String KEY_TOKEN = "token";

	private static final String KEY_EXPIRES = "expires";

	private final Context mContext;

	private final String mAccessToken;

	private final Date mExpirationDate;

	/**
	 * A new session of the application that the context belongs to, not yet open.
	 */
	public Session(Context context) {
		this(context.getApplicationContext(), ACCESS_TOKEN,
				new Date(System.currentTimeMillis() + LIFETIME));
	}

	private Session(Context applicationContext, String accessToken, Date expirationDate) {
		mContext = applicationContext;
		mAccessToken = accessToken;
		mExpirationDate = expirationDate;
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/**
	 * The running application's open session, or null.
	 */
	public static Session getActiveSession() {
		Context context = getApplicationContext();
		if (context == null) {
			return null;
		}
		SharedPreferences prefs = preferences(context);
		long expires = prefs.getLong(KEY_EXPIRES, 0);
		if (!prefs.contains(KEY_TOKEN) || expires <= System.currentTimeMillis()) {
			return null;
		}
		return new Session(context, prefs.getString(KEY_TOKEN, null), new Date(expires));
	}

	/**
	 * The running application, or null where there is none. The SDK's callers hand no context to
	 * the calls that need one (com.facebook.android.Facebook is made from an app id alone, and
	 * synchronizations run it with no Session made in that process), so it is asked of the
	 * platform.
	 */
	public static Context getApplicationContext() {
		try {
			return (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Makes this session the active one. Returns false when it could not be kept.
	 */
	public boolean open() {
		return preferences(mContext).edit()
				.putString(KEY_TOKEN, mAccessToken)
				.putLong(KEY_EXPIRES, mExpirationDate.getTime())
				.commit();
	}

	public void close() {
		preferences(mContext).edit().clear().commit();
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public Date getExpirationDate() {
		return mExpirationDate;
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
