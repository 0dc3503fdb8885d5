/*
 * The query keeps only albums dated before today's local midnight, and the loop then compares
 * calendar fields in the default time zone. Matches are registered under the date category.
 */
package jp.quaretix.android.milarix.jsphoto.v6.remind;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;

import jp.quaretix.android.milarix.jsphoto.v6.define.Constants;
import jp.quaretix.android.milarix.jsphoto.v6.entity.AlbumV7;

/**
 * 同日同月の出来事: albums dated on today's month and day in an earlier year.
 */
public class DateRemindSearcher extends AbsRemindSearcher {

	@Override
	public boolean search(Context context) {
		Calendar today = getToday();
		ArrayList<AlbumV7> found = new ArrayList<AlbumV7>();
		// SQL narrows the albums by timestamp only, because date_base is stored in milliseconds
		// and has no month or day column to match on.
		for (AlbumV7 album : findAlbums(context, "date_base < ?",
				String.valueOf(today.getTimeInMillis()))) {
			Calendar date = Calendar.getInstance();
			date.setTimeInMillis(album.dateBase);
			// For example, on 5 March 2024 an album from 5 March 2021 matches. An album dated 29
			// February matches only when today is 29 February.
			if (date.get(Calendar.YEAR) < today.get(Calendar.YEAR)
					&& date.get(Calendar.MONTH) == today.get(Calendar.MONTH)
					&& date.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
				found.add(album);
			}
		}
		return addReminds(context, found, Constants.REMIND_CATEGORY_DATE);
	}
}
