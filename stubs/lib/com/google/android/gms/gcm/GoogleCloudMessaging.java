/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (GCM push).
 * No Google server is asked: the registration id is made on the device, from the package name and
 * a random id kept in SharedPreferences, so it stays the same for one install. Push messages are
 * the com.google.android.c2dm.intent.RECEIVE broadcasts that reach the app.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static final String PREFERENCES = "gcm_stand_in";

	private static final String KEY_INSTALL_ID = "install_id";

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * The instance keeps no state of its own: the id lives in SharedPreferences.
	 */
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * The id is the same for every sender.
	 */
	public String register(String... senderIds) throws IOException {
		synchronized (GoogleCloudMessaging.class) {
			SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			String installId = prefs.getString(KEY_INSTALL_ID, null);
			if (installId == null) {
				installId = UUID.randomUUID().toString();
				if (!prefs.edit().putString(KEY_INSTALL_ID, installId).commit()) {
					throw new IOException("registration id not stored");
				}
			}
			return mContext.getPackageName() + ":" + installId;
		}
	}

	/**
	 * Every push broadcast is a data message; other intents have no message type.
	 */
	public String getMessageType(Intent intent) {
		return ACTION_RECEIVE.equals(intent.getAction()) ? MESSAGE_TYPE_MESSAGE : null;
	}
}
