/*
 * Album record extended with counters, timestamps and cloud fields; fromCursor copies the first
 * row of a cursor into a new instance.
 */
package jp.quaretix.android.milarix.jsphoto.v6.entity;

import android.database.Cursor;

/**
 * アルバムエンティティ.
 */
public class AlbumV7 extends Album {

	public long media_flag;
	public String cloud_id;
	public long date_updated;
	public long _count;
	public long readed;
	public long date_shown;
	public long date_reminded;
	public long child_count;
	public long date_photo_min;
	public long date_photo_max;
	public String place;

	/**
	 * fromCursor does not set this field, so it stays 0 unless a caller assigns it.
	 */
	public float forgetting_rate;

	/**
	 * カーソルの先頭行からエンティティを生成する.
	 * @param c カーソル
	 * @return アルバムエンティティ、行がなければnull
	 */
	public static AlbumV7 fromCursor(Cursor c) {
		AlbumV7 newAlbum = null;
		// Moves the cursor to its first row, so any earlier position is lost and later rows are
		// ignored; a null or empty cursor gives null rather than an empty album.
		if (c != null && c.moveToFirst()) {
			newAlbum = new AlbumV7();
			newAlbum.id = c.getLong(c.getColumnIndex("_id"));
			newAlbum.name = c.getString(c.getColumnIndex("name"));
			// priority, category, dateBase and shareId are filled from primitive reads, so they
			// are never null after this method, unlike on a fresh Album; dateBaseEnd and eventInfo
			// are not read.
			newAlbum.priority = c.getInt(c.getColumnIndex("priority"));
			newAlbum.category = c.getInt(c.getColumnIndex("category"));
			newAlbum.data = c.getString(c.getColumnIndex("data"));
			newAlbum.dateBase = c.getLong(c.getColumnIndex("date_base"));
			newAlbum.dateAdded = c.getLong(c.getColumnIndex("date_added"));
			newAlbum.shareId = c.getLong(c.getColumnIndex("share_id"));
			newAlbum.place = c.getString(c.getColumnIndex("place"));
			newAlbum.media_flag = c.getLong(c.getColumnIndex("media_flag"));
			newAlbum._count = c.getLong(c.getColumnIndex("_count"));
			newAlbum.readed = c.getLong(c.getColumnIndex("readed"));
			newAlbum.cloud_id = c.getString(c.getColumnIndex("cloud_id"));
			newAlbum.date_updated = c.getLong(c.getColumnIndex("date_updated"));
			newAlbum.child_count = c.getLong(c.getColumnIndex("child_count"));
			newAlbum.date_photo_min = c.getLong(c.getColumnIndex("date_photo_min"));
			newAlbum.date_photo_max = c.getLong(c.getColumnIndex("date_photo_max"));
			newAlbum.place = c.getString(c.getColumnIndex("place"));
			newAlbum.date_shown = c.getLong(c.getColumnIndex("date_shown"));
			newAlbum.date_reminded = c.getLong(c.getColumnIndex("date_reminded"));
		}
		return newAlbum;
	}

}
