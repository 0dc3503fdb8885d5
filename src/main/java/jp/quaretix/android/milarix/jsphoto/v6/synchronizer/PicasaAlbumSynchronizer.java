/*
 * Online sync of Picasa albums: it first syncs the album list, then the instant-upload album whose
 * id and file count come from that list step. One PicasaClient and one TimingLogger are shared by
 * both steps so their timings end up in a single log. An IOException, GoogleAuthException or
 * ServiceException sends a failed broadcast with an error code. After any of those, or after
 * success, a completed broadcast follows that carries the number of categories with calendar
 * events. The ContextWrapper base supplies sendBroadcast and getApplicationContext.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.TimingLogger;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;

import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.client.PicasaClient;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.picasa.AlbumListSynchronizer;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.picasa.InstantUploadSynchronizer;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

/**
 * Picasa album synchronizer.<br/>
 * アルバム同期後に自動アップロード・アルバムを同期する。
 */
public class PicasaAlbumSynchronizer extends ContextWrapper implements ISynchronizer {

	private static final String TAG = PicasaAlbumSynchronizer.class.getSimpleName();
	
	/**
	 * Set true by cancel and reported through isCancelled.
	 */
	private boolean mCancel;
	
	private PicasaClient mClient;
	
	/**
	 * Created fresh on each execute that passes the Picasa check, and shared with the client and
	 * both sub-synchronizers.
	 */
	private TimingLogger mLogger;

	public PicasaAlbumSynchronizer(Context context) {
		super(context);
	}
	
	@Override
	public void requestNotifyProgress() {
		Intent intent = new Intent(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_PROGRESS);
		intent.putExtra(JsPhotoIntent.EXTRA_SYNCHRONIZE_PROGRESS, 2);
		sendBroadcast(intent);
	}

	@Override
	public boolean isOnlineTask() {
		return true;
	}

	@Override
	public SynchronizeType getType() {
		return SynchronizeType.PICASAALBUM;
	}

	@Override
	public boolean isCancelled() {
		return mCancel;
	}
	
	@Override
	public void cancel() {
		mCancel = true;
		Log.w("JSPhoto", "|||| SYNCHRONIZE PICASA ALBUM IS CANCELED ||||");
		sendBroadcast(new Intent(SynchronizeIntent.ACTION_PICASAALBUM_CANCELED));
	}
	
	@Override
	public void execute() {
		Context context = getApplicationContext();
		
		// With Picasa disabled, only the completed broadcast is sent, with no progress and no
		// category-count extra.
		if (!AccountAccessor.isPicasaEnabled(context)) {
			// disable.
			context.sendBroadcast(new Intent(SynchronizeIntent.ACTION_PICASAALBUM_COMPLETED));
			// Returning here matters because mLogger and mClient are not created on this path, so
			// the dumpToLog below would fail on a null logger.
			return;
		}
		
		mLogger = new TimingLogger("JSPhoto", "sync picasa album...");
		
		requestNotifyProgress();
		
		mClient = new PicasaClient(context);
		mClient.setTimingLogger(mLogger);
		
        String instantUploadAlbumId = null;
        // Stays 0 if the album list step throws, so the completed broadcast then carries 0.
        int categoryNumWithCalendarEvent = 0;
		try {

			// アルバム同期
			mLogger.addSplit("[SYNCHRONIZE ALBUM]--------------------------->");
			AlbumListSynchronizer albumListSynchronizer =
					new AlbumListSynchronizer(context, mClient).setTimingLogger(mLogger);
			
			albumListSynchronizer.synchronize();

            categoryNumWithCalendarEvent = albumListSynchronizer.getCategoryNumWithCalendarEvent();
            
			// 自動アップロード・アルバム同期
	        mLogger.addSplit("[SYNCHRONIZE INSTANT ALBUM]------------------->");
			// The id and total files are only known after albumListSynchronizer.synchronize, so
			// the instant-upload step must run after it.
			instantUploadAlbumId = albumListSynchronizer.getInstantUploadAlbumId();
			int instantUploadTotalFiles = albumListSynchronizer.getInstantUploadTotalFiles();

			InstantUploadSynchronizer instantSynchronizer = new InstantUploadSynchronizer(
					getApplicationContext(), mClient, instantUploadAlbumId, instantUploadTotalFiles)
					.setTimingLogger(mLogger);
			instantSynchronizer.synchronize();

		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			Intent intent = new Intent(SynchronizeIntent.ACTION_PICASAALBUM_FAILED);
			// Error code 1 marks an IOException; GoogleAuthException and ServiceException both
			// send 2.
			intent.putExtra(SynchronizeIntent.EXTRA_EXCEPTION, 1);
			context.sendBroadcast(intent);
			
		} catch (GoogleAuthException e) {
			Log.e(TAG, e.getMessage(), e);
			Intent intent = new Intent(SynchronizeIntent.ACTION_PICASAALBUM_FAILED);
			intent.putExtra(SynchronizeIntent.EXTRA_EXCEPTION, 2);
			context.sendBroadcast(intent);
			
		} catch (ServiceException e) {
			Log.e(TAG, e.getMessage(), e);
			Intent intent = new Intent(SynchronizeIntent.ACTION_PICASAALBUM_FAILED);
			intent.putExtra(SynchronizeIntent.EXTRA_EXCEPTION, 2);
			context.sendBroadcast(intent);
		}
		
		// Runs after success or after any of the three caught failures, so a failed broadcast is
		// followed by a completed one; any other exception skips both.
		mLogger.dumpToLog();
		
		Intent intent = new Intent(SynchronizeIntent.ACTION_PICASAALBUM_COMPLETED);
		intent.putExtra(JsPhotoIntent.EXTRA_SYNCHRONIZE_CATEGORY_NUM_WITH_CALENDAR_EVENT, categoryNumWithCalendarEvent);
		sendBroadcast(intent);
	}
}
