/*
 * Pulls the Facebook album list into local storage when Facebook is enabled and the device runs an
 * API level above Jelly Bean. execute builds a fresh client and timing logger and hands them to
 * the album-list synchronizer. It then broadcasts a completed intent carrying the count of
 * categories with calendar events; an error first broadcasts a failed intent with a numeric code.
 * cancel records a flag that isCancelled reports, and announces the cancellation.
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
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.facebook.AlbumListSynchronizer;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

import org.json.JSONException;

public class FacebookAlbumSynchronizer extends ContextWrapper implements ISynchronizer {
	private static final String TAG = FacebookAlbumSynchronizer.class.getSimpleName();
	private TimingLogger	mLogger;
	private FacebookClient	mClient;
	/**
	 * Set by cancel and never reset, so a cancelled instance stays cancelled.
	 */
	private boolean			mCancel;

	public FacebookAlbumSynchronizer(Context base) {
		super(base);
	}

	@Override
	public SynchronizeType getType() {
		return SynchronizeType.FACEBOOKALBUM;
	}
	
	@Override
	public void requestNotifyProgress() {
		Intent intent = new Intent(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_PROGRESS);
		intent.putExtra(JsPhotoIntent.EXTRA_SYNCHRONIZE_PROGRESS, 
				5);
		sendBroadcast(intent);
	}

	@Override
	public boolean isOnlineTask(){
		return true;
	}

	@Override
	public boolean isCancelled() {
		return mCancel;
	}
	
	@Override
	public void cancel(){
		mCancel = true;
		Log.w("JSPhoto", "|||| SYNCHRONIZE FACEBOOK ALBUM IS CANCELED ||||");
		sendBroadcast(new Intent(SynchronizeIntent.ACTION_FACEBOOKALBUM_CANCELED));
	}

	@Override
	public void execute() {
		final Context context = getApplicationContext();
		// JELLY_BEAN is API 16, so devices on 16 or lower take the else branch and report
		// completion without syncing.
		boolean isOldApi = Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN;
		if(!isOldApi&&AccountAccessor.isFacebookEnabled(context)){
			mLogger = new TimingLogger("JSPhoto", "sync facebook album...");
			requestNotifyProgress();
			mClient = new FacebookClient(context);
			mClient.setTimingLogger(mLogger);
			// Stays 0 when synchronize throws, since the assignment after it is skipped.
			int categoryNumWithCalendarEvent = 0;
			try{
				mLogger.addSplit("[SYNCHRONIZE ALBUM]--------------------------->");
				AlbumListSynchronizer albumSynchronizer = new AlbumListSynchronizer(context, mClient).setTimingLogger(mLogger);
				albumSynchronizer.synchronize();
				categoryNumWithCalendarEvent = albumSynchronizer.getCategoryNumWithCalendarEvent();
			}catch(IOException ioe){
				Log.e(TAG, ioe.getMessage(), ioe);
				Intent intent = new Intent(SynchronizeIntent.ACTION_FACEBOOKALBUM_FAILED);
				// Code 1 is used for both network and JSON errors here, and 2 for Facebook API
				// errors.
				intent.putExtra(SynchronizeIntent.EXTRA_EXCEPTION, 1);
				context.sendBroadcast(intent);
			}catch(FacebookError fbe){
				Log.e(TAG, fbe.getMessage(), fbe);
				Intent intent = new Intent(SynchronizeIntent.ACTION_FACEBOOKALBUM_FAILED);
				intent.putExtra(SynchronizeIntent.EXTRA_EXCEPTION, 2);
				context.sendBroadcast(intent);
			}catch(JSONException jsone){
				Log.e(TAG, jsone.getMessage(), jsone);
				Intent intent = new Intent(SynchronizeIntent.ACTION_FACEBOOKALBUM_FAILED);
				intent.putExtra(SynchronizeIntent.EXTRA_EXCEPTION, 1);
				context.sendBroadcast(intent);
			}
			// Reached after success or after any caught error, so a failed broadcast is always
			// followed by the completed one carrying the count.
			mLogger.dumpToLog();
			Intent intent = new Intent(SynchronizeIntent.ACTION_FACEBOOKALBUM_COMPLETED);
			intent.putExtra(JsPhotoIntent.EXTRA_SYNCHRONIZE_CATEGORY_NUM_WITH_CALENDAR_EVENT, 
					categoryNumWithCalendarEvent);
			sendBroadcast(intent);
		}else{
			context.sendBroadcast(new Intent(SynchronizeIntent.ACTION_FACEBOOKALBUM_COMPLETED));
		}
	}

}
