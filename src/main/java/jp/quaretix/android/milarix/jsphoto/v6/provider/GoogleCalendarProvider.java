/*
 * Stores Google Calendar calendars and events in a private SQLite database and serves them through
 * content URIs under "calendar" and "event". Each call from a ContentResolver is matched to a code
 * by sUriMatcher, and a switch then sends it to a static method on Calendar or Event. Those
 * methods all share one CalendarDatabase instance and write through DaoUtil, which opens a
 * transaction only when none is already active. Because of that, a batch passed to applyBatch
 * commits or rolls back as a single unit. Deleting a calendar also deletes events that match the
 * same selection.
 */
package jp.quaretix.android.milarix.jsphoto.v6.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

import jp.quaretix.android.milarix.jsphoto.v6.sql.BaseDatabaseConnection;

/**
 * Google Calendarの情報保持のためのProvider.
 */
public class GoogleCalendarProvider extends ContentProvider {
	public static final String AUTHORITY = "jp.quaretix.android.milarix.jsphoto.v6.provider.googlecalendar";
	
	private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	
	private static final int CODE_CALENDAR = 10000;
	private static final int CODE_CALENDAR_ITEM = 10001;
	private static final int CODE_EVENT = 20000;
	private static final int CODE_EVENT_ITEM = 20001;
	
	private static UriMatcher sUriMatcher;
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, "calendar", CODE_CALENDAR);
		sUriMatcher.addURI(AUTHORITY, "calendar/*", CODE_CALENDAR_ITEM);
		sUriMatcher.addURI(AUTHORITY, "event", CODE_EVENT);
		sUriMatcher.addURI(AUTHORITY, "event/*", CODE_EVENT_ITEM);
	}

	@Override
	public String getType(Uri uri) {
		
		return null;
	}

	@Override
	public boolean onCreate() {
		// Opening the writable database here makes the schema get created when the provider
		// starts, before the first query arrives.
		CalendarDatabase.getInstance(getContext()).getWritableDatabase();
		return true;
	}
	
	
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
	throws OperationApplicationException {
		SQLiteDatabase db = CalendarDatabase.getInstance(getContext()).getWritableDatabase();
		// Every operation in the batch runs inside this one transaction. The DaoUtil helpers see
		// that a transaction is active and do not commit on their own.
		db.beginTransaction();
		try {
			int numOperations = operations.size();
			ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				// The results array is passed in so that later operations can take back-references
				// to the results of earlier ones in the same batch.
				results[i] = operations.get(i).apply(this, results, i);
			}
			// This line is reached only if no operation threw. On an exception, endTransaction
			// rolls back the whole batch.
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int code = sUriMatcher.match(uri);
		Uri retUri;
		switch (code) {
		case CODE_CALENDAR: {
			retUri = Calendar.insert(getContext(), values);
			break;
		}
		// For insert, the last segment of "event/<x>" is read as the calendar id that the new
		// event belongs to. Delete reads the same URI shape as an event id.
		case CODE_EVENT_ITEM: {
			String calendarId = uri.getLastPathSegment();
			retUri = Event.insert(getContext(), calendarId, values);
			break; 
		}
		default:
			throw new IllegalAccessError();
		}
		return retUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
      	int code = sUriMatcher.match(uri);
		int result;
		switch (code) {
		case CODE_CALENDAR: {
			// The caller's selection goes directly to the calendars table, and the same selection
			// is then applied to events.
			result = Calendar.delete(getContext(), selection, selectionArgs);
			break;
		}
		case CODE_CALENDAR_ITEM: {
			String calendarId = uri.getLastPathSegment();
			result = Calendar.delete(getContext(), calendarId);
			break; 
		}
		case CODE_EVENT_ITEM: {
			String eventId = uri.getLastPathSegment();
			result = Event.delete(getContext(), eventId);
			break; 
		}
		default:
			throw new IllegalAccessError();
		}
		return result;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int code = sUriMatcher.match(uri);
		Cursor retCursor;
		switch (code) {
		case CODE_CALENDAR: {
			retCursor = Calendar.query(getContext(), projection, selection, selectionArgs);
			break;
		}
		case CODE_EVENT: {
			retCursor = Event.query(getContext(), projection, selection, selectionArgs);
			break; 
		}
		default:
			throw new IllegalAccessError();
		}
		return retCursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int code = sUriMatcher.match(uri);
		int result;
		switch (code) {
		case CODE_CALENDAR_ITEM: {
			String calendarId = uri.getLastPathSegment();
			// The last path segment is matched against the calendar_id column, not against _id.
			result = Calendar.update(getContext(), calendarId, values);
			break; 
		}
		default:
			throw new IllegalAccessError();
		}
		return result;
	}

	/**
	 * Keeps one SQLite connection per process, for the file jsphoto_googlecalendar.db.
	 */
	private static class CalendarDatabase extends BaseDatabaseConnection {
		private static final String DATABASE_NAME = "jsphoto_googlecalendar.db";
		private static final int DATABASE_VERSION = 1;
		private static CalendarDatabase dbConnection;
		
		private CalendarDatabase(Context context) {
			super(context, DATABASE_NAME, DATABASE_VERSION);
		}
		
		public static CalendarDatabase getInstance(Context context) {
			// The instance is created lazily on the first call. The Context given at that point is
			// the one the connection keeps.
			if (dbConnection == null) dbConnection = new CalendarDatabase(context);
			return dbConnection;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.beginTransaction();
			try {
				// The whole DDL script runs in a single transaction, so a failure part way through
				// leaves no tables behind.
				execSqlFile(getContext(), db, "sql/onCreate.google-calendar.ddl");
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.beginTransaction();
			try {
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
	
	public static class Calendar {
		private static final String TABLE_NAME = "calendars";
		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "calendar");
		
		//KIND
		public static final int KIND_UNKNOWN = 0;
		public static final int KIND_GOOGLE = 1;
		
		//VISIBILITY
		public static final int VISIBILITY_HIDDEN = 0;
		public static final int VISIBILITY_SHOWN = 1;
		
		public interface CalendarColumns {
			String COLUMN_ID = "_id";
			String COLUMN_CALENDARID = "calendar_id";
			String COLUMN_KIND = "kind";
			String COLUMN_OWNERACCOUNT = "owner_account";
			String COLUMN_VISIBILITY = "visibility";
			String COLUMN_LATESTUPDATED = "latest_updated";
		}
		
		static Uri insert(Context context, ContentValues values) {
			long id;
			// Without an _id, the row is inserted with CONFLICT_IGNORE. When a constraint conflict
			// causes the row to be ignored, insertWithOnConflict returns -1, so the returned URI
			// ends in "/-1".
			if (!values.containsKey(CalendarColumns.COLUMN_ID)) {
				id = DaoUtil.insert(CalendarDatabase.getInstance(context).getWritableDatabase(),
						TABLE_NAME, values, SQLiteDatabase.CONFLICT_IGNORE);
			} else {
				// With an _id present, nothing is inserted. The existing row is updated by its
				// calendar_id, and the given _id is echoed back in the URI.
				id = values.getAsLong(CalendarColumns.COLUMN_ID);
				String calendarId = values.getAsString(CalendarColumns.COLUMN_CALENDARID);
				update(context, calendarId, values);
			}
			return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id)); 
		}
		
		static int update(Context context, String calendarId, ContentValues values) {
			// _id is removed from the caller's ContentValues object so that the primary key is
			// never rewritten. The caller will see that change in its own object.
			values.remove(CalendarColumns.COLUMN_ID);
			String where = CalendarColumns.COLUMN_CALENDARID + "=?";
			String[] args = new String[] { String.valueOf(calendarId) };
			int result = DaoUtil.update(CalendarDatabase.getInstance(context).getWritableDatabase(),
					TABLE_NAME, values, where, args);
			return result;
		}
		
		static int delete(Context context, String calendarId) {
			String where = CalendarColumns.COLUMN_CALENDARID + "=?";
			String[] args = new String[] { calendarId };
			// The calendar is deleted first, and then its events are removed using the same
			// calendar_id condition. Both tables have that column. The returned count covers
			// calendars only.
			int result = DaoUtil.delete(CalendarDatabase.getInstance(context).getWritableDatabase(),
					TABLE_NAME, where, args);
			Event.delete(context, where, args);
			return result;
		}
		
		static int delete(Context context, String where, String[] args) {
			// The same selection is applied to both tables, so it must use only columns that exist
			// in both calendars and events.
			int result = DaoUtil.delete(CalendarDatabase.getInstance(context).getWritableDatabase(),
					TABLE_NAME, where, args);
			Event.delete(context, where, args);
			return result;
		}
		
		static Cursor query(Context context, String[] projection,
				String selection, String[] selectionArgs) {
			SQLiteDatabase db = CalendarDatabase.getInstance(context).getReadableDatabase();
			// Null for groupBy, having and orderBy gives the rows in SQLite's default order.
			Cursor c = db.query(TABLE_NAME, projection, selection,
					selectionArgs, null, null, null);
			return c;
		}
		
	}
	
	public static class Event {
		//FROM
		public static final int FROM_LOCAL = 0;
		public static final int FROM_GOOGLE_API = 1;
		
		private static final String TABLE_EVENTS = "events";
		private static final String VIEW_EVENTS = "v_events";

		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, "event");
		
		public interface EventColumns {
			String COLUMN_ID = "_id";
			String COLUMN_CALENDARID = "calendar_id";
			String COLUMN_EVENTID = "event_id";
			String COLUMN_TITLE = "title";
			String COLUMN_DATESTARTED = "date_started";
			String COLUMN_DATEEND = "date_ended";
		}
		
		static Uri insert(Context context, String calendarId, ContentValues values) {
			// The calendar id from the URI overwrites any calendar_id already in values, and this
			// changes the caller's object.
			values.put(EventColumns.COLUMN_CALENDARID, calendarId);
			long id = DaoUtil.insert(CalendarDatabase.getInstance(context).getWritableDatabase(),
					TABLE_EVENTS, values, SQLiteDatabase.CONFLICT_REPLACE);
			return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id)); 
		}
		
		static int delete(Context context, String eventId) {
			// Matches on event_id only, so every row with that event_id is removed, whatever
			// calendar it belongs to.
			String where = EventColumns.COLUMN_EVENTID + "=?";
			String[] args = new String[] { eventId };
			int result = DaoUtil.delete(CalendarDatabase.getInstance(context).getWritableDatabase(),
					TABLE_EVENTS, where, args);
			return result;
		}

		static int delete(Context context, String where, String[] args) {
			return DaoUtil.delete(CalendarDatabase.getInstance(context).getWritableDatabase(),
					TABLE_EVENTS, where, args);
		}
		
		static int update(Context context, String calendarId, String eventId, ContentValues values) {
			// Both ids are needed here, so an update touches only that event within the given
			// calendar.
			String where = EventColumns.COLUMN_CALENDARID + "=? AND "+ EventColumns.COLUMN_EVENTID + "=?";
			String[] args = new String[] { calendarId, eventId };
			int result = DaoUtil.update(CalendarDatabase.getInstance(context).getWritableDatabase(),
					TABLE_EVENTS, values, where, args);
			return result;
		}
		
		static Cursor query(Context context, String[] projection,
				String selection, String[] selectionArgs) {
			SQLiteDatabase db = CalendarDatabase.getInstance(context).getReadableDatabase();
			// Reads from the view v_events, not from the events table, so the columns available
			// are the ones the view defines.
			Cursor c = db.query(VIEW_EVENTS, projection, selection,
					selectionArgs, null, null, null);
			return c;
		}
		
	}

	private static class DaoUtil {
		public static long insert(SQLiteDatabase db, String tableName, ContentValues values, int confAlgorhythm) {
			// trx is true only when no transaction is open yet. In that case this helper owns the
			// begin, commit and end. Inside applyBatch, the outer transaction decides the outcome.
			boolean trx = db.inTransaction() ? false : true;
			long result;
			if (trx) db.beginTransaction();
			try {
				// confAlgorhythm is one of the SQLiteDatabase.CONFLICT_* constants, chosen by each
				// caller.
				result = db.insertWithOnConflict(tableName, null, values, confAlgorhythm);
				if (trx) db.setTransactionSuccessful();
			} finally {
				if (trx) db.endTransaction();
			}
			return result;
		}

		public static int update(SQLiteDatabase db, String tableName, ContentValues values, String where, String[] args) {
			boolean trx = db.inTransaction() ? false : true;
			int result;
			if (trx) db.beginTransaction();
			try {
				// Returns the number of rows changed. This is 0 when nothing matched, and it still
				// commits.
				result = db.update(tableName, values, where, args);
				if (trx) db.setTransactionSuccessful();
			} finally {
				if (trx) db.endTransaction();
			}
			return result;
		}

		public static int delete(SQLiteDatabase db, String tableName, String where, String[] args) {
			boolean trx = db.inTransaction() ? false : true;
			int result;
			if (trx) db.beginTransaction();
			try {
				// Returns the number of rows deleted. A null where deletes every row in the table.
				result = db.delete(tableName, where, args);
				if (trx) db.setTransactionSuccessful();
			} finally {
				if (trx) db.endTransaction();
			}
			return result;
		}

	}

}
