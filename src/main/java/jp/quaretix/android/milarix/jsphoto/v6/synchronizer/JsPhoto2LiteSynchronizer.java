/*
 * Local migration task: when V5MigrateManager allows migration, it runs the local database
 * migrator and then the share migrator, and marks the migration as done. It sends a progress
 * broadcast first and a local-completed broadcast at the end in every case. It is not an online
 * task and ignores cancel requests.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.v5.V5MigrateManager;
import jp.quaretix.android.milarix.jsphoto.v6.v5.impl.LocalDatabaseMigrator;
import jp.quaretix.android.milarix.jsphoto.v6.v5.impl.ShareMigrator;

public class JsPhoto2LiteSynchronizer implements ISynchronizer {
    private Context mContext;
    /**
     * Only reset to false in execute; cancel leaves it alone, so isCancelled returns false here.
     */
    private boolean mCancel;

    public JsPhoto2LiteSynchronizer(Context context) {
        this.mContext = context;
    }

    @Override
    public boolean isOnlineTask() {
        return false;
    }

    @Override
    public SynchronizeType getType() {
        return SynchronizeType.JSPHOTO2LITE;
    }

    @Override
    public boolean isCancelled() {
        return mCancel;
    }

    @Override
    public void cancel() {
        // disable.
    }

    @Override
    public void requestNotifyProgress() {
        Intent intent = new Intent(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_PROGRESS);
        // A fixed progress value that differs from the values the other synchronizers in this
        // package send.
        intent.putExtra(JsPhotoIntent.EXTRA_SYNCHRONIZE_PROGRESS, 2147483645);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void execute() {
        mCancel = false;
        requestNotifyProgress();

        if (V5MigrateManager.canMigrate(mContext)) {
            try {
                // localのmigration
                new LocalDatabaseMigrator(mContext).migrate();
                new ShareMigrator(mContext).migrate();
                // Reached only if both migrators return without throwing; an exception skips this,
                // so a failure leaves the migrated flag unset.
                V5MigrateManager.setMigrated(mContext, true);
            } catch (Exception e) {
                Log.e("JsPhoto2Lite Migrator", "migrate error", e);
            }
        }
        // Sent whether migration ran, was skipped or failed, since the catch block only logs.
        mContext.sendBroadcast(new Intent(SynchronizeIntent.ACTION_LOCAL_COMPLETED));
    }
}
