package jp.quaretix.android.milarix.jsphoto.v6.remind;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;

import jp.quaretix.android.milarix.jsphoto.v6.define.Constants;
import jp.quaretix.android.milarix.jsphoto.v6.logic.calendar.CalendarLogic;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;

/**
 * キーワード: the words of autoalbum_name_maps found in the titles of today's calendar events (a
 * birthday, a wedding, ...) are the keywords; earlier albums whose name holds one are reminded.
 */
public class KeywordRemindSearcher extends AbsRemindSearcher {

	@Override
	public boolean search(Context context) {
		Calendar today = getToday();
		String[] events = CalendarLogic.getEventNames(context, today);
		if (events == null || events.length == 0) {
			return false;
		}

		// The map words that occur in an event title are the keywords.
		LinkedHashSet<String> keywords = new LinkedHashSet<String>();
		SQLiteDatabase db = DBConnection.getInstance(context).getReadableDatabase();
		for (String event : events) {
			Cursor c = db.rawQuery("SELECT name FROM autoalbum_name_maps"
					+ " WHERE ? LIKE '%' || name || '%' ORDER BY priority ASC, _id ASC",
					new String[] { event });
			while (c.moveToNext()) {
				keywords.add(c.getString(0));
			}
			c.close();
		}
		if (keywords.isEmpty()) {
			return false;
		}

		StringBuilder selection = new StringBuilder("date_base < ? AND (");
		ArrayList<String> args = new ArrayList<String>();
		args.add(String.valueOf(today.getTimeInMillis()));
		for (String keyword : keywords) {
			if (args.size() > 1) {
				selection.append(" OR ");
			}
			selection.append("name LIKE ?");
			args.add("%" + keyword + "%");
		}
		selection.append(")");
		return addReminds(context,
				findAlbums(context, selection.toString(), args.toArray(new String[args.size()])),
				Constants.REMIND_CATEGORY_KEYWORD);
	}
}
