/*
 * Reads and writes single preference values through the content provider at authority
 * jp.co.milarix.jsphoto.geo.provider, using one URI per key built by getUri. Each getter queries
 * the key's URI with a null projection and reads column 1 of a result that must have exactly one
 * row, throwing RuntimeException otherwise and closing the cursor in every case. Each setter sends
 * an update of the value column with no selection and reports success only when exactly one row
 * changed; setters only ever call update, never insert.
 */
package jp.co.milarix.jsphoto.geo.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class GeoPreference {
	
	public static final String PREF_KEY_GEO_DEFAULT = "geoDefault";
	public static final String PREF_KEY_POSITIONING_ENABLED = "positioningEnabled";
	public static final String PREF_KEY_L_LAST_LOCATION_FIXED_LONGITUDE = "lastLocationFixedLongitude";
	public static final String PREF_KEY_L_LAST_LOCATION_FIXED_LATITUDE = "lastLocationFixedLatitude";
	public static final String PREF_KEY_L_LAST_LOCATION_FIXED_DATE = "lastLocationFixedDate";
	public static final String PREF_KEY_L_JUST_BEFORE_LOCATION_FIXED_DATE = "justBeforeLocationFixedDate";
	public static final String PREF_KEY_REMIND_NOTICE_LATEST_TIME = "remindNoticeLatestTime";

	/**
	 * This authority differs from GeoDBProvider.AUTHORITY, so these calls go to a separate
	 * provider.
	 */
	static final String AUTHORITY = "jp.co.milarix.jsphoto.geo.provider";
	static final String PATH = "preference";
	private static final String CONTENT_URI_BASE_STR = "content://"
			+ AUTHORITY + "/" + PATH + "/";

	static final String KEY = "key";
	static final String VALUE = "value";

	/**
	 * Index 1, read by every getter, is VALUE in this column order; the getters pass a null
	 * projection, so they rely on the provider returning key then value.
	 */
	static final String[] COLUMNS = { KEY, VALUE };

	public static boolean getBoolean(ContentResolver cr, String key) {
		Uri uri = getUri(key);
		Cursor cursor = null;
		try {
			cursor = cr.query(uri, null, null, null, null);
			if (cursor != null && cursor.getCount() == 1
					&& cursor.moveToFirst()) {
				int value = cursor.getInt(1);
				// Only a stored 1 reads as true; 0, 2 or any other integer reads as false.
				return value == 1 ? true : false;
			}

			// Also reached for a null cursor or a row count other than one; the finally block
			// closes the cursor before the exception leaves the method.
			throw new RuntimeException("could not get boolean(key=" + key
					+ ", cursor=" + cursor + ")");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static float getFloat(ContentResolver cr, String key) {
		Uri uri = getUri(key);
		Cursor cursor = null;
		try {
			cursor = cr.query(uri, null, null, null, null);
			if (cursor != null && cursor.getCount() == 1
					&& cursor.moveToFirst()) {
				return cursor.getFloat(1);
			}

			throw new RuntimeException("could not get float(key=" + key
					+ ", cursor=" + cursor + ")");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static double getDouble(ContentResolver cr, String key) {
		Uri uri = getUri(key);
		Cursor cursor = null;
		try {
			cursor = cr.query(uri, null, null, null, null);
			if (cursor != null && cursor.getCount() == 1
					&& cursor.moveToFirst()) {
				return cursor.getDouble(1);
			}

			throw new RuntimeException("could not get double(key=" + key
					+ ", cursor=" + cursor + ")");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	public static int getInt(ContentResolver cr, String key) {
		Uri uri = getUri(key);
		Cursor cursor = null;
		try {
			cursor = cr.query(uri, null, null, null, null);
			if (cursor != null && cursor.getCount() == 1
					&& cursor.moveToFirst()) {
				return cursor.getInt(1);
			}

			throw new RuntimeException("could not get int(key=" + key
					+ ", cursor=" + cursor + ")");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}	
	
	public static long getLong(ContentResolver cr, String key) {
		Uri uri = getUri(key);
		Cursor cursor = null;
		try {
			cursor = cr.query(uri, null, null, null, null);
			if (cursor != null && cursor.getCount() == 1
					&& cursor.moveToFirst()) {
				return cursor.getLong(1);
			}

			throw new RuntimeException("could not get long(key=" + key
					+ ", cursor=" + cursor + ")");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	

	public static String getString(ContentResolver cr, String key) {
		Uri uri = getUri(key);
		Cursor cursor = null;
		try {
			cursor = cr.query(uri, null, null, null, null);
			if (cursor != null && cursor.getCount() == 1
					&& cursor.moveToFirst()) {
				// A stored null comes back as null rather than throwing, since the row count is
				// still one.
				return cursor.getString(1);
			}

			throw new RuntimeException("could not get string(key=" + key
					+ ", cursor=" + cursor + ")");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static boolean putBoolean(ContentResolver cr, String key,
			boolean value) {
		Uri uri = getUri(key);
		ContentValues values = new ContentValues(1);
		// The Boolean goes into ContentValues as is; getBoolean later reads it back as an int and
		// accepts only 1 as true.
		values.put(VALUE, value);
		// Returns false both when no row has the key and when more than one row changed.
		int result = cr.update(uri, values, null, null);
		return result == 1;
	}

	public static boolean putFloat(ContentResolver cr, String key, float value) {
		Uri uri = getUri(key);
		ContentValues values = new ContentValues(1);
		values.put(VALUE, value);
		int result = cr.update(uri, values, null, null);
		return result == 1;
	}

	public static boolean putDouble(ContentResolver cr, String key,
			double value) {
		Uri uri = getUri(key);
		ContentValues values = new ContentValues(1);
		values.put(VALUE, value);
		int result = cr.update(uri, values, null, null);
		return result == 1;
	}
	
	public static boolean putInt(ContentResolver cr, String key,
			int value) {
		Uri uri = getUri(key);
		ContentValues values = new ContentValues(1);
		values.put(VALUE, value);
		int result = cr.update(uri, values, null, null);
		return result == 1;
	}	
	
	public static boolean putLong(ContentResolver cr, String key,
			long value) {
		Uri uri = getUri(key);
		ContentValues values = new ContentValues(1);
		values.put(VALUE, value);
		int result = cr.update(uri, values, null, null);
		return result == 1;
	}	

	public static boolean putString(ContentResolver cr, String key, String value) {
		Uri uri = getUri(key);
		ContentValues values = new ContentValues(1);
		values.put(VALUE, value);
		int result = cr.update(uri, values, null, null);
		return result == 1;
	}

	private static Uri getUri(String key) {
		// The key is appended without encoding, so a key containing '/' or '?' would change the
		// path or add a query to the URI.
		return Uri.parse(CONTENT_URI_BASE_STR + key);
	}

}
