/*
 * Reads an album's share history and share metadata, and tears down a share's local records.
 * getHistory returns the album's history newest first and marks the newest share's history as
 * read. deleteInfo first asks JsShareLib to delete a share this device owns whose expiry has not
 * passed, then removes the share's rows from photo_shares, share_histories, shared_users, shares
 * and tag_directories. For a share it does not own, it also deletes the parent tag when that tag
 * has no photos or other children left. Callers must close the cursors returned here.
 */
package jp.quaretix.android.milarix.jsphoto.v6.sql.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;

public class ShareDao extends BaseDao {

	/**
	 * 指定したアルバムに対する最新のサーバー履歴を取得します.
	 * 取得した履歴はフラグreadedが0の物の場合、フラグを1に更新します.
	 * @param context コンテキスト
	 * @param albumId アルバムID
	 * @return 取得結果
	 */
	public static final Cursor getHistory(Context context, long albumId) {
		SQLiteDatabase db = DBConnection.getInstance(context).getWritableDatabase();

		String where = new StringBuilder()
			.append("tag_id").append(" = ").append("?")
			.toString();
		String[] args = new String[] { String.valueOf(albumId) };
		String orderBy = new StringBuilder()
			.append("date_updated").append(" DESC ")
			.toString();
		Cursor cursor = db.query("v_share_histories", null, where, args, null, null, orderBy);
		
		// Only history rows sharing the first row's share_id are updated, and the cursor is
		// returned already moved to its first row. A null or empty result is returned without any
		// update.
		if (cursor != null && cursor.moveToFirst()) {
			//①カーソルの先頭のshareIdを取得
			long shareId = cursor.getLong(cursor.getColumnIndex("share_id"));
			//②shareIdが一致するshare_historiesのreadedを1に更新
			where = new StringBuilder()
				.append("share_id").append(" = ").append("?")
				.toString();
			args = new String[] { String.valueOf(shareId) };
			ContentValues values = new ContentValues();
			values.put("readed", 1);
			db.update("share_histories", values, where, args);
		}
		return cursor;
	}
	
	public static final Cursor getMetaByAlbumId(Context context, long albumId) {
		SQLiteDatabase db = DBConnection.getInstance(context).getReadableDatabase();
		
		StringBuilder where = new StringBuilder();
		where.append("tag_id").append(" = ").append("?");
		String[] args = new String[] { String.valueOf(albumId) };
		return db.query("v_shares", null, where.toString(), args, null, null, null);
	}
	
	/**
	 * Returns false without deleting any local row when the shares row is missing or the remote
	 * delete fails. With isTransaction true, every false return skips setTransactionSuccessful, so
	 * work already done, such as the photo_shares delete before the tag_directories lookup, is
	 * rolled back. Otherwise the caller's transaction decides.
	 */
	static boolean deleteInfo(Context baseContext, SQLiteDatabase db, boolean isTransaction,
			long tagId, long shareId) {
		
		if (isTransaction) {
			db.beginTransaction();
		}
		
		try {
			String[] columns =  new String[] { "is_self", "date_expired" };
			String where = new StringBuilder()
				.append("_id").append(" = ").append("?")
				.toString();
			String[] args = new String[] { String.valueOf(shareId) };
			Cursor cursor = db.query("shares", columns, where, args, null, null, null);
			
			if (cursor == null) {
				return false;
			}
			if (!cursor.moveToFirst()) {
				cursor.close();
				return false;
			}
			
			// An is_self value of 1 or more marks a share owned on this device.
			boolean isSelf = cursor.getInt(0) >= 1;
			long expireTime = cursor.getLong(1);
			cursor.close();
			
			// Equal times count as not expired; only a date_expired strictly before the current
			// time skips the remote call.
			if (isSelf && !(expireTime < System.currentTimeMillis())) {
				//リモートにも存在する場合はサービスを呼んで削除する
				//ログイン未完了の場合などは先へ進まずに戻す
				JsShareLib.confirmCertifyService(baseContext);
				// A failed remote delete aborts before any local row is removed.
				if (!JsShareLib.deleteAlbum(baseContext, shareId)) {
					return false;
				}
			}

			where = new StringBuilder()
				.append("share_id").append(" = ").append("?")
				.toString();
			args = new String[] { String.valueOf(shareId) };
			db.delete("photo_shares", where, args);

			if (!isSelf) {
				//削除対象が所有側(Self)でない場合はtag_directoriesからparent_idを取得し、
				//parentとして共有を作っていたアルバムに対するphoto_tagsを探して件数が0の場合、
				//子アルバムが存在しなければparentとして作成しているアルバム自体を削除する
				columns = new String[] { "parent_id" };
				where = new StringBuilder()
					.append("tag_id").append(" = ").append("?")
					.toString();
				args = new String[] { String.valueOf(tagId) };
				cursor = db.query("tag_directories", columns, where, args, null, null, null);
				
				if (cursor == null) {
					return false;
				}
				
				// The value -1 means tagId has no tag_directories row, which skips the parent
				// check.
				long parentTagId = -1;
				if (cursor.moveToFirst()) {
					parentTagId = cursor.getLong(0);
				}
				cursor.close();
				if (parentTagId != -1) {
					boolean isTagUsed = false;
					
					// Photos still tagged with the parent keep it.
					columns = new String[] { "COUNT(*)" };
					where = new StringBuilder()
						.append("tag_id").append(" = ").append("?")
						.toString();
					args = new String[] { String.valueOf(parentTagId) };
					cursor = db.query("photo_tags", columns, where, args, null, null, null);
					if (cursor != null) {
						if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
							isTagUsed = true;
						}
						cursor.close();
					}
					
					columns = new String[] { "COUNT(*)" };
					where = new StringBuilder()
						.append("parent_id").append(" = ").append("?")
						.append(" AND ")
						.append("tag_id").append(" != ").append("?")
						.toString();
					// tagId is excluded because its own tag_directories row is deleted only at the
					// end of this method.
					args = new String[] {
							String.valueOf(parentTagId),
							String.valueOf(tagId)
					};
					cursor = db.query("tag_directories", null, where, args, null, null, null);
					if (cursor != null) {
						if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
							isTagUsed = true;
						}
						cursor.close();
					}
					
					// The parent tag is deleted only when neither check set isTagUsed.
					if (!isTagUsed) {
						//子アルバムが存在しないので親アルバムごと削除
						where = new StringBuilder()
							.append("_id").append(" = ").append("?")
							.toString();
						args = new String[] { String.valueOf(parentTagId) };
						db.delete("tags", where, args);
					}
				}
			}
			
			//share_histories から削除
			where = new StringBuilder()
				.append("share_id").append(" = ").append("?")
				.toString();
			args = new String[] { String.valueOf(shareId) };
			db.delete("share_histories", where, args);

			//shared_users から削除
			where = new StringBuilder()
				.append("share_id").append(" = ").append("?")
				.toString();
			args = new String[] { String.valueOf(shareId) };
			db.delete("shared_users", where, args);

			//shares から削除
			where = new StringBuilder()
									.append("_id").append(" = ").append("?")
									.toString();
			args = new String[] { String.valueOf(shareId) };
			db.delete("shares", where, args);

			// tag_directories から削除
			where = new StringBuilder()
		                    .append("tag_id").append(" = ").append("?")
		                    .toString();
			args = new String[] { String.valueOf(tagId) };
			// This row is deleted last because parent_id was read from it above.
			db.delete("tag_directories", where, args);
			
			if (isTransaction) {
				db.setTransactionSuccessful();
			}

			return true;
		} finally {
			if (isTransaction) {
				db.endTransaction();
			}
		}
	}
}
