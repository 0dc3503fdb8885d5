/*
 * Rebuilds the new provider's data from the older app's provider. migrate first deletes the
 * external-service content and the database content in the new provider. It then copies the tables
 * one at a time in a fixed order, and album tags go through migrateAlbum so that rows are filtered
 * and unwanted columns removed. Each table is its own batch, so a failure throws a
 * RuntimeException after earlier tables have already been written.
 */
package jp.quaretix.android.milarix.jsphoto.v6.v5.impl;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.util.ArrayList;

import jp.quaretix.android.milarix.jsphoto.v6.provider.GoogleCalendarProvider;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.provider.PicasaProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.v5.BaseDatabaseMigrator;

/**
 * データベースの移行の機能を提供するクラスです。
 */
public class LocalDatabaseMigrator extends BaseDatabaseMigrator {

	private static final String V5Authority = "jp.quaretix.android.milarix.jsphoto.provider";
	private static final String V6Authority = "jp.quaretix.android.milarix.jsphoto.v6.provider";
	
	/**
	 * Base URI of the old provider; each table path, such as "media/base", is appended to it.
	 */
	private static final Uri CONTENT_URI_BASE_V5
		= Uri.parse(String.format("content://%s", V5Authority));
	
	public LocalDatabaseMigrator(Context context) {
		super(context);
		// Without this call migrateTable would do nothing, because the base class skips copying
		// while the authority is null.
		setV6Authority(V6Authority);
	}
	
	@Override
	public void migrate() {
		// Both deletes run before any insert, so they never remove rows that this method copies.
		clearExternalServiceData();
		clearDatabase();
		
		Uri v5Uri;
		Uri v6Uri;
		String[] columns;
		
		v5Uri = Uri.withAppendedPath(CONTENT_URI_BASE_V5, "media/base");
		v6Uri = JsPhotoProvider.Media.CONTENT_URI_TABLE;
		// A null projection copies every column of the old media table under the same names.
		migrateTable(v5Uri, v6Uri, null, null, null);
		
		// Album tags are not sent through migrateTable, because migrateAlbum drops some rows and
		// columns before inserting.
		migrateAlbum();
		
		v5Uri = Uri.withAppendedPath(CONTENT_URI_BASE_V5, "media/relation_tag");
		v6Uri = JsPhotoProvider.Media.CONTENT_URI_RELATION_TAG;
		migrateTable(v5Uri, v6Uri, null, null, null);
		
		v5Uri = Uri.withAppendedPath(CONTENT_URI_BASE_V5, "share/base");
		v6Uri = JsPhotoProvider.Share.CONTENT_URI_TABLE;
		migrateTable(v5Uri, v6Uri, null, null, null);
		
		v5Uri = Uri.withAppendedPath(CONTENT_URI_BASE_V5, "share/photo");
		v6Uri = JsPhotoProvider.Share.CONTENT_URI_PHOTO;
		migrateTable(v5Uri, v6Uri, null, null, null);
		
		v5Uri = Uri.withAppendedPath(CONTENT_URI_BASE_V5, "album/directory");
		v6Uri = JsPhotoProvider.Album.CONTENT_URI_DIRECTORY;
		// The alias stores each old directory _id under tag_id in the new table, and parent_id is
		// copied unchanged.
		columns = new String[] {
			"_id AS tag_id",
			"parent_id"
		};
		migrateTable(v5Uri, v6Uri, columns, null, null);
		
		v5Uri = Uri.withAppendedPath(CONTENT_URI_BASE_V5, "share/history");
		v6Uri = JsPhotoProvider.Share.CONTENT_URI_HISTORY;
		// Only these seven history columns are inserted; any other column of the old history table
		// is left out.
		columns = new String[] {
				"share_id",
				"date_updated",
				"username",
				"icon",
				"insert_count",
				"delete_count",
				"readed",
		};
		migrateTable(v5Uri, v6Uri, columns, null, null);
	}

	/**
	 * 外部サービス連携用のコンテンツを削除します。
	 */
	private void clearExternalServiceData() {
		final ContentResolver cr = getContentResolver();
		// A null selection deletes all rows at each URI.
		cr.delete(GoogleCalendarProvider.Calendar.CONTENT_URI, null, null);
		cr.delete(PicasaProvider.Album.CONTENT_URI, null, null);
	}
	
	private void clearDatabase() {
		final ContentResolver cr = getContentResolver();
		cr.delete(JsPhotoProvider.Database.CONTENT_URI, null, null);
	}
	
	/**
	 * アルバムにまつわるテーブルの移行処理を実行します。
	 * 
	 * アルバムは他のテーブルと異なり、一部のフィールドはV6では保持しないため、
	 * 除外する専用の処理を挟み込んでいます。
	 */
	private void migrateAlbum() {
		final ContentResolver cr = getContentResolver();
		
		final Uri v5Uri = Uri.withAppendedPath(CONTENT_URI_BASE_V5, "album/tags");
		final Uri v6Uri = JsPhotoProvider.Album.CONTENT_URI_TABLE;
		// Skips tag rows whose priority equals PRIORITY_CATEGORY_ALL; the value is passed as a
		// string argument for the placeholder.
		final String selection = "priority!=?";
		final String[] selectionArgs = {String.valueOf(DBParams.PRIORITY_CATEGORY_ALL)};
		
		final Cursor cursor = cr.query(v5Uri, null, selection, selectionArgs, null);
		
		ArrayList<ContentProviderOperation> operations = 
				new ArrayList<ContentProviderOperation>();
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					final ContentValues values = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(cursor, values);
					
					// Columns are removed from each row before its insert is built, so they never
					// reach the new table.
					excludeColumnsForAlbum(values);
					
					operations.add(ContentProviderOperation.newInsert(v6Uri)
							.withValues(values)
							.build());
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		if (!operations.isEmpty()) {
			ContentProviderClient client = cr.acquireContentProviderClient(
					V6Authority);
			try {
				// A failed batch stops the migration instead of going on with the next table.
				client.applyBatch(operations);
			} catch (Exception e) {
				// データ移行中のエラー発生時、処理を終了する
				throw new RuntimeException(e);
			} finally {
				// The client is released even when the batch throws.
				client.release();
			}
		}
	}
	
	/**
	 * アルバムの移行時に除外するフィールドを削除します。
	 * 
	 * 以下のカラムを除外します：
	 * <ul>
	 * <li>is_child</li>
	 * <li>has_share_directory</li>
	 * <li>date_expired</li>
	 * <li>history_id</li>
	 * <li>username</li>
	 * <li>icon</li>
	 * <li>icon_uri</li>
	 * <li>insert_count</li>
	 * <li>delete_count</li>
	 * </ul>
	 * @param values アルバムのデータ
	 */
	private void excludeColumnsForAlbum(ContentValues values) {
		// Removing a key that the row lacks has no effect, so rows without some of these columns
		// are still inserted.
		values.remove("is_child");
		values.remove("has_share_directory");
		values.remove("date_expired");
		values.remove("history_id");
		values.remove("username");
		values.remove("icon");
		values.remove("icon_uri");
		values.remove("insert_count");
		values.remove("delete_count");
	}
}
