/*
 * Keeps a one-shot wake-up alarm chained through the day while positioning is enabled in
 * GeoPreference, and removes it when positioning is off. When the alarm's own action arrives,
 * onReceive first starts GeocodingService with mode "2". Every broadcast that arrives while
 * positioning is enabled then calls schedule, which replaces any pending alarm with one for the
 * next slot from getNextTime. Because alarm.set is not repeating, the chain continues only while
 * each firing reaches schedule again.
 */
package jp.co.milarix.jsphoto.geo.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import jp.co.milarix.jsphoto.geo.provider.GeoPreference;
import jp.co.milarix.jsphoto.geo.service.GeocodingService;

/**
 * GPS機能を有効／無効にするレシーバです。
 */
public class GpsStartupReceiver extends BroadcastReceiver {
	private static final String TAG = GpsStartupReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		final String action = intent.getAction();

		if (GeoPreference.getBoolean(context.getContentResolver(),
				"positioningEnabled")) {
			if ("jp.co.milarix.jsphoto.GEO_POSITIONING_SCHEDULE".equals(action)) {
				Intent serviceIntent = new Intent(context, GeocodingService.class);
				serviceIntent.putExtra(
						"jp.co.milarix.jsphoto.EXTRA_GEO_MODE",
						"2");
				context.startService(serviceIntent);
			}
			
			// 1秒待ってからスケジュールを登録する
			try {Thread.sleep(1000L);} catch (Exception e) {}
			
			GpsStartupReceiver.schedule(context);

		} else {
			GpsStartupReceiver.cancelSchedule(context);
		}
	}
	
	/**
	 * スケジュールへ登録します。
	 * @param context 
	 */
	public static void schedule(Context context) {
		// スケジュール登録
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("jp.co.milarix.jsphoto.GEO_POSITIONING_SCHEDULE");
		// FLAG_NO_CREATE only looks up an existing broadcast PendingIntent for this action and
		// request code 0, returning null when there is none, so a stale alarm is cleared without
		// creating one.
		PendingIntent pending = PendingIntent.getBroadcast(
				context,
				0, intent,
				PendingIntent.FLAG_NO_CREATE);
		if (pending != null) {
			alarm.cancel(pending);
			pending.cancel();
		}

		long triggerMillis = getNextTime();
		pending = PendingIntent.getBroadcast(
				context,
				0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarm.set(AlarmManager.RTC_WAKEUP, triggerMillis, pending);

		Log.d(TAG, "Set alarm at " + new Date(triggerMillis));
	}
	
	/**
	 * スケジュール登録を解除します。
	 * @param context
	 */
	public static void cancelSchedule(Context context) {
		// スケジュール登録された定期起動処理をキャンセルする。
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent("jp.co.milarix.jsphoto.GEO_POSITIONING_SCHEDULE");
		PendingIntent pending = PendingIntent.getBroadcast(
				context,
				0, intent,
				PendingIntent.FLAG_NO_CREATE);
		if (pending != null) {
			alarm.cancel(pending);
			pending.cancel();
		}
	}
	
	/**
	 * Rounds up to the next of the fixed hours 3, 9, 15 and 20 today, or to 3 tomorrow. For
	 * example, at 10:42 the hour 10 takes the below-15 branch and gives 15:00:00.000 today, and at
	 * 20:05 the else branch gives 03:00 the next day. An hour already on a slot, such as 9:30,
	 * moves on to 15:00.
	 */
	private static long getNextTime() {
		final Calendar c = Calendar.getInstance();
		int hourOfDay = c.get(Calendar.HOUR_OF_DAY);

		if (hourOfDay < 3) {
			c.set(Calendar.HOUR_OF_DAY, 3);
		} else if (hourOfDay < 9) {
			c.set(Calendar.HOUR_OF_DAY, 9);
		} else if (hourOfDay < 15) {
			c.set(Calendar.HOUR_OF_DAY, 15);
		} else if (hourOfDay < 20) {
			c.set(Calendar.HOUR_OF_DAY, 20);
		} else {
			c.add(Calendar.DATE, 1);
			c.set(Calendar.HOUR_OF_DAY, 3);
		}
		// Clearing the smaller fields puts the trigger exactly on the hour instead of carrying
		// over the current minute and second.
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		
		return c.getTimeInMillis();
	}

}
