/*
 * Syncs the Picasa file list of one album, given at construction, through FileListSynchronizer.
 * Unlike the ISynchronizer tasks, it returns the result as an Intent and leaves sending it to the
 * caller. It broadcasts progress on the file-progress action and shares one TimingLogger between
 * the client and the file synchronizer.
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
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.picasa.FileListSynchronizer;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

/**
 * Picasa file synchronizer.<br/>
 * 指定アルバムのファイル一覧を同期し、結果のインテントを返す。
 */
class PicasaFileSynchronizer extends ContextWrapper {

	private static final String TAG = PicasaFileSynchronizer.class.getSimpleName();
	
	/**
	 * Album whose files are synced; it is fixed for the life of this object.
	 */
	private final long mAlbumId;
	
	private int mTotalFiles;
	
	private PicasaClient mClient;
	
	private TimingLogger mLogger;

	public PicasaFileSynchronizer(Context context, long albumId) {
		super(context);
		this.mAlbumId = albumId;
	}
	
	public Intent execute() {
		Context context = getApplicationContext();
		
		Intent intent;
		if (!AccountAccessor.isPicasaEnabled(context)) {
			// disable.
			intent = new Intent(SynchronizeIntent.ACTION_PICASAFILE_COMPLETED);
			// With Picasa disabled, a completed intent comes back without a progress broadcast or
			// a client being created.
			return intent;
		}
		
		mLogger = new TimingLogger("JSPhoto", "sync picasa file...");

		requestNotifyProgress();
		
		
		mClient = new PicasaClient(context);
		mClient.setTimingLogger(mLogger);
		try {
			
			FileListSynchronizer fileSynchronizer = new FileListSynchronizer(
					getApplicationContext(), mClient, mAlbumId);
			fileSynchronizer.setTimingLogger(mLogger).synchronize();
			
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			intent = new Intent(SynchronizeIntent.ACTION_PICASAFILE_FAILED);
			// Error code 1 marks an IOException; auth and service errors use 2. Each failure path
			// returns before dumpToLog, so timings are only logged on success.
			intent.putExtra(SynchronizeIntent.EXTRA_EXCEPTION, 1);
			return intent;
			
		} catch (GoogleAuthException e) {
			Log.e(TAG, e.getMessage(), e);
			intent = new Intent(SynchronizeIntent.ACTION_PICASAFILE_FAILED);
			intent.putExtra(SynchronizeIntent.EXTRA_EXCEPTION, 2);
			return intent;
			
		} catch (ServiceException e) {
			Log.e(TAG, e.getMessage(), e);
			intent = new Intent(SynchronizeIntent.ACTION_PICASAFILE_FAILED);
			intent.putExtra(SynchronizeIntent.EXTRA_EXCEPTION, 2);
			return intent;
		}
		
		mLogger.dumpToLog();
		intent = new Intent(SynchronizeIntent.ACTION_PICASAFILE_COMPLETED);
		return intent;
	}
	
	/**
	 * Private, and sends the file-progress action with value 3, unlike the album synchronizers'
	 * album-progress action.
	 */
	private void requestNotifyProgress() {
		Intent intent = new Intent(JsPhotoIntent.ACTION_SYNCHRONIZE_FILE_PROGRESS);
		intent.putExtra(JsPhotoIntent.EXTRA_SYNCHRONIZE_PROGRESS, 3);
		sendBroadcast(intent);
	}
}
