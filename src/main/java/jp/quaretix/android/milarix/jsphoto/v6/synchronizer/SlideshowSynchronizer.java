/*
 * Slideshow task: it broadcasts progress and then starts MovieCreationService, returning without
 * waiting for it. Cancelling sets the flag and broadcasts the movie service's slideshow-canceled
 * action.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import jp.co.milarix.jsphoto.movie.service.MovieCreationService;
import jp.co.milarix.jsphoto.movie.service.MovieServiceIntent;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;

/**
 * スライドショー同期。ムービー作成サービスを起動する。
 */
public class SlideshowSynchronizer extends ContextWrapper implements ISynchronizer {
    private boolean mCancel;

    public SlideshowSynchronizer(Context base) {
        super(base);
    }

    @Override
    public boolean isCancelled() {
        return mCancel;
    }

    @Override
    public void execute() {
        requestNotifyProgress();
        Intent intent = new Intent(this, MovieCreationService.class);
        // startService hands the work to the service and returns, so execute ends before any movie
        // is created.
        startService(intent);
    }

    @Override
    public void requestNotifyProgress() {
        Intent intent = new Intent(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_PROGRESS);
        // A fixed progress value, distinct from those of the other synchronizers here.
        intent.putExtra(JsPhotoIntent.EXTRA_SYNCHRONIZE_PROGRESS, 2147483644);
        sendBroadcast(intent);
    }

    @Override
    public boolean isOnlineTask() {
        return false;
    }

    @Override
    public SynchronizeType getType() {
        return SynchronizeType.SLIDESHOW;
    }

    @Override
    public void cancel() {
        mCancel = true;
        // Notifies through a broadcast with the movie service's action rather than calling the
        // service.
        sendBroadcast(new Intent(MovieServiceIntent.ACTION_SLIDESHOW_CANCELED));
    }
}
