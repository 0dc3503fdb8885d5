/*
 * Selects albums whose date_base lies from yesterday's local midnight up to, but not including,
 * today's, and registers them under the previous-day category.
 */
package jp.quaretix.android.milarix.jsphoto.v6.remind;

import android.content.Context;

import java.util.Calendar;

import jp.quaretix.android.milarix.jsphoto.v6.define.Constants;

/**
 * 前日: the albums of the photos taken yesterday.
 */
public class PreviousDayRemindSearcher extends AbsRemindSearcher {

	@Override
	public boolean search(Context context) {
		Calendar today = getToday();
		Calendar yesterday = (Calendar) today.clone();
		// The subtraction crosses month boundaries, so on 1 March yesterday is the last day of
		// February.
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		return addReminds(context,
				findAlbums(context, "date_base >= ? AND date_base < ?",
						String.valueOf(yesterday.getTimeInMillis()),
						String.valueOf(today.getTimeInMillis())),
				Constants.REMIND_CATEGORY_PREVIOUSDAY);
	}
}
