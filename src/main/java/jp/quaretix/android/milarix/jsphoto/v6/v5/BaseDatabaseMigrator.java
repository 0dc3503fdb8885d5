/*
 * Copies every row of one content provider table into another: migrateTable queries the source
 * URI, turns each row into ContentValues and sends all of them as a single batch of inserts
 * through a client for the authority given to setV6Authority. Subclasses must call setV6Authority
 * before migrateTable, because while the authority is null nothing is read or written. A failed
 * batch ends in a RuntimeException.
 */
package jp.quaretix.android.milarix.jsphoto.v6.v5;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.util.ArrayList;

/**
 * データベースの移行の機能を提供するクラスです。
 */
public abstract class BaseDatabaseMigrator implements IMigrator {
	private Context mContext;
	private String mV6Authority;
	
	public BaseDatabaseMigrator(Context context) {
		mContext = context;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public ContentResolver getContentResolver() {
		return mContext.getContentResolver();
	}
	
	public void setV6Authority(String authority) {
		mV6Authority = authority;
	}
	
	protected void migrateTable(Uri v5Uri, Uri v6Uri, String[] columns,
			String selection, String[] selectionArgs) {
		// Returns quietly when no target authority was set, so the call is a no-op rather than an
		// error.
		if ( mV6Authority == null ) return;
		
		final ContentResolver cr = getContentResolver();
		final Cursor cursor = cr.query(v5Uri, columns, selection, selectionArgs, null);
		
		ArrayList<ContentProviderOperation> operations = 
				new ArrayList<ContentProviderOperation>();
		
		if (cursor != null) {
			// An empty result leaves the list empty, and no provider client is acquired below.
			if (cursor.moveToFirst()) {
				do {
					final ContentValues values = new ContentValues();
					// Every column the query returned is copied under its own name, so renaming
					// must be done in the projection, for example "_id AS tag_id".
					DatabaseUtils.cursorRowToContentValues(cursor, values);
					operations.add(ContentProviderOperation.newInsert(v6Uri)
							.withValues(values)
							.build());
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		
		if (!operations.isEmpty()) {
			ContentProviderClient client = cr.acquireContentProviderClient(
					mV6Authority);
			try {
				// Any failure in the batch is passed on to the caller as an unchecked exception,
				// so a partial or failed table copy is not taken for a successful one.
				client.applyBatch(operations);
			} catch (Exception e) {
				// データ移行中のエラー発生時、処理を終了する
				throw new RuntimeException(e);
			} finally {
				// Released in finally so the client is freed on success and on failure alike.
				client.release();
			}
		}
	}
}
