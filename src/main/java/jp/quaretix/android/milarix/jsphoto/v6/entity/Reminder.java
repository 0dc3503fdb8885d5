/*
 * Reminder for an album, with its date, category and album object.
 */
package jp.quaretix.android.milarix.jsphoto.v6.entity;

/**
 * リマインダーのエンティティ
 *
 */
public class Reminder {
	public long _id;
	public long album_id;
	public long reminded_date;
	public int remind_category;

	public Album album;
}
