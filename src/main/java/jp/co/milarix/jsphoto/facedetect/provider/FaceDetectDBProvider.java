package jp.co.milarix.jsphoto.facedetect.provider;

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
import java.util.List;

import jp.co.milarix.jsphoto.facedetect.helper.FaceDetectDatabaseHelper;
import jp.co.milarix.jsphoto.facedetect.sql.DBParams;

/**
 * Content provider for the face-detect cache; every URI must start with the faceDetectCache prefix
 * segment, any other first segment yields null or 0.
 */
public class FaceDetectDBProvider extends ContentProvider {
	private static final String TAG = FaceDetectDBProvider.class
			.getSimpleName();

	/** Authority  */
	public static final String AUTHORITY = "jp.co.milarix.jsphoto.facedetect.dbprovider";

	/** content://jp.co.milarix.jsphoto.facedetect.dbprovider */
	private static final Uri BASE_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY);

	private Context getApplicationContext() {
		return getContext().getApplicationContext();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	/**
	 * Applies all operations within a single transaction.
	 */
	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// One shared helper instance, so the database opened here is the same one the per-table
		// methods use, letting their inTransaction check see this batch's transaction.
		final FaceDetectDatabaseHelper dbHelper = FaceDetectDatabaseHelper
				.getInstance(getApplicationContext());
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		// If any operation throws, setTransactionSuccessful is skipped and endTransaction rolls
		// back every earlier operation of the batch.
		db.beginTransaction();
		try {
			final int numOperations = operations.size();
			final ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				// Passing the partial results array lets later operations use back-references to
				// earlier results.
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	/* (非 Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int result = 0;

		try {
			final List<String> paths = uri.getPathSegments();

			// An empty path makes get(0) throw; the catch below turns that into a result of 0.
			final String prefix = paths.get(0);

			// Only the cache table's prefix is routed; other prefixes leave the result at 0.
			if (faceDetectCache.PREFIX.equals(prefix)) {
				result = faceDetectCache.delete(getApplicationContext(), uri,
						selection, selectionArgs);
			}

		} catch (IndexOutOfBoundsException e) {

		}

		// An empty path yields 0; database failures propagate to the caller.
		return result;
	}

	/* (非 Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result = null;
		try {
			final List<String> paths = uri.getPathSegments();
			// Unlike delete and update, insert checks for an empty path before reading the first
			// segment.
			if (paths == null || paths.size() < 1) {
				return null;
			}
			final String prefix = paths.get(0);

			if (faceDetectCache.PREFIX.equals(prefix)) {
				result = faceDetectCache.insert(getApplicationContext(), uri,
						values);
			}
		} catch (Exception e) {

		}
		// Null when the prefix or the URI does not match, or when the insert threw.
		return result;
	}

	/* (非 Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int result = 0;

		try {
			final List<String> paths = uri.getPathSegments();

			final String prefix = paths.get(0);

			if (faceDetectCache.PREFIX.equals(prefix)) {
				result = faceDetectCache.update(getApplicationContext(), uri,
						values, selection, selectionArgs);
			}

		} catch (IndexOutOfBoundsException e) {

		}

		// As with delete, 0 covers no matching rows or an empty path; database failures propagate.
		return result;
	}

	/* (非 Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor result = null;

		try {
			final List<String> paths = uri.getPathSegments();
			if (paths == null || paths.size() < 1) {
				return null;
			}
			final String prefix = paths.get(0);

			if (faceDetectCache.PREFIX.equals(prefix)) {
				result = faceDetectCache.query(getApplicationContext(), uri,
						projection, selection, selectionArgs, sortOrder);
			}
		} catch (Exception e) {

		}

		// Null for an unknown URI, an empty path, or a failed query.
		return result;
	}

	/**
	 * 顔cache table.<br>
	 * 
	 */
	public static class faceDetectCache implements DBParams {
		/**
		 * The first path segment is the table name itself, so the table and its URI prefix change
		 * together.
		 */
		private static final String PREFIX = TABLE_FACEDETECT_CACHE;

		private static final Uri CONTENT_URI_BASE = Uri.withAppendedPath(
				BASE_CONTENT_URI, PREFIX);

		public static final Uri CONTENT_URI_TABLE = Uri.withAppendedPath(
				CONTENT_URI_BASE, "table");

		/** UriMatcher */
		private static UriMatcher sUriMatcher = new UriMatcher(
				UriMatcher.NO_MATCH);

		/** table */
		private static final int CODE_TABLE = 1001;

		static {
			// UriMatcherの初期化
			sUriMatcher.addURI(AUTHORITY, PREFIX + "/table", CODE_TABLE);
		}

		/**
		 * query
		 * 
		 * @param uri uri
		 * @param projection projection
		 * @param selection selection
		 * @param selectionArgs selectionArgs
		 * @param sortOrder sortOrder
		 * @return cursor
		 */
		private static Cursor query(Context context, Uri uri,
				String[] projection, String selection, String[] selectionArgs,
				String sortOrder) {
			Cursor resultCursor = null;

			// Only PREFIX + "/table" matches; any other path under the prefix returns null.
			int match = sUriMatcher.match(uri);

			switch (match) {
			case CODE_TABLE:
				// Resolves to the public overload taking a table name, not to this method.
				resultCursor = query(context, TABLE_FACEDETECT_CACHE,
						projection, selection, selectionArgs, sortOrder);
				break;
			}

			return resultCursor;
		}

		/**
		 * delete database
		 * 
		 * @param context
		 *            Android context
		 * @param uri
		 *            mapped contents URI
		 * @param where
		 *            WHERE string
		 * @param whereArgs
		 *            WHERE query parameter if any
		 * @return count of deleted rows,<br>
		 *         0 if nothing deleted
		 */
		public static int delete(Context context, Uri uri, String where,
				String[] whereArgs) {
			int deleteCount = 0;
			SQLiteDatabase db = null;

			int match = sUriMatcher.match(uri);

			// Unmatched URIs return 0 without opening the database.
			switch (match) {
			case CODE_TABLE:
				FaceDetectDatabaseHelper helper = FaceDetectDatabaseHelper
						.getInstance(context);
				db = helper.getWritableDatabase();
				// Always starts its own transaction, nesting inside one from applyBatch when
				// present.
				db.beginTransaction();
				try {
					deleteCount = db.delete(TABLE_FACEDETECT_CACHE, where,
							whereArgs);
					db.setTransactionSuccessful();
				} catch (RuntimeException e) {
					throw e;
				} finally {
					// If delete threw, the transaction is ended without being marked successful,
					// so it rolls back and the exception propagates.
					db.endTransaction();
				}
				break;
			}

			return deleteCount;
		}

		/**
		 * insert database
		 * 
		 * @param context
		 *            Android context
		 * @param uri
		 *            mapped contents URI
		 * @param values
		 *            the key-value pairs to insert
		 * @return inserted row ID<br>
		 *         null if not inserted
		 */
		public static Uri insert(Context context, Uri uri, ContentValues values) {
			Uri insertUri = null;
			int match = sUriMatcher.match(uri);
			// Stays INVALID_ID if the insert never runs; SQLiteDatabase.insert also returns -1 on
			// failure.
			long insertRow = INVALID_ID;

			switch (match) {
			case CODE_TABLE:
				FaceDetectDatabaseHelper helper = FaceDetectDatabaseHelper
						.getInstance(context);
				SQLiteDatabase db = helper.getWritableDatabase();

				// Inside applyBatch a transaction is already open; the outer caller then owns
				// commit and rollback.
				boolean alreadyDBTransaction = db.inTransaction();

				if (!alreadyDBTransaction) {
					db.beginTransaction();
				}

				try {
					insertRow = db.insert(TABLE_FACEDETECT_CACHE, null, values);

					if (!alreadyDBTransaction) {
						db.setTransactionSuccessful();
					}
					// make insert uri
					if (insertRow != -1) {
						insertUri = Uri.withAppendedPath(uri,
								String.valueOf(insertRow));
					}

				} catch (Exception e) {
				} finally {
					if (!alreadyDBTransaction) {
						db.endTransaction();
					}
				}
				break;
			}

			return insertUri;
		}

		/**
		 * update database
		 * 
		 * @param context
		 *            Android context
		 * @param uri
		 *            mapped contents URI
		 * @param values
		 *            the key-value pairs to update
		 * @param where
		 *            WHERE string
		 * @param whereArgs
		 *            WHERE query parameter if any
		 * @return count of updated rows,<br>
		 *         0 if nothing updated
		 */
		public static int update(Context context, Uri uri,
				ContentValues values, String where, String[] whereArgs) {
			int updateCount = 0;

			int match = sUriMatcher.match(uri);

			switch (match) {
			case CODE_TABLE:
				FaceDetectDatabaseHelper helper = FaceDetectDatabaseHelper
						.getInstance(context);
				SQLiteDatabase db = helper.getWritableDatabase();
				// Same ownership rule as insert: only the transaction opened here is committed or
				// ended here.
				boolean alreadyDBTransaction = db.inTransaction();

				if (!alreadyDBTransaction) {
					db.beginTransaction();
				}

				try {
					updateCount = db.update(TABLE_FACEDETECT_CACHE, values,
							where, whereArgs);
					if (!alreadyDBTransaction) {
						db.setTransactionSuccessful();
					}
				} catch (RuntimeException e) {
					throw e;
				} finally {
					if (!alreadyDBTransaction) {
						db.endTransaction();
					}
				}
				break;
			}

			return updateCount;
		}

		/**
		 * query database
		 * 
		 * @param context
		 *            Android context
		 * @param table
		 *            target table
		 * @param columns
		 *            columns to query
		 * @param selection
		 *            WHERE string
		 * @param wargs
		 *            WHERE query parameter if any
		 * @param order
		 *            ORDER BY string
		 * @return cursor of result set<br>
		 *         null if the query failed
		 */
		public static final Cursor query(Context context, String table,
				String[] columns, String selection, String[] wargs, String order) {
			FaceDetectDatabaseHelper helper = FaceDetectDatabaseHelper
					.getInstance(context);
			// Opens the writable database even for reads, sharing the connection used by writes.
			SQLiteDatabase db = helper.getWritableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.query(table, columns, selection, wargs, null, null,
						order);
			} catch (Exception e) {
			}
			// Null if the query threw; the caller must close a non-null cursor.
			return cursor;
		}
	}
}
