/*
 * Exposes a fixed set of typed settings, each addressed by a URI whose path is preference/<key>,
 * through the ContentProvider query and update calls. The six static maps act as whitelists: the
 * first map holding the key decides the value's type and its default. A query reads the value
 * through PrefUtil and returns it as a one-row cursor. An update writes the "value" entry of the
 * given ContentValues through the matching PrefUtil setter, notifies observers of the URI, and
 * returns 1 or 0. Insert and delete are not supported.
 */
package jp.co.milarix.jsphoto.geo.provider;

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

public class GeoPreferenceProvider extends ContentProvider {

    private static final String TYPE_PREFERENCE_KEY =
        "vnd.android.cursor.item/vnd.jp.co.milarix.jsphoto.geo.provider.preference";
    
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int CODE_PREFERENCE_KEY = 1;
    
    static {
        // The "*" matches exactly one path segment. So preference/geoDefault matches code 1, while
        // a bare preference path or a deeper one such as preference/a/b gives NO_MATCH and later
        // an IllegalStateException.
        URI_MATCHER.addURI("jp.co.milarix.jsphoto.geo.provider", "preference/*", CODE_PREFERENCE_KEY);
    }
    
    /**
     * Each map pairs an allowed key with the default used when the key is not yet stored. The
     * float, int and string maps are left empty, so their branches in query and update never
     * match.
     */
    private static final Map<String, Boolean> PREFERENCE_BOOLEANS;
    private static final Map<String, Float> PREFERENCE_FLOATS;
    private static final Map<String, Double> PREFERENCE_DOUBLES;
    private static final Map<String, Integer> PREFERENCE_INTS;
    private static final Map<String, Long> PREFERENCE_LONGS;
    private static final Map<String, String> PREFERENCE_STRINGS;

    static {
        Map<String, Boolean> tmpBooleanMap = new HashMap<String, Boolean>();
        tmpBooleanMap.put("geoDefault", false);
        tmpBooleanMap.put("positioningEnabled", false);
        // The unmodifiable wrappers keep the whitelists fixed once class initialization ends.
        PREFERENCE_BOOLEANS = Collections.unmodifiableMap(tmpBooleanMap);

        Map<String, Float> tmpFloatsMap = new HashMap<String, Float>();
        PREFERENCE_FLOATS = Collections.unmodifiableMap(tmpFloatsMap);

        Map<String, Double> tmpDoublesMap = new HashMap<String, Double>();
        // PrefUtil stores doubles as text, so these keys are read and written through getDouble
        // and putDouble rather than a native preference type.
        tmpDoublesMap.put("lastLocationFixedLatitude", 0.0D);
        tmpDoublesMap.put("lastLocationFixedLongitude", 0.0D);
        PREFERENCE_DOUBLES = Collections.unmodifiableMap(tmpDoublesMap);

        Map<String, Integer> tmpIntsMap = new HashMap<String, Integer>();
        PREFERENCE_INTS = Collections.unmodifiableMap(tmpIntsMap);

        Map<String, Long> tmpLongsMap = new HashMap<String, Long>();
        tmpLongsMap.put("remindNoticeLatestTime", 0L);
        tmpLongsMap.put("lastLocationFixedDate", 0L);
        tmpLongsMap.put("justBeforeLocationFixedDate", 0L);
        PREFERENCE_LONGS = Collections.unmodifiableMap(tmpLongsMap);

        Map<String, String> tmpStringMap = new HashMap<String, String>();
        PREFERENCE_STRINGS = Collections.unmodifiableMap(tmpStringMap);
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
            
            // A null projection falls back to GeoPreference.COLUMNS, whose names must each be
            // "key" or "value", or generatePreferenceRow throws.
            if (projection == null) {
                projection = GeoPreference.COLUMNS;
            }
            
            // For a URI ending in preference/lastLocationFixedDate, the key is
            // "lastLocationFixedDate", which is found in the longs map.
            String key = uri.getLastPathSegment();
            
            Object value;
            if (PREFERENCE_BOOLEANS.containsKey(key)) {
                Boolean defValue = PREFERENCE_BOOLEANS.get(key);
                boolean prefValue = PrefUtil.getBoolean(context, key, defValue);
                // The boolean is returned as an Integer, so a stored true reads as 1 from the
                // cursor and false as 0.
                value = prefValue ? 1 : 0;
            } else if (PREFERENCE_FLOATS.containsKey(key)) {
                Float defValue = PREFERENCE_FLOATS.get(key);
                value = PrefUtil.getFloat(context, key, defValue);
            } else if (PREFERENCE_DOUBLES.containsKey(key)) {
                Double defValue = PREFERENCE_DOUBLES.get(key);
                value = PrefUtil.getDouble(context, key, defValue);
            } else if (PREFERENCE_INTS.containsKey(key)) {
                Integer defValue = PREFERENCE_INTS.get(key);
                value = PrefUtil.getInt(context, key, defValue);
            } else if (PREFERENCE_LONGS.containsKey(key)) {
                Long defValue = PREFERENCE_LONGS.get(key);
                value = PrefUtil.getLong(context, key, defValue);
            } else if (PREFERENCE_STRINGS.containsKey(key)) {
                String defValue = PREFERENCE_STRINGS.get(key);
                value = PrefUtil.getString(context, key, defValue);
            } else {
                // Reached when the URI fits the pattern but its key is in none of the six maps.
                throw new IllegalStateException("Unknown URL: " + uri);
            }
            
            // The initial capacity is 1 because exactly one row is added.
            MatrixCursor cursor = new MatrixCursor(projection, 1);
            Object[] columnValues = generatePreferenceRow(projection, key, value);
            cursor.addRow(columnValues);

            return cursor;
        }
        default:
            throw new IllegalStateException("Unknown URL: " + uri);
        }
    }
    
    /**
     * Builds the row in projection order. For example, projection {"value","key"} with key
     * "geoDefault" and value 0 gives {0, "geoDefault"}. Any other column name throws
     * IllegalArgumentException, and a repeated name repeats its value.
     */
    private static Object[] generatePreferenceRow(
            String[] projection, String key, Object value) {
        Object[] preferenceRow = new Object[projection.length];
        for (int i = 0; i < preferenceRow.length; i++) {
            String columnName = projection[i];
            if ("key".equals(columnName)) {
                preferenceRow[i] = key;
            } else if ("value".equals(columnName)) {
                preferenceRow[i] = value;
            } else {
                throw new IllegalArgumentException(
                        "illegal column name(" + columnName + ")");
            }
        }
        return preferenceRow;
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
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Keys are fixed by the static maps, so rows are neither added nor removed.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        switch (URI_MATCHER.match(uri)) {
        case CODE_PREFERENCE_KEY: {
            Context context = getContext();
            // Resolver used to tell observers of the URI that the stored value was written.
            ContentResolver cr = context.getContentResolver();

            String key = uri.getLastPathSegment();
            
            boolean result;
            // Same key dispatch as query, but the new value comes from the "value" entry of the
            // ContentValues, converted by its getAs method to the map's type.
            if (PREFERENCE_BOOLEANS.containsKey(key)) {
                result = PrefUtil.putBoolean(context, key, values.getAsBoolean("value"));
                // The notification is sent once the setter returns, whatever its commit result.
                cr.notifyChange(uri, null);
            } else if (PREFERENCE_FLOATS.containsKey(key)) {
                result = PrefUtil.putFloat(context, key, values.getAsFloat("value"));
                cr.notifyChange(uri, null);
            } else if (PREFERENCE_DOUBLES.containsKey(key)) {
                result = PrefUtil.putDouble(context, key, values.getAsDouble("value"));
                cr.notifyChange(uri, null);
            } else if (PREFERENCE_INTS.containsKey(key)) {
                result = PrefUtil.putInt(context, key, values.getAsInteger("value"));
                cr.notifyChange(uri, null);
            } else if (PREFERENCE_LONGS.containsKey(key)) {
                result = PrefUtil.putLong(context, key, values.getAsLong("value"));
                cr.notifyChange(uri, null);
            } else if (PREFERENCE_STRINGS.containsKey(key)) {
                result = PrefUtil.putString(context, key, values.getAsString("value"));
                cr.notifyChange(uri, null);
            } else {
                throw new IllegalStateException("Unknown URL: " + uri);
            }
            
            // Returns 1 when the commit succeeded and 0 otherwise, including when PrefUtil could
            // not open the other package's preferences.
            return result ? 1 : 0;
        }
        default:
            throw new IllegalStateException("Unknown URL: " + uri);
        }
    }

}
