package jp.co.milarix.jsphoto.kpi.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * 設定値管理クラス。
 *
 */
public class KPIPreference {

	/**
	 * The three key names must match the keys in KPIPreferenceProvider's maps, because the
	 * provider rejects any other key.
	 */
	public static final String PREF_KEY_KPI_ENABLED = "kpiEnabled";
	
	public static final String PREF_KEY_KPI_LASTUPLOAD = "kpiLastUpload";
	
	public static final String PREF_KEY_KPI_HASH_UUID = "kpiHashUUID";
	
	/**
	 * This authority names KPIPreferenceProvider and is different from KPIDBProvider's authority.
	 */
	static final String AUTHORITY = "jp.co.milarix.jsphoto.kpi.provider";

	static final String PATH = "preference";

	static final String KEY = "key";

	static final String VALUE = "value";

	/**
	 * With a null projection the provider uses this order, which places the value at index 1.
	 */
	static final String[] COLUMNS = { KEY, VALUE };
	
	private static final String CONTENT_URI_BASE_STR = "content://" + AUTHORITY + "/" + PATH + "/";

	public static boolean getBoolean(ContentResolver cr, String key) {
		Uri uri = getUri(key);
		Cursor cursor = null;
		try {
			// The null projection makes the provider return the COLUMNS order, so getInt(1) below
			// reads the value column.
			cursor = cr.query(uri, null, null, null, null);
			if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
				int value = cursor.getInt(1);
				// The provider stores booleans as 1 for true and 0 for false, so any other number
				// reads as false.
				return value == 1;
			} else {
				// The cursor is still closed by the finally block when this exception is thrown.
				throw new RuntimeException("could not get boolean(key=" + key + ", cursor=" + cursor + ")");
			}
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
			if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
				return cursor.getFloat(1);
			} else {
				throw new RuntimeException("could not get float(key=" + key + ", cursor=" + cursor + ")");
			}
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
			if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
				return cursor.getInt(1);
			} else {
				throw new RuntimeException("could not get int(key=" + key + ", cursor=" + cursor + ")");
			}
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
			if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
				return cursor.getLong(1);
			} else {
				throw new RuntimeException("could not get long(key=" + key + ", cursor=" + cursor + ")");
			}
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
			if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
				return cursor.getString(1);
			} else {
				throw new RuntimeException("could not get string(key=" + key + ", cursor=" + cursor + ")");
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static boolean putBoolean(ContentResolver cr, String key, boolean value) {
		Uri uri = getUri(key);
		ContentValues values = new ContentValues(1);
		values.put(VALUE, value);
		// The provider returns 1 when its commit succeeds and 0 otherwise, so false here also
		// covers a failed disk write.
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

	public static boolean putInt(ContentResolver cr, String key, int value) {
		Uri uri = getUri(key);
		ContentValues values = new ContentValues(1);
		values.put(VALUE, value);
		int result = cr.update(uri, values, null, null);
		return result == 1;
	}
	
	public static boolean putLong(ContentResolver cr, String key, long value) {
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
		return Uri.parse(CONTENT_URI_BASE_STR + key);
	}

}
