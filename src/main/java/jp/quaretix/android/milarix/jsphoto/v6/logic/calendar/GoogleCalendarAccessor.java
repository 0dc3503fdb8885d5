/*
 * Reads calendar events from Google accounts. When AccountAccessor reports calendar access
 * enabled, they come from the app's GoogleCalendarProvider; otherwise they come through the
 * inherited device-calendar query. That second path reuses LocalCalendarAccessor.getEvents
 * unchanged but overrides both calendar-id lookups, so only calendars whose account type starts
 * with com.google are searched. Results are CalendarInfo arrays sorted by end time, latest first.
 */
package jp.quaretix.android.milarix.jsphoto.v6.logic.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;

import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.logic.calendar.CalendarLogic.CalendarInfo;
import jp.quaretix.android.milarix.jsphoto.v6.provider.GoogleCalendarProvider;

public class GoogleCalendarAccessor extends LocalCalendarAccessor {
	private static final String TAG = GoogleCalendarAccessor.class.getSimpleName();

	public GoogleCalendarAccessor(Context context, ArrayList<String> ignoreCalendars) {
		super(context, ignoreCalendars);
	}

	@Override
	public CalendarInfo[] getEvents(long begin, long end) {
		// this is passed as the Context, which works because the class is a ContextWrapper.
		if (AccountAccessor.isCalendarEnabled(this)) {
			return getAPICalendarEvents(begin, end);
		} else {
			return super.getEvents(begin, end);
		}
	}

	/**
	 * Reads columns by position, in projection order: title, date_started, date_ended.
	 */
	private CalendarInfo[] getAPICalendarEvents(long begin, long end) {
		String startText = String.valueOf(begin);
		String endText = String.valueOf(end);
		String[] projection = new String[] {
		        "title",
			"date_started", "date_ended"
		};
		StringBuilder selection = new StringBuilder();
		selection.append("title").append(" IS NOT NULL ");
		selection.append(" AND (");
		selection.append("? BETWEEN ").append("date_started")
		        .append(" AND ").append("date_ended");
		selection.append(" OR (")
		        .append("date_started").append(" BETWEEN ? AND ? AND ").append("date_ended")
		        .append(" BETWEEN ? AND ?)");
		selection.append(" OR (? BETWEEN ").append("date_started")
		        .append(" AND ").append("date_ended").append(")");
		selection.append(" OR (? BETWEEN ").append("date_started")
		        .append(" AND ").append("date_ended")
		        .append(" AND ? BETWEEN ").append("date_started")
		        .append(" AND ").append("date_ended")
		        .append(")");
		selection.append(")");
		// The arguments fill the placeholders in order. The first test takes start; the
		// inside-window test takes start, end, start, end; the third takes end; the last takes
		// start and end. An event matches if it contains the window start, lies inside the window
		// or contains the window end.
		String[] selectionArgs = new String[] {
		        startText, startText, endText,
		        startText, endText, endText,
		        startText, endText
		};

		String sortOrder = String.format("%s desc", "date_ended");

		Cursor cursor = this.getContentResolver().query(GoogleCalendarProvider.Event.CONTENT_URI, 
				projection, selection.toString(), selectionArgs, sortOrder);

		// A null cursor yields an empty array rather than null.
		if (cursor == null) {
			return new CalendarInfo[0];
		} else {
			ArrayList<CalendarInfo> list = new ArrayList<CalendarInfo>();
			if (cursor.moveToFirst()) {
				do {
					String title = cursor.getString(0);
					long dtstart = cursor.getLong(1);
					long dtend = cursor.getLong(2);
					CalendarInfo info = new CalendarInfo(dtstart, dtend, title);
					list.add(info);
				} while (cursor.moveToNext());
			}
			cursor.close();
			return list.toArray(new CalendarInfo[0]);
		}
	}

	/**
	 * Used on SDK 14 and later. Returns a comma-separated list of ids of synced, visible calendars
	 * whose account type starts with com.google, leaving out ids in the ignore list.
	 */
	@Override
	protected String getCalendarsSince4() {
		String result = "";
		ContentResolver cr = getContentResolver();

		String[] projection = new String[] {
		        CalendarContract.Calendars._ID
		};

		Uri uri = Uri.parse("content://com.android.calendar/calendars");
		String selection = CalendarContract.Calendars.SYNC_EVENTS + "=?";
		selection += " AND " + CalendarContract.Calendars.VISIBLE + "=?";
		selection += " AND " + CalendarContract.Calendars.ACCOUNT_TYPE + " LIKE ? ";
		String[] selectionArgs = new String[] {
		        "1", "1", "com.google%"
		};
		Cursor c = cr.query(uri.buildUpon().build(), projection, selection, selectionArgs, null);

		if (c != null) {
			if (c.moveToFirst()) {
				ArrayList<String> ignore = getIgnoreCalendars();
				do {
					String id = c.getString(0);

					if (ignore != null && ignore.contains(id)) {
						// continue inside a do-while jumps to the while test, so moveToNext still
						// runs and the loop moves on.
						continue;
					} else {
						result += id + ",";
					}
				} while (c.moveToNext());

				try {
					// Strips the trailing comma. When every id was ignored the string is empty,
					// substring throws, and an empty string is returned.
					result = result.substring(0, result.length() - 1);
				} catch (Exception e) {
					result = "";
				}
			}
			c.close();
		}
		return result;
	}

	/**
	 * Used before SDK 14, with the older selected and _sync_account_type columns. The ignore list
	 * is not applied on this path, and an empty string is returned when no row matches.
	 */
	@Override
	protected String getCalendars() {
		String result = "";
		ContentResolver cr = getContentResolver();

		String[] projection = new String[] {
		        CalendarContract.Calendars._ID
		};

		Uri uri = Uri.parse("content://com.android.calendar/calendars");
		String selection = "sync_events = ? AND selected = ? AND _sync_account_type LIKE ?";
		String[] selectionArgs = new String[] {
		        "1", "1", "com.google%"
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
