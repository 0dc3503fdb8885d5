/*
 * Share-service sync task: it asks JsShareLib whether the service is certified. If it is not, only
 * the share-completed broadcast is sent. Otherwise it broadcasts progress and starts the media
 * upload and then the update check. It does not wait for either, and it sends no completion
 * itself.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

/**
 * 共有サービス同期。
 */
class ShareSynchronizer extends ContextWrapper implements ISynchronizer {

    /**
     * Set by cancel and reported through isCancelled.
     */
    private boolean mCancel;

    public ShareSynchronizer(Context context) {
        super(context);
    }

    @Override
    public boolean isCancelled() {
        return mCancel;
    }

    @Override
    public void execute() {

        // Uses the application context for the certification check and for both start calls.
        boolean sharedEnabled = JsShareLib.confirmCertifyService(getApplicationContext());

        if (!sharedEnabled) {
            // disabled
            sendBroadcast(new Intent(SynchronizeIntent.ACTION_SHARE_COMPLETED));
            return;
        }


        requestNotifyProgress();

        // execute returns once both requests have been started; this class sends no completed
        // broadcast on this path.
        doInBackground();
    }

    private void doInBackground() {
        JsShareLib.startUploadMedia(getApplicationContext(), null);
        JsShareLib.startConfirmUpdate(getApplicationContext(), null);
    }

    @Override
    public void requestNotifyProgress() {
        Intent intent = new Intent(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_PROGRESS);
        // A fixed progress value, different from those the other synchronizers here send.
        intent.putExtra(JsPhotoIntent.EXTRA_SYNCHRONIZE_PROGRESS, 2147483646);
        sendBroadcast(intent);
    }

    @Override
    public boolean isOnlineTask() {
        return false;
    }

    @Override
    public SynchronizeType getType() {
        return SynchronizeType.SHARE;
    }

    @Override
    public void cancel() {
        mCancel = true;
        Log.w("JSPhoto", "|||| SYNCHRONIZE Share Album IS CANCELED ||||");
        sendBroadcast(new Intent(SynchronizeIntent.ACTION_SHARE_CANCELED));
    }
}
