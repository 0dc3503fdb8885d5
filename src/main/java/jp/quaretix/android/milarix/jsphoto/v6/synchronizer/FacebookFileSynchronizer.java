/*
 * Synchronizes the files of one Facebook album and returns the outcome as an intent instead of
 * broadcasting it, leaving the caller to act on it. When Facebook is disabled or the API level is
 * Jelly Bean or lower, it returns a completed intent without doing anything. Otherwise it runs the
 * file-list synchronizer and maps each caught error to a failed intent with a code.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.util.TimingLogger;

import com.facebook.android.FacebookError;

import java.io.IOException;

import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.client.FacebookClient;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.facebook.FileListSynchronizer;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

import org.json.JSONException;

class FacebookFileSynchronizer extends ContextWrapper {
	private static final String TAG = FacebookFileSynchronizer.class.getSimpleName();
	private TimingLogger	mLogger;
	private FacebookClient	mClient;
	private final long		mAlbumId;

	public FacebookFileSynchronizer(Context base, long albumId) {
		super(base);
		mAlbumId = albumId;
	}
	
	public Intent execute() {
		final Context context = getApplicationContext();
		boolean isOldApi = Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN;
		if(!isOldApi&&AccountAccessor.isFacebookEnabled(context)){
			mLogger = new TimingLogger("JSPhoto", "sync facebook file...");
			requestNotifyProgress();
			mClient = new FacebookClient(context);
			mClient.setTimingLogger(mLogger);
			// Error codes are 1 for network, 2 for Facebook API and 3 for JSON;
			// FileSynchronizeManager picks its notification from these.
			try{
				FileListSynchronizer fileSynchronizer = new FileListSynchronizer(getApplicationContext(), mClient, mAlbumId).setTimingLogger(mLogger);
				fileSynchronizer.synchronize();
			}catch(IOException ioe){
				Log.e(TAG, ioe.getMessage(), ioe);
				Intent intent = new Intent(SynchronizeIntent.ACTION_FACEBOOKFILE_FAILED);
				intent.putExtra(SynchronizeIntent.EXTRA_EXCEPTION, 1);
				return intent;
			}catch(FacebookError fbe){
				Log.e(TAG, fbe.getMessage(), fbe);
				Intent intent = new Intent(SynchronizeIntent.ACTION_FACEBOOKFILE_FAILED);
				intent.putExtra(SynchronizeIntent.EXTRA_EXCEPTION, 2);
				return intent;
			}catch(JSONException jsone){
				Log.e(TAG, jsone.getMessage(), jsone);
				Intent intent = new Intent(SynchronizeIntent.ACTION_FACEBOOKFILE_FAILED);
				intent.putExtra(SynchronizeIntent.EXTRA_EXCEPTION, 3);
				return intent;
			}
			// Only reached on success, since each catch returns, so the timing log is not dumped
			// after an error.
			mLogger.dumpToLog();
			return new Intent(SynchronizeIntent.ACTION_FACEBOOKFILE_COMPLETED);
		}else{
			return new Intent(SynchronizeIntent.ACTION_FACEBOOKFILE_COMPLETED);
		}
	}
	
	/**
	 * Broadcasts on the file progress action with value 6, where the album synchronizers use 4 and
	 * 5 on the album action.
	 */
	private void requestNotifyProgress() {
		Intent intent = new Intent(JsPhotoIntent.ACTION_SYNCHRONIZE_FILE_PROGRESS);
		intent.putExtra(JsPhotoIntent.EXTRA_SYNCHRONIZE_PROGRESS, 
				6);
		sendBroadcast(intent);
	}

}
