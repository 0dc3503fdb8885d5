/*
 * Reads typed values from an Android Cursor and returns a boxed null for SQL NULL, so NULL stays
 * distinct from zero or false. The index overloads do the NULL check. The name overloads look up
 * the column first and then delegate to them, so a missing column also gives null.
 */
package jp.co.milarix.jssharelib.v6.util;

import android.database.Cursor;

/**
 * カーソルのユーティリティです。
 *
 */
public class DBUtil {
	/**
	 * Any nonzero integer counts as true. For example, a stored 2 gives true and a stored 0 gives
	 * false.
	 */
	public static Boolean getBoolean(Cursor cursor, int idx) {
		return cursor.isNull(idx) ? null : cursor.getInt(idx) != 0;
	}

	public static Integer getInt(Cursor cursor, int idx) {
		return cursor.isNull(idx) ? null : cursor.getInt(idx);
	}

	public static Long getLong(Cursor cursor, int idx) {
		return cursor.isNull(idx) ? null : cursor.getLong(idx);
	}

	public static Double getDouble(Cursor cursor, int idx) {
		return cursor.isNull(idx) ? null : cursor.getDouble(idx);
	}

	public static String getString(Cursor cursor, int idx) {
		return cursor.isNull(idx) ? null : cursor.getString(idx);
	}
	
	/**
	 * getColumnIndex returns -1 for an unknown name, so the caller gets null and cannot tell a
	 * missing column from a NULL value.
	 */
	public static Boolean getBoolean(Cursor cursor, String columnName) {
		int idx = cursor.getColumnIndex(columnName);
		return idx < 0 ? null : getBoolean(cursor, idx);
	}

	public static Integer getInt(Cursor cursor, String columnName) {
		int idx = cursor.getColumnIndex(columnName);
		return idx < 0 ? null : getInt(cursor, idx);
	}

	public static Long getLong(Cursor cursor, String columnName) {
		int idx = cursor.getColumnIndex(columnName);
		return idx < 0 ? null : getLong(cursor, idx);
	}

	public static Double getDouble(Cursor cursor, String columnName) {
		int idx = cursor.getColumnIndex(columnName);
		return idx < 0 ? null : getDouble(cursor, idx);
	}

	public static String getString(Cursor cursor, String columnName) {
		int idx = cursor.getColumnIndex(columnName);
		return idx < 0 ? null : getString(cursor, idx);
	}
}
