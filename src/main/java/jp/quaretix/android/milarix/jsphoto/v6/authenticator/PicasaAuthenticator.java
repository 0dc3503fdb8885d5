/*
 * Ties the shared Google Play authentication flow to request codes 20000 to 20002 and posts a
 * Picasa notification when authentication fails.
 */
package jp.quaretix.android.milarix.jsphoto.v6.authenticator;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;

public class PicasaAuthenticator extends BaseGooglePlayAuthenticator {

	/**
	 * Must stay distinct from GoogleCalendarAuthenticator's 10000 range, since
	 * BaseGooglePlayAuthenticator tells requests apart only by their code.
	 */
	private static final int REQUEST_GOOGLE_PLAY_SERVICES = 20000;
	private static final int REQUEST_AUTHORIZATION = 20001;
	private static final int REQUEST_ACCOUNT_PICKER = 20002;

	public PicasaAuthenticator(Context context) {
		super(context,
				REQUEST_GOOGLE_PLAY_SERVICES,
				REQUEST_AUTHORIZATION,
				REQUEST_ACCOUNT_PICKER);
	}
	
	/**
	 * Tapping opens the external service preference screen and clears the notification. Id 2 keeps
	 * it apart from the id 1 notifications of the other authenticators.
	 */
	public static void notifyAuthFailed(Context context) {
		Intent intent = new Intent(JsPhotoIntent.ACTION_EXTERNAL_SERVICE_PREFERENCE);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
							.setAutoCancel(true)
							.setContentIntent(contentIntent)
							.setContentText(context.getText(R.string.notification_picasa_auth_error_message))
							.setContentTitle(context.getText(R.string.notification_picasa_auth_error_title))
							.setSmallIcon(R.drawable.ic_launcher)
							.setTicker(context.getText(R.string.notification_picasa_auth_error_ticker));

		NotificationManager nm =
				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(2, builder.build());
	}
}
