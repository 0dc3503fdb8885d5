/*
 * Ties the shared Google Play authentication flow to request codes 10000 to 10002 and posts a
 * Google Calendar notification when authentication fails.
 */
package jp.quaretix.android.milarix.jsphoto.v6.authenticator;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;

public class GoogleCalendarAuthenticator extends BaseGooglePlayAuthenticator {

	/**
	 * Kept apart from PicasaAuthenticator's 20000 range, so both can share one host activity's
	 * onActivityResult without either one taking the other's results.
	 */
	private static final int REQUEST_GOOGLE_PLAY_SERVICES = 10000;
	private static final int REQUEST_AUTHORIZATION = 10001;
	private static final int REQUEST_ACCOUNT_PICKER = 10002;

	public GoogleCalendarAuthenticator(Context context) {
		super(context,
				REQUEST_GOOGLE_PLAY_SERVICES,
				REQUEST_AUTHORIZATION,
				REQUEST_ACCOUNT_PICKER);
	}
	
	/**
	 * Builds the same preference-opening notification as the other authenticators, with the
	 * calendar texts. Id 1 is also used by FacebookAuthenticator, so either one replaces the
	 * other.
	 */
	public static void notifyAuthFailed(Context context) {
		Intent intent = new Intent(JsPhotoIntent.ACTION_EXTERNAL_SERVICE_PREFERENCE);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
							.setAutoCancel(true)
							.setContentIntent(contentIntent)
							.setContentText(context.getText(R.string.notification_googlecalendar_auth_error_message))
							.setContentTitle(context.getText(R.string.notification_googlecalendar_auth_error_title))
							.setSmallIcon(R.drawable.ic_launcher)
							.setTicker(context.getText(R.string.notification_googlecalendar_auth_error_ticker));

		NotificationManager nm =
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(1, builder.build());
	}
}
