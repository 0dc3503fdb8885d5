/*
 * Maintains album rows in the tags table and their links to photos. getLatestMetaData scans an
 * album's rows in relation_tag_photo to work out its newest file, photo date range, read state,
 * count and place label, and it rewrites album_places along the way through PlaceBuilder. The two
 * refleshMetaData overloads write those values back to tags, and the single-album one also climbs
 * through tag_directories to refresh each parent. query and getChildren fill SQL templates read
 * from string resources, appendFile and linkPhotos add photo_tags rows, and delete removes an
 * album together with its shared child albums, its share info and its photo links. Writers either
 * open their own transaction or, where a flag says so, run inside the caller's.
 */
package jp.quaretix.android.milarix.jsphoto.v6.sql.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.TimingLogger;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.entity.AlbumPlace;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

public class AlbumDao extends BaseDao {

	/**
	 * フォルダの最新情報を取得する。
	 * 
	 * @param context
	 * @param db
	 * @param albumId
	 * @return
	 */
	public static final ContentValues getLatestMetaData(Context context,
			SQLiteDatabase db, final long albumId, boolean picasaEnabled,
			boolean facebookEnabled) {
		// The sentinels mean no row with data has been seen yet: id -1, a MIN date for the latest
		// and maximum, and a MAX date for the minimum. The date sentinels are checked below, so an
		// album with no files leaves those columns out of the result.
		long id = -1;
		String data = null;
		long dateAdded = Long.MIN_VALUE;
		long datePhotoMin = Long.MAX_VALUE;
		long datePhotoMax = Long.MIN_VALUE;
		int mediaFlag = -1;
		int count = 0;
		// readed starts at 1 and each row with data lowers it through Math.min, so it stays 1 only
		// when every such row has readed 1 or there are no such rows.
		int readed = 1;
		int childCount = 0;

		String[] columns = { "photo_id", "data", "date_added", "readed",
				"media_flag", "place_id", "country", "prefecture", "city",
				"tile_x", "tile_y" };
		String selection = "tag_id = ?";
		String[] selectionArgs = { String.valueOf(albumId) };

		// These indexes follow the order of columns above; the place columns are looked up by name
		// instead.
		int idxId = 0;
		int idxData = 1;
		int idxDateAdded = 2;
		int idxReaded = 3;
		int idxMediaFlag = 4;

		TimingLogger logger = new TimingLogger("JSPhoto", "get latest album meta data #"+albumId);
		
		Cursor cur = db.query("relation_tag_photo", columns, selection,
				selectionArgs, null, null, null);
		logger.addSplit("get file data");
	
		PlaceBuilder pb = new PlaceBuilder();
		
		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					// A row with empty data is skipped entirely, so it affects neither the latest
					// pick, the count, the read state, the date range nor the places.
					if (!TextUtils.isEmpty(cur.getString(idxData))) {
						long __dateAdded = cur.getLong(idxDateAdded);
						long __id = cur.getLong(idxId);
						// The greatest date_added wins and a tie goes to the greater photo_id. For
						// example, rows (id 5, date 100), (id 9, date 100) and (id 3, date 90)
						// give id 9, whatever their order.
						if (__dateAdded > dateAdded) {
							id = __id;
							data = cur.getString(idxData);
							dateAdded = __dateAdded;
							mediaFlag = cur.getInt(idxMediaFlag);
						} else if (__dateAdded == dateAdded && __id > id) {
							id = __id;
							data = cur.getString(idxData);
							dateAdded = __dateAdded;
							mediaFlag = cur.getInt(idxMediaFlag);
						}
						// アカウント連携が無効な場合、アルバム1では media_flag 0/1 のみ数える
						if (!picasaEnabled || !facebookEnabled) {
							if (albumId == 1L) {
								if (cur.getInt(idxMediaFlag) == 0
										|| cur.getInt(idxMediaFlag) == 1) {
									count++;
								}
							} else {
								count++;
							}
						} else {
							// With both accounts enabled, every row with data is counted whatever
							// its media_flag.
							count++;
						}

						readed = Math.min(readed, cur.getInt(idxReaded));
						// The photo date range is taken from date_added of the rows with data, not
						// from a separate photo date column.
						datePhotoMin = Math.min(datePhotoMin, __dateAdded);
						datePhotoMax = Math.max(datePhotoMax, __dateAdded);

						
						long placeId = cur.getLong(cur.getColumnIndex("place_id"));
						String country = cur.getString(cur.getColumnIndex("country"));
						String prefecture = cur.getString(cur.getColumnIndex("prefecture"));
						String city = cur.getString(cur.getColumnIndex("city"));
						int x = cur.getInt(cur.getColumnIndex("tile_x"));
						int y = cur.getInt(cur.getColumnIndex("tile_y"));
						
						// The place values are read for every row with data, but an AlbumPlace is
						// added only when place_id is not NULL.
						if(!cur.isNull(cur.getColumnIndex("place_id"))) {
							pb.add(new AlbumPlace(placeId, country, prefecture, city, x, y));
						}
					}
				} while (cur.moveToNext());
			}
			cur.close();
		}
		
		// This runs after the cursor is closed. It replaces this album's album_places rows as a
		// side effect and returns the text stored in place.
		String place = refleshPlaceLabel(db, albumId, pb);
		logger.addSplit("analyzed");
		
		ContentValues values = new ContentValues();
		values.put("tag_id", albumId);
		values.put("data", data);
		// date_added, date_photo_min and date_photo_max are put only when a row with data was
		// seen, so an empty album leaves those stored columns unchanged when the values are used
		// for an update.
		if (dateAdded != Long.MIN_VALUE) {
			values.put("date_added", dateAdded);
		}
		if (datePhotoMin != Long.MAX_VALUE) {
			values.put("date_photo_min", datePhotoMin);
		}
		if (datePhotoMax != Long.MIN_VALUE) {
			values.put("date_photo_max", datePhotoMax);

			// This priority lookup runs only when at least one row with data exists. For Picasa or
			// Facebook albums, date_base also takes the newest photo date.
			Cursor tagCur = db.query("tags",
					new String[] { "priority" }, "_id" + "=?",
					new String[] { String.valueOf(albumId) }, null, null, null);
			tagCur.moveToFirst();
			int priority = tagCur.getInt(0);
			if (priority == DBParams.PRIORITY_PICASA 
					|| priority == DBParams.PRIORITY_PICASA_INSTANTUPLOAD
					|| priority == DBParams.PRIORITY_FACEBOOK) {
				values.put("date_base", datePhotoMax);
			}
			tagCur.close();
		}
		// mediaFlag stays -1 and data stays null when the album has no row with data.
		values.put("media_flag", mediaFlag);
		values.put("_count", count);
		values.put("readed", readed);
		values.put("child_count", childCount);
		values.put("place", place);
		return values;
	}

	/**
	 * Deletes all album_places rows of the album, then inserts one row per distinct place id in
	 * first-seen order. An insert that throws is ignored and the loop moves on to the next place.
	 * Returns the label built by PlaceBuilder.
	 */
	private static final String refleshPlaceLabel(SQLiteDatabase db,
			final long albumId, PlaceBuilder pb) {
		
		db.delete("album_places", "album_id"+"=?", new String[]{String.valueOf(albumId)});
		for(AlbumPlace place : pb.getPlaces().values()) {
			ContentValues values = new ContentValues();
			values.put("album_id", albumId);
			values.put("tile_x", place.tileX);
			values.put("tile_y", place.tileY);
			values.put("country", place.country);
			values.put("prefecture", place.prefecture);
			values.put("city", place.city);
			try {
				db.insertOrThrow("album_places", null, values);
			} catch (Exception e) {
			}
		}
		
		return pb.build();
	}

	/**
	 * データベース内のフォルダメタデータを再チェック、再構築する。
	 * 
	 * @param context
	 * @return
	 */
	public static final int refleshMetaData(Context context) {
		// Works in two phases: it first computes values for every tags row into updateList, then
		// applies all updates in one transaction on the writable database. Returns the number of
		// albums processed, not the number of rows changed.
		SQLiteDatabase db = DBConnection.getInstance(context)
				.getReadableDatabase();
		Cursor cur = db.query("tags", new String[] { "_id",
				"priority" }, null, null, null, null, null);

		ArrayList<ContentValues> updateList = new ArrayList<ContentValues>();

		boolean picasaEnabled = AccountAccessor.isPicasaEnabled(context);
		boolean facebookEnabled = AccountAccessor.isFacebookEnabled(context);

		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					long albumId = (cur.getLong(0));
					ContentValues values = getLatestMetaData(context, db,
							albumId, picasaEnabled, facebookEnabled);

					// For Picasa or Facebook priorities the latest file, date_added and count are
					// dropped, so those stored columns are left as they are.
					int priority = cur.getInt(1);
					if (priority == DBParams.PRIORITY_PICASA 
							|| priority == DBParams.PRIORITY_PICASA_INSTANTUPLOAD 
							|| priority == DBParams.PRIORITY_FACEBOOK) {
						values.remove("data");
						values.remove("date_added");
						values.remove("_count");
					}

					updateList.add(values);
				} while (cur.moveToNext());
			}
			cur.close();
		}

		db = DBConnection.getInstance(context).getWritableDatabase();
		db.beginTransaction();
		try {
			for (ContentValues values : updateList) {
				// tag_id is read for the WHERE clause and then removed, so it is not written as a
				// column of tags.
				long albumId = values.getAsLong("tag_id");
				values.remove("tag_id");
				db.update("tags", values, "_id" + "=?",
						new String[] { String.valueOf(albumId) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return updateList.size();
	}

	/**
	 * Updates one album inside its own transaction, then calls itself for the parent_id found in
	 * tag_directories. A change therefore climbs the folder chain until it reaches an album with
	 * no directory row. Each recursive call begins a transaction nested in the current one on the
	 * same database. Returns the rows updated for this album only.
	 */
	public final static int refleshMetaData(Context context, final long albumId) {
		SQLiteDatabase db = DBConnection.getInstance(context)
				.getWritableDatabase();
		db.beginTransaction();

		boolean picasaEnabled = AccountAccessor.isPicasaEnabled(context);
		boolean facebookEnabled = AccountAccessor.isFacebookEnabled(context);

		int result = 0;
		try {
			ContentValues values = getLatestMetaData(context, db, albumId,
					picasaEnabled, facebookEnabled);
			values.remove("tag_id");
			result = db.update("tags", values, "_id" + "=?",
					new String[] { String.valueOf(albumId) });

			Cursor cur = db.query("tag_directories",
					new String[] { "parent_id" },
					"tag_id" + " = ?",
					new String[] { String.valueOf(albumId) }, null, null, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					long parentAlbumId = cur.getLong(0);
					refleshMetaData(context, parentAlbumId);
				}
				cur.close();
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * フォルダ一覧情報を取得する。
	 * 
	 * @param context
	 * @param projection
	 * @param selection
	 * @param selectionArgs
	 * @return
	 */
	public static final Cursor query(Context context, String[] projection,
			String selection, String[] selectionArgs) {

		// The template is expected to hold %%COLUMNS%% and %%WHERE%%. A null or empty projection
		// becomes *; otherwise the columns are joined with commas, e.g. {"_id","name"} gives
		// "_id,name".
		String sql = context.getString(R.string.albumdao_query);
		StringBuilder pj = new StringBuilder();
		if (projection == null || projection.length == 0) {
			pj.append("*");
		} else {
			final int l = projection.length;
			for (int i = 0; i < l; i++) {
				if (i != 0) {
					pj.append(",");
				}
				pj.append(projection[i]);
			}
		}

		sql = sql.replace("%%COLUMNS%%", pj.toString());

		if (!TextUtils.isEmpty(selection)) {
			sql = sql.replaceAll("%%WHERE%%", " WHERE " + selection);
		} else {
			sql = sql.replaceAll("%%WHERE%%", "");
		}

		// Returns null when the SQL throws, after logging the error.
		Cursor cur = null;
		try {
			SQLiteDatabase db = DBConnection.getInstance(context)
					.getReadableDatabase();
			cur = db.rawQuery(sql, selectionArgs);
		} catch (Exception e) {
			Log.e("AlbumDao", "sql error", e);
		}

		return cur;
	}

	/**
	 * フォルダ内の子フォルダを検索する。
	 * 
	 * @param context
	 * @param albumId
	 * @return
	 */
	public static final Cursor getChildren(Context context, long albumId) {

		// Children are the rows whose parent_id equals albumId; the id is bound as an argument and
		// not concatenated into the SQL.
		String sql = context.getString(R.string.albumdao_getChildren);
		String selection = "parent_id" + " = "
				+ "?";
		String[] selectionArgs = { String.valueOf(albumId) };

		sql = sql.replace("%%WHERE%%", "WHERE " + selection);

		Cursor cur = null;
		try {
			SQLiteDatabase db = DBConnection.getInstance(context)
					.getReadableDatabase();
			cur = db.rawQuery(sql, selectionArgs);
		} catch (Exception e) {
			Log.e("AlbumDao", "sql error", e);
		}

		return cur;
	}

	/**
	 * 親フォルダのIDを取得する。
	 * 
	 * @param context
	 * @param albumId
	 * @return
	 */
	public static final long getParent(Context context, long albumId) {
		SQLiteDatabase db = DBConnection.getInstance(context)
				.getReadableDatabase();
		// 0 is returned when the album has no tag_directories row.
		long parentId = 0;
		Cursor cur = db.query("tag_directories",
				new String[] { "parent_id" },
				"tag_id" + " = ?",
				new String[] { String.valueOf(albumId) }, null, null, null);

		if (cur != null) {
			if (cur.moveToFirst()) {
				parentId = cur.getLong(0);
			}
			cur.close();
		}

		return parentId;
	}

	/**
	 * フォルダに画像を登録する。
	 * 
	 * @param db
	 * @param isOwnTransaction
	 * @param albumId
	 * @param photoId
	 * @return
	 */
	public static final long appendFile(SQLiteDatabase db,
			boolean isOwnTransaction, long albumId, long photoId) {
		ContentValues values = new ContentValues();
		values.put("tag_id", albumId);
		values.put("photo_id", photoId);

		// With isOwnTransaction false the caller must already manage the transaction, and the
		// insert joins it. Returns the new row id, or -1 when insert reports failure or throws.
		if (isOwnTransaction) {
			db.beginTransaction();
		}
		try {
			long id = db.insert("photo_tags", null, values);
			if (isOwnTransaction) {
				db.setTransactionSuccessful();
			}
			return id;
		} catch (Exception e) {
			Log.e(AlbumDao.class.getSimpleName(), "append error", e);
		} finally {
			if (isOwnTransaction) {
				db.endTransaction();
			}
		}
		return -1;
	}

	/**
	 * フォルダに画像を登録する。
	 * 
	 * @param context
	 * @param albumId
	 * @param photoId
	 * @return
	 */
	public static final long appendFile(Context context, long albumId,
			long photoId) {
		SQLiteDatabase db = DBConnection.getInstance(context)
				.getReadableDatabase();
		// Always runs the insert in its own transaction.
		return appendFile(db, true, albumId, photoId);
	}

	/**
	 * フォルダに画像を複数登録する。
	 * 
	 * @param context
	 * @param ritems
	 * @return
	 */
	public static final int linkPhotos(Context context, ContentValues[] ritems) {
		SQLiteDatabase db = DBConnection.getInstance(context)
				.getWritableDatabase();

		// Only inserts that return a non-negative row id are counted. An insert that fails without
		// throwing is skipped and does not undo the others.
		db.beginTransaction();
		int s = 0;
		try {
			try {
				for (ContentValues items : ritems) {
					long flid = db.insert("photo_tags", null, items);
					if (flid >= 0) {
						s++;
					}
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				Log.e("AlbumDao", "link photos error", e);
				// If an insert throws, the transaction is not marked successful, so endTransaction
				// rolls back every insert of this call and 0 is returned.
				return 0;
			}
		} finally {
			db.endTransaction();
		}
		return s;
	}

	/**
	 * フォルダを削除する。
	 * 
	 * @param context
	 * @param db
	 * @param transaction
	 * @param tagId
	 * @return
	 */
	private static final boolean delete(Context context, SQLiteDatabase db,
			boolean transaction, long tagId) {
		// Recursive worker for the public delete. It removes shared child albums first, then the
		// share settings, the master row and the photo links, in that order. Children are deleted
		// with transaction false, so all the work stays in one outer transaction. A false from a
		// child or from ShareDao.deleteInfo returns false before the later steps run.
		if (transaction) {
			db.beginTransaction();
		}
		try {
			// =========================================================
			// 子フォルダの共有削除
			// =========================================================
			{
				String tbl = "v_shares";
				String[] columns = new String[] { "_id",
						"tag_id" };
				// tagId is a long, so it is inlined into the selection instead of being bound.
				String select = "parent_id" + " = "
						+ String.valueOf(tagId);
				Cursor cur = db.query(tbl, columns, select, null, null, null,
						null);
				if (cur != null) {
					if (cur.moveToFirst()) {
						do {
							long childTagId = cur.getLong(1);
							if (!delete(context, db, false, childTagId)) {
								cur.close();
								return false;
							}

						} while (cur.moveToNext());
					}
					cur.close();
				}
			}

			// =========================================================
			// 共有設定削除
			// =========================================================
			{
				String tbl = "tags";
				String[] columns = new String[] { "share_id" };
				String select = "_id" + " = " + "?";
				String[] args = { String.valueOf(tagId) };
				// Only the first row is read, so this ordering decides which share_id is used if
				// several rows match.
				String order = "date_base" + " DESC " + "," + "_id" + " ASC ";
				Cursor cur = db.query(tbl, columns, select, args, null, null,
						order);
				if (cur != null) {
					if (cur.moveToFirst()) {
						if (cur.isNull(0) == false) {
							long shareId = cur.getLong(0);
							// On false the cursor is closed before returning.
							if (!ShareDao.deleteInfo(context, db, false, tagId, shareId)) {
								cur.close();
								return false;
							}
						}
					}
					cur.close();
				}
			}

			// フォルダマスタ削除
			{
				// Only a tags row with priority 1 is deleted. Albums of any other priority keep
				// their master row but still lose their photo links below.
				String select = "_id" + " = " + "?" + " AND " + "priority"
						+ " = " + "?";
				String[] args = { String.valueOf(tagId),
						String.valueOf(1) };
				db.delete("tags", select, args);
			}

			// フォルダ-画像関連
			{
				String select = "tag_id" + " = " + "?";
				String[] args = { String.valueOf(tagId) };
				db.delete("photo_tags", select, args);
			}

			if (transaction) {
				db.setTransactionSuccessful();
			}
		} finally {
			if (transaction) {
				db.endTransaction();
			}

		}
		return true;
	}

	/**
	 * フォルダを削除する。
	 * 
	 * @param context
	 * @param tagId
	 * @return
	 */
	public static final int delete(Context context, long tagId) {

		SQLiteDatabase db = DBConnection.getInstance(context)
				.getWritableDatabase();

		int ret = 0;
		db.beginTransaction();
		try {
			// Runs the recursive delete inside one transaction with the inner flag false. A false
			// result or an exception leaves the transaction unmarked, so endTransaction rolls back
			// every deletion and 0 is returned; 1 means success.
			if (!delete(context, db, false, tagId)) {
				return ret;
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(AlbumDao.class.getSimpleName(), "delete error", e);
			return ret;
		} finally {
			db.endTransaction();
		}
		return 1;
	}
	
	public static Cursor getCategories(Context context, 
			String selection, String[] selectionArgs, String sortOrder){
		SQLiteDatabase db = DBConnection.getInstance(context).getReadableDatabase();
		// Joins tags to categories and counts tags per group. The CASE gives category minus 10000
		// when category exceeds 10000 and category otherwise, e.g. 10003 gives 3 and 7 stays 7. A
		// caller's selection is ANDed in parentheses after the fixed conditions.
		final String tbl = "tags"
				+ " LEFT JOIN "
				+ "categories"
				+ " ON "
				+ "_category"
				+ " = "
				+ "categories"
				+ "."
				+ "_id";
		
		final String[] projection = new String[]{
				"categories" + ".*", 
				"COUNT(" + "tags" + "." + "_id" + ") AS " + "_count",
				"CASE WHEN (" + "category" + " - " + "10000" + ") > 0 THEN (" + "category" + " - " + "10000" + ") ELSE " + "category" + " END AS " + "_category",
				};
		
		final String groupBy = "_category";
		String where =
				"_count" + " > 0 AND " +
				"priority" + " >= " + "-1" + " AND " +
				"share_id" + " IS NULL AND " +
				"category" + " IS NOT NULL AND " +
				"categories" +"." +  "_id" + " IS NOT NULL";
		if(!TextUtils.isEmpty(selection)){
			where += 
					" AND (" +
						selection + 
					")";
		}
		Cursor cur = db.query(tbl, projection, where, selectionArgs, groupBy, null, sortOrder);
		
		return cur;
	}
	
	public static void updateShown(Context context, long albumId) {
		SQLiteDatabase db = DBConnection.getInstance(context).getWritableDatabase();
		db.beginTransaction();
		try{
			ContentValues values = new ContentValues();
			// date_shown gets the current wall-clock time in milliseconds. If the update throws,
			// the error is ignored and the transaction rolls back.
			values.put("date_shown", System.currentTimeMillis());
			db.update("tags", values, "_id" + "=?", new String[]{String.valueOf(albumId)});
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Collects places while the rows are scanned. places keeps one AlbumPlace per id in insertion
	 * order, and the three lists keep distinct non-empty city, prefecture and country names in
	 * first-seen order.
	 */
	private static class PlaceBuilder {
		
		private final LinkedHashMap<Long, AlbumPlace> places = new LinkedHashMap<Long, AlbumPlace>();
		private ArrayList<String> cities = new ArrayList<String>();
		private ArrayList<String> prefectures = new ArrayList<String>();
		private ArrayList<String> countries = new ArrayList<String>();
		
		private boolean isEmptyCity() {
			return cities.isEmpty();
		}
		private boolean isEmptyPrefecture() {
			return prefectures.isEmpty();
		}
		private boolean isEmptyCountry() {
			return countries.isEmpty();
		}

		public void add(AlbumPlace place) {
			// For a duplicate id the first AlbumPlace is kept, but the names of every added place
			// are still collected.
			if(!this.places.containsKey(place.id)) {
				this.places.put(place.id, place);
			}
			if(!TextUtils.isEmpty(place.city)) {
				if(!cities.contains(place.city)) {
					cities.add(place.city);
				}
			}
			if(!TextUtils.isEmpty(place.prefecture)) {
				if(!prefectures.contains(place.prefecture)) {
					prefectures.add(place.prefecture);
				}
			}
			if(!TextUtils.isEmpty(place.country)) {
				if(!countries.contains(place.country)) {
					countries.add(place.country);
				}
			}
		}
		
		private String getCityLabels() {
			return Joiner.on("/").join(cities);
		}
		private String getPrefectureLabel() {
			return Joiner.on("/").join(prefectures);
		}
		private String getCountryLabel() {
			return Joiner.on("/").join(countries);
		}
		
		public LinkedHashMap<Long, AlbumPlace> getPlaces() {
			return places;
		}
		
		/**
		 * Picks the most specific level that has any names: cities, else prefectures, else
		 * countries, else the empty string. E.g. no cities and prefectures [A, B] give "A/B".
		 */
		public String build() {
			return (isEmptyCity())
					? (isEmptyPrefecture())
							? (isEmptyCountry())
									? ""
									: getCountryLabel()
							: getPrefectureLabel()
				: getCityLabels();
		}
	}

}
