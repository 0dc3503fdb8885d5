package jp.quaretix.android.milarix.jsphoto.v6.remind;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import jp.quaretix.android.milarix.jsphoto.v6.accessor.ReminderAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.entity.AlbumV7;
import jp.quaretix.android.milarix.jsphoto.v6.entity.Reminder;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

/**
 * Shared part of the searchers: the albums a reminder may point to, and the registration that
 * leaves out albums already reminded or put on the ignore list.
 */
abstract class AbsRemindSearcher implements IRemindSearcher {

	/**
	 * The albums shown in the album list (with photos, not a system album, and an automatic date
	 * album only from 5 files on) that also match the given selection.
	 */
	static ArrayList<AlbumV7> findAlbums(Context context, String selection, String... selectionArgs) {
		StringBuilder where = new StringBuilder()
				.append("_count > 0")
				.append(" AND priority > ?")
				.append(" AND (priority != ? OR _count >= ?)")
				.append(" AND (").append(selection).append(")");
		ArrayList<String> args = new ArrayList<String>(Arrays.asList(
				String.valueOf(DBParams.PRIORITY_ALL), String.valueOf(DBParams.PRIORITY_UNEDIT), String.valueOf(5)));
		args.addAll(Arrays.asList(selectionArgs));

		ArrayList<Long> ids = new ArrayList<Long>();
		Cursor c = context.getContentResolver().query(JsPhotoProvider.Album.CONTENT_URI_TABLE,
				new String[] { "_id" }, where.toString(), args.toArray(new String[args.size()]), null);
		if (c != null) {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
			c.close();
		}
		if (ids.isEmpty()) {
			return new ArrayList<AlbumV7>();
		}
		ArrayList<AlbumV7> albums = ReminderAccessor.getAlbumsV7(context, ids);
		return albums != null ? albums : new ArrayList<AlbumV7>();
	}

	/**
	 * Registers a reminder of the category, dated now, for each album that has no reminder yet and
	 * is not on the ignore list.
	 * @return true if at least one reminder was registered
	 */
	static boolean addReminds(Context context, List<AlbumV7> albums, int category) {
		HashSet<Long> skip = new HashSet<Long>();
		for (Reminder reminder : ReminderAccessor.getRemindList(context, false)) {
			skip.add(reminder.album_id);
		}
		Cursor c = context.getContentResolver().query(JsPhotoProvider.ReminderIgnore.CONTENT_URI_TABLE,
				new String[] { "album_id" }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				skip.add(c.getLong(0));
			}
			c.close();
		}

		boolean added = false;
		long now = System.currentTimeMillis();
		for (AlbumV7 album : albums) {
			if (skip.add(album.id)) {
				ReminderAccessor.addRemind(context, album.id, category, now);
				added = true;
			}
		}
		return added;
	}

	/**
	 * Local midnight of today.
	 */
	static Calendar getToday() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return today;
	}
}
