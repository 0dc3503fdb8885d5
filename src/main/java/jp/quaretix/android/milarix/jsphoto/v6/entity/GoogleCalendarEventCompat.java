/*
 * Wraps a Google Calendar API Event to read its id, its title, and its start and end as epoch
 * milliseconds, and to turn it into ContentValues. Start and end come either from an all-day date
 * shifted by the raw offset of a time zone, or from a full date-time used as is. A missing value
 * raises NoSuchFieldException, which toContentValues turns into IllegalArgumentException. The
 * nested comparator sorts events by the same start value.
 */
package jp.quaretix.android.milarix.jsphoto.v6.entity;

import android.content.ContentValues;
import android.text.TextUtils;
import android.text.format.Time;

import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventDateTime;

import java.util.Comparator;
import java.util.TimeZone;

/**
 * Googleカレンダーのイベントのラッパー.
 */
public class GoogleCalendarEventCompat {

	/**
	 * Field list for partial API responses.
	 */
	public static final String FIELDS =
		"id,summary,start,end,created,updated,timeZone";
	/**
	 * Wraps the field list for list responses, giving
	 * items(id,summary,start,end,created,updated,timeZone).
	 */
	public static final String FEED_FIELDS =
		"items(" + FIELDS + ")";

	/**
	 * 開始日順に並べる比較器.
	 */
	public static class EventComparator implements Comparator<Event> {
		@Override
		public int compare(Event lhs, Event rhs) {
			// Both events are wrapped with the default time zone, so all-day starts are shifted by
			// that zone and not by the calendar's. If either start is missing, the exception is
			// swallowed and 0 is returned, so such an event compares equal to every other event.
			GoogleCalendarEventCompat l =
				new GoogleCalendarEventCompat(lhs);
			GoogleCalendarEventCompat r =
				new GoogleCalendarEventCompat(rhs);
			int result = 0;
			try {
				long lStart = l.getStart();
				long rStart = r.getStart();
				result = (lStart > rStart ? 1 : (lStart != rStart ? -1 : 0));
			} catch (NoSuchFieldException e) {}
			return result;
		}
	}
	/**
	 * The comparator keeps no state, so this one instance can be shared.
	 */
	public static final Comparator<Event> COMPARATOR =
		new EventComparator();

	private Event mEvent;
	private TimeZone mDefaultTimezone;

	/**
	 * コンストラクタ.
	 * @param calendar カレンダー
	 * @param event イベント
	 * @throws IllegalArgumentException 入力エントリが不正な場合
	 */
	public GoogleCalendarEventCompat(CalendarListEntry calendar, Event event)
		throws IllegalArgumentException {
		if (event == null) throw new IllegalArgumentException();
		mEvent = event;
		// calendar must be non-null; its time zone is used for dates that carry no time zone of
		// their own, and an id that TimeZone does not recognize gives GMT.
		mDefaultTimezone = TimeZone.getTimeZone(calendar.getTimeZone());
	}

	/**
	 * コンストラクタ.
	 * @param event イベント
	 * @throws IllegalArgumentException 入力エントリが不正な場合
	 */
	public GoogleCalendarEventCompat(Event event)
		throws IllegalArgumentException {
		if (event == null) throw new IllegalArgumentException();
		mEvent = event;
		mDefaultTimezone = TimeZone.getDefault();
	}

	/**
	 * イベントID.
	 * @return ID
	 */
	public String getId() {
		return mEvent.getId();
	}

	/**
	 * イベントタイトル.
	 * @return タイトル
	 */
	public String getTitle() {
		return mEvent.getSummary();
	}

	/**
	 * イベント開始日.
	 * @return 開始日
	 * @throws NoSuchFieldException 開始日が存在ない場合
	 */
	public long getStart() throws NoSuchFieldException {
		EventDateTime startObj = mEvent.getStart();
		if (startObj != null) {
			String timeZone = startObj.getTimeZone();
			TimeZone tz = (!TextUtils.isEmpty(timeZone) ?
					TimeZone.getTimeZone(timeZone) : mDefaultTimezone);
			// getRawOffset ignores daylight saving. Example: with a raw offset of +32,400,000 ms,
			// an all-day value is reduced by 32,400,000; with -18,000,000 it is raised by
			// 18,000,000.
			int offset = -(tz.getRawOffset());
			DateTime date = startObj.getDate();
			if (date != null) {
				// 終日イベントの場合、TimeZoneのオフセット分ずらさないとおかしくなる
				return date.getValue() + offset;
			} else {
				DateTime dateTime = startObj.getDateTime();
				if (dateTime != null) {
					// RFC3339形式でちゃんと日付が取得できる場合にはそのまま
					return dateTime.getValue();
				}
			}
		}
		throw new NoSuchFieldException();
	}

	/**
	 * イベント終了日.
	 * @return 終了日
	 * @throws NoSuchFieldException 終了日が存在ない場合
	 */
	public long getEnd() throws NoSuchFieldException {
		EventDateTime endObj = mEvent.getEnd();
		if (endObj != null) {
			String timeZone = endObj.getTimeZone();
			TimeZone tz = (!TextUtils.isEmpty(timeZone) ?
					TimeZone.getTimeZone(timeZone) : mDefaultTimezone);
			int offset = -(tz.getRawOffset());
			DateTime date = endObj.getDate();
			// The extra -1 puts an all-day end one millisecond before the shifted boundary; for
			// example, value V with offset 0 gives V - 1.
			if (date != null) {
				// 終日イベントの場合、TimeZoneのオフセット分ずらさないとおかしくなる
				return date.getValue() + offset - 1;
			} else {
				DateTime dateTime = endObj.getDateTime();
				if (dateTime != null) {
					// RFC3339形式でちゃんと日付が取得できる場合にはそのまま
					return dateTime.getValue();
				}
			}
		}
		throw new NoSuchFieldException();
	}

	/**
	 * ContentValuesへ変換.
	 * @return コンテントバリュ
	 * @throws IllegalArgumentException 入力エントリが不正な場合
	 */
	public ContentValues toContentValues() throws IllegalArgumentException {
		ContentValues values = new ContentValues();
		// EventIDは読み込み成功しなければそれ以降の処理はしない
		String id = getId();
		// The id is checked first, so an event without one fails before title, start or end are
		// read; a missing title is simply left out, but a missing start or end fails the whole
		// conversion.
		if (!TextUtils.isEmpty(id)) {
			values.put("event_id", id);
		} else {
			throw new IllegalArgumentException();
		}
		String title = getTitle();
		if (!TextUtils.isEmpty(title)) {
			values.put("title", title);
		}
		try {
			long start = getStart();
			values.put("date_started", start);
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException();
		}
		try {
			long end = getEnd();
			values.put("date_ended", end);
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException();
		}
		return values;
	}

	@Override
	public String toString() {
		// Time is set from epoch milliseconds and formatted in its default time zone; a missing
		// start or end prints as "no such field" and does not throw.
		final String dateFormat = "%Y-%m-%d";
		String datetimeFormat = dateFormat + " %H:%M:%S";
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("id:" + getId());
		sb.append("\t start:");
		try {
			Time start = new Time();
			start.set(getStart());
			sb.append(start.format(datetimeFormat));
		} catch (NoSuchFieldException e) {
			sb.append("no such field");
		}
		sb.append("\t end:");
		try {
			Time end = new Time();
			end.set(getEnd());
			sb.append(end.format(datetimeFormat));
		} catch (NoSuchFieldException e) {
			sb.append("no such field");
		}
		sb.append("\t title:" + getTitle());
		sb.append("]");
		return sb.toString();
	}

}
