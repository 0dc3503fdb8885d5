/*
 * Checks the calendar setting screen against an in-memory calendar provider. DeviceCalendars keeps
 * a calendars table in memory, and the test inserts three calendars, one of them not syncing. open
 * builds the activity, waits for rows and maps each row's calendar name to its switch. The test
 * turns Work off and on, reopening the screen each time so the switches reflect what was stored.
 */
package jp.co.milarix.jsphoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.testing.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferenceCalendarActivityTest {

	/** The device's calendar provider, with its calendars table only. */
	public static class DeviceCalendars extends ContentProvider {
		private SQLiteDatabase mDb;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so each provider instance starts with an
			// empty table.
			mDb = SQLiteDatabase.create(null);
			mDb.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, account_name TEXT,"
					+ " sync_events INTEGER, visible INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The URI is ignored: every query reads the calendars table, and the activity's own
			// selection and order run against it.
			return mDb.query("calendars", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The returned URI ends with the new row id, or -1 if the insert fails.
			return Uri.withAppendedPath(uri, String.valueOf(mDb.insert("calendars", null, values)));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Update and delete change nothing and report zero rows.
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/** Opens the calendar setting and returns the switch of each listed calendar, by name. */
	private static Map<String, Switch> open() {
		PreferenceCalendarActivity activity = Robolectric.buildActivity(PreferenceCalendarActivity.class).setup().get();
		// Assumes the list is the first child of the content view; the cast fails otherwise.
		final ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Waits up to 5 s for rows; only laid-out children are counted, so rows off screen would
		// be left out of the map.
		AppTestSupport.idleUntil(5000, new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > 0;
			}
		});
		// A TreeMap keeps the names sorted, so the key set prints in a fixed order.
		Map<String, Switch> switches = new TreeMap<String, Switch>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			switches.put(((TextView) row.findViewById(R.id.calendarname)).getText().toString(),
					(Switch) row.findViewById(R.id.ignoreflag));
		}
		return switches;
	}

	@Test
	public void theDevicesSyncedCalendarsAreListedAndASwitchStoresTheIgnoreState() throws Exception {
		AppTestSupport.resetSingletons();
		// Registered under this authority so the activity's calendar queries reach
		// DeviceCalendars.
		DeviceCalendars calendars = Robolectric.setupContentProvider(DeviceCalendars.class, "com.android.calendar");
		Uri uri = Uri.parse("content://com.android.calendar/calendars");
		// The second column is sync_events; Holidays has 0.
		String[][] rows = { { "Family", "1" }, { "Work", "1" }, { "Holidays", "0" } };
		for (String[] row : rows) {
			ContentValues values = new ContentValues();
			values.put("name", row[0]);
			values.put("account_name", "me@example.com");
			values.put("sync_events", Integer.valueOf(row[1]));
			values.put("visible", 1);
			calendars.insert(uri, values);
		}

		Map<String, Switch> switches = open();
		// Only the calendars with sync_events 1 are listed.
		assertEquals("[Family, Work]", switches.keySet().toString());
		assertTrue(switches.get("Work").isChecked());
		// Turning Work off stores its ignore state; the next open builds a fresh activity that
		// reads it back.
		switches.get("Work").performClick();
		switches = open();
		assertTrue(switches.get("Family").isChecked());
		assertFalse("Work is ignored", switches.get("Work").isChecked());
		switches.get("Work").performClick();
		assertTrue(open().get("Work").isChecked());
	}
}
