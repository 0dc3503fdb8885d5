/*
 * Moves selected photos out of one album into the album that shares its date_base and has priority
 * -1, then marks every photo of that target album unread. All reads and updates run in one
 * transaction. The target's metadata is refreshed through AlbumDao after commit, and the returned
 * URI always names the source album. whereVal maps photo ids to Boolean flags; only ids flagged
 * false are moved, in OR-chained batches of bound parameters.
 */
package jp.quaretix.android.milarix.jsphoto.v6.sql.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public class PhotoTagDao implements DBParams {

	/**
	 * If the source tag is missing, its date_base is negative, or no priority -1 tag exists, newId
	 * stays -1. The transaction then commits with nothing changed and no refresh runs.
	 */
	public static final Uri update(Context context, long tagId, ContentValues whereVal) {
		//移動後のアルバムIDを取得
		SQLiteDatabase db = DBConnection.getInstance(context).getWritableDatabase();
		long oldId = tagId;
		long newId = -1;
		db.beginTransaction();
		try {
			StringBuilder whereBuild = new StringBuilder();
			whereBuild.append("_id").append(" = ").append(oldId);
			Cursor cur = db.query("tags", new String[] { "date_base" },
					whereBuild.toString(), null, null, null, null);
			if (cur != null) {
				long dateBase = -1;
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					dateBase = cur.getLong(0);
				}
				cur.close();

				if (dateBase > -1) {
					whereBuild = new StringBuilder();
					whereBuild.append("date_base")
							.append(" = ").append(dateBase)
							.append(" AND ").append("priority")
							.append(" = ").append(-1);
					cur = db.query("tags", new String[] { "_id" },
							whereBuild.toString(), null, null, null, null);
					// If several tags share the date_base with priority -1, the first row returned
					// becomes the target.
					if (cur != null && cur.moveToFirst()) {
						newId = cur.getLong(0);
					}
					cur.close();
				}
			}
			
			if (newId != -1) {
				ContentValues updateVal = new ContentValues();
				updateVal.put("tag_id", newId);
				int count = 0;
				final int maxOperateCount = 500;
				// The limit counts all entries, true ones included, while count tracks only false
				// ones. For example, entries false, true, false give executeCount 3; count stops
				// at 2, so the single update with two ids is sent when the iterator runs out.
				final int executeCount = Math.min(whereVal.valueSet().size(), maxOperateCount);
				Iterator<Map.Entry<String, Object>> iterator = whereVal.valueSet().iterator();
				whereBuild = new StringBuilder();
				whereBuild.append("tag_id").append(" = ").append(tagId);
				whereBuild.append(" AND ").append("(");
				ArrayList<String> args = new ArrayList<String>();
				while (iterator.hasNext()) {
					Map.Entry<String, Object> entry = iterator.next();
					// Each value must be a non-null Boolean. Anything else throws, leaving the
					// transaction uncommitted so every move is rolled back.
					boolean isContain = (Boolean)entry.getValue();
					if (!isContain) {
						if (count > 0) {
							whereBuild.append(" OR ");
						}
						whereBuild.append("photo_id")
								.append(" = ").append("?");
						args.add(entry.getKey().toString());
						count++;
					}
					if (count > executeCount - 1 || !iterator.hasNext()) {
						// An empty args list means the group holds no ids, so no update is sent
						// and the open parenthesis stays for the next id.
						if (args.size() > 0) {
							whereBuild.append(")");
							db.update("photo_tags", updateVal, whereBuild.toString(), 
									args.toArray(new String[args.size()]));
							whereBuild = new StringBuilder();
							whereBuild.append("tag_id").append(" = ").append(tagId);
							whereBuild.append(" AND ").append("(");
							args = new ArrayList<String>();
							count = 0;
						}
					}
				}
				
				whereBuild = new StringBuilder();
				whereBuild.append("tag_id").append(" = ").append("?");
				// Grouping by photo_id returns each photo of the target album once, including the
				// ones just moved in, and each of them gets readed reset to 0.
				cur = db.query("photo_tags",
						new String[] { "photo_id" }, whereBuild.toString(),
						new String[] { String.valueOf(newId) }, "photo_id",
						null, null);
				
				if (cur != null) {
					if (cur.moveToFirst()) {
						count = 0;
						final int updateCount = cur.getCount();
						final int count2 = Math.min(updateCount, maxOperateCount);
						StringBuilder updateWhere = new StringBuilder();
						do {
							if (count > 0) {
								updateWhere.append(" OR ");
							}
							updateWhere
								.append("_id")
								.append(" = ").append(cur.getString(0));
							count++;
							if (count > count2 - 1 || !iterator.hasNext()) {
								ContentValues cv = new ContentValues();
								cv.put("readed", 0);
								db.update("photos", cv, updateWhere.toString(), null);
								updateWhere = new StringBuilder();
								count = 0;
							}
						} while (cur.moveToNext());
					}
					cur.close();
				}
			}
			
			// This is reached whether or not a target was found, so a move that finds no target
			// still commits.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		if (newId != -1) {
			// This runs after endTransaction, outside this method's transaction, and only when a
			// target exists.
			AlbumDao.refleshMetaData(context, newId);
		}
		
		return Uri.withAppendedPath(JsPhotoProvider.Media.CONTENT_URI_RELATION_TAG,
				String.valueOf(oldId));
	}
	
}
