/*
 * Exposes two SQLite databases as content URIs: the share database from OpenHelper.share and the
 * cache database from OpenHelper.cacheShare. attachInfo fills one static UriMatcher from the
 * provider's authority. Each CRUD method then turns a URI into an int code, asks getDatabase for
 * the database behind that code, and asks getMatchTable for the table name, which is the URI's
 * path segment. The raw-query code has no table, so only query can use it, and there the selection
 * holds the whole SQL statement. A URI that does not match gives null or 0 rather than an
 * exception.
 */
package jp.co.milarix.jssharelib.v6.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jssharelib.v6.database.OpenHelper;

public class JorlleShareProvider extends ContentProvider {
	
	/**
	 * Each path constant is also the table name that getMatchTable returns, so renaming one
	 * changes both the URI and the SQL table it reaches.
	 */
	public static final String PATH_SHARE_ALBUMS = "share_albums";
	public static final String PATH_SHARE_MEDIAS = "share_medias";
	public static final String PATH_SHARE_ACCOUNTS = "share_accounts";
	
	public static final String PATH_DOWNLOAD_ALBUMS = "download_albums";
	public static final String PATH_DOWNLOAD_MEDIAS = "download_medias";
	
	/**
	 * Every extsv_cached path is served from the cacheShare database, not the share database.
	 */
	public static final String PATH_CACHE_SHARE_VERSIONS = "extsv_cached_share_versions";
	public static final String PATH_CACHE_SHARE_ALBUMS = "extsv_cached_share_albums";
	public static final String PATH_CACHE_SHARE_ALBUM_SHARERS = "extsv_cached_share_album_sharers";
	public static final String PATH_CACHE_SHARE_ALBUM_HISTORIES = "extsv_cached_share_album_histories";
	public static final String PATH_CACHE_SHARE_MEDIAS = "extsv_cached_share_medias";
	public static final String PATH_CACHE_SHARE_FILES = "extsv_cached_share_files";
	public static final String PATH_CACHE_SHARE_THUMBS = "extsv_cached_share_thumbs";
	public static final String PATH_CACHE_SHARE_ACCOUNT_HISTORIES = "extsv_cached_share_accounts_histories";
	public static final String PATH_CACHE_SHARE_NOTIFICATIONS = "extsv_cached_share_notifications";
	
	/**
	 * This path maps to no table; getMatchTable returns null for it, so insert, bulkInsert, update
	 * and delete all give null or 0 for it.
	 */
	public static final String PATH_CACHE_RAW_QUERY = "CACHE_RAW_QUERY";
	
	/**
	 * MIME types returned by getType; each one is the fixed vnd.android.cursor.dir prefix plus the
	 * path segment.
	 */
	public static final String TYPE_SHARE_ALBUMS = "vnd.android.cursor.dir/vnd.jp.co.milarix.jssharelib." + PATH_SHARE_ALBUMS;
	public static final String TYPE_SHARE_MEDIAS = "vnd.android.cursor.dir/vnd.jp.co.milarix.jssharelib." + PATH_SHARE_MEDIAS;
	public static final String TYPE_SHARE_ACCOUNTS = "vnd.android.cursor.dir/vnd.jp.co.milarix.jssharelib." + PATH_SHARE_ACCOUNTS;
	
	public static final String TYPE_SHARE_AVAILABLE = "vnd.android.cursor.item/vnd.jp.co.milarix.jssharelib.share_available";
	
	public static final String TYPE_DOWNLOAD_ALBUMS = "vnd.android.cursor.dir/vnd.jp.co.milarix.jssharelib." + PATH_DOWNLOAD_ALBUMS;
	public static final String TYPE_DOWNLOAD_MEDIAS = "vnd.android.cursor.dir/vnd.jp.co.milarix.jssharelib." + PATH_DOWNLOAD_MEDIAS;
	
	public static final String TYPE_CACHE_SHARE_VERSIONS = "vnd.android.cursor.dir/vnd.jp.co.milarix.jssharelib." + PATH_CACHE_SHARE_VERSIONS;
	public static final String TYPE_CACHE_SHARE_ALBUMS = "vnd.android.cursor.dir/vnd.jp.co.milarix.jssharelib." + PATH_CACHE_SHARE_ALBUMS;
	public static final String TYPE_CACHE_SHARE_ALBUM_SHARERS = "vnd.android.cursor.dir/vnd.jp.co.milarix.jssharelib." + PATH_CACHE_SHARE_ALBUM_SHARERS;
	public static final String TYPE_CACHE_SHARE_ALBUM_HISTORIES = "vnd.android.cursor.dir/vnd.jp.co.milarix.jssharelib." + PATH_CACHE_SHARE_ALBUM_HISTORIES;
	public static final String TYPE_CACHE_SHARE_MEDIAS = "vnd.android.cursor.dir/vnd.jp.co.milarix.jssharelib." + PATH_CACHE_SHARE_MEDIAS;
	public static final String TYPE_CACHE_SHARE_FILES = "vnd.android.cursor.dir/vnd.jp.co.milarix.jssharelib." + PATH_CACHE_SHARE_FILES;
	public static final String TYPE_CACHE_SHARE_THUMBS = "vnd.android.cursor.dir/vnd.jp.co.milarix.jssharelib." + PATH_CACHE_SHARE_THUMBS;
	public static final String TYPE_CACHE_SHARE_ACCOUNT_HISTORIES = "vnd.android.cursor.dir/vnd.jp.co.milarix.jssharelib." + PATH_CACHE_SHARE_ACCOUNT_HISTORIES;
	public static final String TYPE_CACHE_SHARE_NOTIFICATIONS = "vnd.android.cursor.dir/vnd.jp.co.milarix.jssharelib." + PATH_CACHE_SHARE_NOTIFICATIONS;
	
	public static final String TYPE_CACHE_RAW_QUERY = "vnd.android.cursor.dir/vnd.jp.co.milarix.jssharelib." + PATH_CACHE_RAW_QUERY;
	
	/**
	 * Match codes for the UriMatcher; each is positive, so none collides with UriMatcher.NO_MATCH
	 * (-1), which unmatched URIs return.
	 */
	private static final int SHARE_ALBUMS = 1;
	private static final int SHARE_MEDIAS = 2;
	private static final int SHARE_ACCOUNTS = 3;
	private static final int DOWNLOAD_ALBUMS = 4;
	private static final int DOWNLOAD_MEDIAS = 5;
	
	private static final int CACHE_SHARE_VERSIONS = 6;
	private static final int CACHE_SHARE_ALBUMS = 7;
	private static final int CACHE_SHARE_ALBUM_SHARERS = 8;
	private static final int CACHE_SHARE_ALBUM_HISTORIES = 9;
	private static final int CACHE_SHARE_MEDIAS = 10;
	private static final int CACHE_SHARE_FILES = 11;
	private static final int CACHE_SHARE_THUMBS = 12;
	private static final int CACHE_SHARE_ACCOUNT_HISTORIES = 13;
	private static final int CACHE_SHARE_NOTIFICATIONS = 14;
	
	private static final int CACHE_RAW_QUERY = 15;
	
	/**
	 * Static, so every instance in the process shares it; it is filled only once, from the
	 * authority of the first provider that attaches.
	 */
	private static UriMatcher sMatcher;
	private static final String tag = JorlleShareProvider.class.getSimpleName();
	
	/**
	 * super.attachInfo calls onCreate, so onCreate runs before the matcher is filled and must not
	 * use sMatcher.
	 */
	@Override
	public final void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
		
		// The null check keeps a second attach from registering the paths again.
		if (sMatcher == null) {
			sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			
			sMatcher.addURI(info.authority, PATH_SHARE_ALBUMS, SHARE_ALBUMS);
			sMatcher.addURI(info.authority, PATH_SHARE_MEDIAS, SHARE_MEDIAS);
			sMatcher.addURI(info.authority, PATH_SHARE_ACCOUNTS, SHARE_ACCOUNTS);
			
			sMatcher.addURI(info.authority, PATH_DOWNLOAD_ALBUMS, DOWNLOAD_ALBUMS);
			sMatcher.addURI(info.authority, PATH_DOWNLOAD_MEDIAS, DOWNLOAD_MEDIAS);
			
			sMatcher.addURI(info.authority, PATH_CACHE_SHARE_VERSIONS, CACHE_SHARE_VERSIONS);
			sMatcher.addURI(info.authority, PATH_CACHE_SHARE_ALBUMS, CACHE_SHARE_ALBUMS);
			sMatcher.addURI(info.authority, PATH_CACHE_SHARE_ALBUM_SHARERS, CACHE_SHARE_ALBUM_SHARERS);
			sMatcher.addURI(info.authority, PATH_CACHE_SHARE_ALBUM_HISTORIES, CACHE_SHARE_ALBUM_HISTORIES);
			sMatcher.addURI(info.authority, PATH_CACHE_SHARE_MEDIAS, CACHE_SHARE_MEDIAS);
			sMatcher.addURI(info.authority, PATH_CACHE_SHARE_FILES, CACHE_SHARE_FILES);
			sMatcher.addURI(info.authority, PATH_CACHE_SHARE_THUMBS, CACHE_SHARE_THUMBS);
			sMatcher.addURI(info.authority, PATH_CACHE_SHARE_ACCOUNT_HISTORIES, CACHE_SHARE_ACCOUNT_HISTORIES);
			sMatcher.addURI(info.authority, PATH_CACHE_SHARE_NOTIFICATIONS, CACHE_SHARE_NOTIFICATIONS);
			
			sMatcher.addURI(info.authority, PATH_CACHE_RAW_QUERY, CACHE_RAW_QUERY);
		}
	}
	
	@Override
	public String getType(Uri uri) {
		// Stays null for any URI the matcher does not know, including NO_MATCH.
		String type = null;
		
		switch (sMatcher.match(uri)) {
		case JorlleShareProvider.SHARE_MEDIAS:
			type = JorlleShareProvider.TYPE_SHARE_MEDIAS;
			break;
		case JorlleShareProvider.SHARE_ALBUMS:
			type = JorlleShareProvider.TYPE_SHARE_ALBUMS;
			break;
		case JorlleShareProvider.SHARE_ACCOUNTS:
			type = JorlleShareProvider.TYPE_SHARE_ACCOUNTS;
			break;
		case JorlleShareProvider.DOWNLOAD_MEDIAS:
			type = JorlleShareProvider.TYPE_DOWNLOAD_MEDIAS;
			break;
		case JorlleShareProvider.DOWNLOAD_ALBUMS:
			type = JorlleShareProvider.TYPE_DOWNLOAD_ALBUMS;
			break;
		case JorlleShareProvider.CACHE_SHARE_VERSIONS:
			type = JorlleShareProvider.TYPE_CACHE_SHARE_VERSIONS;
			break;
		case JorlleShareProvider.CACHE_SHARE_ALBUMS:
			type = JorlleShareProvider.TYPE_CACHE_SHARE_ALBUMS;
			break;
		case JorlleShareProvider.CACHE_SHARE_ALBUM_SHARERS:
			type = JorlleShareProvider.TYPE_CACHE_SHARE_ALBUM_SHARERS;
			break;
		case JorlleShareProvider.CACHE_SHARE_MEDIAS:
			type = JorlleShareProvider.TYPE_CACHE_SHARE_MEDIAS;
			break;
		case JorlleShareProvider.CACHE_SHARE_FILES:
			type = JorlleShareProvider.TYPE_CACHE_SHARE_FILES;
			break;
		case JorlleShareProvider.CACHE_SHARE_THUMBS:
			type = JorlleShareProvider.TYPE_CACHE_SHARE_THUMBS;
			break;
		case JorlleShareProvider.CACHE_SHARE_ALBUM_HISTORIES:
			type = JorlleShareProvider.TYPE_CACHE_SHARE_ALBUM_HISTORIES;
			break;
		case JorlleShareProvider.CACHE_SHARE_ACCOUNT_HISTORIES:
			type = JorlleShareProvider.TYPE_CACHE_SHARE_ACCOUNT_HISTORIES;
			break;
		case JorlleShareProvider.CACHE_SHARE_NOTIFICATIONS:
			type = JorlleShareProvider.TYPE_CACHE_SHARE_NOTIFICATIONS;
			break;
			
		case JorlleShareProvider.CACHE_RAW_QUERY:
			type = JorlleShareProvider.TYPE_CACHE_RAW_QUERY;
			break;
		}
		
		return type;
	}
	
	@Override
	public boolean onCreate() {
		// Both databases must initialize; if either throws SQLiteException, the exception is
		// dropped without a log and onCreate returns false.
		try {
			OpenHelper.share(getContext()).initialize();
			OpenHelper.cacheShare(getContext()).initialize();
			
			return true;
		} catch (SQLiteException e) {
		}
		
		return false;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// An unknown URI gives -1, for which getDatabase returns null, so query falls through to
		// null.
		int match = sMatcher.match(uri);
		
		SQLiteDatabase db = getDatabase(getContext(), match);
		
		if (db != null) {
			// for the raw query path, selection carries the whole SQL statement
			if (match == CACHE_RAW_QUERY)
				return db.rawQuery(selection, selectionArgs);
			else {
				String table = getMatchTable(match);
				
				if (table != null) {
					// No GROUP BY or HAVING is passed; a caller can only filter, project and sort.
					return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
				}
			}
		}
		
		return null;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = sMatcher.match(uri);
		
		SQLiteDatabase db = getDatabase(getContext(), match);
		
		if (db != null) {
			String table = getMatchTable(match);
			
			if (table != null) {
				try {
					// insertOrThrow throws SQLException on a constraint failure rather than
					// returning -1; the id < 0 check covers any negative id that still comes back.
					long id = db.insertOrThrow(table, null, values);
					
					if (id < 0) {
						throw new SQLException("Failed to insert row into " + uri);
					}
					
					// The row id is appended to the request URI, so inserting into share_albums
					// with new row 7 gives .../share_albums/7.
					return ContentUris.withAppendedId(uri, id);
				} catch (Exception e) {
					// Any failure is logged and the method returns null, so callers must check for
					// null instead of catching.
					Log.e(tag, "insert failed: " + uri, e);
				}
			}
		}
		
		return null;
	}
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int match = sMatcher.match(uri);
		
		SQLiteDatabase db = getDatabase(getContext(), match);
		
		if (db != null) {
			String table = getMatchTable(match);
			
			if (table != null) {
				try {
					// The transaction makes the batch all or nothing: if any row fails,
					// setTransactionSuccessful is skipped and endTransaction rolls back every
					// earlier insert.
					db.beginTransaction();
					
					// With three values where the second fails, no rows are kept and the method
					// returns 0; a null array throws inside the try and also returns 0.
					for (ContentValues value : values) {
						long id = db.insertOrThrow(table, null, value);
						
						if (id < 0) {
							throw new SQLException("Failed to insert row into " + uri);
						}
					}
					
					db.setTransactionSuccessful();
					
					// Returns the array length, not a count of ids, which matches only because any
					// failure aborts the whole batch; an empty array commits nothing and returns
					// 0.
					return values.length;
				} catch (Exception e) {
					Log.e(tag, "bulkInsert failed: " + uri, e);
					return 0;
				} finally {
					// Runs on both the success and the failure return, so the transaction is
					// always closed, after setTransactionSuccessful when the loop finished.
					db.endTransaction();
				}
			}
		}
		
		return 0;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = sMatcher.match(uri);
		
		SQLiteDatabase db = getDatabase(getContext(), match);
		
		if (db != null) {
			String table = getMatchTable(match);
			
			if (table != null) {
				// Returns the number of rows removed; a null selection makes SQLiteDatabase.delete
				// remove every row in the table.
				return db.delete(table, selection, selectionArgs);
			}
		}
		
		return 0;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int match = sMatcher.match(uri);
		
		SQLiteDatabase db = getDatabase(getContext(), match);
		
		if (db != null) {
			String table = getMatchTable(match);
			
			if (table != null) {
				// Returns the number of rows changed; for the raw-query code the table is null, so
				// nothing is updated and 0 is returned.
				return db.update(table, values, selection, selectionArgs);
			}
		}
		
		return 0;
	}
	
	public static Uri getUriFor(Context context, String pathSegment) {
		final String authority = context.getString(R.string.jssl__authority_share_provider);
		
		// The path segment is inserted as given, so callers should pass one of the PATH_ constants
		// to get a URI the matcher knows.
		return Uri.parse(String.format("content://%s/%s", authority, pathSegment));
	}
	
	/**
	 * Picks the database from the match code alone; an unknown code, including NO_MATCH, leaves db
	 * null, which every caller treats as "no such URI".
	 */
	private SQLiteDatabase getDatabase(Context context, int match) {
		SQLiteDatabase db = null;
		
		switch (match) {
		case SHARE_ALBUMS:
		case SHARE_MEDIAS:
		case SHARE_ACCOUNTS:
		case DOWNLOAD_ALBUMS:
		case DOWNLOAD_MEDIAS:
			db = OpenHelper.share(context).getDatabase();
			break;
			
		// The nine cache codes have no break and fall through into CACHE_RAW_QUERY, so all ten
		// share the cacheShare database.
		case CACHE_SHARE_VERSIONS:
		case CACHE_SHARE_ALBUMS:
		case CACHE_SHARE_ALBUM_SHARERS:
		case CACHE_SHARE_MEDIAS:
		case CACHE_SHARE_FILES:
		case CACHE_SHARE_THUMBS:
		case CACHE_SHARE_ALBUM_HISTORIES:
		case CACHE_SHARE_ACCOUNT_HISTORIES:
		case CACHE_SHARE_NOTIFICATIONS:
			
		case CACHE_RAW_QUERY:
			db = OpenHelper.cacheShare(context).getDatabase();
			break;
		}
		
		return db;
	}
	
	/**
	 * Maps a match code to its table name; it returns null for CACHE_RAW_QUERY and for unknown
	 * codes, which makes the write methods return null or 0.
	 */
	private String getMatchTable(int match) {
        String table = null;
		
		switch (match) {
		case SHARE_ALBUMS:
			table = PATH_SHARE_ALBUMS;
			break;
		case SHARE_MEDIAS:
			table = PATH_SHARE_MEDIAS;
			break;
		case SHARE_ACCOUNTS:
			table = PATH_SHARE_ACCOUNTS;
			break;
		case DOWNLOAD_ALBUMS:
			table = PATH_DOWNLOAD_ALBUMS;
			break;
		case DOWNLOAD_MEDIAS:
			table = PATH_DOWNLOAD_MEDIAS;
			break;
		case CACHE_SHARE_VERSIONS:
			table = PATH_CACHE_SHARE_VERSIONS;
			break;
		case CACHE_SHARE_ALBUMS:
			table = PATH_CACHE_SHARE_ALBUMS;
			break;
		case CACHE_SHARE_ALBUM_SHARERS:
			table = PATH_CACHE_SHARE_ALBUM_SHARERS;
			break;
		case CACHE_SHARE_MEDIAS:
			table = PATH_CACHE_SHARE_MEDIAS;
			break;
		case CACHE_SHARE_FILES:
			table = PATH_CACHE_SHARE_FILES;
			break;
		case CACHE_SHARE_THUMBS:
			table = PATH_CACHE_SHARE_THUMBS;
			break;
		case CACHE_SHARE_ALBUM_HISTORIES:
			table = PATH_CACHE_SHARE_ALBUM_HISTORIES;
			break;
		case CACHE_SHARE_ACCOUNT_HISTORIES:
			table = PATH_CACHE_SHARE_ACCOUNT_HISTORIES;
			break;
		case CACHE_SHARE_NOTIFICATIONS:
			table = PATH_CACHE_SHARE_NOTIFICATIONS;
			break;
		}
		
		return table;
	}
}
