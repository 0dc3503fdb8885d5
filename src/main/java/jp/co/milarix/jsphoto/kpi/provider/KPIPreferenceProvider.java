/*
 * Serves a fixed set of typed preference keys through content URIs of the form preference/<key>,
 * backed by KPIPrefUtil. A key's type is decided by which of five unmodifiable maps contains it,
 * and the map's value is the default used when nothing is stored. query returns a single-row
 * MatrixCursor, update writes the value and notifies observers of the URI, and insert and delete
 * always throw. Any URI or key outside the maps raises IllegalStateException.
 */
package jp.co.milarix.jsphoto.kpi.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class KPIPreferenceProvider extends ContentProvider {

	private static final int CODE_PREFERENCE_KEY = 1;
	
	/**
	 * This MIME type is returned by getType for every matched key URI.
	 */
	private static final String TYPE_PREFERENCE_KEY = "vnd.android.cursor.item/"
			+ "vnd." + KPIPreference.AUTHORITY + "." + KPIPreference.PATH;

	private static final UriMatcher URI_MATCHER;

	private static final Map<String, Boolean> PREFERENCE_BOOLEANS;

	private static final Map<String, Float> PREFERENCE_FLOATS;

	private static final Map<String, Integer> PREFERENCE_INTS;

	private static final Map<String, Long> PREFERENCE_LONGS;

	private static final Map<String, String> PREFERENCE_STRINGS;
	
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		// The "*" matches exactly one path segment of any text, so preference/a/b does not match.
		URI_MATCHER.addURI(KPIPreference.AUTHORITY , KPIPreference.PATH + "/*",
				CODE_PREFERENCE_KEY );

		{
			Map<String, Boolean> tmp = new HashMap<String, Boolean>();
			// kpiEnabled defaults to false, so KPI logging in KPIDBProvider stays off until the
			// flag is set to true.
			tmp.put(KPIPreference.PREF_KEY_KPI_ENABLED, false);
			PREFERENCE_BOOLEANS = Collections.unmodifiableMap(tmp);
		}

		{
			Map<String, Float> tmp = new HashMap<String, Float>();
			// The float and int maps hold no keys, so the matching getters and putters in
			// KPIPreference always end in IllegalStateException.
			PREFERENCE_FLOATS = Collections.unmodifiableMap(tmp);
		}

		{
			Map<String, Integer> tmp = new HashMap<String, Integer>();
			PREFERENCE_INTS = Collections.unmodifiableMap(tmp);
		}

		{
			Map<String, Long> tmp = new HashMap<String, Long>();
			// kpiLastUpload defaults to 0 when no value is stored.
			tmp.put(KPIPreference.PREF_KEY_KPI_LASTUPLOAD, 0L);
			PREFERENCE_LONGS = Collections.unmodifiableMap(tmp);
		}
		
		{
			Map<String, String> tmp = new HashMap<String, String>();
			// kpiHashUUID defaults to an empty string when no value is stored.
			tmp.put(KPIPreference.PREF_KEY_KPI_HASH_UUID, "");
			PREFERENCE_STRINGS = Collections.unmodifiableMap(tmp);
		}
		
	}
		
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		switch (URI_MATCHER.match(uri)) {
		case CODE_PREFERENCE_KEY:
			return TYPE_PREFERENCE_KEY;
		default:
			throw new IllegalStateException("Unknown URL : " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public boolean onCreate() {
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		switch (URI_MATCHER.match(uri)) {
		case CODE_PREFERENCE_KEY: {
			Context context = getContext();
			if (projection == null) {
				projection = KPIPreference.COLUMNS;
			}
			// The last path segment is the key; for example, .../preference/kpiLastUpload looks up
			// the long map.
			String key = uri.getLastPathSegment();
			Object value = null;
			if (PREFERENCE_BOOLEANS.containsKey(key)) {
				Boolean defValue = PREFERENCE_BOOLEANS.get(key);
				boolean prefValue = KPIPrefUtil.getBoolean(context, key, defValue);
				// The boolean is stored as 1 or 0 so that KPIPreference can read it with getInt.
				value = (prefValue ? 1 : 0);
			} else if (PREFERENCE_FLOATS.containsKey(key)) {
				Float defValue = PREFERENCE_FLOATS.get(key);
				float prefValue = KPIPrefUtil.getFloat(context, key, defValue);
				value = Float.valueOf(prefValue);
			} else if (PREFERENCE_INTS.containsKey(key)) {
				Integer defValue = PREFERENCE_INTS.get(key);
				int prefValue = KPIPrefUtil.getInt(context, key, defValue);
				value = Integer.valueOf(prefValue);
			} else if (PREFERENCE_LONGS.containsKey(key)) {
				Long defValue = PREFERENCE_LONGS.get(key);
				long prefValue = KPIPrefUtil.getLong(context, key, defValue);
				value = Long.valueOf(prefValue);
			} else if (PREFERENCE_STRINGS.containsKey(key)) {
				String defValue = PREFERENCE_STRINGS.get(key);
				String prefValue = KPIPrefUtil.getString(context, key, defValue);
				value = prefValue;
			} else {
				throw new IllegalStateException("Unknown URL: " + uri);
			}
			// The cursor holds exactly one row, with its columns in projection order.
			MatrixCursor c = new MatrixCursor(projection, 1);
			Object[] columnValues = generatePreferenceRow(projection, key, value);
			c.addRow(columnValues);
			return c;
		}
		default:
			throw new IllegalStateException("Unknown URL: " + uri);
		}
	}

	/**
	 * Builds one row in projection order, placing the key under "key" and the value under "value",
	 * so {"value","key"} gives {value, key}. Any other column name throws
	 * IllegalArgumentException.
	 */
	private static Object[] generatePreferenceRow(String[] projection, String key, Object value) {
		Object[] preferenceRow = new Object[projection.length];
		for (int i = 0; i < preferenceRow.length; i++) {
			String columnName = projection[i];
			if (KPIPreference.KEY.equals(columnName)) {
				preferenceRow[i] = key;
			} else if (KPIPreference.VALUE.equals(columnName)) {
				preferenceRow[i] = value;
			} else {
				throw new IllegalArgumentException("illegal column name("
						+ columnName + ")");
			}
		}
		return preferenceRow;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		switch (URI_MATCHER.match(uri)) {
		case CODE_PREFERENCE_KEY: {
			Context context = getContext();
			ContentResolver cr = context.getContentResolver();
			String key = uri.getLastPathSegment();
			// The values passed in must carry the "value" column, because each branch unboxes it
			// into a primitive for KPIPrefUtil.
			if (PREFERENCE_BOOLEANS.containsKey(key)) {
				boolean result = KPIPrefUtil.putBoolean(context, key,
						values.getAsBoolean(KPIPreference.VALUE));
				// Observers are notified whether or not the commit succeeded.
				cr.notifyChange(uri, null);
				// The count of 1 or 0 is what KPIPreference's putters compare against 1.
				return result ? 1 : 0;
			} else if (PREFERENCE_FLOATS.containsKey(key)) {
				boolean result = KPIPrefUtil.putFloat(context, key,
						values.getAsFloat(KPIPreference.VALUE));
				cr.notifyChange(uri, null);
				return result ? 1 : 0;
			} else if (PREFERENCE_INTS.containsKey(key)) {
				boolean result = KPIPrefUtil.putInt(context, key,
						values.getAsInteger(KPIPreference.VALUE));
				cr.notifyChange(uri, null);
				return result ? 1 : 0;
			} else if (PREFERENCE_LONGS.containsKey(key)) {
				boolean result = KPIPrefUtil.putLong(context, key,
						values.getAsLong(KPIPreference.VALUE));
				cr.notifyChange(uri, null);
				return result ? 1 : 0;
			} else if (PREFERENCE_STRINGS.containsKey(key)) {
				boolean result = KPIPrefUtil.putString(context, key,
						values.getAsString(KPIPreference.VALUE));
				cr.notifyChange(uri, null);
				return result ? 1 : 0;
			} else {
				throw new IllegalStateException(
						"Unknown URL: " + uri);
			}
		}
		default:
			throw new IllegalStateException("Unknown URL: " + uri);
		}
	}
	
}
