/*
 * Stand-in for the Facebook SDK's com.facebook.android.Facebook, for a sign-in service that can't
 * be reached: authorize opens a local Session (see com.facebook.Session); request sends
 *   GET <string facebook_graph_url>/<graphPath>?<each String parameter>&access_token=<token>
 * (values URL-encoded as UTF-8, access_token left out while no token is set) and answers the
 * body, that of an error status too.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import jp.co.milarix.jsphoto.R;

public class Facebook {

	private final String mAppId;

	private String mAccessToken;

	private long mAccessExpires;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	/**
	 * @param time end of the token's life in milliseconds since the epoch, 0 for no end
	 */
	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public boolean isSessionValid() {
		return mAccessToken != null
				&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	/**
	 * Opens a local session at once and hands its token ("access_token") and its life in seconds
	 * ("expires_in") to the listener.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		Session session = new Session(activity);
		if (!session.open()) {
			listener.onFacebookError(new FacebookError("The session of app " + mAppId + " could not be kept."));
			return;
		}
		setAccessToken(session.getAccessToken());
		setAccessExpires(session.getExpirationDate().getTime());
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in",
				String.valueOf((mAccessExpires - System.currentTimeMillis()) / 1000));
		listener.onComplete(values);
	}

	/**
	 * authorize finishes without another screen, so no activity result is meant for it.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath, Bundle params) throws MalformedURLException, IOException {
		Context context = Session.getApplicationContext();
		if (context == null) {
			throw new IOException("No application to read the Graph API address from");
		}
		StringBuilder query = new StringBuilder();
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (value instanceof String) {
				appendParameter(query, key, (String) value);
			}
		}
		if (mAccessToken != null) {
			appendParameter(query, "access_token", mAccessToken);
		}
		URL url = new URL(context.getString(R.string.facebook_graph_url) + "/" + graphPath + "?" + query);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			InputStream in = connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST
					? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private static void appendParameter(StringBuilder query, String key, String value)
			throws IOException {
		if (query.length() > 0) {
			query.append('&');
		}
		query.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
	}
}
