/*
 * Runs a file sync for one album per incoming intent and turns the result into user notifications.
 * Each intent brings a started broadcast and a Picasa or Facebook file synchronizer, whose
 * returned intent is checked for a failure code. A matching authenticator notification follows,
 * and finally a completed broadcast.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import jp.quaretix.android.milarix.jsphoto.v6.authenticator.FacebookAuthenticator;
import jp.quaretix.android.milarix.jsphoto.v6.authenticator.PicasaAuthenticator;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;

public class FileSynchronizeManager extends IntentService {

	public static final String EXTRA_ALBUMID = "albumId";
	public static final String EXTRA_ALBUMTYPE = "albumType";

	public static final int EXTRA_PICASAALBUM = 0;
	public static final int EXTRA_FACEBOOKALBUM = 1;

	public FileSynchronizeManager() {
		super(FileSynchronizeManager.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Missing extras give -1, and a -1 type is not the Picasa value, so it falls to the
		// Facebook path.
		final long albumId = intent.getLongExtra(EXTRA_ALBUMID, -1);
		final int albumType = intent.getIntExtra(EXTRA_ALBUMTYPE, -1);
		// Sent before the work runs, so STARTED comes before COMPLETED.
		sendBroadcast(new Intent(JsPhotoIntent.ACTION_SYNCHRONIZE_FILE_STARTED));
		// Work runs on the service's worker thread, so syncs are queued and run one at a time.
		new Runnable(){
			@Override
			public void run() {
				Context context = getApplicationContext();
				Intent resultIntent;
				if(albumType==EXTRA_PICASAALBUM){
					resultIntent = new PicasaFileSynchronizer(context, albumId).execute();
				}else{
					resultIntent = new FacebookFileSynchronizer(context, albumId).execute();
				}
				
				String action = resultIntent.getAction();
				if(action.equals(SynchronizeIntent.ACTION_PICASAFILE_FAILED)){
					int exception = resultIntent.getIntExtra(SynchronizeIntent.EXTRA_EXCEPTION, 0);
					// Picasa has no code 3 case, so any code other than 1 or 2, including the
					// default 0, becomes an unknown-error notice.
					switch(exception){
					case 1:
						PicasaAuthenticator.notifyNetworkConnectionFailed(context);
						break;
					case 2:
						PicasaAuthenticator.notifyAuthFailed(context);
						break;
					default:
						PicasaAuthenticator.notifyUnknownError(context);
						break;
					}
				}else if(action.equals(SynchronizeIntent.ACTION_FACEBOOKFILE_FAILED)){
					int exception = resultIntent.getIntExtra(SynchronizeIntent.EXTRA_EXCEPTION, 0);
					switch(exception){
					case 1:
						FacebookAuthenticator.notifyNetworkConnectionFailed(context);
						break;
					case 2:
						FacebookAuthenticator.notifyAuthFailed(context);
						break;
					case 3:
						FacebookAuthenticator.notifyJsonException(context);
						break;
					default:
						FacebookAuthenticator.notifyUnknownError(context);
						break;
					}
				}
				// Sent after every outcome, failures included, so each started broadcast is
				// matched by a completed one.
				Intent intent = new Intent(JsPhotoIntent.ACTION_SYNCHRONIZE_FILE_COMPLETED);
				sendBroadcast(intent);
			}
		}.run();
	}
	
}
