/*
 * Looks up, inserts and updates the memo attached to a photo, keyed by the photo's id. Reading
 * checks two sources in order. Memos of cloud media (Picasa or Facebook photos and videos) come
 * from the media row's summary column, and every other photo falls back to the photo memos table.
 * Inserts and updates only touch the photo memos table.
 */
package jp.quaretix.android.milarix.jsphoto.v6.accessor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import jp.quaretix.android.milarix.jsphoto.v6.entity.PhotoMemos;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

/**
 * 写真メモにアクセスするアクセッサ
 *
 */
public class PhotoMemosAccessor  {

	/**
	 * Photo.IdからPhotoMemosを取得する。
	 * Photo.IdがnullあるいはPhotoMemoの登録がない場合はnullを返す。
	 * 
	 * @param context コンテキスト
	 * @param photoId Photo.Id
	 * @return PhotoMemos
	 */
	public static PhotoMemos getPhotoMemos(Context context, Long photoId) {
		PhotoMemos pm = null;
		
		if (photoId != null) {
			ContentResolver cr = context.getContentResolver();
			Cursor c = null;
		
			// メディア側にメモ(summary)を持つ場合
			c = cr.query(
					JsPhotoProvider.Media.CONTENT_URI_TABLE,
					null,
					BaseColumns._ID + "=?",
					new String[] {photoId.toString()},
					null);
			if (c != null) {
				// The cursor is moved before the count is checked; with no row, getCount is 0 and
				// nothing is read.
				c.moveToNext();
				
				if (c.getCount() > 0) {
					int mediaFlag = c.getInt(c.getColumnIndex("media_flag"));
					
					// Only the four cloud media flags return here; any other flag closes this
					// cursor and goes on to the photo memos table, so a cloud item never consults
					// that table.
					switch (mediaFlag) {
					case DBParams.MEDIAFLAG_PICASA_PHOTO:
					case DBParams.MEDIAFLAG_PICASA_VIDEO:
					case DBParams.MEDIAFLAG_FACEBOOK_PHOTO:
					case DBParams.MEDIAFLAG_FACEBOOK_VIDEO:
						pm = new PhotoMemos();
						// This memo has no _id of its own because it is read from the media row,
						// not from a memo row.
						pm.photoId = photoId;
						pm.memo = c.getString(c.getColumnIndex("summary"));
						c.close();
						return pm;
					default:
						break;
					}
				}
				c.close();
			}
			// 標準的な写真メモを検索
			c = cr.query(
					JsPhotoProvider.PhotoMemos.CONTENT_URI_TABLE,
					null,
					"photo_id=?",
					new String[] {photoId.toString()},
					null);
			if (c != null) {
				if (c.getCount() == 0) {
					// 0件の場合の処理
					c.close();
				} else {
					PhotoMemos _pm = null;
					// If several memo rows share the photo id, only the first one is used.
					if (c.moveToNext()) {
						_pm = new PhotoMemos();
						_pm._id = c.getLong(c.getColumnIndex("_id"));
						_pm.photoId = c.getLong(c.getColumnIndex("photo_id"));
						_pm.memo = c.getString(c.getColumnIndex("memo"));
					}
					c.close();
					pm = _pm;
				}
			}
		}
		return pm;
	}
	/**
	 * PhotoMemosを1件登録する。
	 */
	public static Long insertPhotoMemos(Context context, Long photoId, String memo) {
		Long id = null;
		if (photoId != null && memo != null) {
			ContentValues values = new ContentValues();
			values.put("photo_id", photoId);
			values.put("memo", memo);

			ContentResolver cr = context.getContentResolver();
			Uri uri = cr.insert(JsPhotoProvider.PhotoMemos.CONTENT_URI_TABLE, values);
			// Parses the new row id from the last segment of the URI the provider returns; for
			// example, a URI ending in /15 gives 15. Nothing is inserted and null is returned when
			// photoId or memo is null.
			id = Long.valueOf(uri.getLastPathSegment());
		}
		return id;
	}
	/**
	 * PhotoMemosを1件更新する。
	 */
	public static Integer updatePhotoMemos(Context context, Long photoId, ContentValues values) {
		Integer update = null;
		if (photoId != null) {
			ContentResolver cr = context.getContentResolver();
			// Applies the caller's values to every memo row for this photo id and returns the row
			// count; returns null without calling the provider when photoId is null.
			update = Integer.valueOf(cr.update(JsPhotoProvider.PhotoMemos.CONTENT_URI_TABLE, values,
					"photo_id=?", new String[] { photoId.toString() }));
		}
		return update;
	}
}
