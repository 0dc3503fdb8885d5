/*
 * Runs sync steps against the app's main database through DBConnection, using URIs that name an
 * action rather than a resource. Delete removes a photo or an album together with the rows that
 * link to it. Insert creates albums (the "tags" table), creates photos through MediaDao, and
 * attaches photos to albums through AlbumDao. Update changes a tag by the id in its path, or
 * changes photos by the caller's selection. Query always throws. applyBatch wraps a whole list of
 * these steps in one transaction.
 */
package jp.quaretix.android.milarix.jsphoto.v6.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.sql.dao.AlbumDao;
import jp.quaretix.android.milarix.jsphoto.v6.sql.dao.MediaDao;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

/**
 * not compatible RESTful.
 */
public class LocalSyncProvider extends ContentProvider implements DBParams{
	private static final String TAG = "JSPhoto";
	private static final String SYNC_TAG = "sync_tag";
	private static final String SYNC_PHOTO = "sync_photo";
	private static final String SYNC_EXIST_PHOTO = "sync_exist_photo";
	private static final String SYNC_EXIST_ALBUM = "sync_exist_album";
	private static final String SYNC_ADD_PHOTO_TO_ALBUM = "sync_add_photo_to_album"; 
	
	private static final int CODE_SYNC_EXIST_PHOTO = 1;
	private static final int CODE_SYNC_TAG = 2;
	private static final int CODE_SYNC_PHOTO = 3;
	private static final int CODE_SYNC_EXIST_ALBUM = 4;
	private static final int CODE_SYNC_ADD_PHOTO_TO_ALBUM = 5;
	
	
	
	public static final String AUTHORITY = "jp.quaretix.android.milarix.jsphoto.v6.provider.localsync";
	
	private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	public static final Uri CONTENT_URI_DELETE_MISSING_PHOTO = Uri.withAppendedPath(BASE_CONTENT_URI, SYNC_EXIST_PHOTO);
	public static final Uri CONTENT_URI_SYNC_TAG = Uri.withAppendedPath(BASE_CONTENT_URI, SYNC_TAG);
	public static final Uri CONTENT_URI_SYNC_PHOTO = Uri.withAppendedPath(BASE_CONTENT_URI, SYNC_PHOTO);
	public static final Uri CONTENT_URI_ADD_PHOTO_TO_ALBUM = Uri.withAppendedPath(BASE_CONTENT_URI, SYNC_ADD_PHOTO_TO_ALBUM);
	public static final Uri CONTENT_URI_DELETE_EXIST_ALBUM = Uri.withAppendedPath(BASE_CONTENT_URI, SYNC_EXIST_ALBUM);
	
	private static UriMatcher sUriMatcher;
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// "#" matches only numeric segments, so the ids that reach delete are made of digits only.
		sUriMatcher.addURI(AUTHORITY, SYNC_EXIST_PHOTO + "/#", CODE_SYNC_EXIST_PHOTO);
		sUriMatcher.addURI(AUTHORITY, SYNC_TAG, CODE_SYNC_TAG);
		// Both "sync_tag" and "sync_tag/<number>" map to the same code.
		sUriMatcher.addURI(AUTHORITY, SYNC_TAG + "/#", CODE_SYNC_TAG);
		sUriMatcher.addURI(AUTHORITY, SYNC_PHOTO, CODE_SYNC_PHOTO);
		sUriMatcher.addURI(AUTHORITY, SYNC_EXIST_ALBUM + "/#", CODE_SYNC_EXIST_ALBUM);
		sUriMatcher.addURI(AUTHORITY, SYNC_ADD_PHOTO_TO_ALBUM, CODE_SYNC_ADD_PHOTO_TO_ALBUM);
	}
	
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
	throws OperationApplicationException {
		// A batch of sync steps runs in a single transaction. If any step throws, all of the
		// earlier steps in that batch are rolled back.
		SQLiteDatabase db = DBConnection.getInstance(getContext()).getWritableDatabase();
		db.beginTransaction();
		try {
			int numOperations = operations.size();
			ContentProviderResult[] results = new ContentProviderResult[numOperations];
			for (int i = 0; i < numOperations; i++) {
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public int delete(Uri uri, String where, String[] args) {
		int code = sUriMatcher.match(uri);
		SQLiteDatabase db;
		int result = 1; // 結果は無しだけど返すものは必要
		switch (code) {
		case CODE_SYNC_EXIST_PHOTO : 
			String photoId = uri.getLastPathSegment();
			db = DBConnection.getInstance(getContext()).getWritableDatabase();
			// The photo row is removed first, then its album links, then its share rows. Outside a
			// batch, each delete is a separate statement with no transaction joining them.
			db.delete("photos", "_id = " + photoId, null);
			db.delete("photo_tags", "photo_id = " + photoId, null);
			db.delete("photo_shares", "photo_id = " + photoId, null);
			break;
		case CODE_SYNC_EXIST_ALBUM: 
			String albumId = uri.getLastPathSegment();
			db = DBConnection.getInstance(getContext()).getWritableDatabase();
			// The album is removed from tags, shares, photo_tags and tag_directories, each matched
			// by the numeric id from the path.
			db.delete("tags", "_id = " + albumId, null);
			db.delete("shares", "_id = " + albumId, null);
			db.delete("photo_tags", "tag_id = " + albumId, null);
			db.delete("tag_directories", "tag_id = " + albumId, null);
			break;
		default:
			throw new IllegalArgumentException();
		}
		return result;
	}

	@Override
	public String getType(Uri uri) {
		
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int code = sUriMatcher.match(uri);
        SQLiteDatabase db;
		switch (code) {
		case CODE_SYNC_TAG:
			db = DBConnection.getInstance(getContext()).getWritableDatabase();
			try {
				// date_created is always set to the current time in milliseconds, replacing any
				// value the caller supplied.
				values.put("date_created", System.currentTimeMillis());
				long id = db.insert("tags", null, values);
				return Uri.withAppendedPath(CONTENT_URI_SYNC_TAG, String.valueOf(id)); 
			} catch (Exception e) {
				// A failed insert is logged and not rethrown. Control then falls through to return
				// null.
				Log.e(TAG, e.getMessage(), e);
			}
			break;
		case CODE_SYNC_PHOTO:
			// tag_id and _id must both be present. If either key is missing, unboxing the null
			// Long throws a NullPointerException. tag_id is removed so that it is not written as a
			// photo column.
			long tag_id = values.getAsLong("tag_id");
			values.remove("tag_id");
			long id = values.getAsLong("_id");
			db = DBConnection.getInstance(getContext()).getWritableDatabase();
			MediaDao.create(db, false, tag_id, values);
			if (tag_id != 0) {
				AlbumDao.appendFile(db, false, 0, id);
			}
			// The URI carries the caller's _id, not an id generated by the database.
			return Uri.withAppendedPath(CONTENT_URI_SYNC_PHOTO, String.valueOf(id)); 
		case CODE_SYNC_ADD_PHOTO_TO_ALBUM:
			// tag_id and id were declared in the previous case. They are reused here because all
			// the cases of a switch share one scope.
			tag_id = values.getAsLong("tag_id");
			values.remove("tag_id");
			id = values.getAsLong("_id");
			db = DBConnection.getInstance(getContext()).getWritableDatabase();
			AlbumDao.appendFile(db, false, tag_id, id);
			return Uri.withAppendedPath(CONTENT_URI_ADD_PHOTO_TO_ALBUM, String.valueOf(id)); 
		default:
			new IllegalArgumentException();
		}
		if (uri.equals(CONTENT_URI_SYNC_TAG)) {
			
		}
		// Null is returned when the tag insert failed or when the URI matched none of the insert
		// codes.
		return null;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		throw new IllegalArgumentException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] args) {
		int c = 0;
		int code = sUriMatcher.match(uri);
		SQLiteDatabase db;
		if (code == CODE_SYNC_TAG) {
			String albumId = uri.getLastPathSegment();
			where = "_id=?";
			String[] keys = new String[] { albumId };
			db = DBConnection.getInstance(getContext()).getWritableDatabase();
			try {
				c = db.update("tags", values, where, keys);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		} else if (code == CODE_SYNC_PHOTO) {
			db = DBConnection.getInstance(getContext()).getWritableDatabase();
			try {
				// Photo updates use the caller's own selection. Any other URI code leaves c at 0.
				c = db.update("photos", values, where, args);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		// An exception during an update is logged and 0 is returned, so 0 can mean either no
		// matching rows or a failure.
		return c;
	}

}
