/*
 * Starts GpsStatusMonitorService on boot, when the user is present, or when this app's own package
 * is replaced. It does so only while positioning is enabled and the stored
 * justBeforeLocationFixedDate is at least GeoConstants.POSITIONING_INTERBAL old.
 */
package jp.co.milarix.jsphoto.geo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

import jp.co.milarix.jsphoto.geo.define.GeoConstants;
import jp.co.milarix.jsphoto.geo.provider.GeoPreference;
import jp.co.milarix.jsphoto.geo.service.GpsStatusMonitorService;

/**
 * GpsStatusMonitorサービスを起動するBroadcastReceiver
 *
 */
public class GpsStatusMonitorStartupReceiver extends BroadcastReceiver {
	private static final String TAG = GpsStatusMonitorStartupReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// 測位が有効でなければ何もしない
		if (!GeoPreference.getBoolean(context.getContentResolver(), "positioningEnabled")) {
			return;
		}
		final String action = intent.getAction();

		if (action.equals(Intent.ACTION_BOOT_COMPLETED)
				|| action.equals(Intent.ACTION_USER_PRESENT)) {
			startServer(context);

		} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
			final String packagePath = intent.getDataString();
			// getDataString has the form package:<name>, so comparing against that prefix plus
			// this package name ignores replacements of other apps.
			if (packagePath.equals("package:" + context.getPackageName())) {
				startServer(context);
			}
		}
	}

	private void startServer(Context context) {
		long justBeforeLocationFixedDate = GeoPreference.getLong(context.getContentResolver(),
				"justBeforeLocationFixedDate");
		GeoPreference.getLong(context.getContentResolver(),
				"lastLocationFixedDate");
		// The service checks lastLocationFixedDate again on ACTION_START_SERVICE, so both stored
		// times must be old enough before monitoring begins.
		if ((new Date()).getTime() - justBeforeLocationFixedDate < GeoConstants.POSITIONING_INTERBAL) {
			return;
		}
		
		Intent it = new Intent(context, GpsStatusMonitorService.class);
		it.setAction(GpsStatusMonitorService.ACTION_START_SERVICE);
		context.startService(it);
	}

}
