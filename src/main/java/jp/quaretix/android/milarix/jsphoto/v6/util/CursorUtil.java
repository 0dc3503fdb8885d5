/*
 * Copies the columns of a cursor's current row into a list of boxed values in column order,
 * optionally skipping columns by name. The cursor is not moved, and a null cursor gives an empty
 * list.
 */
package jp.quaretix.android.milarix.jsphoto.v6.util;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Cursor関連のユーティリティクラスです。
 * 
 */
public class CursorUtil {
	
	/**
	 * カーソルの値をリストに詰め替えます。
	 * @param cursor
	 * @return
	 */
	public static final ArrayList<Object> toList(Cursor cursor) {
		return toList(cursor, null);
	}
	
	/**
	 * カーソルの値をリストに詰め替えます。
	 * @param cursor
	 * @param ignoreColumnSet カラム名をソートしたもの
	 * @return
	 */
	public static final ArrayList<Object> toList(Cursor cursor, String[] ignoreColumnSet) {
		ArrayList<Object> result = new ArrayList<Object>();
		if (cursor == null) {
			return result;
		}
		
		int columnCount = cursor.getColumnCount();
		
		for (int i=0; i<columnCount; i++) {
			String columnName = cursor.getColumnName(i);
			if (ignoreColumnSet != null) {
				// ignoreColumnSet must be sorted for binarySearch to work; with an unsorted array,
				// names can be missed and those columns kept.
				if (Arrays.binarySearch(ignoreColumnSet, columnName) >= 0) {
					continue;
				}
			}
			
			int type = cursor.getType(i);
			// Example: a row (_id 5, title "a", note NULL) with ignore {"_id"} gives ["a", null].
			// Integer columns become Long and float columns become Float.
			switch(type) {
			case Cursor.FIELD_TYPE_NULL:
				result.add(null);
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				result.add(cursor.getFloat(i));
				break;
			case Cursor.FIELD_TYPE_INTEGER:
				result.add(cursor.getLong(i));
				break;
			case Cursor.FIELD_TYPE_STRING:
				result.add(cursor.getString(i));
				break;
			case Cursor.FIELD_TYPE_BLOB:
				result.add(cursor.getBlob(i));
				break;
			}
		}
		
		return result;
	}
	
}
