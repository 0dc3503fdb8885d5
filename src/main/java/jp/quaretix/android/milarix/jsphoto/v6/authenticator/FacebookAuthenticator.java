/*
 * Logs in to Facebook with a token saved through AccountAccessor, falling back to the SDK's
 * authorization dialog, and shows toasts or a notification when something fails. The caller sets a
 * DialogListener before calling login and must pass activity results to dispatchOnActivityResult
 * so the SDK can finish the dialog and call that listener. Each static notify method either shows
 * a toast on the main thread or posts a notification.
 */
package jp.quaretix.android.milarix.jsphoto.v6.authenticator;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.facebook.android.Facebook;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;

public class FacebookAuthenticator {

	private Activity mReceiveActivity;
	private Facebook mFacebook;
	private Facebook.DialogListener mFacebookAuthListener;
	
	public FacebookAuthenticator(Context context) {
		if (mFacebook == null) {
			mFacebook = new Facebook(context.getString(R.string.facebook_app_id));
		}
	}
	
	public void setFacebookAuthListener(Facebook.DialogListener listener) {
		this.mFacebookAuthListener = listener;
	}

	public Facebook.DialogListener getFacebookAuthListener() {
		return mFacebookAuthListener;
	}
	
	public void login(Activity activity) {
		mReceiveActivity = activity;

		// The saved expiry is compared with System.currentTimeMillis, so it is in milliseconds
		// since the epoch. A value of 0 or less is not applied.
		String accessToken = AccountAccessor.getFacebookToken(mReceiveActivity);
		long expires = AccountAccessor.getFacebookExpires(mReceiveActivity);
		if (accessToken != null && !accessToken.equals("")) {
			mFacebook.setAccessToken(accessToken);
		}
		if (expires > 0) {
			mFacebook.setAccessExpires(expires);
		}
		
		// A future expiry calls onComplete(null) with no dialog, so the listener must be set first
		// and must accept a null Bundle. If the expiry has passed but the SDK still reports a
		// valid session, no callback is made.
		if (expires > System.currentTimeMillis()) {
			mFacebookAuthListener.onComplete(null);
		} else if (! mFacebook.isSessionValid()) {
			mFacebook.authorize(mReceiveActivity,
		new String[]{"public_profile, user_photos, user_videos"}, mFacebookAuthListener);
		}
	}

	public void dispatchOnActivityResult(Activity activity,
			int requestCode, int resultCode, Intent data) {
		// Lets the SDK match its own request code and deliver the result to the listener that was
		// given to authorize.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	
	public static void notifyUnknownError(final Context context) {
		new Thread(new Runnable() {
			public void run() {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(context,
								R.string.notification_unknown_error, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}	
	
	public static void notifyNetworkConnectionFailed(final Context context) {
		new Thread(new Runnable() {
			public void run() {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(context,
								R.string.notification_connection_failed, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Shows the connection-failed text, so the user sees the same toast as with
	 * notifyNetworkConnectionFailed.
	 */
	public static void notifyJsonException(final Context context) {
		new Thread(new Runnable() {
			public void run() {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					public void run() {
						// TODO 適切な文字列リソース用意してね
						Toast.makeText(context,
								R.string.notification_connection_failed, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Tapping the notification opens the external service preference screen and dismisses it. It
	 * is posted with id 1, so a later post with id 1 replaces it.
	 */
	public static void notifyAuthFailed(Context context) {
		Intent intent = new Intent(JsPhotoIntent.ACTION_EXTERNAL_SERVICE_PREFERENCE);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
							.setAutoCancel(true)
							.setContentIntent(contentIntent)
							.setContentText(context.getText(R.string.notification_facebook_auth_error_message))
							.setContentTitle(context.getText(R.string.notification_facebook_auth_error_title))
							.setSmallIcon(R.drawable.ic_launcher)
							.setTicker(context.getText(R.string.notification_facebook_auth_error_ticker));

		NotificationManager nm =
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(1, builder.build());
	}
	
}
