/*
 * Inserts photo rows and links them to an album, runs a directory query built from SQL kept in a
 * string resource, and marks an album's unread photos as read. create can wrap the insert and the
 * AlbumDao.appendFile link in its own transaction, and the Context overload always asks it to.
 * updateReaded finds unread rows through the v_photos view and sets readed to 1 in the photos
 * table, in batched updates that share a single transaction.
 */
package jp.quaretix.android.milarix.jsphoto.v6.sql.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.TimingLogger;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

public class MediaDao extends BaseDao {
	
	/**
	 * The id comes from the "_id" entry of values, not from insert's return value, so the caller
	 * must put it there. A missing id fails on unboxing and, like any other failure, yields -1.
	 * With isTransaction false the caller owns the transaction and this method neither commits nor
	 * rolls back.
	 */
	public static final long create(SQLiteDatabase db, boolean isTransaction,
			long tagId, ContentValues values) {
		if (isTransaction) {
			db.beginTransaction();
		}

		long newId = -1L;
		try {
			db.insert("photos", null, values);
			newId = values.getAsLong("_id");
			AlbumDao.appendFile(db, isTransaction, tagId, newId);

			if (isTransaction) {
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			Log.e(MediaDao.class.getSimpleName(), "create error", e);
			// Returning from catch skips setTransactionSuccessful, so endTransaction in finally
			// rolls back both the insert and the album link.
			return -1;
		} finally {
			if (isTransaction) {
				db.endTransaction();
			}
		}
		return newId;
	}

	public static final long create(Context context, long tagId,
			ContentValues values) {
		SQLiteDatabase db = DBConnection.getInstance(context)
				.getWritableDatabase();
		return create(db, true, tagId, values);
	}

	/**
	 * Returns an open cursor the caller must close, or null if loading or running the SQL fails.
	 * selection is spliced verbatim after WHERE, so its ? markers must match selectionArgs.
	 */
	public static final Cursor queryWithDirectory(Context context,
			String[] projection, String selection, String[] selectionArgs,
			String sortType) {
		SQLiteDatabase db = DBConnection.getInstance(context)
				.getReadableDatabase();

		Cursor cur = null;
		try {
			String sql = context.getString(R.string.mediadao_queryWithDirectory);
			if (TextUtils.isEmpty(selection)) {
				sql = sql.replace("%%WHERE%%", "");
			} else {
				sql = sql.replace("%%WHERE%%", "WHERE " + selection);
			}
			cur = db.rawQuery(sql, selectionArgs);
		} catch (Exception e) {
			Log.e("MediaDao", "sql error", e);
			return null;
		}
		return cur;
	}
	
	/**
	 * 指定したアルバムIDのphotoを可読状態にします.
	 * @param context コンテキスト.
	 * @param albumId アルバムID.
	 * @return 更新したレコード数.
	 */
	public static final int updateReaded(Context context, long albumId) {
		int result = 0;
		
		//初めに未読のレコードを探す
		TimingLogger log = new TimingLogger("JSPhoto", "update photo readed flag");
		SQLiteDatabase db = DBConnection.getInstance(context).getReadableDatabase();
		String where = new StringBuilder()
				.append("tag_id")
				.append(" = ")
				.append(albumId)
				.append(" AND ")
				.append("readed")
				.append(" = ")
				.append("0")
				.toString();
		Cursor c = db.query("v_photos", null, where, null, null, null, null);
		log.addSplit("get medias by albumId = " + albumId);
		
		// With no unread rows, no transaction is opened and 0 is returned after the timings are
		// logged.
		if (c == null || (c != null && c.getCount() == 0)) {
			if (c != null) {
				c.close();
			}
			log.addSplit("execute " + result + " items.");
			log.dumpToLog();
			return result;
		}
			
		db = DBConnection.getInstance(context).getReadableDatabase();
		
		if (c.moveToFirst()) {
			ContentValues values = new ContentValues();
			values.put("readed", 1);
			
			int count = 0;
			final int maxOperateCount = 500;
			final int photoCount = c.getCount();
			final int photoIdIdx = c.getColumnIndex("_id");
			// An OR-chain of ids is flushed once it holds executeCount ids. For example, 1200
			// unread rows give updates of 500, 500 and 200, while 3 rows give one update of 3.
			final int executeCount = Math.min(photoCount, maxOperateCount);
			StringBuilder updateWhere = new StringBuilder();
			
			db.beginTransaction();
			try {
				while (true) {
					try {
						String photoId = c.getString(photoIdIdx);
						if (count > 0) {
							updateWhere.append(" OR ");
						}
						updateWhere
							.append("_id")
							.append(" = ")
							.append(photoId);
						count++;

						// c.isLast() flushes the short final batch, and after each flush the
						// builder and counter start over.
						if (count > executeCount - 1 || c.isLast()) {
							result += db.update("photos", values, updateWhere.toString(), null);
							updateWhere = new StringBuilder();
							count = 0;
						}

						// Commit is marked only once the cursor is exhausted, so this is the
						// loop's only exit that keeps the updates.
						if (!c.moveToNext()) {
							db.setTransactionSuccessful();
							break;
						}
					} catch (Exception e) {
						// 失敗時はコミットせずに終了する
						Log.e(MediaDao.class.getSimpleName(), null, e);
						// Breaking without setTransactionSuccessful makes endTransaction roll back
						// every batch, so result is reset to 0.
						result = 0;
						break;
					} 
				}
			} finally {
				db.endTransaction();
			}
		}
		c.close();
		log.addSplit("execute " + result + " items.");
		log.dumpToLog();
		return result;
	}
}
