package jp.quaretix.android.milarix.jsphoto.v6.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the binder of the app's sync adapter to the system's sync manager. One adapter serves
 * every bind.
 */
public class JsPhotoSyncAdapterService extends Service {
	private static final Object sSyncAdapterLock = new Object();
	private static JsPhotoSyncAdapter sSyncAdapter = null;

	@Override
	public void onCreate() {
		super.onCreate();
		synchronized (sSyncAdapterLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new JsPhotoSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
