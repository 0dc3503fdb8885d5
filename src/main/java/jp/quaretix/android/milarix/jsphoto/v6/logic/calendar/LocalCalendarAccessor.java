/*
 * Queries the device calendar provider for events that overlap a time range and turns each row
 * into a CalendarInfo. getEvents gets its calendar ids from getCalendarIdText, which picks
 * getCalendarsSince4 or getCalendars by SDK level. Both are protected, so GoogleCalendarAccessor
 * can supply its own calendar set while reusing this event query. Here the calendars searched are
 * synced, visible ones whose account type neither contains facebook nor starts with com.google,
 * minus the ids in the ignore list.
 */
package jp.quaretix.android.milarix.jsphoto.v6.logic.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.util.TimingLogger;

import java.util.ArrayList;
import java.util.TimeZone;

import jp.quaretix.android.milarix.jsphoto.v6.logic.calendar.CalendarLogic.CalendarInfo;
import jp.quaretix.android.milarix.jsphoto.v6.logic.calendar.CalendarLogic.ICalendarAccessor;

class LocalCalendarAccessor extends ContextWrapper implements ICalendarAccessor {
	private static final String TAG = LocalCalendarAccessor.class.getSimpleName();
	/**
	 * Calendar ids to skip; the list passed in is stored as given and only read here.
	 */
	private ArrayList<String> mIgnoreCalendars;

	public ArrayList<String> getIgnoreCalendars() {
		return mIgnoreCalendars;
	}

	LocalCalendarAccessor(Context context, ArrayList<String> ignoreCalendars) {
		super(context);

		mIgnoreCalendars = ignoreCalendars;
	}

	@Override
	public CalendarInfo[] getEvents(long begin, long end) {
		// The resolver comes from the application context of the wrapped context.
		Context context = getApplicationContext();
		TimingLogger logger = new TimingLogger("JSPhoto", "get events timestamp");
		Time b = new Time(); b.set(begin);
		Time e = new Time(); e.set(end);
		// Records the requested range as the first timing split; the log is written once the rows
		// are read.
		logger.addSplit(b.format3339(false) + " - " + e.format3339(false));
		ContentResolver cr = context.getContentResolver();
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			uri = CalendarContract.Events.CONTENT_URI;
		} else {
			uri = Uri.parse("content://com.android.calendar/events");
		}

		String calendarIds = getCalendarIdText();
		String startText = String.valueOf(begin);
		String endText = String.valueOf(end);

		// all-day events are compared against the range shifted by the raw time zone offset
		int offset = TimeZone.getDefault().getRawOffset();
		String startTextWithOffset = String.valueOf(offset + begin);
		String endTextWithOffset = String.valueOf(offset + end);
		String[] columns = null;
		// Timed events (allDay = 0) use the same four overlap tests as the Google query, on plain
		// local millis. All-day events test dtend - 1 because an all-day dtend is the exclusive
		// midnight after the last day. Their last two tests catch events that contain the window
		// start or the window end.
		String selection = 
				"calendar_id IN (" + calendarIds + ") AND "
				+ "         title IS NOT NULL AND deleted = 0 " 
				+ " AND ("
				+ 
					"     ("
					+ "         allDay = 0 "
					+ "         AND ("
					+ "             (? BETWEEN dtstart AND dtend)"
					+ "             OR (dtstart BETWEEN ? AND ? AND dtend BETWEEN ? AND ?)"
					+ "             OR (? BETWEEN dtstart AND dtend)"
					+ "             OR (? BETWEEN dtstart AND dtend AND ? BETWEEN dtstart AND dtend)"
					+ "         )"
					+ "     )"
					+ "     OR ("
					+ "         allDay = 1"
					+ "         AND ("
					+ "             (dtstart BETWEEN ? AND ? OR dtend-1 BETWEEN ? AND ?)"
					+ "             OR (? >= dtstart AND ? < dtend)"
					+ "             OR (? >= dtstart AND ? < dtend)"
					+ "         )"
					+ "     )"
					+ " )";
		
		// The first eight arguments feed the timed tests in placeholder order. The last eight feed
		// the all-day tests: shifted start, end, start, end for the BETWEEN pair, then the shifted
		// start twice and the shifted end twice.
		String[] selectionArgs = new String[] {
				startText, startText, endText,
				startText, endText, endText,
				startText, endText, startTextWithOffset,
				endTextWithOffset, startTextWithOffset, endTextWithOffset,
				startTextWithOffset, startTextWithOffset, endTextWithOffset, endTextWithOffset
		};

		Cursor cursor = cr.query(uri, columns, selection, selectionArgs, "dtend desc");

		if (cursor == null) {
			return new CalendarInfo[0];
		} else {
			ArrayList<CalendarInfo> list = new ArrayList<CalendarInfo>();
			if (cursor.moveToFirst()) {
				do {
					// Columns are looked up by name because the query requests all columns with a
					// null projection.
					String title = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE));
					long dtstart = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
					long dtend = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTEND));
					int allDay = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events.ALL_DAY));
					// Converts all-day values back to local time. Example with a raw offset of
					// +3,600,000: a stored start at UTC midnight of day D becomes local midnight
					// of D. A stored end at UTC midnight of D+1 becomes local 23:59:59.999 of D,
					// so getDays yields only D.
					if (allDay == 1) {
						dtstart -= offset;
						dtend -= offset + 1;
					}
					b.set(dtstart); e.set(dtend);
					CalendarInfo info = new CalendarInfo(dtstart, dtend, title);
					list.add(info);
				} while (cursor.moveToNext());
			}
			cursor.close();
			logger.addSplit("completed");
			logger.dumpToLog();
			// Rows arrive sorted by dtend descending, and the array keeps that order.
			return list.toArray(new CalendarInfo[list.size()]);
		}
	}

	private String getCalendarIdText() {
		String calIds;
		// SDK 14 and later use the CalendarContract column names; earlier versions use
		// getCalendars with the older names.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			calIds = getCalendarsSince4();
		} else {
			calIds = getCalendars();
		}
		return calIds;
	}

	/**
	 * Returns a comma-separated list of ids of synced, visible calendars whose account type
	 * neither contains facebook nor starts with com.google, leaving out ignored ids.
	 */
	protected String getCalendarsSince4() {
		String result = "";
		ContentResolver cr = getContentResolver();

		String[] projection = new String[] { CalendarContract.Calendars._ID };

		Uri uri = Uri.parse("content://com.android.calendar/calendars");
		String selection = CalendarContract.Calendars.SYNC_EVENTS + "=?";
		selection += " AND " + CalendarContract.Calendars.VISIBLE + "=?";
		selection += " AND " + CalendarContract.Calendars.ACCOUNT_TYPE + " NOT LIKE ? ";
		selection += " AND " + CalendarContract.Calendars.ACCOUNT_TYPE + " NOT LIKE ? ";
		String[] selectionArgs = new String[] {
		        "1", "1", "%facebook%", "com.google%"
		};

		Cursor c = cr.query(uri.buildUpon().build(), projection, selection, selectionArgs, null);

		if (c != null) {
			if (c.moveToFirst()) {
				ArrayList<String> ignore = getIgnoreCalendars();
				try {
					do {
						String id = c.getString(0);

						if (ignore != null && ignore.contains(id)) {
							continue;
						} else {
							result += id + ",";
						}
					} while (c.moveToNext());
					// Drops the trailing comma. If every id was ignored, the empty string makes
					// substring throw and the catch returns an empty string.
					result = result.substring(0, result.length() - 1);
				} catch (Exception e) {
					c.close();
					return "";
				}
			}
			c.close();
		}
		return result;
	}

	/**
	 * Variant for SDK versions before 14, using the older selected and _sync_account_type columns.
	 * It does not consult the ignore list and returns an empty string when no row matches.
	 */
	protected String getCalendars() {
		String result = "";
		ContentResolver cr = getContentResolver();

		String[] projection = new String[] { CalendarContract.Calendars._ID };

		Uri uri = Uri.parse("content://com.android.calendar/calendars");
		String selection = "sync_events = ? AND selected = ? AND _sync_account_type NOT LIKE ? AND _sync_account_type NOT LIKE ?";
		String[] selectionArgs = new String[] {
		        "1", "1", "%facebook%", "com.google%"
		};
		Cursor c = cr.query(uri.buildUpon().build(), projection, selection, selectionArgs, null);

		if (c != null) {
			if (c.moveToFirst()) {
				do {
					String id = c.getString(0);
					result += id + ",";
				} while (c.moveToNext());
				result = result.substring(0, result.length() - 1);
			}
			c.close();
		}
		return result;
	}
}
