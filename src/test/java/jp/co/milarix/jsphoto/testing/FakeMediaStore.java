/*
 * A MediaStore ContentProvider for tests, holding images and videos in two in-memory SQLite tables
 * that share one column set named after MediaStore's columns. Every call picks its table from the
 * URI path. A trailing numeric segment narrows the call to that _id, joined with AND to any
 * selection the app sends. images() and videos() return the standard external content URIs that
 * route to each table.
 */
package jp.co.milarix.jsphoto.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

/**
 * The device's MediaStore for tests: images and videos in an in-memory SQLite database, queried with
 * the selections the app sends (Images.Media / Video.Media content URIs, with or without an id).
 */
public class FakeMediaStore extends ContentProvider {

	/**
	 * Both tables share these columns. AUTOINCREMENT ensures that a deleted row's _id is never
	 * handed out again.
	 */
	private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
			+ " title TEXT, mime_type TEXT, datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
			+ " latitude REAL, longitude REAL, orientation INTEGER DEFAULT 0, width INTEGER, height INTEGER,"
			+ " _size INTEGER, duration INTEGER, bucket_id TEXT, bucket_display_name TEXT, description TEXT";

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE images (" + COLUMNS + ")");
		mDb.execSQL("CREATE TABLE video (" + COLUMNS + ")");
		return true;
	}

	private static String table(Uri uri) {
		List<String> segments = uri.getPathSegments();
		// Any URI with a "video" segment goes to the video table, and all others, including
		// unknown paths, go to images; for example .../video/media/7 reads video.
		return segments.contains("video") ? "video" : "images";
	}

	private static String withId(Uri uri, String selection) {
		String last = uri.getLastPathSegment();
		// Only an all-digit last segment counts as an id. A URI ending in "media" leaves the
		// selection as it is.
		if (last == null || !last.matches("\\d+")) {
			return selection;
		}
		String byId = "_id = " + last;
		// For .../images/media/5 with the selection "mime_type=?", the result is "(mime_type=?)
		// AND _id = 5". The parentheses stop an OR in the app's selection from escaping the id
		// filter. A null or empty selection gives just "_id = 5".
		return selection == null || selection.isEmpty() ? byId : "(" + selection + ") AND " + byId;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table(uri));
		return builder.query(mDb, projection, withId(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row id is appended to the request URI, so an insert into EXTERNAL_CONTENT_URI
		// that creates row 3 returns .../media/3; addPhoto parses that segment back as the id.
		long id = mDb.insert(table(uri), null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.update(table(uri), values, withId(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete(table(uri), withId(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// The type depends only on the table, never on the row.
		return "video".equals(table(uri)) ? "video/mp4" : "image/jpeg";
	}

	/** Content URI of the images table, as the app queries it. */
	public static Uri images() {
		// This URI's path contains "images" and no "video", so table() routes it to the images
		// table.
		return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}

	/** Content URI of the videos table, as the app queries it. */
	public static Uri videos() {
		return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	}
}
