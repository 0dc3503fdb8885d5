/*
 * Manages reminders that point at albums. It adds, updates and deletes rows through the Reminder
 * content URI, copies recent ones into an ignore table, and picks reminders to list or notify.
 * Reads that need album columns joined in go straight to the database through DBConnection with
 * raw SQL, while the writes go through the ContentResolver. Most writes end with notifyChange on
 * the Reminder URI, so observers of that URI also hear about changes to the ignore table and to an
 * album's date_reminded.
 */
package jp.quaretix.android.milarix.jsphoto.v6.accessor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.google.common.base.Joiner;

import java.util.ArrayList;

import jp.quaretix.android.milarix.jsphoto.v6.define.Constants;
import jp.quaretix.android.milarix.jsphoto.v6.entity.Album;
import jp.quaretix.android.milarix.jsphoto.v6.entity.AlbumV7;
import jp.quaretix.android.milarix.jsphoto.v6.entity.Reminder;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

public class ReminderAccessor {
	private static final String TAG = ReminderAccessor.class.getSimpleName();
	
	/**
	 * リマインダーを登録する。
	 * 
	 * @param context コンテキスト
	 * @param albumId アルバムID
	 * @param category リマインド区分
	 * @param remindedDate リマインド日時
	 * @return 登録されたId
	 */
	public static long addRemind(Context context, long albumId, int category, long remindedDate) {

		
		ContentValues values = new ContentValues();
		
		values.put("album_id", albumId);
		values.put("remind_category", category);
		values.put("reminded_date", remindedDate);

		ContentResolver cr = context.getContentResolver();
		// The provider's returned URI ends in the new row id, which is parsed and returned; for
		// example, a URI ending in /42 returns 42.
		Uri uri = cr.insert(JsPhotoProvider.Reminder.CONTENT_URI_TABLE, values);
		String seg = uri.getLastPathSegment();

		// 変更通知
		cr.notifyChange(JsPhotoProvider.Reminder.CONTENT_URI_TABLE, null);
		
		return Long.valueOf(seg);
	}
	public static long updateRemind(Context context, long remindId, ContentValues values) {

		ContentResolver cr = context.getContentResolver();
		
		// Matches only the row whose _id is remindId; the result is the number of rows changed,
		// widened to long.
		int update = cr.update(JsPhotoProvider.Reminder.CONTENT_URI_TABLE, values, BaseColumns._ID + "=?", new String[] {String.valueOf(remindId)});
		
		// 変更通知
		cr.notifyChange(JsPhotoProvider.Reminder.CONTENT_URI_TABLE, null);
		
		return Long.valueOf(update);
	}

	public static void moveToIgnore(Context context, long from) {
		ContentResolver cr = context.getContentResolver();

		// 6日前以降のリマインダーを無視リストへ移す
		Cursor c = cr.query(
				JsPhotoProvider.Reminder.CONTENT_URI_TABLE, 
				null,
				"reminded_date" + ">=?", new String[]{ Long.toString(from - 518400000L) }, 
				null);
		ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
		if(c != null) {
			while(c.moveToNext()) {
				
				long remindedDate = c.getLong(c.getColumnIndex("reminded_date"));
				// Trace with from = T: a category-6 row dated T-2 days is copied, one dated T-12
				// hours is skipped, and a row of another category dated T-3 days is copied. Rows
				// older than T-6 days never reach this loop.
				if(c.getInt(c.getColumnIndex("remind_category")) == 6) {
					// 区分6は1日以上前のものだけを移す
					if(remindedDate <= from - 86400000L) {
						// Only album_id and reminded_date go into the ignore table; the category
						// and the reminder _id are dropped.
						ContentValues values = new ContentValues();
						values.put("album_id", c.getLong(c.getColumnIndex("album_id")));
						values.put("reminded_date", remindedDate);
						contentValues.add(values);
					}
				} else {
					ContentValues values2 = new ContentValues();
					values2.put("album_id", c.getLong(c.getColumnIndex("album_id")));
					values2.put("reminded_date", remindedDate);
					contentValues.add(values2);
				}
			}
			c.close();
			
			// Inserts run only after the cursor is closed, and this method leaves the reminder
			// rows themselves in place.
			for(ContentValues values : contentValues) {
				cr.insert(JsPhotoProvider.ReminderIgnore.CONTENT_URI_TABLE, values);
			}
			// The notification goes to the Reminder URI even though only the ignore table changed.
			cr.notifyChange(JsPhotoProvider.Reminder.CONTENT_URI_TABLE, null);
		}
		
	}
	
	public static ArrayList<Reminder> getRemindList(Context context, boolean randomOne) {
		SQLiteDatabase db = DBConnection.getInstance(context).getReadableDatabase();
		
		// With randomOne, one arbitrary row is returned; otherwise rows are sorted by category
		// rank and then by date_base.
		String order = "";
		if(randomOne) {
			order = "order by RANDOM() limit 1";
		} else {
			// Rank example: categories 1 and 2 keep ranks 1 and 2, 5 and 7 tie at rank 3, and any
			// other category, say 6, ranks 9; within a rank the oldest date_base comes first.
			order = 
					"order by " +
					"case remind_category " +
					" when 1 then 1 " +
					" when 2 then 2 " +
					" when 5 then 3" + 
					" when 7 then 3" +
					" else 9 " +
					"end " +
					" , date_base asc ";
		}
		String sql = 
				new StringBuilder()
				.append("select * from reminder_albums as r").append("\n")
				.append("left join v_tags as t").append("\n")
				.append("on r.album_id=t._id").append("\n")
				.append("where data IS NOT NULL ").append("\n")
				.append(order)
				.toString();
		// Runs on the readable database directly, so this read does not pass through the content
		// provider.
		Cursor c = db.rawQuery(sql, null);
		ArrayList<Reminder> reminds = new ArrayList<Reminder>();
		
		while(c.moveToNext()) {
			Reminder remind = new Reminder();
			// The reminder _id is read by position because both sides of the join carry an _id
			// column, which makes a lookup by name ambiguous.
			remind._id = c.getLong(0);
			remind.album_id = c.getLong(c.getColumnIndex("album_id"));
			remind.remind_category = c.getInt(c.getColumnIndex("remind_category"));
			remind.reminded_date = c.getLong(c.getColumnIndex("reminded_date"));
			
			Album album = new Album();
			
			album.id = remind.album_id;
			album.name = c.getString(c.getColumnIndex("name")); 
			album.priority = c.getInt(c.getColumnIndex("priority"));
			album.category = c.getInt(c.getColumnIndex("category"));
			album.data = c.getString(c.getColumnIndex("data"));
			album.dateBase = c.getLong(c.getColumnIndex("date_base"));
			album.dateAdded = c.getLong(c.getColumnIndex("date_added"));
			album.shareId = c.getLong(c.getColumnIndex("share_id"));
			album.place = c.getString(c.getColumnIndex("place"));
			remind.album = album;
			reminds.add(remind);
		}
		c.close();
		return reminds;
	}
	
	public static ArrayList<Reminder> getRemindForNotify(Context context) {
		
		ArrayList<Reminder> reminds = new ArrayList<Reminder>();
		
		// The allowed categories come from user settings: date and previous-day reminders go
		// together, and place reminders are separate. With both settings off, cats stays empty and
		// an empty list is returned without any query.
		ArrayList<Object> cats = new ArrayList<Object>();
		if(JsPhotoLib.isRemindedDateDating(context)) {
			// 日付のリマインド
			cats.add(Integer.valueOf(Constants.REMIND_CATEGORY_DATE));
			cats.add(Integer.valueOf(Constants.REMIND_CATEGORY_PREVIOUSDAY));
		}
		if(JsPhotoLib.isRemindedPlace(context)) {
			// 場所のリマインド
			cats.add(Integer.valueOf(Constants.REMIND_CATEGORY_PLACE));
		}
		
		if(cats.size() > 0) {
			// Joins the category values unquoted for the IN clause; for example, [1, 5] becomes
			// "1,5".
			String commaed = Joiner.on(",").join(cats);
			
			SQLiteDatabase db = DBConnection.getInstance(context).getReadableDatabase();
			
			// 既読のものを優先し、なければ未読のものから選ぶ
			Cursor c = db.rawQuery(
					new StringBuilder()
							.append("select * from reminder_albums as r").append("\n")
							.append("left join tags as t").append("\n")
							.append("on  r.album_id=t._id where readed=1 and remind_category IN (" + commaed + ") order by RANDOM() limit 1")
							.toString()
					, null);
			
			// The second query, for rows with readed 0 or NULL, runs only when the first query
			// found no row with readed=1.
			if(c.getCount() == 0) {
				c.close();
				c = db.rawQuery(new StringBuilder().append("select * from reminder_albums as r").append("\n").append("left join tags as t").append("\n").append("on r.album_id=t._id where (readed=0 or readed IS NULL) " + " and remind_category IN (" + commaed + ") order by RANDOM() limit 1").toString(), null);
			}
			// At most one reminder is returned, because both queries end with limit 1.
			if(c.moveToFirst()) {
				Reminder remind = new Reminder();
				// Column 0 is the reminder table's _id because reminder_albums comes first in the join.
				remind._id = c.getLong(0);
				remind.album_id = c.getLong(c.getColumnIndex("album_id"));
				remind.remind_category = c.getInt(c.getColumnIndex("remind_category"));
				remind.reminded_date = c.getLong(c.getColumnIndex("reminded_date"));
				
				Album album = new Album();
				
				album.id = remind.album_id;
				album.name = c.getString(c.getColumnIndex("name")); 
				album.priority = c.getInt(c.getColumnIndex("priority"));
				album.category = c.getInt(c.getColumnIndex("category"));
				album.data = c.getString(c.getColumnIndex("data"));
				album.dateBase = c.getLong(c.getColumnIndex("date_base"));
				album.dateAdded = c.getLong(c.getColumnIndex("date_added"));
				album.shareId = c.getLong(c.getColumnIndex("share_id"));
				album.place = c.getString(c.getColumnIndex("place"));
				
				remind.album = album;
				reminds.add(remind);
			}
			c.close();
		}
		return reminds;
	}
	
	/**
	 * アルバムのリマインダーを削除する
	 */
	public static int deleteRemind(Context context, long albumId) {
		ContentResolver cr = context.getContentResolver();
		
		StringBuilder where = new StringBuilder();
		where.append("album_id").append("=").append("?");
		// Deletes every reminder for the album and returns the count; unlike deleteReminder and
		// deleteReminderCategory, it sends no change notification.
		return cr.delete(JsPhotoProvider.Reminder.CONTENT_URI_TABLE, where.toString(), new String[]{ String.valueOf(albumId) });
	}
	
	
	
	public static void deleteReminder(Context context, long from) {
		ContentResolver cr = context.getContentResolver();
		// A reminder survives only if its category equals REMIND_CATEGORY_SAMPLE and it is dated
		// after from minus one day. With from = T, a SAMPLE row at T-2 hours stays, a SAMPLE row
		// at T-2 days goes, and any other category goes regardless of date.
		StringBuilder where = new StringBuilder();
		
		where.append("remind_category").append("!=?");
		where.append(" or ");
		where.append("(").append("reminded_date").append("<=").append((from - 86400000L)).append(")");
		
		// 区分6以外と、1日以上前のものは除かれる
		cr.delete(
				JsPhotoProvider.Reminder.CONTENT_URI_TABLE, 
				where.toString(), 
				new String[]{ 
					String.valueOf(Constants.REMIND_CATEGORY_SAMPLE)
				});

		// 30日以上の状態のものは除かれる。
		cr.delete(
				JsPhotoProvider.ReminderIgnore.CONTENT_URI_TABLE,
				"reminded_date" + "<?", 
				new String[]{ Long.toString(from - 2592000000L) });
		
		// One notification on the Reminder URI covers both deletions.
		cr.notifyChange(JsPhotoProvider.Reminder.CONTENT_URI_TABLE, null);
	}
	
	/**
	 * カテゴリ区分削除
	 * @param context コンテキスト
	 * @param category カテゴリ
	 */
	public static void deleteReminderCategory(Context context, int category) {
		ContentResolver cr = context.getContentResolver();
		// Removes every reminder of the given category regardless of its date, then notifies
		// observers.
		cr.delete(
				JsPhotoProvider.Reminder.CONTENT_URI_TABLE, 
				"remind_category" + "=?", 
				new String[]{ Integer.toString(category) });
		
		cr.notifyChange(JsPhotoProvider.Reminder.CONTENT_URI_TABLE, null);
	}
	
	/**
	 * 写真パスのリストから、それらが属するタグIDを取得する。
	 * 
	 * @param context　コンテキスト
	 * @param photoList　写真パスのリスト
	 * @return タグIDのリスト。該当なしの場合はnull
	 */
	public static ArrayList<Long> getTagID(Context context, ArrayList<String> photoList) {

		String photoData = "";
		// Each path is quoted and its inner single quotes are doubled to form an SQL string
		// literal; for example, it's.jpg becomes 'it''s.jpg'.
		for(String rec : photoList) {
			if (photoData.length() > 0) {
				photoData = photoData + ",";
			}
			photoData = photoData + "'" + String.valueOf(rec).replace("'", "''") + "'";
		}
		if (photoData.length() == 0) {
		}

		ArrayList<Long> result = new ArrayList<Long>();

		SQLiteDatabase db = DBConnection.getInstance(context).getReadableDatabase();
		Cursor c = null;
		try {
			c = db.rawQuery(
					new StringBuilder()
					.append("select * from photos as ph inner join photo_tags as pt").append("\n")
							.append("on  ph._id = pt.photo_id").append("\n")	
							.append("where data in ("+ photoData +") order by pt.tag_id").append("\n")
							.toString()
						, null);
			
			// Returns null rather than an empty list when no photo matches.
			if (c.getCount() == 0) {
				return null;
			}

			long tmpID = 0;
			// Rows arrive sorted by tag_id, so comparing each id with the previous one keeps each
			// tag once; for example, tag ids 3, 3, 5 yield [3, 5].
			while (c.moveToNext()) {
				if(tmpID != c.getLong(c.getColumnIndex("tag_id"))) {
					tmpID = c.getLong(c.getColumnIndex("tag_id"));
					result.add(tmpID);
				}
			}
			return result;
		} catch (Exception e) {
			// 例外時はそれまでの結果を返す
		} finally {
			if(c != null) c.close();
		}
		return result;

	}

	/**
	 * アルバムIDのリストからアルバムを取得する。
	 * 
	 * @param context　コンテキスト
	 * @param albumIDs　アルバムIDのリスト
	 * @return アルバムのリスト。該当なしの場合はnull
	 */
	public static ArrayList<AlbumV7> getAlbumsV7(Context context, ArrayList<Long> albumIDs) {

		String albumData = "";
		// The ids are joined unquoted; for example, [4, 9] gives "4,9".
		for(Long rec : albumIDs) {
			if (albumData.length() > 0) {
				albumData = albumData + ",";
			}
			albumData = albumData + rec;
		}
		if (albumData.length() == 0) {
		}

		ArrayList<AlbumV7> result = new ArrayList<AlbumV7>();

		SQLiteDatabase db = DBConnection.getInstance(context).getReadableDatabase();
		Cursor c = null;
		try {
			c = db.rawQuery(
					new StringBuilder()
					.append("select * from tags ").append("\n")
					.append("where _id in ("+ albumData +") order by _id").append("\n")
					.toString()
						, null);
			
			// Returns null when no tags row matches; otherwise the list follows _id order.
			if (c.getCount() == 0) {
				return null;
			}

			while (c.moveToNext()) {
				AlbumV7 tmpAlbum = new AlbumV7();
				tmpAlbum.id = c.getLong(c.getColumnIndex(BaseColumns._ID));
				tmpAlbum.name = c.getString(c.getColumnIndex("name"));
				tmpAlbum.priority = c.getInt(c.getColumnIndex("priority"));
				tmpAlbum.category = c.getInt(c.getColumnIndex("category"));
				tmpAlbum.data = c.getString(c.getColumnIndex("data"));
				tmpAlbum.dateBase = c.getLong(c.getColumnIndex("date_base"));
				tmpAlbum.dateAdded = c.getLong(c.getColumnIndex("date_added"));
				tmpAlbum.shareId = c.getLong(c.getColumnIndex("share_id"));
				tmpAlbum.media_flag = c.getLong(c.getColumnIndex("media_flag"));
				tmpAlbum._count = c.getLong(c.getColumnIndex("_count"));
				tmpAlbum.readed = c.getLong(c.getColumnIndex("readed"));
				tmpAlbum.cloud_id = c.getString(c.getColumnIndex("cloud_id"));
				tmpAlbum.date_updated = c.getLong(c.getColumnIndex("date_updated"));
				tmpAlbum.child_count = c.getLong(c.getColumnIndex("child_count"));
				tmpAlbum.date_photo_min = c.getLong(c.getColumnIndex("date_photo_min"));
				tmpAlbum.date_photo_max = c.getLong(c.getColumnIndex("date_photo_max"));
				tmpAlbum.place = c.getString(c.getColumnIndex("place"));
				tmpAlbum.date_shown = c.getLong(c.getColumnIndex("date_shown"));
				tmpAlbum.date_reminded = c.getLong(c.getColumnIndex("date_reminded"));
				// forgetting_rate is not read from the row; every album gets 0.0.
				tmpAlbum.forgetting_rate = 0.0F;
				result.add(tmpAlbum);
			}
			return result;
		} catch (Exception e) {
			// 例外時はそれまでの結果を返す
		} finally {
			if(c != null) c.close();
		}
		return result;

	}
	
	/**
	 * アルバムのリマインド日時を更新する
	 * 
	 * @param context コンテキスト
	 * @param albumId アルバムID
	 * @param date リマインド日時
	 * 
	 */
	public static void updateAlbum_DateReminded(Context context, long albumId, long date) {

		// Writes date_reminded on the album's row through the Album URI but notifies the Reminder
		// URI, so reminder observers refresh after an album is marked as reminded.
		ContentResolver cr = context.getContentResolver();
		ContentValues albumValues = new ContentValues();
		albumValues.put("date_reminded", date);
		cr.update(
				JsPhotoProvider.Album.CONTENT_URI_TABLE,
				albumValues, 
				BaseColumns._ID + "=?",
				new String[]{ String.valueOf(albumId) });
		
		
		// 変更通知
		cr.notifyChange(JsPhotoProvider.Reminder.CONTENT_URI_TABLE, null);
	}
	
}
