/*
 * When Facebook is disabled on an API level above Jelly Bean, copies each Facebook-priority album
 * that has a share directory into a new album row with priority 1. It also repoints that album's
 * child directories to the copy. The inserts and updates are built as one batch and applied
 * through a provider client. Additional album metadata is then refreshed and completion is
 * broadcast.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.TimingLogger;

import java.util.ArrayList;

import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

public class FacebookDetachSharedSynchronizer extends FacebookAlbumSynchronizer {
	private TimingLogger mLogger;

	public FacebookDetachSharedSynchronizer(Context base) {
		super(base);
	}

	@Override
	public void execute() {
		final Context context = getApplicationContext();
		boolean isOldApi = Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN;
		// The condition is the reverse of the parent's: this branch runs only when Facebook is not
		// enabled.
		if(!isOldApi&& !AccountAccessor.isFacebookEnabled(context)){
			mLogger = new TimingLogger("JSPhoto", "sync facebook album...");
			requestNotifyProgress();
			String		sortOrder 			= null;
			String		selection 			= "_id IN (SELECT _id FROM v_tags WHERE has_share_directory > 0) AND priority=?";
			String[]	selectionArgs 		= { String.valueOf(DBParams.PRIORITY_FACEBOOK)};
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			// Share以下は登録されているものがすべてFaceBookとする。
			Cursor cursor = getContentResolver().query(JsPhotoProvider.Album.CONTENT_URI_TABLE, 
					null,
					selection,
					selectionArgs,
					sortOrder);
			if (cursor!=null){
				// Every matching row is copied.
				while(cursor.moveToNext()){
					ContentValues bContent = toContentValues(cursor);
					long oldId = bContent.getAsLong("_id");
					// INSERT
					int bId = operations.size();
					// Dropping _id lets the insert create a new row instead of reusing the old
					// key, which the update still needs for its selection.
					bContent.remove("_id");
					operations.add(
						ContentProviderOperation
							.newInsert(JsPhotoProvider.Album.CONTENT_URI_TABLE)
							.withValues(bContent)
							.build()
					);
					// UPDATE
					operations.add(
						ContentProviderOperation
							.newUpdate(JsPhotoProvider.Album.CONTENT_URI_DIRECTORY)
							.withValueBackReference("parent_id", bId)
							.withSelection("parent_id=?", new String[]{String.valueOf(oldId)})
							.build()
						);
				}
				cursor.close();
			}
			if(!operations.isEmpty()){
				ContentProviderClient cl = getContentResolver().acquireContentProviderClient("jp.quaretix.android.milarix.jsphoto.v6.provider");
				try{
					// Any exception from the batch is logged and swallowed, so the metadata
					// refresh and the completion broadcast still happen.
					cl.applyBatch(operations);
				}catch(Exception e){
					Log.e("JSPhoto", null, e);
				}finally{
					cl.release();
				}
			}
			// 追加メタ情報を更新する
			getContentResolver().update(JsPhotoProvider.Album.CONTENT_URI_ADDITIONAL_META, null, null, null);
			
			mLogger.dumpToLog();
			sendBroadcast(new Intent(SynchronizeIntent.ACTION_FACEBOOKALBUM_COMPLETED));
		}else{
			context.sendBroadcast(new Intent(SynchronizeIntent.ACTION_FACEBOOKALBUM_COMPLETED));
		}
	}
	
	/**
	 * Copies the five columns the new row needs, setting priority to 1 whatever the source row
	 * held.
	 */
	private ContentValues toContentValues(Cursor cursor){
		ContentValues values = new ContentValues();
		values.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
		values.put("name", cursor.getString(cursor.getColumnIndex("name")));
		values.put("priority", 1);
		values.put("category", cursor.getInt(cursor.getColumnIndex("category")));
		values.put("date_base", cursor.getLong(cursor.getColumnIndex("date_base")));
		return values;
	}

}
