/*
 * Routes insert, update, delete and query calls to the nested KpiLog handler when the URI's first
 * path segment is "kpiLog", and returns null or 0 for any other path. KpiLog first reads the
 * kpiEnabled flag through KPIPreference, which is served by KPIPreferenceProvider. When the flag
 * is off it does nothing, and when it is on it works on the kpi_log table through
 * KPIDatabaseHelper. applyBatch opens one transaction for all operations, and each KpiLog write
 * opens its own transaction only when none is already active. Exceptions are swallowed here, so
 * callers only ever see null or 0.
 */
package jp.co.milarix.jsphoto.kpi.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

import jp.co.milarix.jsphoto.kpi.helper.KPIDatabaseHelper;
import jp.co.milarix.jsphoto.kpi.sql.DBParams;

public class KPIDBProvider extends ContentProvider {

	private static final String TAG = KPIDBProvider.class.getSimpleName();
	
	// コンテントプロバイダーを特定するユニークなauthority
	public static final String AUTHORITY = "jp.co.milarix.jsphoto.kpi.dbprovider";

	// contentProviderに接続するためのURI
	private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	
	/**
	 * Both the helper and KpiLog are given the application context, not the provider's own
	 * context.
	 */
	private Context getApplicationContext() {
		return getContext().getApplicationContext();
	}

	@Override
	public boolean onCreate() {
		return false;
	}
	
	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// KpiLog's writes call inTransaction on the database they get from this same helper, so
		// they join this transaction instead of committing on their own.
		KPIDatabaseHelper helper = KPIDatabaseHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				// Passing the shared results array lets an operation use back-references to the
				// results of earlier operations in the same batch.
				results[i] = operations.get(i).apply(this, results, i);
			}
			// Reached only if no operation threw, so any exception leaves the transaction
			// unmarked.
			db.setTransactionSuccessful();
			return results;
		} finally {
			// Commits if the transaction was marked successful and rolls everything back
			// otherwise.
			db.endTransaction();
		}
	}
	
	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		int ret = 0;
		// A URI with no path segments makes get(0) throw, and the catch below turns that into a
		// return of 0.
		try {
			// パスの最上位を取得してテーブル判断
			String tableName = uri.getPathSegments().get(0);
			
			//設定テーブル
			if (KpiLog.PREFIX.equals(tableName)) {
					ret = KpiLog.delete(getApplicationContext(), uri, where, selectionArgs);
			}
		} catch (Exception e) {
		}
		return ret;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
		
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		Uri ret = null;
		// The URI returned is whatever KpiLog produces, and it stays null when the prefix does not
		// match or an exception is caught.
		try {
			// パスの最上位を取得してテーブル判断
			String tableName = uri.getPathSegments().get(0);
			
			//設定テーブル
			if (KpiLog.PREFIX.equals(tableName)) {
					ret = KpiLog.insert(getApplicationContext(), uri, values);
			}
		} catch (Exception e) {
		}
		return ret;
	}
		
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {

		int ret = 0;
		try {
			// パスの最上位を取得してテーブル判断
			String tableName = uri.getPathSegments().get(0);
			
			//設定テーブル
			if (KpiLog.PREFIX.equals(tableName)) {
					ret = KpiLog.update(getApplicationContext(), uri, values, where, selectionArgs);
			}
		} catch (Exception e) {
		}
		return ret;
	}	

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		Cursor ret = null;
		// The cursor is returned open, and closing it is the caller's job.
		try {
			// パスの最上位を取得してテーブル判断
			String tableName = uri.getPathSegments().get(0);
			
	
			//設定テーブル
			if (KpiLog.PREFIX.equals(tableName)) {
					ret = KpiLog.query(getApplicationContext(), uri, projection,
							selection, selectionArgs, sortOrder);
			}
		} catch (Exception e) {
		}
		return ret;
	}
	
	/**
	 * テーブルKpiLog
	 *
	 */
	public static class KpiLog implements DBParams {

		/** Dispatcher用URIコード:テーブルのみ対象 */
		private static final int CODE_TABLE = 1001;

		/** KPIログ用URIのパス接頭辞 */
		private static final String PREFIX = "kpiLog";
		
		/** KPIログテーブル全体の基底URI */
		private static final Uri CONTENT_URI_BASE = Uri.withAppendedPath(
				BASE_CONTENT_URI,
				PREFIX);

		/** KPIログテーブルのURI */
		public static final Uri CONTENT_URI_TABLE = Uri.withAppendedPath(
				CONTENT_URI_BASE,
				"table");
		
		
		/** 内部クエリ振り分け用 */
		private static UriMatcher sUriMatcher;
		
		/** UriMatcher準備 */
		static {
			sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			sUriMatcher.addURI(AUTHORITY, PREFIX + "/" + "table", CODE_TABLE);
		}

		/** ログ書き込み */
		public static Uri insert(Context context, Uri uri, ContentValues values) {
			Uri ret = null;
			
			// KPIPreference.getBoolean throws when the preference row cannot be read, and
			// KPIDBProvider.insert catches that and returns null.
			final boolean kpi = KPIPreference.getBoolean(
					context.getContentResolver(), KPIPreference.PREF_KEY_KPI_ENABLED);

			if (kpi) {
				switch (sUriMatcher.match(uri)) {

				case CODE_TABLE: {
					SQLiteDatabase db = KPIDatabaseHelper.getInstance(context).getWritableDatabase();
					// Within applyBatch a transaction is already active, so this call neither
					// begins, marks nor ends one, and the outer transaction decides the commit.
					boolean isTran = db.inTransaction();
					if (!isTran) db.beginTransaction();
					try {
						// SQLiteDatabase.insert returns -1 on failure, in which case null is
						// returned.
						final long id = db.insert("kpi_log", null, values);
						// For example, an insert that returns row id 42 gives back
						// .../kpiLog/table/42.
						if (!isTran) db.setTransactionSuccessful();
						// IDを付加したURIを返すようにする。
						if (id != -1) ret = Uri.withAppendedPath(uri, String.valueOf(id));
					} catch (Exception e) {
					} finally {
						// Ends only the transaction this call began; it is left alone when inside
						// an outer transaction.
						if (!isTran) db.endTransaction();
					}
				}
					break;

				}
			}
			
			return ret;
		}
		
		/** ログ書き込み */
		public static int update(Context context, Uri uri, ContentValues values, String where, String[] selectionArgs) {
			int ret = 0;
			
			final boolean kpi = KPIPreference.getBoolean(
					context.getContentResolver(), KPIPreference.PREF_KEY_KPI_ENABLED);

			if (kpi) {
				switch (sUriMatcher.match(uri)) {

				case CODE_TABLE: {
					SQLiteDatabase db = KPIDatabaseHelper.getInstance(context).getWritableDatabase();
					boolean isTran = db.inTransaction();
					if (!isTran) db.beginTransaction();
					try {
						// The result is the number of rows changed, and a null where clause
						// applies the values to every row.
						ret = db.update("kpi_log", values, where, selectionArgs);
						if (!isTran) db.setTransactionSuccessful();
					} catch (Exception e) {
					} finally {
						if (!isTran) db.endTransaction();
					}
				}
					break;

				}
			}
			
			return ret;
		}
		
		public static int delete(Context context, Uri uri, String where, String[] selectionArgs) {
			int ret = 0;
			
			final boolean kpi = KPIPreference.getBoolean(
					context.getContentResolver(), KPIPreference.PREF_KEY_KPI_ENABLED);

			if (kpi) {
				switch (sUriMatcher.match(uri)) {

				case CODE_TABLE: {
					SQLiteDatabase db = KPIDatabaseHelper.getInstance(context).getWritableDatabase();
					// Like insert and update, this opens its own transaction only when not already
					// inside one, so within applyBatch the outer transaction decides the commit.
					boolean isTran = db.inTransaction();
					if (!isTran) db.beginTransaction();
					try {
						// A null where clause deletes every row in kpi_log.
						ret = db.delete("kpi_log", where, selectionArgs);
						if (!isTran) db.setTransactionSuccessful();
					} catch (Exception e) {
					} finally {
						if (!isTran) db.endTransaction();
					}
				}
					break;

				}
			}
			
			return ret;
		}
		
		private static Cursor query(Context context, Uri uri,
				String[] projection, String selection, String[] selectionArgs,
				String sortOrder) {
			
			Cursor ret = null;

			//KPI計測が有効であるかどうかの判断
			final boolean kpi = KPIPreference.getBoolean(
					context.getContentResolver(), KPIPreference.PREF_KEY_KPI_ENABLED);

			if (kpi) {
				switch (sUriMatcher.match(uri)) {

				case CODE_TABLE: {
					// The String second argument selects the public overload below, which queries
					// the named table directly with no flag check or URI match.
					ret = query(context, "kpi_log", projection, selection,	selectionArgs, sortOrder);
				}
					break;

		
				}
			}
			
			return ret;
		}
		
		/** 指定テーブルへのクエリ呼び出し。失敗時はnullを返す。 */
		public static final Cursor query(Context context, String selectVath, String[] projection,
				String where, String[] selectionArgs, String sortOrder) {

			KPIDatabaseHelper helper = KPIDatabaseHelper.getInstance(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			Cursor c = null;
			try {
				// Any exception leaves c as null, so a failed query and an unmatched URI look the
				// same to callers.
				c = db.query(selectVath,
						projection, where, selectionArgs, null, null, sortOrder);
			} catch (Exception e) {
			}

			return c;
		}
	}
}
