/*
 * Static helpers over the shared DBConnection database, together with the DBParams constants,
 * which the DAO classes inherit. Each write helper wraps its statement in a transaction. insert
 * and update begin one only when none is open, so they join a caller's transaction, while
 * bulkInsert and delete always begin their own. basicUpdate takes the table from the second path
 * segment of a content URI and, when a third segment is present, narrows the update to that _id
 * through appendSelection and appendSelectionArgs. It then notifies observers of the URI.
 */
package jp.quaretix.android.milarix.jsphoto.v6.sql.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;
import java.util.Map;

import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

public abstract class BaseDao implements DBParams {
	
	/**
	 * Returns null when the query throws.
	 */
	public static final Cursor query(Context context, String table, String[] projection, String selection, String[] selectionArgs, String sortOrder){
		SQLiteDatabase db = DBConnection.getInstance(context).getReadableDatabase();
		Cursor cur = null;
		try{
			cur = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		} catch (Exception e) {
		}
		return cur;
	}
	
	/**
	 * テーブル内にデータをインサートする。
	 * 
	 * @param context
	 * @param uri
	 * @param table
	 * @param nullColumnHack
	 * @param values
	 */
	public static final Uri insert(Context context, Uri uri, String table,
			String nullColumnHack, ContentValues values) {
		SQLiteDatabase db = DBConnection.getInstance(context)
				.getWritableDatabase();

		// Only a transaction begun by this call is marked successful and ended here. Inside a
		// caller's transaction the outcome is left to the caller.
		boolean isOwnTransaction = !db.inTransaction();
		if(isOwnTransaction){
			db.beginTransaction();
		}
		try {
			long rowId = db.insert(table, nullColumnHack, values);
			if(isOwnTransaction){
				db.setTransactionSuccessful();
			}
			// The result is uri with the row id appended, e.g. rowId 42 gives .../42. An insert
			// that returns -1 still yields .../-1, and only an exception gives null.
			return Uri.withAppendedPath(uri, String.valueOf(rowId));
		} catch (Exception e) {
			return null;
		} finally{
			if(isOwnTransaction){
				db.endTransaction();
			}
		}

	}

	public static final int bulkInsert(Context context, String table,
			ContentValues[] values) {

		SQLiteDatabase db = DBConnection.getInstance(context)
				.getWritableDatabase();
		db.beginTransaction();

		int count = 0;
		try {
			for (ContentValues value : values) {
				// count is incremented once per call whatever insert returns. An exception rolls
				// back every row and gives 0.
				db.insert(table, null, value);
				count++;
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			return 0;
		} finally {
			db.endTransaction();
		}

		return count;
	}

	/**
	 * テーブルの指定範囲のデータを削除する。
	 * 
	 * @param context
	 * @param table
	 * @param selection
	 * @param selectionArgs
	 */
	public static final int delete(Context context, String table,
			String selection, String[] selectionArgs) {
		SQLiteDatabase db = DBConnection.getInstance(context)
				.getWritableDatabase();
		db.beginTransaction();

		int count = 0;
		try {
			// On an exception the transaction is left unmarked, so nothing is deleted and 0 is
			// returned.
			count = db.delete(table, selection, selectionArgs);
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}

		return count;
	}

	/**
	 * データ更新。
	 * 
	 * @param context
	 * @param table
	 * @param values
	 * @param where
	 * @param args
	 * @return
	 */
	public static final int update(Context context, String table,
			ContentValues values, String where, String[] args) {
		SQLiteDatabase db = DBConnection.getInstance(context)
				.getWritableDatabase();

		boolean isOwnTransaction = !db.inTransaction();
		if(isOwnTransaction){
			db.beginTransaction();
		}
		
		int count = 0;
		try {
			// On an exception the error is logged, and count is still 0 when it is returned below.
			count = db.update(table, values, where, args);
			if(isOwnTransaction){
				db.setTransactionSuccessful();
			}
			return count;
		} catch (Exception e) {
			Log.e("DATABASE", "update", e);
		} finally {
			if(isOwnTransaction){
				db.endTransaction();
			}
		}
		return count;
	}

	/**
	 * 基本的なアップデート処理。
	 * 
	 * @param context
	 * @param uri
	 * @param values
	 * @param selection
	 * @param selectionArgs
	 * @return
	 */
	public static final int basicUpdate(Context context, Uri uri,
			ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = DBConnection.getInstance(context)
				.getWritableDatabase();

		final List<String> pathSegments = uri.getPathSegments();
		final String table = pathSegments.get(1);

		String where = appendSelection(uri, selection);
		String[] args = appendSelectionArgs(uri, selectionArgs);
		int count = db.update(table, values, where, args);

		// Observers are notified after every update, even one that changed no rows.
		context.getContentResolver().notifyChange(uri, null);

		// Logs the row id, if any, and each updated key:value pair as one comma-separated line.
		StringBuilder builder = new StringBuilder();
		if (pathSegments.size() > 2) {
			builder.append("_id").append(":").append(pathSegments.get(2))
					.append(",");

		}
		for (Map.Entry<String, Object> keyvalue : values.valueSet()) {
			builder.append(keyvalue.getKey()).append(":")
					.append(keyvalue.getValue()).append(",");
		}
		Log.i("DATA_" + "BASIC_UPDATE", builder.toString());

		return count;
	}

	/**
	 * SQL関連のユーティリティ。セレクションの追加。
	 * 
	 * @param uri
	 * @param selection
	 * @return
	 */
	private static String appendSelection(Uri uri, String selection) {
		List<String> pathSegments = uri.getPathSegments();
		// Adds the id only when a third segment is present, as appendSelectionArgs does. With
		// three segments both add the id, so "_id = ?" and the id argument stay first and in step.
		if (pathSegments.size() <= 2) {
			return selection;
		}
		StringBuilder where = new StringBuilder();
		// 単体取得
		where.append("_id = ?");
		where.append(selection == null ? "" : " AND (" + selection + ")");
		return where.toString();
	}

	/**
	 * SQL関連のユーティリティ。セレクション引数の追加。
	 * 
	 * @param uri
	 * @param selectionArgs
	 * @return
	 */
	private static String[] appendSelectionArgs(Uri uri, String[] selectionArgs) {
		List<String> pathSegments = uri.getPathSegments();
		if (pathSegments.size() == 2) {
			return selectionArgs;
		}
		if (selectionArgs == null || selectionArgs.length == 0) {
			// The id from the URI becomes the only argument, or is placed before the caller's
			// arguments so it matches the leading "_id = ?".
			return new String[] { pathSegments.get(2) };
		} else {
			String[] newSelectionArgs = new String[selectionArgs.length + 1];
			newSelectionArgs[0] = pathSegments.get(2);
			System.arraycopy(selectionArgs, 0, newSelectionArgs, 1,
					selectionArgs.length);
			return newSelectionArgs;
		}
	}
}
