/*
 * Exercises the reminder search, the alarm it arms, the notification that alarm leads to, the
 * remind preference switch and the recommended-album loader. Each test adds photos at times
 * relative to today's noon and synchronizes them into the app database. It then runs
 * ReminderService with a plain start intent and reads the results straight from the app's SQLite
 * tables through value(). Armed alarms are read from Robolectric's shadow AlarmManager.
 */
package jp.quaretix.android.milarix.jsphoto.v6.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.SwitchPreference;
import android.widget.ListView;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.co.milarix.jsphoto.app.PreferenceRemindActivity;
import jp.co.milarix.jsphoto.kpi.provider.KPIDBProvider;
import jp.co.milarix.jsphoto.kpi.provider.KPIPreference;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.co.milarix.jsphoto.testing.FakeCalendarProvider;
import jp.co.milarix.jsphoto.testing.ServiceTestSupport;
import jp.quaretix.android.milarix.jsphoto.v6.content.RecommendAlbumLoader;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

@RunWith(RobolectricTestRunner.class)
public class ReminderServiceTest {

	private Application app;

	@Before
	public void setUp() {
		AppTestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		AppTestSupport.installMediaStore();
	}

	/** Noon of today, years earlier, plus days. */
	private static long noon(int yearsAgo, int days) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.add(Calendar.YEAR, -yearsAgo);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTimeInMillis();
	}

	/** Runs the reminder search as NightlyBatch starts it (no action). */
	private void searchRemind() {
		// The intent has no action, and startCommand passes flags 0 and start id 1.
		Robolectric.buildService(ReminderService.class, new Intent(app, ReminderService.class)).create()
				.startCommand(0, 1);
	}

	/** The reminder alarm ReminderService arms, if any. */
	private ShadowAlarmManager.ScheduledAlarm remindAlarm() {
		// Matches on the saved action of each alarm's PendingIntent, so other alarms the app arms
		// are skipped. It returns the first match, or null if there is none.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms()) {
			if (alarm.operation != null && ReminderService.ACTION_NOTIFY_REMIND
					.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	private String value(String sql) {
		// Returns the first column of the first row as a string, or null when the query yields no
		// rows.
		Cursor c = DBConnection.getInstance(app).getReadableDatabase().rawQuery(sql, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** The notification's picture is decoded from the photo's file (the host's native graphics). */
	@Test
	public void albumsOfThisDayInAnEarlierYearAndOfTodaysEventAreRemindedAndOneIsNotified() throws Exception {
		JsPhotoLib.setInitialSettingPreference(app);
		FakeCalendarProvider calendar = FakeCalendarProvider.install();
		// This event falls on the day of the "other" photos below, one hour either side of noon.
		calendar.addEvent("Wedding in Kobe", noon(4, 3) - 3600000L, noon(4, 3) + 3600000L);
		// An event today with no photos of its own.
		calendar.addEvent("Ken's wedding", noon(0, 0) - 3600000L, noon(0, 0) + 3600000L);
		AppTestSupport.addPhotos("old", noon(4, 0), 60000L, 5);
		AppTestSupport.addPhotos("other", noon(4, 3), 60000L, 5);
		AppTestSupport.synchronize();
		searchRemind();

		// Both photo sets make day albums four years back, and ordering by date_base picks the
		// earlier one, "old", which is this day of that year.
		String album = value("SELECT _id FROM tags WHERE priority = -1 ORDER BY date_base LIMIT 1");
		assertEquals(album, value("SELECT album_id FROM reminder_albums WHERE remind_category = 1"));
		assertEquals(value("SELECT _id FROM tags WHERE name = 'Wedding in Kobe'"),
				value("SELECT album_id FROM reminder_albums WHERE remind_category = 2"));
		// One row per remind category, so nothing else is reminded.
		assertEquals("2", value("SELECT COUNT(*) FROM reminder_albums"));
		ShadowAlarmManager.ScheduledAlarm alarm = remindAlarm();
		assertNotNull(alarm);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		// The date reminder is expected to fire at hour 20 local time.
		assertEquals(20, at.get(Calendar.HOUR_OF_DAY));

		// KPI logging is switched on before the alarm fires so the KPI row checked at the end gets
		// written.
		KPIPreference.putBoolean(app.getContentResolver(), KPIPreference.PREF_KEY_KPI_ENABLED, true);
		// Fires the alarm's PendingIntent. Idling the main looper then delivers it.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// the receiver posts the notification from its own thread
		final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ServiceTestSupport.waitFor("the notification", () -> shadowOf(notifications).getNotification(0) != null);
		Notification n = shadowOf(notifications).getNotification(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// The notification opens the category 1 album and marks the intent as coming from a
		// reminder.
		assertEquals(Long.parseLong(album), open.getLongExtra("albumId", -1));
		assertTrue(open.getBooleanExtra("fromReminderNotify", false));
		ServiceTestSupport.waitFor("the notification's KPI row", () -> {
			Cursor kpi = app.getContentResolver().query(KPIDBProvider.KpiLog.CONTENT_URI_TABLE, null,
					"set_reminder_num = 1", null, null);
			try {
				return kpi.getCount() == 1;
			} finally {
				kpi.close();
			}
		});
	}

	@Test
	public void yesterdaysAlbumIsRemindedOnlyWhileImageRecognitionIsOff() throws Exception {
		JsPhotoLib.setInitialSettingPreference(app);
		AppTestSupport.addPhotos("y", noon(0, -1), 60000L, 5);
		AppTestSupport.synchronize();
		searchRemind();
		assertNull(value("SELECT _id FROM reminder_albums"));
		assertNull(remindAlarm());

		JsPhotoLib.saveUseImageRecognition(app, false);
		searchRemind();
		assertEquals(value("SELECT _id FROM tags WHERE priority = -1"),
				value("SELECT album_id FROM reminder_albums WHERE remind_category = 4"));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(remindAlarm().triggerAtTime);
		assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void theRemindPreferenceSwitchesDateRemindersOff() throws Exception {
		JsPhotoLib.setInitialSettingPreference(app);
		AppTestSupport.addPhotos("old", noon(4, 0), 60000L, 5);
		AppTestSupport.synchronize();
		// The switch is toggled the way a tap does it: the test finds the preference's row in the
		// list adapter and clicks that position.
		PreferenceRemindActivity activity = Robolectric.setupActivity(PreferenceRemindActivity.class);
		SwitchPreference date = (SwitchPreference) activity.findPreference("datedating");
		assertTrue(date.isChecked());
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == date) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		assertFalse(date.isChecked());
		assertFalse(JsPhotoLib.isRemindedDateDating(app));

		searchRemind();
		// With date reminders off, the category 1 album is still recorded, but no reminder alarm
		// is armed.
		assertNotNull(value("SELECT _id FROM reminder_albums WHERE remind_category = 1"));
		assertNull(remindAlarm());
	}

	@Test
	public void theNightlyReminderReplacesTheAlbumOfAnArmedSampleReminder() throws Exception {
		JsPhotoLib.setInitialSettingPreference(app);
		AppTestSupport.addPhotos("old", noon(4, 0), 60000L, 5);
		AppTestSupport.addPhotos("new", noon(1, 5), 60000L, 5);
		AppTestSupport.synchronize();
		// The sample reminder runs first so an alarm is already armed when the nightly search
		// replaces it.
		ReminderService.searchSampleRemind(app);
		searchRemind();

		String album = value("SELECT album_id FROM reminder_albums WHERE remind_category = 1");
		assertNotNull(album);
		// The armed alarm must carry the album that the nightly search stored, not the sample's.
		assertEquals(Long.parseLong(album),
				shadowOf(remindAlarm().operation).getSavedIntent().getLongExtra("albumId", -1));
	}

	@Test
	public void todaysReminderLeadsTheRecommendedAlbumsWhereTheDecimalSeparatorIsAComma() throws Exception {
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma; the finally block puts the old default
		// back for later tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			// The device's clock (Robolectric's starts in 1970), as the loader's today reads it.
			SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
			JsPhotoLib.setInitialSettingPreference(app);
			AppTestSupport.addPhotos("old", noon(4, 0), 60000L, 5);
			AppTestSupport.synchronize();
			searchRemind();

			// The first row of the loaded cursor must be today's reminder album, with its
			// remind_category of 1.
			Cursor c = new RecommendAlbumLoader(app, -90000, 0).loadInBackground();
			assertTrue(c.moveToFirst());
			assertEquals(value("SELECT album_id FROM reminder_albums WHERE remind_category = 1"),
					c.getString(c.getColumnIndex("_id")));
			assertEquals(1, c.getInt(c.getColumnIndex("remind_category")));
			c.close();
		} finally {
			Locale.setDefault(locale);
		}
	}
}
