/*
 * Collects calendar events for a time range from two accessors and drops those whose titles appear
 * in the ignore_event_list resource. It returns them as title arrays or as a per-day map.
 * getEvents is the shared path: it reads ignored calendar ids from the app's own provider, queries
 * the Google accessor and then the local one with those ids, and joins the results. guessFrom
 * matches event titles against the autoalbum_name_maps table to propose an album name and
 * category. CalendarInfo holds one event's start, end and title and can expand them into the days
 * the event covers.
 */
package jp.quaretix.android.milarix.jsphoto.v6.logic.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public class CalendarLogic implements DBParams {
	public static String[] getEventNames(Context context, Calendar calendar) {
		long begin = calendar.getTimeInMillis();
		// The window is one day long: begin plus 86,400,000 ms, minus 1, so a window starting at
		// midnight ends on the last millisecond of that same day.
		long end = (1000 * 60 * 60 * 24) + begin - 1;

		CalendarInfo[] list = getEvents(context, begin, end);
		int count = list.length;
		String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			result[i] = list[i].title;
		}

		// Titles keep the order from getEvents: Google events first, then local ones.
		return ignoreEvent(context.getResources(), result);
	}

	private static CalendarInfo[] getEvents(Context context, long begin, long end) {
		ArrayList<String> ignoreCalendars = new ArrayList<String>();

		// Each row of this table names a calendar_id whose events both accessors skip.
		Cursor cursor = context.getContentResolver().query(
		    JsPhotoProvider.Calendar.CONTENT_URI_TABLE, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				ignoreCalendars.add(cursor.getString(cursor
				        .getColumnIndex("calendar_id")));
			} while (cursor.moveToNext());
		}
		cursor.close();

		CalendarInfo[] googleEvents = 
				new GoogleCalendarAccessor(context, ignoreCalendars).getEvents(begin, end);
		int googleCount = googleEvents.length;
		CalendarInfo[] localEvents =
				new LocalCalendarAccessor(context, ignoreCalendars).getEvents(begin, end);
		int localCount = localEvents.length;
		// The Google events are copied into an array sized for both lists, and the local events
		// are appended after them.
		CalendarInfo[] list = Arrays.copyOf(googleEvents, googleCount + localCount);
		System.arraycopy(localEvents, 0, list, googleCount, localCount);
		return ignoreEvent(context.getResources(), list);
	}

	public static String[] getEventTitleList(Context context, long begin, long end) {
		ArrayList<String> result = new ArrayList<String>();
		for (CalendarInfo ci : getEvents(context, begin, end)) {
			result.add(ci.title);
		}
		return ignoreEvent(context.getResources(), result.toArray(new String[result.size()]));
	}

	private static CalendarInfo[] ignoreEvent(Resources resources, CalendarInfo[] list) {
		String[] ignoreList = resources.getStringArray(R.array.ignore_event_list);
		// Orders strings by hashCode and returns 0 only for equal strings. The sort and the
		// binarySearch below must use this same comparator, because the search relies on the order
		// the sort produced.
		Comparator<String> comparator = new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.equals(rhs) ? 0 : lhs.hashCode() > rhs.hashCode() ? 1 : -1;
			}
		};
		Arrays.sort(ignoreList, comparator);
		ArrayList<CalendarInfo> tmp = new ArrayList<CalendarInfo>(Arrays.asList(list));

		Iterator<CalendarInfo> iterator = tmp.iterator();
		while (iterator.hasNext()) {
			CalendarInfo info = iterator.next();
			// A non-negative index means the title is in the ignore list. The event is then
			// removed through the iterator, which allows removal while the loop runs.
			if (Arrays.binarySearch(ignoreList, info.title, comparator) >= 0) {
				iterator.remove();
			}
		}

		return tmp.toArray(new CalendarInfo[tmp.size()]);
	}

	private static String[] ignoreEvent(Resources resources, String[] list) {
		ArrayList<String> ignoreList = new ArrayList<String>(Arrays.asList(resources
		        .getStringArray(R.array.ignore_event_list)));
		ArrayList<String> tmp = new ArrayList<String>(Arrays.asList(list));
		// removeAll drops every occurrence of an ignored title, duplicates included.
		tmp.removeAll(ignoreList);
		return tmp.toArray(new String[tmp.size()]);
	}

	/**
	 * Groups events by day. Each key is the local-midnight millis of a day, and an event that
	 * spans several days is added under each of them.
	 */
	public static LongSparseArray<ArrayList<CalendarInfo>> 
		getCalendarMap(Context context, long begin, long end) {
		
		CalendarInfo[] events = getEvents(context, begin, end);
		LongSparseArray<ArrayList<CalendarInfo>> map = new LongSparseArray<ArrayList<CalendarInfo>>();
		for (CalendarInfo info : events) {
			Long[] days = info.getDays();
			for (long d : days) {
				// get returns a new empty list when the day has no entry yet. The put that follows
				// stores that new list and changes nothing for a list that already exists.
				ArrayList<CalendarInfo> list = map.get(d, new ArrayList<CalendarInfo>());
				list.add(info);
				map.put(d, list);
			}
		}
		return map;
	}

	public static jp.quaretix.android.milarix.jsphoto.v6.entity.Album
	guessFrom(Context context, String word) {
		// The word is wrapped as a CalendarInfo with zero start and end so the array overload can
		// match it, and the returned eventInfo carries those zeros.
		CalendarInfo[] words = new CalendarInfo[] {
			new CalendarInfo(0, 0, word)
		};
		return guessFrom(context, words);
	}

	public static jp.quaretix.android.milarix.jsphoto.v6.entity.Album
	guessFrom(Context context, CalendarInfo[] infos) {
		Integer category = null;
		String albumName = null;
		CalendarInfo calendarInfo = null;

		// Null or empty input returns a new Album on which nothing is set here.
		if (infos == null || (infos != null && infos.length == 0)) {
			return new jp.quaretix.android.milarix.jsphoto.v6.entity.Album();
		}

		SQLiteDatabase db = DBConnection.getInstance(context).getReadableDatabase();
		// Each table name becomes a '%name%' pattern, so a row matches when its name occurs
		// anywhere in the title. Among matching rows, the lowest priority wins, then the lowest
		// _id.
		String query =
		    "SELECT category_id, priority, '%'||name||'%' AS likeword FROM autoalbum_name_maps "
		            + "WHERE ? LIKE likeword ORDER BY priority ASC, _id ASC limit 1";
		// Because priority starts at Integer.MAX_VALUE, the first title with any match always
		// passes the check below and the loop breaks there, so later titles are never tried.
		int priority = Integer.MAX_VALUE;
		for (CalendarInfo info : infos) {
			String word = info.title;
			// Null or empty titles are skipped without running a query.
			if (TextUtils.isEmpty(word)) {
				continue;
			} else {
				Cursor cursor = null;
				try {
					cursor = db.rawQuery(query.toString(), new String[] { word });
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						if (priority > cursor.getInt(1)) {
							albumName = word;
							calendarInfo = info;
							category = cursor.getInt(0);
							priority = cursor.getInt(1);
							break;
						}
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}

		jp.quaretix.android.milarix.jsphoto.v6.entity.Album album =
				new jp.quaretix.android.milarix.jsphoto.v6.entity.Album();
		if (albumName != null) {
			album.name = albumName;
		}

		// Category ids 0 to 16 and 20 to 24 map to 10000 plus the id; for example, 7 becomes
		// 10007. Any other id leaves album.category as it was.
		if (category != null) {
			switch(category) {
			case CATEGORY_OTHER:
				album.category = CATEGORY_OTHER_UNEDIT;
				break;
			case CATEGORY_EVENTS:
				album.category = CATEGORY_EVENTS_UNEDIT;
				break;
			case CATEGORY_GOINGOUT:
				album.category = CATEGORY_GOINGOUT_UNEDIT;
				break;
			case CATEGORY_ANNIVERSARY:
				album.category = CATEGORY_ANNIVERSARY_UNEDIT;
				break;
			case CATEGORY_WEDDING:
				album.category = CATEGORY_WEDDING_UNEDIT;
				break;
			case CATEGORY_BUSINESS_WORK:
				album.category = CATEGORY_BUSINESS_WORK_UNEDIT;
				break;
			case CATEGORY_MEAL:
				album.category = CATEGORY_MEAL_UNEDIT;
				break;
			case CATEGORY_SPORTS:
				album.category = CATEGORY_SPORTS_UNEDIT;
				break;
			case CATEGORY_BIRTHDAY:
				album.category = CATEGORY_BIRTHDAY_UNEDIT;
				break;
			case CATEGORY_PARTY:
				album.category = CATEGORY_PARTY_UNEDIT;
				break;
			case CATEGORY_TRAVEL:
				album.category = CATEGORY_TRAVEL_UNEDIT;
				break;
			case CATEGORY_FAMILY:
				album.category = CATEGORY_FAMILY_UNEDIT;
				break;
			case CATEGORY_ANIMAL:
				album.category = CATEGORY_ANIMAL_UNEDIT;
				break;
			case CATEGORY_HOBBY:
				album.category = CATEGORY_HOBBY_UNEDIT;
				break;
			case CATEGORY_FRIEND:
				album.category = CATEGORY_FRIEND_UNEDIT;
				break;
			case CATEGORY_LOVER:
				album.category = CATEGORY_LOVER_UNEDIT;
				break;
			case CATEGORY_MEMO:
				album.category = CATEGORY_MEMO_UNEDIT;
				break;
			case CATEGORY_ART:
				album.category = CATEGORY_ART_UNEDIT;
				break;
			case CATEGORY_BUILDING:
				album.category = CATEGORY_BUILDING_UNEDIT;
				break;
			case CATEGORY_MUSIC:
				album.category = CATEGORY_MUSIC_UNEDIT;
				break;
			case CATEGORY_SCENE:
				album.category = CATEGORY_SCENE_UNEDIT;
				break;
			case CATEGORY_SCHOOL:
				album.category = CATEGORY_SCHOOL_UNEDIT;
				break;
			default:
				break;
			}
		}

		// Stays null when no title matched.
		album.eventInfo = calendarInfo;
		return album;
	}

	public static final class CalendarInfo {
		private long dtstart, dtend;
		public String title;
		public CalendarInfo(long dtstart, long dtend, String title) {
			this.dtstart = dtstart;
			this.dtend = dtend;
			this.title = title;

			Time b = new Time();
			b.set(dtstart);
			Time e = new Time();
			e.set(dtend);
		}

		/**
		 * Lists the local-midnight millis of every day from the start day to the end day,
		 * inclusive. Example: a start at 10:00 on day D and an end at 09:00 on D+1 give begin D
		 * 00:00 and end D+1 23:59:59.999, so D and D+1 are returned. The do-while always returns
		 * at least the start day, even when dtend falls before dtstart.
		 */
		public Long[] getDays() {
			Calendar begin = Calendar.getInstance();
			begin.setTimeInMillis(dtstart);
			begin.set(Calendar.HOUR_OF_DAY, 0);
			begin.set(Calendar.MINUTE, 0);
			begin.set(Calendar.SECOND, 0);
			begin.set(Calendar.MILLISECOND, 0);

			Calendar end = Calendar.getInstance();
			end.setTimeInMillis(dtend);
			end.set(Calendar.HOUR_OF_DAY, 23);
			end.set(Calendar.MINUTE, 59);
			end.set(Calendar.SECOND, 59);
			end.set(Calendar.MILLISECOND, 999);

			ArrayList<Long> list = new ArrayList<Long>();
			do {
				list.add(begin.getTimeInMillis());
				// Adding a calendar day rather than 86,400,000 ms keeps each key on midnight
				// across daylight-saving changes.
				begin.add(Calendar.DAY_OF_MONTH, 1);
			} while (begin.before(end));

			return list.toArray(new Long[list.size()]);
		}

		@Override
		public String toString() {
			Time time = new Time();
			time.set(dtstart);
			// Prints the start time followed by the title.
			return time.format2445() + " " + title;
		}
	}

	/**
	 * Implemented by LocalCalendarAccessor and, through it, by GoogleCalendarAccessor. getEvents
	 * returns the events overlapping the range from begin to end.
	 */
	interface ICalendarAccessor {
		CalendarInfo[] getEvents(long begin, long end);
	}
}
