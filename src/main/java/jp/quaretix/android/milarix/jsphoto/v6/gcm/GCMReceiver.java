/*
 * Registers the device with Google Cloud Messaging once per app version and hands received data
 * messages to a subclass. init checks Play services, then reads the stored registration id and the
 * app version it was saved with. If either is missing or the version has changed, it starts a
 * background task that retries gcm.register with growing random delays. On success the task saves
 * both values through a content provider and then calls the callback. Static fields hold the
 * running task, a re-entry guard and a cached id, so every caller in the process shares them.
 */
package jp.quaretix.android.milarix.jsphoto.v6.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.co.milarix.jssharelib.v6.provider.JsPhotoV5Provider;

/**
 * Default BroadcastReceiver for GCM.
 *
 */
public abstract class GCMReceiver extends BroadcastReceiver {
	
	public static final String PREF_GCM = GCMReceiver.class.getSimpleName();
	@Deprecated
	public static final String PROP_REG_ID = "GCMReceiverregid";
	public static final String PROP_OBFUSCATED_REG_ID = "ObfuscatedGCMReceiverregid";
	/**
	 * Cache for the single-argument getRegistrationId; a null load is not cached, so the next call
	 * queries the provider again.
	 */
	private static String regId;
	public static final String PROP_APP_VERSION = "GCMReceiverappver";
	
	private static AsyncTask<Void, Void, String> mRegTask;
	/**
	 * Set on the first init call and cleared only when the registration task's onPostExecute runs,
	 * so later init calls return at once until then.
	 */
	private static boolean mInitGuard;

    /**
     * Unlike the private overload, this does not check the stored app version, and once the id is
     * non-null the cached value is returned without querying the provider again.
     */
    public static String getRegistrationId(Context context) {
    	if(regId == null) {
    		regId = loadPrefFromProvider(context, 
    				"share_secure_string", 
    				PROP_OBFUSCATED_REG_ID, 
    				"preferences_value_secure_string");
    		return regId;
    	} else {
    		return regId;
    	}
    }
    
    /**
     * Queries the provider with prop as the only selection argument and reads column from the
     * first row; a null cursor or an empty result gives null.
     */
    private static String loadPrefFromProvider(Context context, String pathPref, String prop, String column) {
    	Cursor c = null;
		// そのデバイスで、登録済みのREG IDが保存されているか
		String result = null;

		Uri uri = JsPhotoV5Provider.getUriFor(context, pathPref);
		try {
			c = context.getContentResolver().query(uri, null, null, 
					new String[]{prop}, null);
			if(c != null && c.moveToFirst()) {
				result = c.getString(c.getColumnIndex(column));
			}
		} finally {
			// Closing in finally releases the cursor even when the query or getString throws.
			if(c != null) c.close();
		}
		return result;
    }
    
    /**
     * Writes value into column for the row selected by prop; the number of updated rows is not
     * checked.
     */
    private static void savePrefByProvider(Context context, String pathPref, String prop, String value, String column) {
		Uri uri = JsPhotoV5Provider.getUriFor(context, pathPref);
		ContentValues cv = new ContentValues();
		cv.put(column, value);
		context.getContentResolver().update(
				uri, cv, null, new String[]{prop});
    }
	
	public static interface RegistrationCallback {
		
		public void onAlreadyRegistered();

		/**
		 * GCM登録が正常完了した場合にコールバックされます。<br>
		 * @param regid
		 */
		public void onRegistrationComplete(String regid);

		/**
		 * GCM登録が失敗した場合にコールバックされます。<br>
		 */
		public void onRegistrationFailed();
	}
	
	public static void init(final Activity activity,
			final RegistrationCallback callback, final String senderId,
			final int playServiceRequestCode) {
		if(mInitGuard) return;
		mInitGuard = true;
		
		// A no-op callback lets the rest of the flow call callback methods without null checks.
		RegistrationCallback safeCallback = callback != null ? callback
				: new NullCallback();
		
		// 未対応端末はここで終了
		if (!checkPlayServices(activity, playServiceRequestCode)) {
			return;
		}

		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity
				.getApplicationContext());
		final int version = getVersionCode(activity);

		// Null means either that no id was stored or that it was stored under a different version
		// code, and in both cases the device registers again.
		String regid = getRegistrationId(activity, version);
		if (regid == null) {
			// register new one
			registerInBackground(activity, gcm, safeCallback, senderId, version);
		} else {
			safeCallback.onAlreadyRegistered();
		}
	}
	
	private static void registerInBackground(final Activity activity,
											 final GoogleCloudMessaging gcm,
											 final RegistrationCallback callback,
											 final String senderId,
											 final int version) {

		mRegTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// Each wait is random in [0, backoff) ms, and backoff doubles after each failed
				// attempt: up to 2 s, then up to 4 s, 8 s and so on, with no limit on the number
				// of retries.
				long backoff = 2000;

				while (true) {
					try {

						return gcm.register(senderId);
					} catch (IOException e) {
					}

					try {
						Thread.sleep((long) (Math.random() * backoff));
						// Cancellation is only checked after a sleep, so cancelRegistration takes
						// effect at the end of the current wait, not during gcm.register.
						if (isCancelled()) {
							return null;
						}
						backoff = backoff * 2;
					} catch (InterruptedException e) {
					}
				}
			}
			
			@Override
			protected void onPostExecute(String regid) {
				// The id and version are saved before the callback runs, so the callback already
				// sees the stored values.
				if (regid != null) {
					storeRegistrationId(activity, regid, version);
					callback.onRegistrationComplete(regid);
				} else {
					callback.onRegistrationFailed();
				}

				mRegTask = null;
				mInitGuard = false;
			}
		};
		// The thread pool executor keeps this open-ended retry loop from holding up other
		// AsyncTasks queued on the default serial executor.
		mRegTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
	}
	
	public static void cancelRegistration() {
		if(mRegTask != null) {
			// Passing false means the thread is not interrupted; the loop stops by itself at its
			// next isCancelled check.
			mRegTask.cancel(false);
			mRegTask = null;
		}
	}
	
	private static final int getVersionCode(Activity activity) {
		int versionCode = 0;
		try {
			PackageInfo pi = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	private static String getRegistrationId(Activity activity, int version) {
		final Context context = activity.getApplicationContext();
		String registrationId = loadPrefFromProvider(context, 
				"share_secure_string", 
				PROP_OBFUSCATED_REG_ID, 
				"preferences_value_secure_string");
		if (registrationId == null) {
			return null;
		}
		// アプリがアップデートされている場合は再登録させるため、登録時のバージョン番号を確認
		String registeredVersion = loadPrefFromProvider(context, 
				"share_string", 
				PROP_APP_VERSION, 
				"preferences_value_string");
		// Example: an id stored at version 5 while the app is now at version 6 gives null, which
		// forces registration again after an update.
		if (registeredVersion == null || Integer.parseInt(registeredVersion) != version) {
			return null;
		}
		return registrationId;
	}

	private static void storeRegistrationId(Activity activity, String regid, int version) {
		final Context context = activity.getApplicationContext();
		savePrefByProvider(context,
				"share_secure_string", 
				PROP_OBFUSCATED_REG_ID, 
				regid, 
				"preferences_value_secure_string");
		savePrefByProvider(context, 
				"share_string", 
				PROP_APP_VERSION, 
				String.valueOf(version),
				"preferences_value_string");
	}

	/**
	 * Only a non-recoverable error returns false; a recoverable one still returns true, so init
	 * goes on to register.
	 */
	private static boolean checkPlayServices(Activity activity, int requestCode) {
		final Context context = activity.getApplicationContext();
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode,
						activity, requestCode);
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			// The getMessageType() intent parameter must be the intent you received
			// in your BroadcastReceiver.
			String messageType = gcm.getMessageType(intent);

			// Only plain data messages reach onReceiveData; other GCM message types are ignored.
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				onReceiveData(context, extras);
			}
		}
	}
	
	protected abstract void onReceiveData(Context context, Bundle extras);
	
	static class NullCallback implements RegistrationCallback {

		@Override
		public void onRegistrationComplete(String regid) {
		}

		@Override
		public void onRegistrationFailed() {
		}

		@Override
		public void onAlreadyRegistered() {
		}
		
	}
}
