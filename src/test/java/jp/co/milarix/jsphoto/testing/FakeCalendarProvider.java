/*
 * A calendar ContentProvider for tests, registered under CalendarContract's authority, that keeps
 * calendars and events in an in-memory SQLite database. Each call takes the table name from the
 * URI's first path segment and passes selection, args and values to SQLite as sent. install()
 * registers the provider and seeds one calendar; addEvent writes events straight into the
 * database.
 */
package jp.co.milarix.jsphoto.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

/**
 * The device's calendar provider for tests: calendars and events in an in-memory SQLite database,
 * queried with the selections the app sends.
 */
public class FakeCalendarProvider extends ContentProvider {

	/**
	 * The database is created in onCreate, which setupContentProvider calls, so install can write
	 * to it right away.
	 */
	private SQLiteDatabase mDb;

	/** Registers an empty calendar provider with one visible, synced local calendar (_id 1). */
	public static FakeCalendarProvider install() {
		FakeCalendarProvider provider = Robolectric.setupContentProvider(FakeCalendarProvider.class,
				CalendarContract.AUTHORITY);
		// The seeded calendar has sync_events and visible set to 1 and account type LOCAL, and it
		// is the calendar that addEvent uses.
		provider.mDb.execSQL("INSERT INTO calendars (_id, sync_events, visible, account_type) VALUES (1, 1, 1, 'LOCAL')");
		return provider;
	}

	/** Adds a timed event of the local calendar. */
	public void addEvent(String title, long start, long end) {
		ContentValues values = new ContentValues();
		// calendar_id 1 ties the event to the seeded calendar; allDay and deleted keep their
		// default 0, which makes it a timed, live event.
		values.put("calendar_id", 1);
		values.put("title", title);
		values.put("dtstart", start);
		values.put("dtend", end);
		mDb.insert("events", null, values);
	}

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so the data lasts only as long as this
		// provider.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, sync_events INTEGER, visible INTEGER,"
				+ " account_type TEXT, account_name TEXT, calendar_displayName TEXT, ownerAccount TEXT)");
		mDb.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
				+ " dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDb.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row id is appended to the request URI, so an insert into .../events that creates
		// row 4 returns .../events/4.
		return ContentUris.withAppendedId(uri, mDb.insert(uri.getPathSegments().get(0), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete(uri.getPathSegments().get(0), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
