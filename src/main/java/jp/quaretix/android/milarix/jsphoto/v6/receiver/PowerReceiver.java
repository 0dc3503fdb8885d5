package jp.quaretix.android.milarix.jsphoto.v6.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.milarix.jsphoto.movie.service.MovieCreationService;

/**
 * Tells MovieCreationService when the charger is connected or disconnected. Registered at run
 * time by JsPhotoApplication.
 */
public class PowerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
			MovieCreationService.powerConnected(context);
		} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
			MovieCreationService.powerDisconnected(context);
		}
	}
}
