/*
 * Copies shared albums into device albums, and runs only when Picasa is disabled. It selects
 * albums with a Picasa or instant-upload priority whose row in v_tags has a share directory. For
 * each one it queues an insert of a copy with priority 1, and an update that moves the album's
 * directories to that new copy. All the operations go to the provider in one batch, then an update
 * on the additional-meta URI runs, and completion is broadcast.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.TimingLogger;

import java.util.ArrayList;

import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

public class PicasaDetachSharedSynchronizer extends PicasaAlbumSynchronizer {

    public PicasaDetachSharedSynchronizer(Context context) {
        super(context);
    }

    /**
     * This logger is separate from the parent's private mLogger, which this class cannot reach.
     */
    private TimingLogger mLogger;

    @Override
    public void execute() {
        Context context = getApplicationContext();

        // The reverse of the parent's check: the method stops here when Picasa is enabled, so the
        // copy only happens when it is disabled.
        if(AccountAccessor.isPicasaEnabled(context)) {
            context.sendBroadcast(new Intent(SynchronizeIntent.ACTION_PICASAALBUM_COMPLETED));
            return;
        }

        mLogger = new TimingLogger("JSPhoto", "sync picasa album...");

        requestNotifyProgress();

        String where = "_id IN (SELECT _id FROM v_tags WHERE has_share_directory > 0) AND (priority=? OR priority=?)";
        String[] whereArg = {String.valueOf(DBParams.PRIORITY_PICASA),String.valueOf(DBParams.PRIORITY_PICASA_INSTANTUPLOAD)};

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // 共有ディレクトリを持つアルバムをデバイス内アルバムとして複製
        Cursor cursor = getContentResolver().query(JsPhotoProvider.Album.CONTENT_URI_TABLE, null, where, whereArg, null);
        if (cursor != null) {
            // Every matching row is copied.
            while (cursor.moveToNext()) {
                ContentValues values = toContentValues(cursor);
                // Keeps the source album's id before it is removed, so its directories can be
                // matched by parent_id.
                long title_id = values.getAsLong("_id");
                // The insert takes slot index, and the next update takes parent_id from that
                // insert's result through a back-reference; for example, with one album already
                // queued, the second insert is at 2 and its update at 3 refers to 2.
                int index = operations.size();
                // Dropping _id lets the provider give the copy a new row id instead of clashing
                // with the source row.
                values.remove("_id");
                operations.add(ContentProviderOperation.newInsert(JsPhotoProvider.Album.CONTENT_URI_TABLE).withValues(values).build());

                // directoryの親を複製したアルバムに付け替え
                operations.add(ContentProviderOperation.newUpdate(JsPhotoProvider.Album.CONTENT_URI_DIRECTORY).withValueBackReference("parent_id", index).withSelection("parent_id=?" , new String[]{String.valueOf(title_id)}).build());
            }
            cursor.close();
        }


        // Skips acquiring the provider client when no album matched.
        if (!operations.isEmpty()) {
            ContentProviderClient client = getContentResolver().acquireContentProviderClient("jp.quaretix.android.milarix.jsphoto.v6.provider");
            try {
                client.applyBatch(operations);
            } catch (Exception e) {
                Log.e("JSPhoto",null,e);
            }finally {
                client.release();
            }
        }

        // Runs whether or not any albums were copied; the effect of a null-values update on this
        // URI is up to the provider.
        getContentResolver().update(JsPhotoProvider.Album.CONTENT_URI_ADDITIONAL_META, null, null, null);

        mLogger.dumpToLog();
        sendBroadcast(new Intent(SynchronizeIntent.ACTION_PICASAALBUM_COMPLETED));
    }

    private ContentValues toContentValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        values.put("_id", cursor.getLong(cursor.getColumnIndex("_id")));
        values.put("name", cursor.getString(cursor.getColumnIndex("name")));
        // The copy always gets priority 1 whatever the source priority was; only name, category
        // and date_base are copied besides _id.
        values.put("priority", 1);
        values.put("category", cursor.getInt(cursor.getColumnIndex("category")));
        values.put("date_base", cursor.getLong(cursor.getColumnIndex("date_base")));
        return values;
    }
}
