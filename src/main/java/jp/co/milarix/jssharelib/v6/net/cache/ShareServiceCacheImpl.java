/*
 * Keeps a per-device cache of shared-album data in an SQLite database reached through
 * OpenHelper.cacheShare, plus media content and large thumbnail files in a folder under external
 * cache storage. Rows are stored with the service type and service account pair they belong to.
 * Files on disk are named by the _id of a row in extsv_cached_share_files, which createFileId
 * finds or inserts, so every path lookup can also write a row. Several writers that change the
 * album or media tree also stamp the current time under a per-account key in the JsPhotoV5Provider
 * share_string resource, which getLastUpdated reads back.
 */
package jp.co.milarix.jssharelib.v6.net.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.milarix.jssharelib.v6.database.OpenHelper;
import jp.co.milarix.jssharelib.v6.model.NoticeMedia;
import jp.co.milarix.jssharelib.v6.model.NotificationCache;
import jp.co.milarix.jssharelib.v6.net.cache.db.CCachedShareNotifications;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Album;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.AlbumHistory;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.AlbumSharers;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Media;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.ShareAccount;
import jp.co.milarix.jssharelib.v6.provider.JsPhotoV5Provider;
import jp.co.milarix.jssharelib.v6.util.IOUtil;
import jp.co.milarix.jssharelib.v6.util.JsonUtil;

public class ShareServiceCacheImpl implements ShareServiceCache {
	/**
	 * Sentinel compared by reference (== and !=) in createFileId, so only this exact instance
	 * means "keep the stored content type"; a different String with the same characters counts as
	 * a real type and is written.
	 */
	public final static String NO_UPDATE = new String();

	private final Context mContext;

	/**
	 * Root of all on-disk cache files: content files end in .l and large thumbnails in .m, each
	 * named by a files-table id.
	 */
	private final File mContentRootDir;

	public ShareServiceCacheImpl(Context context) {
		mContext = context;
		// Placed under the external cache directory in a subfolder named after the runtime simple
		// class name; the result of mkdirs is not checked here.
		mContentRootDir = new File(mContext.getExternalCacheDir(), getClass().getSimpleName());
		mContentRootDir.mkdirs();
	}

	/**
	 * Reads a column by name through getColumnIndex, so the order of the projection does not
	 * matter to these helpers; a name absent from the projection yields index -1, which the cursor
	 * rejects.
	 */
	private String cstr(Cursor c, String column) {
		return c.getString(c.getColumnIndex(column));
	}

	private int cint(Cursor c, String column) {
		return c.getInt(c.getColumnIndex(column));
	}

	private long clong(Cursor c, String column) {
		return c.getLong(c.getColumnIndex(column));
	}

	/**
	 * <p>通知IDをもとにしたキャッシュ化通知メッセージの取得</p>
	 * 
	 * <p>通知IDから一件のキャッシュ化通知メッセージを取得する。</p>
	 * <p>本メソッドはデータベース処理を伴うため、可能であれば非同期実行すること。</p>
	 * 
	 * @param notificationId 通知ID。
	 * @return 見つかった場合はキャッシュ化通知メッセージ。見つからなかった場合はnull。
	 */
	@Override
	public NotificationCache getNotificationCacheFromId(String notificationId) {
		// Stays null when the database is unavailable or no row has this id; the lookup uses
		// notification_cache_id alone, not the service type or account.
		NotificationCache cache = null;

		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			Cursor c = null;
			try {
				c = db.query("extsv_cached_share_notifications",
						 CCachedShareNotifications.PROJECTION,
						 "notification_cache_id= ?",
						 new String[]{notificationId},
						 null,
						 null,
						 null);
				if (c != null) {
					if (c.moveToFirst()) {
						cache = new NotificationCache();
						cache.albumName = cstr(c, "album_name");
						cache.comment = cstr(c, "comment");
						cache.fromIconNum = cint(c, "from_icon_num");
						cache.fromIconUri = cstr(c, "from_icon_uri");
						cache.fromNickname = cstr(c, "from_nickname");
						cache.message = cstr(c, "message");
						// notice_medias holds the JSON text written by updateNotificationCache
						// through JsonUtil.toJson, decoded here back into a NoticeMedia array.
						cache.noticeMediaList = JsonUtil.fromJson(
								cstr(c, "notice_medias"),
								NoticeMedia[].class);
						cache.noticeType =
								cint(c, "notice_type");
						cache.notificationCacheId =
								clong(c, "notification_cache_id");
					}
				}
			} finally {
				if (c != null) c.close();
			}
		}

		return cache;
	}

	/**
	 * <p>キャッシュ化通知メッセージの更新</p>
	 * 
	 * <p>既存のキャッシュデータを全て消去し、引数に与えられたデータで置き換える。</p>
	 * <p>本メソッドはデータベース処理とJSON変換を伴うため、可能であれば非同期実行すること。</p>
	 * 
	 * @param serviceType 対象アカウントを識別可能なサービス種別。
	 * @param serviceAccount 対象アカウントを識別可能なサービスアカウント情報。
	 * @param cacheArray 通知メッセージ。
	 */
	@Override
	public boolean updateNotificationCache(String serviceType,
										   String serviceAccount,
										   NotificationCache[] cacheArray) {
		// Becomes true only after every row has been inserted and the transaction marked
		// successful; any exception, including a null cacheArray hitting the loop, is logged and
		// leaves it false while endTransaction rolls the deletion back.
		boolean result = false;

		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			db.beginTransaction();
			// The delete has no where clause, so notifications of every service and account are
			// cleared before this account's array is written; the table therefore holds only the
			// last call's data.
			try {
				// 既存の通知データをクリアする。
				db.delete("extsv_cached_share_notifications", null, null);

				// 一件ずつ処理する。
				for (NotificationCache cache : cacheArray) {
					ContentValues val = new ContentValues();
					val.put("service_type", serviceType);
					val.put("service_account", serviceAccount);
					val.put("album_name", cache.albumName);
					val.put("comment", cache.comment);
					val.put("from_icon_num", cache.fromIconNum);
					val.put("from_icon_uri", cache.fromIconUri);
					val.put("from_nickname", cache.fromNickname);
					val.put("message", cache.message);
					// The media list is kept as one JSON text column rather than as child rows, so
					// it is read and written whole.
					val.put("notice_medias",
							JsonUtil.toJson(cache.noticeMediaList));
					val.put("notice_type", cache.noticeType);
					val.put("notification_cache_id", cache.notificationCacheId);

					// SQLiteDatabase.insert reports a rejected row by returning -1 rather than
					// throwing, so such a row does not by itself turn the result false.
					db.insert("extsv_cached_share_notifications", null, val);
				}

				db.setTransactionSuccessful();
				result = true;
			} catch (Exception e) {
				// ログだけ残して他は無視。
				Log.e("ShareServiceCacheImpl", "updateNotificationCache() Failed");
			} finally {
				// When setTransactionSuccessful has not run, endTransaction rolls back, so a
				// failure mid-loop restores the previous notifications.
				db.endTransaction();
			}
		}

		return result;
	}

	/**
	 * Reads one album row for the account and id and maps it to an Album; returns null when the
	 * database is unavailable or no row matches.
	 */
	@Override
	public Album getDirectory(String serviceType, String serviceAccount, long albumId, boolean includeEmptyDirs) {
		Album album = null;
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			Cursor c = null;
			try {
				StringBuilder where = new StringBuilder();
				where.append("service_type = ? ");
				where.append("AND ");
				where.append("service_account = ? ");
				where.append("AND ");
				where.append("album_id = ?");

				// The cursor reads below go by position, so this array's order must stay in step
				// with indices 0 through 14.
				String[] columns = new String[] {
						"album_id",
						"album_token",
						"album_name",
						"message",
						"owner_flg",
						"nickname",
						"sync_version",
						"expired",
						"insert_date_time",
						"update_date_time",
						"media_count",
						"media_capacity",
						"share_count",
						"last_show_date",
						"share_type"
				};

				c = db.query("extsv_cached_share_albums",
						columns,
						where.toString(),
						new String[] {
							serviceType,
							serviceAccount,
							Long.toString(albumId)
						},
						null,
						null,
						null);
				if (c != null) {
					if (c.moveToFirst()) {
						album = new Album();
						// album_id and album_token are read without null checks; every other field
						// maps SQL NULL to a Java null, and owner_flg becomes true for any nonzero
						// value, e.g. 2 gives true and 0 gives false.
						album.albumId = c.getLong(0);
						album.albumToken = c.getString(1);
						album.albumName = c.isNull(2) ? null : c.getString(2);
						album.message = c.isNull(3) ? null : c.getString(3);
						album.ownerFlag = c.isNull(4) ? null : c.getInt(4) != 0;
						album.ownerNickName = c.isNull(5) ? null : c.getString(5);
						album.syncVersion = c.isNull(6) ? null : c.getLong(6);
						album.expired = c.isNull(7) ? null : c.getLong(7);
						album.insertDatetime = c.isNull(8) ? null : c.getLong(8);
						album.updateDatetime = c.isNull(9) ? null : c.getLong(9);
						album.mediaCount = c.isNull(10) ? null : c.getInt(10);
						album.mediaCapacity = c.isNull(11) ? null : c.getLong(11);
						album.sharerCount = c.isNull(12) ? null : c.getInt(12);
						album.lastShowDate = c.isNull(13) ? null : c.getLong(13);
						album.shareType = c.isNull(14) ? null : c.getInt(14);
					}
				}
			} finally {
				if (c != null && !c.isClosed()) c.close();
			}
		}
		return album;
	}

	/**
	 * Returns null when the account has no row in extsv_cached_share_versions and an empty list
	 * when that row exists but no album matches, so callers can tell an unloaded tree from an
	 * empty one.
	 */
	@Override
	public List<Album> listDirectories(String serviceType, String serviceAccount, boolean includeEmptyDirs) {
		List<Album> albums = null;
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			// The versions row serves only as an existence check; its media_version value is not
			// read here.
			Cursor c = db.query("extsv_cached_share_versions",
					new String[] { "media_version" },
					"service_type = ? AND service_account = ?",
					new String[] { serviceType, serviceAccount }, null, null, null, "1");
			try {
				if (c != null) {
					if (c.moveToFirst()) {
						// The probe cursor is closed before c is reused for the album query,
						// leaving only the second cursor for the finally block.
						if (c != null && !c.isClosed()) c.close();

						StringBuilder where = new StringBuilder();
						where.append("service_type = ? ");
						where.append("AND ");
						where.append("service_account = ?");
						// Without empty folders the filter adds 0 < media_count; a NULL
						// media_count makes that comparison not true in SQL, so such albums are
						// left out as well.
						if (!includeEmptyDirs) {
							where.append(" AND ");
							where.append("0 < media_count");
						}

						String[] columns = new String[] {
								"album_id",
								"album_token",
								"album_name",
								"message",
								"owner_flg",
								"nickname",
								"sync_version",
								"expired",
								"insert_date_time",
								"update_date_time",
								"media_count",
								"media_capacity",
								"share_count",
								"last_show_date",
								"share_type"
						};

						c = db.query("extsv_cached_share_albums",
								columns,
								where.toString(),
								new String[] {
									serviceType,
									serviceAccount
								},
								null,
								null,
								null);
						// No order by is given, so albums come back in whatever order SQLite
						// returns them.
						albums = new ArrayList<Album>();
						while (c != null && c.moveToNext()) {
							Album album = new Album();
							album.albumId = c.getLong(0);
							album.albumToken = c.getString(1);
							album.albumName = c.isNull(2) ? null : c.getString(2);
							album.message = c.isNull(3) ? null : c.getString(3);
							album.ownerFlag = c.isNull(4) ? null : c.getInt(4) != 0;
							album.ownerNickName = c.isNull(5) ? null : c.getString(5);
							album.syncVersion = c.isNull(6) ? null : c.getLong(6);
							album.expired = c.isNull(7) ? null : c.getLong(7);
							album.insertDatetime = c.isNull(8) ? null : c.getLong(8);
							album.updateDatetime = c.isNull(9) ? null : c.getLong(9);
							album.mediaCount = c.isNull(10) ? null : c.getInt(10);
							album.mediaCapacity = c.isNull(11) ? null : c.getLong(11);
							album.sharerCount = c.isNull(12) ? null : c.getInt(12);
							album.lastShowDate = c.isNull(13) ? null : c.getLong(13);
							album.shareType = c.isNull(14) ? null : c.getInt(14);
							albums.add(album);
						}
					}
				}
			} finally {
				if (c != null && !c.isClosed()) c.close();
			}
		}
		return albums;
	}

	/**
	 * Makes the cached album list for one account match the given list: cached albums are merged,
	 * new ones inserted, and cached albums missing from the list removed with their media. All
	 * database work runs in one transaction; the provider timestamp is written after it ends and
	 * only when no exception escaped.
	 */
	@Override
	public void updateDirectories(String serviceType, String serviceAccount, List<Album> albums) {
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			db.beginTransaction();
			Cursor c = null;
			try {
				// Maps each cached album id to whether it should be deleted; every id starts true
				// and is flipped to false when the incoming list names it. For example cached {1,
				// 2, 3} with incoming {2, 4} leaves 1 and 3 true, so they are deleted, 2 is merged
				// and 4 is inserted.
				Map<Long, Boolean> deleteMap = new HashMap<Long, Boolean>();
				String[] columns = new String[] { "album_id" };
				c = db.query("extsv_cached_share_albums",
						columns,
						"service_type = ? AND service_account = ?",
						new String[] { serviceType, serviceAccount }, null, null, null);
				try {
					while (c != null && c.moveToNext()) {
						long albumId = c.getLong(0);
						deleteMap.put(albumId, true);
					}
				} finally {
					if (c != null && !c.isClosed()) c.close();
					// Setting c to null keeps the outer finally from acting on a cursor this block
					// already closed.
					c = null;
				}
				ContentValues values;
				for (Album album : albums) {
					// 削除対象から除外する
					if (deleteMap.containsKey(album.albumId)) {
						// Only ids already cached are flipped; new ids are never added to the map,
						// so they can never be picked for deletion.
						deleteMap.put(album.albumId, false);
					}
					values = new ContentValues();
					// 更新対象アルバムの最新情報を取得
					c = db.query("extsv_cached_share_albums",
							new String[] {
								"_id",
								"album_id",
								"album_token",
								"album_name",
								"message",
								"owner_flg",
								"nickname",
								"sync_version",
								"expired",
								"insert_date_time",
								"update_date_time",
								"media_count",
								"media_capacity",
								"share_count",
								"media_cached",
								"media_dirty",
								"last_show_date",
								"share_type"
							},
							"service_type = ? AND service_account = ? AND album_id = ?",
							new String[] {
								serviceType, serviceAccount, Long.toString(album.albumId)
							}, null, null, null, "1");
					try {
						// 主キー
						values.put("service_type", serviceType);
						values.put("service_account", serviceAccount);
						values.put("album_id", album.albumId);
						// When a cached row exists its columns are copied into values first.
						// replaceOrThrow uses SQLite REPLACE, which removes a conflicting row
						// before inserting, so any column not put would be reset; copying keeps
						// media_cached and last_show_date, which this method does not take from
						// the Album.
						if (c != null && c.moveToFirst()) {
							values.put("album_token", c.getString(2));
							values.put("album_name", c.isNull(3) ? null : c.getString(3));
							values.put("message", c.isNull(4) ? null : c.getString(4));
							// owner_flg falls back to 0 for NULL, while the other nullable columns
							// stay NULL.
							values.put("owner_flg", c.isNull(5) ? 0 : c.getInt(5));
							// nullはDBNull扱い
							values.put("nickname", c.isNull(6) ? null : c.getString(6));
							values.put("sync_version", c.isNull(7) ? null : c.getLong(7));
							// nullはDBNull扱い
							values.put("expired", c.isNull(8) ? null : c.getInt(8));
							values.put("insert_date_time", c.isNull(9) ? null : c.getLong(9));
							values.put("update_date_time", c.isNull(10) ? null : c.getLong(10));
							// nullはDBNull扱い
							values.put("media_count", c.isNull(11) ? null : c.getInt(11));
							// nullはDBNull扱い
							values.put("media_capacity", c.isNull(12) ? null : c.getLong(12));
							values.put("share_count", c.isNull(13) ? null : c.getInt(13));
							values.put("media_cached", c.getInt(14));
							values.put("media_dirty", c.getInt(15));
							// last_show_date, media_cached, media_dirty and share_type are read
							// without null checks, so a NULL there is copied as 0.
							values.put("last_show_date", c.getLong(16));
							values.put("share_type", c.getInt(17));
						}
					} finally {
						if (c != null && !c.isClosed()) c.close();
						c = null;
					}

					// 最新値
					values.put("album_token", album.albumToken);
					values.put("album_name", album.albumName);
					values.put("message", album.message);
					// A null ownerFlag is stored as 0, the same as false; true is stored as 1.
					values.put("owner_flg", album.ownerFlag == null ? 0
							: album.ownerFlag.booleanValue() ? 1 : 0);
					// nullはDBNull扱い
					values.put("nickname", album.ownerNickName);

					// データの更新有無をチェック
					Long oldSetVersion = values.getAsLong("sync_version");
					// The album is dirty when the sync version changed, including a change to or
					// from NULL. With no cached row the old value is null, so a new album with
					// version 7 is dirty and one with no version is not; cached 5 against incoming
					// 5 is clean, 5 against 6 is dirty.
					boolean isDirty = (oldSetVersion != null && album.syncVersion != null)
							? !oldSetVersion.equals(album.syncVersion)
							: ((oldSetVersion == null && album.syncVersion != null) || (oldSetVersion != null && album.syncVersion == null))
							? true
							: false;

					// 更新されている場合はダーティ
					values.put("media_dirty", isDirty ? 1 : 0);

					// The incoming sync_version overwrites the copied one only after the dirty
					// check, because that check reads the old value out of values.
					values.put("sync_version", album.syncVersion);
					values.put("expired", album.expired);
					values.put("insert_date_time", album.insertDatetime);
					values.put("update_date_time", album.updateDatetime);
					values.put("media_count", album.mediaCount);
					values.put("media_capacity", album.mediaCapacity);
					values.put("share_count", album.sharerCount);
					values.put("share_type", album.shareType);
					// 更新
					db.replaceOrThrow("extsv_cached_share_albums", null, values);
				}

				// Albums still marked true are gone from the incoming list; their media rows and
				// files are removed first, then the album row. File deletions on disk are not part
				// of the transaction.
				for (Long id : deleteMap.keySet()) {
					if (deleteMap.containsKey(id) && deleteMap.get(id)) {
						// 関連するメディアキャッシュを削除
						deleteCachedMedias(db, serviceType, serviceAccount, id);
						// アルバムを削除
						db.delete("extsv_cached_share_albums",
								   "service_type = ? AND service_account = ? AND album_id = ?",
								   new String[] { serviceType, serviceAccount, Long.toString(id) });
					}
				}

				// Stamps last_updated on the account's versions row inside the same transaction;
				// the update changes nothing when that row does not exist.
				values = new ContentValues();
				values.put("last_updated", System.currentTimeMillis());
				db.update("extsv_cached_share_versions",
						values,
						"service_type = ? AND service_account = ?",
					new String[] { serviceType, serviceAccount });
				db.setTransactionSuccessful();
			} finally {
				if (c != null && !c.isClosed()) c.close();
				db.endTransaction();
			}

			// 共有v5全体の更新通知リソースを更新
			Uri uri = JsPhotoV5Provider.getUriFor(mContext, "share_string");
			String key = String.format("%s|%s|%s", getClass().getSimpleName(), serviceType, serviceAccount);
			ContentValues values = new ContentValues();
			values.put("preferences_value_string", String.valueOf(System.currentTimeMillis()));
			mContext.getContentResolver().update(uri, values, null, new String[] { key });
		}
	}

	/**
	 * Merges a single album into the cache the same way updateDirectories does for each list
	 * entry, without removing other albums or writing the provider timestamp.
	 */
	@Override
	public void updateDirectory(String serviceType, String serviceAccount,
			Album directory) {
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			db.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				// 更新対象アルバムの最新情報を取得
				Cursor c = null;
				try {
					c = db.query("extsv_cached_share_albums",
							new String[] {
								"_id",
								"album_id",
								"album_token",
								"album_name",
								"message",
								"owner_flg",
								"nickname",
								"sync_version",
								"expired",
								"insert_date_time",
								"update_date_time",
								"media_count",
								"media_capacity",
								"share_count",
								"media_cached",
								"media_dirty",
								"last_show_date",
								"share_type"
							},
							"service_type = ? AND service_account = ? AND album_id = ?",
							new String[] {
								serviceType, serviceAccount, Long.toString(directory.albumId)
							}, null, null, null, "1");
					// 主キー
					values.put("service_type", serviceType);
					values.put("service_account", serviceAccount);
					values.put("album_id", directory.albumId);
					// As in updateDirectories, the old row's values are copied first so the
					// REPLACE below keeps media_cached and last_show_date.
					if (c != null && c.moveToFirst()) {
						values.put("album_token", c.getString(2));
						values.put("album_name", c.isNull(3) ? null : c.getString(3));
						values.put("message", c.isNull(4) ? null : c.getString(4));
						values.put("owner_flg", c.isNull(5) ? 0 : c.getInt(5));
						// nullはDBNull扱い
						values.put("nickname", c.isNull(6) ? null : c.getString(6));
						values.put("sync_version", c.isNull(7) ? null : c.getLong(7));
						// nullはDBNull扱い
						values.put("expired", c.isNull(8) ? null : c.getInt(8));
						values.put("insert_date_time", c.isNull(9) ? null : c.getLong(9));
						values.put("update_date_time", c.isNull(10) ? null : c.getLong(10));
						// nullはDBNull扱い
						values.put("media_count", c.isNull(11) ? null : c.getInt(11));
						// nullはDBNull扱い
						values.put("media_capacity", c.isNull(12) ? null : c.getLong(12));
						values.put("share_count", c.isNull(13) ? null : c.getInt(13));
						values.put("media_cached", c.getInt(14));
						values.put("media_dirty", c.getInt(15));
						values.put("last_show_date", c.getLong(16));
						values.put("share_type", c.getInt(17));
					}
				} finally {
					if (c != null && !c.isClosed()) c.close();
				}

				// 最新値
				values.put("album_token", directory.albumToken);
				values.put("album_name", directory.albumName);
				values.put("message", directory.message);
				values.put("owner_flg", directory.ownerFlag == null ? 0
						: directory.ownerFlag.booleanValue() ? 1 : 0);
				// nullはDBNull扱い
				values.put("nickname", directory.ownerNickName);

				// データの更新有無をチェック
				Long oldSetVersion = values.getAsLong("sync_version");
				// Same dirty rule as updateDirectories: a changed, added or removed sync version
				// sets media_dirty to 1, otherwise 0, replacing the value copied from the old row.
				boolean isDirty = (oldSetVersion != null && directory.syncVersion != null)
						? !oldSetVersion.equals(directory.syncVersion)
						: ((oldSetVersion == null && directory.syncVersion != null) || (oldSetVersion != null && directory.syncVersion == null))
						? true
						: false;

				// 更新されている場合はダーティ
				values.put("media_dirty", isDirty ? 1 : 0);

				values.put("sync_version", directory.syncVersion);
				values.put("expired", directory.expired);
				values.put("insert_date_time", directory.insertDatetime);
				values.put("update_date_time", directory.updateDatetime);
				values.put("media_count", directory.mediaCount);
				values.put("media_capacity", directory.mediaCapacity);
				values.put("share_count", directory.sharerCount);
				values.put("share_type", directory.shareType);
				// 更新
				db.replaceOrThrow("extsv_cached_share_albums", null, values);

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Removes the album's cached media rows and files, then the album row, in one transaction;
	 * only directory.albumId is read, and nothing is written to the provider.
	 */
	@Override
	public void removeDirectory(String serviceType, String serviceAccount, Album directory) {
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			db.beginTransaction();
			try {
				// 関連するメディアキャッシュを削除
				deleteCachedMedias(db, serviceType, serviceAccount, directory.albumId);

				db.delete("extsv_cached_share_albums",
						   "service_type = ? AND service_account = ? AND album_id = ?",
						   new String[] { serviceType, serviceAccount, Long.toString(directory.albumId) });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Stamps the versions row and the provider timestamp without changing any album data; the
	 * provider write runs after the transaction has ended.
	 */
	@Override
	public void updateDirectoriesLastUpdated(String serviceType, String serviceAccount) {
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			db.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				values.put("last_updated", System.currentTimeMillis());
				db.update("extsv_cached_share_versions", values,
						  "service_type = ? AND service_account = ?",
						  new String[] { serviceType, serviceAccount });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			// 共有v5全体の更新通知リソースを更新
			Uri uri = JsPhotoV5Provider.getUriFor(mContext, "share_string");
			String key = String.format("%s|%s|%s", getClass().getSimpleName(), serviceType, serviceAccount);
			ContentValues values = new ContentValues();
			values.put("preferences_value_string", String.valueOf(System.currentTimeMillis()));
			mContext.getContentResolver().update(uri, values, null, new String[] { key });
		}
	}

	/**
	 * Sets last_show_date on one album row; a null showDate writes SQL NULL. The album merges copy
	 * this column from the old row, so the value set here survives later list updates.
	 */
	@Override
	public void updateDirectoryShowDate(String serviceType, String serviceAccount,
			Long albumId, Long showDate) {
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			db.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				values.put("last_show_date", showDate);

				db.update("extsv_cached_share_albums", values,
						  "service_type = ? AND service_account = ? AND album_id = ?",
						  new String[] { serviceType, serviceAccount, Long.toString(albumId) });

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Runs inside the caller's transaction and removes, for each cached media of the album, its
	 * large thumbnail file, its content file and its row. Path lookups go through createFileId,
	 * which inserts a files row when none exists, so the files table keeps an entry for each media
	 * visited here.
	 */
	private void deleteCachedMedias(SQLiteDatabase db,
									String serviceType,
									String serviceAccount,
									Long albumId) {
		Cursor c = db.query("extsv_cached_share_medias",
				new String[] { "media_id" },
				"service_type = ? AND service_account = ? AND album_id = ?",
						new String[] {
								serviceType, serviceAccount, Long.toString(albumId)
						}, null, null, null);
		try {
			while (c != null && c.moveToNext()) {
				String mediaId = c.getString(0);
				// 大サムネイルを削除
				File thumbfile = toLargeThumbFile(serviceType, serviceAccount, mediaId);
				thumbfile.delete();
				// コンテンツを削除
				File contentfile = toContentFile(serviceType, serviceAccount, mediaId, NO_UPDATE, null);
				contentfile.delete();
				// レコードを削除
				db.delete("extsv_cached_share_medias",
						"service_type = ? AND service_account = ? AND media_id = ?",
						new String[] { serviceType, serviceAccount, mediaId });
			}
		} finally {
			if (c != null && !c.isClosed()) c.close();
		}

	}

	/**
	 * Builds a Media from its cached row and then fills albumToken from the album row; a media
	 * whose album row is missing yields null, so both rows must be present.
	 */
	@Override
	public Media getMedia(String serviceType, String serviceAccount, String mediaId) {
		Media media = null;

		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			Cursor c = null;
			try {
				StringBuilder where = new StringBuilder();
				where.append("service_type = ? ");
				where.append("AND ");
				where.append("service_account = ? ");
				where.append("AND ");
				where.append("media_id = ?");

				// Read by position below, so the order here must match indices 0 through 20.
				String[] columns = new String[] {
						"media_id",
						"album_id",
						"media_uri",
						"file_name",
						"file_size",
						"thumbnail_data",
						"content_type",
						"production_date",
						"update_date",
						"media_version",
						"metadata_01",
						"metadata_02",
						"metadata_03",
						"metadata_04",
						"metadata_05",
						"metadata_06",
						"metadata_07",
						"metadata_08",
						"metadata_09",
						"metadata_10",
						"insert_date"
				};

				c = db.query("extsv_cached_share_medias",
						columns,
						where.toString(),
						new String[] {
								serviceType,
								serviceAccount,
								mediaId
						},
						null,
						null,
						null);
				if (c != null) {
					if (c.moveToFirst()) {
						media = new Media();
						media.service = serviceType;
						media.account = serviceAccount;
						// Columns 0 to 9 and 20 are read without null checks; only the ten
						// metadata columns map NULL to null.
						media.mediaId = c.getString(0);
						media.albumId = c.getLong(1);
						media.mediaUri = c.getString(2);
						media.fileName = c.getString(3);
						media.fileSize = c.getLong(4);
						media.thumbnailData = c.getString(5);
						media.contentType = c.getString(6);
						media.productionDate = c.getLong(7);
						media.updateDate = c.getLong(8);
						media.mediaVersion = c.getLong(9);
						media.metadata1 = c.isNull(10) ? null : c.getString(10);
						media.metadata2 = c.isNull(11) ? null : c.getString(11);
						media.metadata3 = c.isNull(12) ? null : c.getString(12);
						media.metadata4 = c.isNull(13) ? null : c.getString(13);
						media.metadata5 = c.isNull(14) ? null : c.getString(14);
						media.metadata6 = c.isNull(15) ? null : c.getString(15);
						media.metadata7 = c.isNull(16) ? null : c.getString(16);
						media.metadata8 = c.isNull(17) ? null : c.getString(17);
						media.metadata9 = c.isNull(18) ? null : c.getString(18);
						media.metadata10 = c.isNull(19) ? null : c.getString(19);
						media.insertDatetime = c.getLong(20);
					}
				}
			} finally {
				if (c != null && !c.isClosed()) c.close();
			}
			// キャッシュに存在しないメディア
			if (media == null) return null;
			c = db.query("extsv_cached_share_albums",
					new String[] { "album_token" },
					"service_type = ? AND service_account = ? AND album_id = ?",
					new String[] {
						serviceType, serviceAccount, Long.toString(media.albumId)
					}, null, null, null, "1");
			try {
				if (c != null) {
					if (c.moveToFirst()) {
						media.albumToken = c.getString(0);
						return media;
					}
				}
			} finally {
				if (c != null && !c.isClosed()) c.close();
			}
			// Reached only when the album lookup found no row; the media built above is discarded.
			media = null;
		}
		return media;
	}

	/**
	 * Returns the album's cached media only when the album row exists and either refresh is set or
	 * media_cached is 1; otherwise null, meaning the list has not been cached. The album_token
	 * from that same row is copied into each Media.
	 */
	@Override
	public List<Media> listMedias(String serviceType, String serviceAccount, Long albumId, Integer limit, boolean refresh, boolean albumPhoto) {
		List<Media> medias = null;

		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			Cursor c = db.query("extsv_cached_share_albums",
					new String[] { "media_cached", "album_token" },
					"service_type = ? AND service_account = ? AND album_id = ?",
					new String[] {
						serviceType, serviceAccount, Long.toString(albumId)
					}, null, null, null, "1");

			try {
				String albumToken;
				if (c != null) {
					// media_cached is set to 1 by updateMedias when called with updateAlbum true,
					// so before that a call without refresh gets null.
					if (c.moveToFirst() && (refresh || c.getInt(0) == 1)) {
						albumToken = c.getString(1);
						if (c != null && !c.isClosed()) c.close();
						c = null;

						String[] columns = new String[] {
						    "media_id",
							"album_id",
							"media_uri",
							"file_name",
							"file_size",
							"thumbnail_data",
							"content_type",
							"production_date",
							"update_date",
							"media_version",
							"metadata_01",
							"metadata_02",
							"metadata_03",
							"metadata_04",
							"metadata_05",
							"metadata_06",
							"metadata_07",
							"metadata_08",
							"metadata_09",
							"metadata_10",
							"insert_date"
						};
						// Newest insert_date first, with media_id breaking ties; the first three
						// keys are fixed by the where clause and so do not change the order.
						String orderBy = "service_type, service_account, album_id, insert_date DESC, media_id";
						// albumPhoto restricts the list to rows flagged album_photo = 1, which
						// updateMedias sets on the album's 15 newest media; a null limit passes no
						// LIMIT clause.
						if (albumPhoto){
							c = db.query("extsv_cached_share_medias",
									columns,
									"service_type = ? AND service_account = ? AND album_id = ? AND album_photo = 1",
									new String[] {
										serviceType,
										serviceAccount,
										Long.toString(albumId)
									},
									null,
									null,
									orderBy,
									limit == null ? null : String.valueOf(limit));
						} else {
							c = db.query("extsv_cached_share_medias",
									columns,
									"service_type = ? AND service_account = ? AND album_id = ?",
									new String[] {
										serviceType,
										serviceAccount,
										Long.toString(albumId)
									},
									null,
									null,
									orderBy,
									limit == null ? null : String.valueOf(limit));
						}

						// An empty album gives an empty list, distinct from the null returned for
						// an uncached album.
						medias = new ArrayList<Media>();
						while (c != null && c.moveToNext()) {
							Media media = new Media();

							media.mediaId = c.getString(0);
							media.albumId = c.getLong(1);
							media.mediaUri = c.getString(2);
							media.fileName = c.getString(3);
							media.fileSize = c.getLong(4);
							media.thumbnailData = c.getString(5);
							media.contentType = c.getString(6);
							media.productionDate = c.getLong(7);
							media.updateDate = c.getLong(8);
							media.mediaVersion = c.getLong(9);
							media.metadata1 = c.isNull(10) ? null : c.getString(10);
							media.metadata2 = c.isNull(11) ? null : c.getString(11);
							media.metadata3 = c.isNull(12) ? null : c.getString(12);
							media.metadata4 = c.isNull(13) ? null : c.getString(13);
							media.metadata5 = c.isNull(14) ? null : c.getString(14);
							media.metadata6 = c.isNull(15) ? null : c.getString(15);
							media.metadata7 = c.isNull(16) ? null : c.getString(16);
							media.metadata8 = c.isNull(17) ? null : c.getString(17);
							media.metadata9 = c.isNull(18) ? null : c.getString(18);
							media.metadata10 = c.isNull(19) ? null : c.getString(19);
							media.insertDatetime = c.getLong(20);
							media.albumToken = albumToken;
							media.service = serviceType;
							media.account = serviceAccount;

							medias.add(media);
						}
					}
				}
			} finally {
				if (c != null && !c.isClosed()) c.close();
			}
		}

		return medias;
	}

	/**
	 * Applies a batch of media changes for one album in one transaction: flagged deletions drop
	 * files and rows, other entries are upserted, album_photo flags are recomputed, and with
	 * updateAlbum the album is marked cached and clean. The provider timestamp is written
	 * afterwards whenever no exception escaped.
	 */
	@Override
	public void updateMedias(String serviceType, String serviceAccount, Long albumId, List<Media> medias, boolean updateAlbum) {
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			db.beginTransaction();
			try {
				// 削除されたメディアはキャッシュから削除し、それ以外は登録する
				for (Media media : medias) {
					// Each entry must belong to albumId; a mismatch throws
					// IllegalArgumentException, and since setTransactionSuccessful has not run,
					// endTransaction rolls back the rows changed so far in this call, while files
					// already deleted stay deleted.
					if (!albumId.equals(media.albumId)) {
						throw new IllegalArgumentException(String.format("albumId is not match. %s vs %s", albumId, media.albumId));
					}

					// Files are resolved through createFileId with NO_UPDATE, so the files row and
					// its stored content type remain after the media row is removed.
					if (media.deleteFlag) {
						File contentFile = toContentFile(serviceType, serviceAccount, media.mediaId, NO_UPDATE, null);
						if (contentFile != null) {
							contentFile.delete();
						}

						File thumbFile = toLargeThumbFile(serviceType, serviceAccount, media.mediaId);
						if (contentFile != null) {
							thumbFile.delete();
						}

						db.delete("extsv_cached_share_medias",
								   "service_type = ? AND service_account = ? AND media_id = ?",
								   new String[] { serviceType, serviceAccount, media.mediaId });
					} else {
						// INSERT OR REPLACE replaces a row that conflicts on the table's unique
						// key, so a media seen again overwrites the earlier one. album_photo is
						// not among the columns, so a replaced row takes the column default until
						// the flags are recomputed below.
						StringBuilder sql = new StringBuilder();
						sql.append("INSERT OR REPLACE INTO ").append("extsv_cached_share_medias").append("(")
						.append("service_type").append(",")
						.append("service_account").append(",")
						.append("media_id").append(",")
						.append("album_id").append(",")
						.append("media_uri").append(",")
						.append("file_name").append(",")
						.append("file_size").append(",")
						.append("thumbnail_data").append(",")
						.append("content_type").append(",")
						.append("production_date").append(",")
						.append("update_date").append(",")
						.append("insert_date").append(",")
						.append("media_version").append(",")
						.append("metadata_01").append(",")
						.append("metadata_02").append(",")
						.append("metadata_03").append(",")
						.append("metadata_04").append(",")
						.append("metadata_05").append(",")
						.append("metadata_06").append(",")
						.append("metadata_07").append(",")
						.append("metadata_08").append(",")
						.append("metadata_09").append(",")
						.append("metadata_10").append(")")
						.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
						// The arguments must match the 23 column names above one for one;
						// insert_date takes media.insertDatetime.
						Object[] args = new Object[] {
							serviceType,
							serviceAccount,
							media.mediaId,
							media.albumId,
							media.mediaUri,
							media.fileName,
							media.fileSize,
							media.thumbnailData,
							media.contentType,
							media.productionDate,
							media.updateDate,
							media.insertDatetime,
							media.mediaVersion,
							media.metadata1,
							media.metadata2,
							media.metadata3,
							media.metadata4,
							media.metadata5,
							media.metadata6,
							media.metadata7,
							media.metadata8,
							media.metadata9,
							media.metadata10
						};
						db.execSQL(sql.toString(), args);
					}
				}
				// アルバムの代表写真情報を更新
				// 古い情報を削除
				ContentValues values = new ContentValues();
				// Clearing the old flags first means the album ends with just the set chosen
				// below, even when earlier flagged media were deleted in this call.
				values.put("album_photo", 0);
				db.update("extsv_cached_share_medias", values,
						  "service_type = ? AND service_account = ? AND album_id = ? AND album_photo = 1",
						  new String[] { serviceType, serviceAccount, Long.toString(albumId) });
				// 更新
				String sql = "UPDATE extsv_cached_share_medias "
							 + "SET album_photo = 1 "
							 + "WHERE _id IN ("
							 + "SELECT _id "
							 + "FROM extsv_cached_share_medias "
							 + "WHERE service_type = ? AND "
							 + "service_account = ? AND "
							 + "album_id = ? "
							 + "ORDER BY insert_date DESC, "
							 + "media_id "
							 + "LIMIT 15"
							 + ")";
				// Flags the 15 newest rows by insert_date, ties broken by media_id, that now
				// remain in the album. With 20 cached media the 15 newest get 1 and the other 5
				// keep 0; with 4 media all 4 are flagged.
				db.execSQL(sql, new String[] { serviceType, serviceAccount, Long.toString(albumId)} );

				// updateAlbum marks the album fully cached (media_cached 1) and clean (media_dirty
				// 0), which lets listMedias answer without refresh and isCachedMediaDirty report
				// false.
				if (updateAlbum) {
					long currentTime = System.currentTimeMillis();
					values.clear();
					values.put("media_cached", 1);
					values.put("media_dirty", 0);
					db.update("extsv_cached_share_albums", values,
							  "service_type = ? AND service_account = ? AND album_id = ?",
							  new String[] { serviceType, serviceAccount, Long.toString(albumId) });

					// 共有v5全体の更新通知リソースを更新
					values.clear();
					values.put("last_updated", currentTime);
					db.update("extsv_cached_share_versions",
							  values,
							  "service_type = ? AND service_account = ?",
							  new String[] { serviceType, serviceAccount });
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}

			// 共有v5全体の更新通知リソースを更新
			Uri uri = JsPhotoV5Provider.getUriFor(mContext, "share_string");
			String key = String.format("%s|%s|%s", getClass().getSimpleName(), serviceType, serviceAccount);
			ContentValues values = new ContentValues();
			values.put("preferences_value_string", String.valueOf(System.currentTimeMillis()));
			mContext.getContentResolver().update(uri, values, null, new String[] { key });
		}
	}

	/**
	 * Lists the album's history rows, newest update_timestamp first and then by nickname; returns
	 * an empty list when none exist and null only when the database is unavailable.
	 */
	@Override
	public List<AlbumHistory> listAlbumHistories(String serviceType, String serviceAccount, Long albumId) {
		List<AlbumHistory> hists = null;
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			String[] columns = new String[] {
					"album_id",
					"update_timestamp",
					"nickname",
					"icon_num",
					"insert_count",
					"delete_count",
					"transaction_id",
					"icon_uri"
			};
			String orderBy = "service_type, service_account, album_id, update_timestamp DESC, nickname";
			Cursor c = db.query("extsv_cached_share_album_histories",
					columns,
					"service_type = ? AND service_account = ? AND album_id = ?",
					new String[] {
							serviceType,
							serviceAccount,
							Long.toString(albumId)
					},
					null,
					null,
					orderBy,
					null);
			try {
				hists = new ArrayList<AlbumHistory>();
				while (c != null && c.moveToNext()) {
					AlbumHistory hist = new AlbumHistory();
					// album_id, update_timestamp and transaction_id are read without null checks;
					// the rest keep SQL NULL as null.
					hist.albumId = c.getLong(0);
					hist.updateDate = c.getLong(1);
					hist.nickname = c.isNull(2) ? null : c.getString(2);
					hist.iconNum = c.isNull(3) ? null : c.getInt(3);
					hist.insertCount = c.isNull(4) ? null : c.getInt(4);
					hist.deleteCount = c.isNull(5) ? null : c.getInt(5);
					hist.transactionId = c.getLong(6);
					hist.iconUri = c.isNull(7) ? null : c.getString(7);
					hists.add(hist);
				}
			} finally {
				if (c != null && !c.isClosed()) c.close();
			}
		}
		return hists;
	}

	/**
	 * Upserts each history row for the album; unlike updateAlbumSharers, rows absent from hists
	 * are kept. A history whose albumId differs from the argument throws and rolls back the whole
	 * batch.
	 */
	@Override
	public void updateAlbumHistories(String serviceType, String serviceAccount, Long albumId, List<AlbumHistory> hists) {
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			db.beginTransaction();
			try {
				for (AlbumHistory hist : hists) {
					if (!albumId.equals(hist.albumId)) {
						throw new IllegalArgumentException(String.format("albumId is not match. %s vs %s", albumId, hist.albumId));
					}

					StringBuilder sql = new StringBuilder();
					sql.append("INSERT OR REPLACE INTO ").append("extsv_cached_share_album_histories").append("(")
					.append("service_type").append(",")
					.append("service_account").append(",")
					.append("album_id").append(",")
					.append("update_timestamp").append(",")
					.append("nickname").append(",")
					.append("icon_num").append(",")
					.append("insert_count").append(",")
					.append("delete_count").append(",")
					.append("transaction_id").append(",")
					.append("icon_uri").append(")")
					.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
					Object[] args = new Object[] {
						serviceType,
						serviceAccount,
						albumId,
						hist.updateDate,
						hist.nickname,
						hist.iconNum,
						hist.insertCount,
						hist.deleteCount,
						hist.transactionId,
						hist.iconUri
					};
					db.execSQL(sql.toString(), args);
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Returns the update_timestamp of the newest history row through ORDER BY DESC with a limit of
	 * one, or null when the album has no rows or that value is NULL.
	 */
	@Override
	public Long getLastAlbumHistoriesDate(String serviceType, String serviceAccount, Long albumId) {
		Long lastAlbumHistoryDate = null;
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			Cursor c = db.query("extsv_cached_share_album_histories",
					new String[] { "update_timestamp" },
					"service_type = ? AND " +
					"service_account = ? AND " +
					"album_id = ?",
					new String[] { serviceType, serviceAccount, Long.toString(albumId) },
					null,
					null,
					"update_timestamp DESC ",
					Long.toString(1));
			try {
				if (c != null) {
					if (c.moveToNext()) {
						lastAlbumHistoryDate = c.isNull(0) ? null : c.getLong(0);
					}
				}
			} finally {
				if (c != null && !c.isClosed()) c.close();
			}
		}
		return lastAlbumHistoryDate;
	}

	/**
	 * Sorted by nickname within the album; mail_address is read without a null check, unlike the
	 * other text columns.
	 */
	@Override
	public List<AlbumSharers> listAlbumSharers(String serviceType, String serviceAccount,
											   Long albumId) {
		List<AlbumSharers> sharers = null;
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			String[] columns = new String[] {
					"album_sharer_id",
					"nickname",
					"mail_address",
					"icon_num",
					"share_account_id",
					"icon_uri"
			};
			String orderBy = "service_type, service_account, album_id, nickname";
			Cursor c = db.query("extsv_cached_share_album_sharers",
					columns,
					"service_type = ? AND service_account = ? AND album_id = ?",
					new String[] {
							serviceType,
							serviceAccount,
							Long.toString(albumId)
					},
					null,
					null,
					orderBy,
					null);
			try {
				sharers = new ArrayList<AlbumSharers>();
				while (c != null && c.moveToNext()) {
					AlbumSharers sharer = new AlbumSharers();
					sharer.albumSharerId = c.getLong(0);
					sharer.nickname = c.isNull(1) ? null : c.getString(1);
					sharer.mailAddress = c.getString(2);
					sharer.iconNum = c.isNull(3) ? null : c.getInt(3);
					sharer.accountId = c.isNull(4) ? null : c.getLong(4);
					sharer.iconUri = c.isNull(5) ? null : c.getString(5);
					sharers.add(sharer);
				}
			} finally {
				if (c != null && !c.isClosed()) c.close();
			}
		}
		return sharers;
	}

	/**
	 * Syncs the album's sharers with the given list using the same mark-and-sweep map as
	 * updateDirectories: ids cached before and absent from sharers are deleted, others upserted.
	 * For example cached {10, 11} with incoming {11, 12} deletes 10, replaces 11 and adds 12.
	 */
	@Override
	public void updateAlbumSharers(String serviceType, String serviceAccount,
								   Long albumId, List<AlbumSharers> sharers) {
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			db.beginTransaction();
			Cursor c = null;
			try {
				Map<Long, Boolean> deleteMap = new HashMap<Long, Boolean>();
				String[] columns = new String[] { "album_sharer_id" };
				c = db.query("extsv_cached_share_album_sharers",
						columns,
						"service_type = ? AND service_account = ? AND album_id = ?",
						new String[] { serviceType, serviceAccount, Long.toString(albumId) }, null, null, null);
				try {
					while (c != null && c.moveToNext()) {
						long albumSharerId = c.getLong(0);
						deleteMap.put(albumSharerId, true);
					}
				} finally {
					if (c != null && !c.isClosed()) c.close();
				}

				for (AlbumSharers sharer : sharers) {
					// 削除対象から除外する
					if (deleteMap.containsKey(sharer.albumSharerId)) {
						deleteMap.put(sharer.albumSharerId, false);
					}

					StringBuilder sql = new StringBuilder();
					sql.append("INSERT OR REPLACE INTO ").append("extsv_cached_share_album_sharers").append("(")
					.append("service_type").append(",")
					.append("service_account").append(",")
					.append("album_id").append(",")
					.append("album_sharer_id").append(",")
					.append("nickname").append(",")
					.append("mail_address").append(",")
					.append("icon_num").append(",")
					.append("share_account_id").append(",")
					.append("icon_uri").append(")")
					.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
					Object[] args = new Object[] {
							serviceType,
							serviceAccount,
							albumId,
							sharer.albumSharerId,
							sharer.nickname,
							sharer.mailAddress,
							sharer.iconNum,
							sharer.accountId,
							sharer.iconUri
					};
					db.execSQL(sql.toString(), args);
				}

				// 共有元が存在しなくなったデータを削除
				for (Long id : deleteMap.keySet()) {
					if (deleteMap.containsKey(id) && deleteMap.get(id)) {
						db.delete("extsv_cached_share_album_sharers",
								   "service_type = ? AND service_account = ? AND album_id = ? AND album_sharer_id = ?",
								   new String[] {
								   serviceType, serviceAccount, Long.toString(albumId), Long.toString(id) });
					}
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Newest update_date_time first across the account. The limit is applied in Java after each
	 * row is added, so the loop stops once the list reaches it; because the check follows the add,
	 * a limit of 0 or less still returns one row when any exist.
	 */
	@Override
	public List<ShareAccount> listAccountsHistories(String serviceType, String serviceAccount, Integer limit) {
		List<ShareAccount> hists = null;
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			String[] columns = new String[] {
					"_id",
					"sharer_id",
					"nickname",
					"mail_address",
					"icon_num",
					"update_date_time",
					"share_account_id",
					"icon_uri"
			};
			String orderBy = "service_type, service_account, update_date_time DESC ";
			Cursor c = db.query("extsv_cached_share_accounts_histories",
					columns,
					"service_type = ? AND service_account = ?",
					new String[] {
							serviceType,
							serviceAccount
					},
					null,
					null,
					orderBy,
					null);
			try {
				hists = new ArrayList<ShareAccount>();
				while (c != null && c.moveToNext()) {
					ShareAccount hist = new ShareAccount();
					hist.id = c.getLong(0);
					hist.sharerId = c.getLong(1);
					hist.nickname = c.isNull(2) ? null : c.getString(2);
					hist.mailAddress = c.getString(3);
					hist.iconNum = c.isNull(4) ? null : c.getInt(4);
					hist.updateDatetime = c.isNull(5) ? null : c.getLong(5);
					hist.shareAccountId = c.isNull(6) ? null : c.getLong(6);
					hist.iconUri = c.isNull(7) ? null : c.getString(7);
					hists.add(hist);
					if (limit != null && hists.size() >= limit) break;
				}
			} finally {
				if (c != null && !c.isClosed()) c.close();
			}
		}
		return hists;
	}

	/**
	 * Same newest-first, single-row lookup as getLastAlbumHistoriesDate, over the account history
	 * table instead of one album.
	 */
	@Override
	public Long getLastAccountsHistoriesDate(String serviceType, String serviceAccount) {
		Long lastAlbumHistoryDate = null;
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			Cursor c = db.query("extsv_cached_share_accounts_histories",
					new String[] { "update_date_time" },
					"service_type = ? AND " +
					"service_account = ?",
					new String[] { serviceType, serviceAccount },
					null,
					null,
					"update_date_time DESC ",
					Long.toString(1));
			try {
				if (c != null) {
					if (c.moveToNext()) {
						lastAlbumHistoryDate = c.isNull(0) ? null : c.getLong(0);
					}
				}
			} finally {
				if (c != null && !c.isClosed()) c.close();
			}
		}
		return lastAlbumHistoryDate;
	}

	/**
	 * Replaces the account histories wholesale: the DELETE has no where clause, so rows of every
	 * service and account are removed before this account's list is inserted, all in one
	 * transaction.
	 */
	@Override
	public void updateAccountsHistories(String serviceType, String serviceAccount,
										List<ShareAccount> hists, int healthCount) {
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			db.beginTransaction();
			try {
				db.execSQL("DELETE FROM " + "extsv_cached_share_accounts_histories");

				for (ShareAccount hist : hists) {
					StringBuilder sql = new StringBuilder();
					sql.append("INSERT OR REPLACE INTO ").append("extsv_cached_share_accounts_histories").append("(")
					.append("service_type").append(",")
					.append("service_account").append(",")
					.append("sharer_id").append(",")
					.append("nickname").append(",")
					.append("mail_address").append(",")
					.append("icon_num").append(",")
					.append("update_date_time").append(",")
					.append("share_account_id").append(",")
					.append("icon_uri").append(")")
					.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
					Object[] args = new Object[] {
							serviceType,
							serviceAccount,
							hist.sharerId,
							hist.nickname,
							hist.mailAddress,
							hist.iconNum,
							hist.updateDatetime,
							hist.shareAccountId,
							hist.iconUri
					};
					db.execSQL(sql.toString(), args);
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * サムネイル画像データの取得
	 * 
	 * <p>対象メディアのサムネイル画像取得を試み、存在した場合は画像データを返す。</p>
	 * <p>本メソッドはデータベース処理を伴うため、可能であれば非同期実行すること。</p>
	 * 
	 * @param serviceType     対象メディアを識別可能なサービス種別。
	 * @param serviceAccount  対象メディアを識別可能なサービスアカウント情報。
	 * @param mediaId         対象メディアを識別可能なサービスID。
	 * @param sizeHint        サムネイル画像のサイズヒント。
	 * @return 対象メディアのサムネイル画像。存在しない場合はnull。
	 */
	@Override
	public byte[] getThumbnail(String serviceType, String serviceAccount, String mediaId, int sizeHint) {
		// Returns the blob of the first row for the exact sizeHint; a different size hint finds
		// nothing, so each size is cached separately.
		byte[] data = null;
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			Cursor c = queryThumbnail(db, serviceType, serviceAccount, mediaId, sizeHint);
			try {
				if (c != null) {
					if (c.moveToFirst()) {
						data = c.getBlob(0);
					}
				}
			} finally {
				if (c != null && !c.isClosed()) c.close();
			}
		}
		return data;
	}

	@Override
	public boolean hasThumbnailCache(String serviceType, String serviceAccount, String mediaId,
			int sizeHint) {
		// Runs the same query as getThumbnail but only tests for a row, without copying the blob
		// out through getBlob.
		boolean result = false;
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			Cursor c = queryThumbnail(db, serviceType, serviceAccount, mediaId, sizeHint);
			try {
				if (c != null) {
					if (c.moveToFirst()) {
						result = true;
					}
				}
			} finally {
				if (c != null && !c.isClosed()) c.close();
			}
		}
		return result;
	}

	/**
	 * The caller owns and must close the returned cursor. sizeHint is bound as its decimal text,
	 * e.g. 256 becomes "256".
	 */
	private Cursor queryThumbnail(SQLiteDatabase db,
								  String serviceType,
								  String serviceAccount,
								  String mediaId,
								  int sizeHint) {
		 Cursor c = db.query("extsv_cached_share_thumbs",
				new String[] {
					"thumbnail",
				 },
				 "service_type = ? AND service_account = ? AND media_id = ? AND size_hint = ?",
				 new String[] {
					serviceType, serviceAccount, mediaId, String.valueOf(sizeHint)
				 },
				 null,
				 null,
				 null);
		 return c;
	}

	/**
	 * サムネイル画像情報をキャッシュ
	 * 
	 * <p>サムネイル画像情報をメディアIDを識別子としてデータベースに保存する。</p>
	 * <p>本メソッドはデータベース処理を伴うため、可能であれば非同期実行すること。</p>
	 * 
	 * @param serviceType     対象メディアを識別可能なサービス種別。
	 * @param serviceAccount  対象メディアを識別可能なサービスアカウント情報。
	 * @param mediaId         対象メディアを識別可能なサービスID。
	 * @param sizeHint        サムネイル画像のサイズヒント。
	 * @param data            画像データ。
	 */
	@Override
	public void updateThumbnail(String serviceType, String serviceAccount, String mediaId, int sizeHint, byte[] data) {
		// Stores the bytes and their length in one row per account, media and size hint;
		// replaceOrThrow overwrites an earlier thumbnail for the same key and throws SQLException
		// on other failures.
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			ContentValues values = new ContentValues();
			// 主キー
			values.put("service_type", serviceType);
			values.put("service_account", serviceAccount);
			values.put("media_id", mediaId);
			values.put("size_hint", sizeHint);
			values.put("thumb_length", data.length);
			values.put("thumbnail", data);
			// 更新
			db.replaceOrThrow("extsv_cached_share_thumbs", null, values);
		}
	}

	/**
	 * 大サムネイル画像キャッシュの取得
	 * 
	 * <p>
	 * 対象メディアの大サムネイル画像キャッシュ取得を試み、存在した場合はファイルを返す。
	 * </p>
	 * 
	 * @param serviceType
	 *            対象メディアを識別可能なサービス種別。
	 * @param serviceAccount
	 *            対象メディアを識別可能なサービスアカウント情報。
	 * @param mediaId
	 *            大サムネイル画像のあるメディアID。
	 * @return 対象メディアの、大サムネイル画像キャッシュファイル。存在しない場合はnull。
	 */
	@Override
	public File getLargeThumbnail(String serviceType, String serviceAccount, String mediaId) {
		// Resolving the path may insert a files row, so even a miss leaves an id behind; the file
		// is returned only if it exists.
		File cache = toLargeThumbFile(serviceType, serviceAccount, mediaId);
		if (cache != null && cache.exists()) {
			return cache;
		}
		return null;
	}

	/**
	 * <p>
	 * 大サムネイル画像キャッシュの更新
	 * </p>
	 * 
	 * <p>
	 * 対象メディアの大サムネイル画像をキャッシュする。
	 * </p>
	 * <p>
	 * 本メソッドはファイルシステム処理を伴うため、可能であれば非同期実行すること。
	 * </p>
	 * 
	 * @param serviceType
	 *            対象メディアを識別可能なサービス種別。
	 * @param serviceAccount
	 *            対象メディアを識別可能なサービスアカウント情報。
	 * @param mediaId
	 *            大サムネイル画像のあるメディアID。
	 * @param data
	 *            キャッシュさせたい画像データ。
	 * @throws IOException
	 */
	@Override
	public File updateLargeThumbnail(String serviceType, String serviceAccount,
			String mediaId, InputStream data) throws IOException {
		// A null stream returns null at once; any other stream is closed in the outer finally on
		// every path.
		if (data == null) return null;

		try {
			// cache is null only when createFileId could not produce an id, e.g. with the database
			// unavailable; then nothing is written and null is returned.
			File cache = toLargeThumbFile(serviceType, serviceAccount, mediaId);
			if (cache != null) {
				FileOutputStream out = new FileOutputStream(cache);
				try {
					 IOUtil.copy(data, out);
				} catch (IOException e) {
					// A failed copy removes the partly written file, so it is not served as a
					// complete cache later.
					if (cache.exists()) {
						cache.delete();
					}
					throw e;
				} finally {
					out.close();
				}
				return cache;
			}
		} finally {
			data.close();
		}

		return null;
	}

	/**
	 * メディアコンテンツキャッシュの取得
	 * 
	 * <p>
	 * 対象メディアコンテンツキャッシュの取得を試み、存在した場合はファイルを返す。
	 * </p>
	 * 
	 * @param serviceType
	 *            対象メディアを識別可能なサービス種別。
	 * @param serviceAccount
	 *            対象メディアを識別可能なサービスアカウント情報。
	 * @param mediaId
	 *            対象のメディアID。
	 * @return 対象メディアの、コンテンツキャッシュファイル。存在しない場合はnull。
	 * @param outContentType コンテンツタイプの出力先。
	 */
	@Override
	public File getMediaContent(String serviceType, String serviceAccount, String mediaId, String[] outContentType) {
		// outContentType, when given with at least one slot, receives the stored content type, or
		// null, as a side effect of resolving the path, even when the file does not exist.
		File cache = toContentFile(serviceType, serviceAccount, mediaId, NO_UPDATE, outContentType);
		if (cache != null && cache.exists()) return cache;
		return null;
	}

	/**
	 * <p>
	 * メディアコンテンツキャッシュの更新
	 * </p>
	 * 
	 * <p>
	 * 対象メディアをデバイス内にキャッシュする。
	 * </p>
	 * <p>
	 * 本メソッドはファイルシステム処理を伴うため、可能であれば非同期実行すること。
	 * </p>
	 * 
	 * @param serviceType
	 *            対象メディアを識別可能なサービス種別。
	 * @param serviceAccount
	 *            対象メディアを識別可能なサービスアカウント情報。
	 * @param mediaId
	 *            対象のメディアID。
	 * @param data
	 *            キャッシュさせたいバイト列。
	 * @param contentType
	 *            content-type of media
	 * @throws IOException
	 */
	@Override
	public File updateMediaContent(String serviceType, String serviceAccount, String mediaId, InputStream data,
			String contentType) throws IOException {
		if (data == null) return null;

		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		// The database is needed here beyond path lookup, because replacing existing content also
		// drops its small thumbnail rows.
		if (db == null) return null;

		try {
			// Passing contentType records it on the files row before any bytes are written; a null
			// contentType is stored as NULL, since only the NO_UPDATE instance skips the write.
			File cache = toContentFile(serviceType, serviceAccount, mediaId, contentType, null);
			if (cache != null) {
				// Checked before the FileOutputStream is opened, because opening it creates the
				// file; true means this call replaces earlier content.
				boolean changeContent = cache.exists();

				FileOutputStream out = new FileOutputStream(cache);
				try {
					IOUtil.copy(data, out);
					// Thumbnails are dropped only after the copy finishes, so a failed copy leaves
					// them in place while the partial content file is deleted below.
					if (changeContent) {
						// コンテンツが変更された場合はサムネイルを削除
						db.delete("extsv_cached_share_thumbs",
									"service_type = ? AND service_account = ? AND media_id = ?",
									new String[] { serviceType, serviceAccount, mediaId});
						// 大サムネイルを削除
						File largeThumb = getLargeThumbnail(serviceType, serviceAccount, mediaId);
						if (largeThumb != null) {
							largeThumb.delete();
						}
					}
				} catch (IOException e) {
					if (cache.exists()) {
						cache.delete();
					}
					throw e;
				} finally {
					out.close();
				}
				return cache;
			}

			return null;
		} finally {
			data.close();
		}
	}

	/**
	 * キャッシュされたバージョン情報を取得する。
	 * 
	 * @return キャッシュされたバージョン。キャッシュが存在しない場合はnull。
	 */
	@Override
	public Long getCachedRootVersion(String serviceType, String serviceAccount) {
		// Reads media_version from the account's versions row; null when the row is missing or the
		// value is NULL.
		Long cachedVersion = null;

		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			Cursor c = db.query("extsv_cached_share_versions",
								new String[] { "media_version" },
								"service_type = ? AND " +
										"service_account = ?",
								new String[] { serviceType, serviceAccount },
								null, null, null, "1");
			try {
				if (c != null) {
					if (c.moveToFirst()) {
						if (!c.isNull(0)) {
							cachedVersion = c.getLong(0);
						}
					}
				}
			} finally {
				if (c != null && !c.isClosed()) c.close();
			}
		}

		return cachedVersion;
	}

	@Override
	public Long getLastUpdated(String serviceType, String serviceAccount) {
		// Long.MIN_VALUE marks "not found". Any failure, including a missing column or text that
		// Long.valueOf cannot parse, is swallowed and gives null, as does a stored value equal to
		// Long.MIN_VALUE.
		Uri uri = JsPhotoV5Provider.getUriFor(mContext, "share_string");
		String key = String.format("%s|%s|%s", getClass().getSimpleName(), serviceType, serviceAccount);
		long timestamp = Long.MIN_VALUE;

		Cursor c = null;
		try {
			c = mContext.getContentResolver().query(uri, null, null, new String[] { key }, null);
			if (c != null && c.moveToNext()) {
				timestamp = Long.valueOf(c.getString(c.getColumnIndex("preferences_value_string")));
			}
		} catch (Throwable thr) {
			// 取得エラーは無視
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return timestamp == Long.MIN_VALUE ? null : Long.valueOf(timestamp);
	}

	/**
	 * Same provider lookup as the two-argument overload, keyed by type and account.
	 */
	@Override
	public Long getLastUpdated(String serviceType, String serviceAccount, Long albumId) {
		Uri uri = JsPhotoV5Provider.getUriFor(mContext, "share_string");
		String key = String.format("%s|%s|%s", getClass().getSimpleName(), serviceType, serviceAccount);
		long timestamp = Long.MIN_VALUE;

		Cursor c = null;
		try {
			c = mContext.getContentResolver().query(uri, null, null, new String[] { key }, null);
			if (c != null && c.moveToNext()) {
				timestamp = Long.valueOf(c.getString(c.getColumnIndex("preferences_value_string")));
			}
		} catch (Throwable thr) {
			// 取得エラーは無視
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return timestamp == Long.MIN_VALUE ? null : Long.valueOf(timestamp);
	}

	/**
	 * キャッシュされたバージョン情報を取得する。
	 * 
	 * @return キャッシュされたバージョン。キャッシュが存在しない場合はnull。
	 */
	@Override
	public Long getCachedMediaVersion(String serviceType, String serviceAccount, Long albumId) {
		// Reads the album's sync_version, the same column the album merges compare to decide
		// media_dirty.
		Long cachedVersion = null;

		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			Cursor c = db.query("extsv_cached_share_albums",
								new String[] { "sync_version" },
								"service_type = ? AND service_account = ? AND album_id = ?",
								new String[] {
									serviceType, serviceAccount, Long.toString(albumId)
								}, null, null, null, "1");
			try {
				if (c != null) {
					if (c.moveToFirst()) {
						if (!c.isNull(0)) {
							cachedVersion = c.getLong(0);
						}
					}
				}
			} finally {
				if (c != null && !c.isClosed()) c.close();
			}
		}

		return cachedVersion;
	}

	@Override
	public boolean isCachedMediaDirty(String serviceType, String serviceAccount,
									  Long albumId) {
		// Starts false, which is what an unavailable database returns. Once the query has run the
		// default becomes true, so a missing album row or a NULL media_dirty counts as dirty; a
		// stored value is dirty only when it equals 1, so 0 or 2 read as clean.
		boolean cachedMediaDirty = false;

		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			Cursor c = db.query("extsv_cached_share_albums",
								new String[] { "media_dirty" },
								"service_type = ? AND service_account = ? AND album_id = ?",
								new String[] {
									serviceType, serviceAccount, Long.toString(albumId)
								}, null, null, null, "1");
			// キャッシュが存在しない場合はダーティ扱い
			cachedMediaDirty = true;
			try {
				if (c != null) {
					if (c.moveToFirst()) {
						if (!c.isNull(0)) {
							cachedMediaDirty = c.getInt(0) == 1;
						}
					}
				}
			} finally {
				if (c != null && !c.isClosed()) c.close();
			}
		}

		return cachedMediaDirty;
	}

	/**
	 * <p>
	 * コンテンツ情報の取得
	 * </p>
	 * 
	 * <p>
	 * コンテンツ情報に対応するファイルIDを取得する。コンテンツ情報が存在しなかった場合は作成する。
	 * </p>
	 * 
	 * @param serviceType
	 *            対象メディアを識別可能なサービス種別。
	 * @param serviceAccount
	 *            対象メディアを識別可能なサービスアカウント情報。
	 * @param mediaId
	 *            対象のメディアID。
	 * @param contentType
	 *            コンテンツタイプ。NO_UPDATEを指定すると、既存のタイプを上書きしない。
	 * @param outContentType
	 *            コンテンツタイプの出力先。nullの場合は出力しない。
	 * @return ファイルID。
	 */
	private String createFileId(String serviceType, String serviceAccount, String mediaId, String contentType,
								String[] outContentType) {
		// Finds or creates the extsv_cached_share_files row for one media and returns its _id as
		// text, which names the media's files on disk. The lookup and insert are serialised on the
		// class object so two threads in this process cannot both miss and insert a row for the
		// same media.
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			synchronized (getClass()) {
				Cursor c = db.query("extsv_cached_share_files",
									new String[] { "_id", "content_type" },
									"service_type = ? AND service_account = ? AND media_id = ?",
									new String[] {
										serviceType, serviceAccount, mediaId
									},
									null, null, null, "1");
				try {
					if (c == null || !c.moveToFirst()) {
						ContentValues values = new ContentValues();
						values.put("service_type", serviceType);
						values.put("service_account", serviceAccount);
						values.put("media_id", mediaId);
						if (contentType != NO_UPDATE) {
							values.put("content_type", contentType);
						}

						if (outContentType != null && outContentType.length > 0) {
							// On a new row with NO_UPDATE the reported type is null, since nothing
							// has been stored yet.
							outContentType[0] = contentType == NO_UPDATE ? null : contentType;
						}

						long id = db.insert("extsv_cached_share_files", null, values);
						// insert returns -1 on failure, which becomes a null id; any id of 0 or
						// above is returned as text, e.g. 42 gives "42".
						return 0L <= id ? String.valueOf(id) : null;
					} else {
						// An existing row gets its content_type overwritten with any value other
						// than the sentinel, including null.
						if (contentType != NO_UPDATE) {
							ContentValues values = new ContentValues();
							values.put("content_type", contentType);
							db.update("extsv_cached_share_files", values,
									"_id = ?",
									new String[] { c.getString(0) });
						}

						if (outContentType != null && outContentType.length > 0) {
							// With NO_UPDATE the stored type from column 1 is reported; otherwise
							// the type just written.
							outContentType[0] = contentType == NO_UPDATE ? c.getString(1) : contentType;
						}

						return c.getString(0);
					}
				} finally {
					if (c != null && !c.isClosed()) c.close();
				}
			}
		}
		// Reached only when the database is unavailable.
		return null;
	}

	/**
	 * コンテンツタイプの取得
	 * 
	 * @param serviceType 対象メディアを識別可能なサービス種別。
	 * @param serviceAccount 対象メディアを識別可能なサービスアカウント情報。
	 * @param mediaId 対象のメディアID。
	 * @return メディアIDに関連付けられたコンテンツタイプ。
	 */
	@Override
	public String getMediaContentType(String serviceType, String serviceAccount, String mediaId) {
		String[] contentType = new String[1];

		// Reading the type goes through createFileId, so asking about an unknown media inserts a
		// files row and returns null.
		createFileId(serviceType, serviceAccount, mediaId, NO_UPDATE, contentType);
		return contentType[0];
	}

	/**
	 * コンテンツタイプの更新
	 * 
	 * @param serviceType
	 *            対象メディアを識別可能なサービス種別。
	 * @param serviceAccount
	 *            対象メディアを識別可能なサービスアカウント情報。
	 * @param mediaId
	 *            対象のメディアID。
	 * @param contentType
	 *            コンテンツタイプ。
	 */
	@Override
	public void updateMediaContentType(String serviceType, String serviceAccount, String mediaId, String contentType) {
		// Writes the type through createFileId, creating the files row when needed; no file on
		// disk is touched.
		createFileId(serviceType, serviceAccount, mediaId, contentType, null);
	}

	/**
	 * メディアIDに関連付けられた大サムネイル画像キャッシュファイルへのパスを取得する。
	 * 
	 * @param serviceType
	 *            対象メディアを識別可能なサービス種別。
	 * @param serviceAccount
	 *            対象メディアを識別可能なサービスアカウント情報。
	 * @param mediaId
	 *            メディアID。
	 * @return ファイルへのパス。
	 */
	public File toLargeThumbFile(String serviceType, String serviceAccount, String mediaId) {
		// Returns null when no file id could be made; otherwise the path is returned whether or
		// not the file exists.
		String id = createFileId(serviceType, serviceAccount, mediaId, NO_UPDATE, null);
		return id != null ? toLargeThumbFile(id) : null;
	}

	/**
	 * メディアIDに関連付けられたコンテンツキャッシュファイルへのパスを取得する。
	 * 
	 * @param serviceType
	 *            対象メディアを識別可能なサービス種別。
	 * @param serviceAccount
	 *            対象メディアを識別可能なサービスアカウント情報。
	 * @param mediaId
	 *            メディアID。
	 * @param contentType
	 *            コンテンツタイプ。
	 * @param outContentType
	 *            コンテンツタイプの出力先。
	 * @return ファイルへのパス。
	 */
	public File toContentFile(String serviceType, String serviceAccount, String mediaId, String contentType,
			String[] outContentType) {
		// Resolving the content path also updates the stored content type unless contentType is
		// NO_UPDATE.
		String id = createFileId(serviceType, serviceAccount, mediaId, contentType, outContentType);
		return id != null ? toContentFile(id) : null;
	}

	/**
	 * ファイルIDに関連づけられたコンテンツキャッシュファイルへのパスを取得する。
	 * 
	 * @param id
	 *            ファイルID。
	 * @return ファイルへのパス。
	 */
	private File toContentFile(String id) {
		// Content files are named "<id>.l" in the root folder, e.g. id 42 gives 42.l; the large
		// thumbnail of the same media shares the id with a .m suffix.
		return new File(mContentRootDir, String.format("%s.l", id));
	}

	/**
	 * ファイルIDに関連づけられた大サムネイル画像キャッシュファイルへのパスを取得する。
	 * 
	 * @param id
	 *            ファイルID。
	 * @return ファイルへのパス。
	 */
	private File toLargeThumbFile(String id) {
		// The .m suffix keeps the large thumbnail apart from the .l content file of the same id.
		return new File(mContentRootDir, String.format("%s.m", id));
	}

	/**
	 * サムネイルキャッシュを全て消去する。
	 *
	 * @param serviceType     消去対象サービス種別。
	 * @param serviceAccount  消去対象サービスアカウント情報。
	 */
	@Override
	public void clearThumbnailCache(String serviceType, String serviceAccount) {
		// Scope narrows from everything, to one service type, to one type and account: the account
		// filter applies only when serviceType is non-null, so (null, "x") clears the whole table.
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			ArrayList<String> wheres = new ArrayList<String>();
			ArrayList<String> args = new ArrayList<String>();
			if (serviceType != null) {
				wheres.add("service_type = ?");
				args.add(serviceType);
				if (serviceAccount != null) {
					wheres.add("service_account = ?");
				    args.add(serviceAccount);
				}
			}
			db.delete("extsv_cached_share_thumbs",
					   wheres.isEmpty() ? null : TextUtils.join(" AND ", wheres),
					   args.isEmpty() ? null : args.toArray(new String[0]));
		}
	}

	/**
	 * 大サムネイルファイルキャッシュを全て消去する。
	 * 
	 * @param serviceType     消去対象サービス種別。
	 * @param serviceAccount  消去対象サービスアカウント情報。
	 */
	@Override
	public void clearLargeThumbnailCache(String serviceType, String serviceAccount) {
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db == null) return;

		// Only the disk files are deleted; the files rows and their ids stay, so later lookups
		// reuse the same names.
		clearFileCache(db, serviceType, serviceAccount, new Deleter() {
			@Override
			public void delete(String id) {
				File cache = toLargeThumbFile(id);
				cache.delete();
			}
		});
	}

	/**
	 * メディアコンテンツファイルキャッシュを全て消去する。
	 * 
	 * @param serviceType     消去対象サービス種別。
	 * @param serviceAccount  消去対象サービスアカウント情報。
	 */
	@Override
	public void clearMediaContentCache(String serviceType, String serviceAccount) {
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db == null) return;

		// Same scope rules as clearThumbnailCache; content files go, while files rows and their
		// stored content types stay.
		clearFileCache(db, serviceType, serviceAccount, new Deleter() {
			@Override
			public void delete(String id) {
				File cache = toContentFile(id);
				cache.delete();
			}
		});
	}

	/**
	 * Walks the files rows in scope and hands each id to the deleter, which picks the suffix to
	 * remove; the rows themselves are left in place.
	 */
	private void clearFileCache(SQLiteDatabase db, String serviceType,
			String serviceAccount, Deleter deleter) {
		ArrayList<String> wheres = new ArrayList<String>();
		ArrayList<String> args = new ArrayList<String>();
		if (serviceType != null) {
			wheres.add("service_type = ?");
			args.add(serviceType);
			if (serviceAccount != null) {
				wheres.add("service_account = ?");
			    args.add(serviceAccount);
			}
		}

		Cursor c = db.query("extsv_cached_share_files",
				new String[] {
					"_id"
				},
				wheres.isEmpty() ? null : TextUtils.join(" AND ", wheres),
				args.isEmpty() ? null : args.toArray(new String[0]),
				null,
				null,
				null);
		try {
			while (c != null && c.moveToNext()) {
				String id = c.getString(0);
				deleter.delete(id);
			}
		} finally {
			if (c != null && !c.isClosed()) c.close();
		}
	}

	/**
	 * キャッシュ情報と、共有ファイルデータを消去する。
	 * 
	 * @param serviceType     対象サービス種別。
	 * @param serviceAccount  対象サービスアカウント情報。
	 */
	@Override
	public void clearMediaTree(String serviceType, String serviceAccount) {
		// Deletes cached rows from the five tables below in one transaction, scoped by type and
		// account as in the other clear methods; files on disk under the cache folder are not
		// removed here.
		SQLiteDatabase db = OpenHelper.cacheShare(mContext).getDatabase();
		if (db != null) {
			ArrayList<String> wheres = new ArrayList<String>();
			ArrayList<String> args = new ArrayList<String>();
			if (serviceType != null) {
				wheres.add("service_type = ?");
				args.add(serviceType);
				if (serviceAccount != null) {
					wheres.add("service_account = ?");
				    args.add(serviceAccount);
				}
			}

			// Album histories, sharers, account histories and notifications are not in this list
			// and survive the clear.
			String[] tables = new String[] {
					"extsv_cached_share_files",
					"extsv_cached_share_thumbs",
					"extsv_cached_share_medias",
					"extsv_cached_share_albums",
					"extsv_cached_share_versions"
			};

			db.beginTransaction();
			try {
				for (String table : tables) {
					db.delete(table,
							TextUtils.join(" AND ", wheres),
							args.toArray(new String[0]));
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
     * キャッシュファイルを全て消去する。
     */
	@Override
    public void clearFileCache() {
    	// Removes the whole cache folder, trying IOUtil.deleteByShell first and IOUtil.deleteFile
    	// when it reports failure, then recreates the empty folder so later writes have a parent.
    	// Database rows, including files-table ids, are left as they are.
    	File dir = getContentCacheDir();
    	if (!IOUtil.deleteByShell(dir)){
    		IOUtil.deleteFile(dir);
    	}
    	dir.mkdirs();
    }

	/**
	 * コンテンツキャッシュ用ディレクトリの取得。
	 * 
	 * @return キャッシュディレクトリ。
	 */
	public File getContentCacheDir() {
		// The same folder used for every .l and .m file.
		return mContentRootDir;
	}

	/**
	 * Callback that lets clearFileCache share one walk over file ids while each caller chooses
	 * which file to remove.
	 */
	private static interface Deleter {
		void delete(String id);
	}

}
