/*
 * Starts or stops FileObserverService according to whether external storage is usable when a
 * broadcast arrives.
 */
package jp.co.milarix.jsphoto.fileobserver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.milarix.jsphoto.fileobserver.service.FileObserverService;
import jp.co.milarix.jsphoto.fileobserver.util.StorageHelper;

/**
 * SDカードのマウント状態、非マウント状態が変化すると受け取るBroadcast
 * SDカード（USBメモリ）のマウント状態に応じてServiceを起動停止する
 */
public class FileObserveStarterReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent's action is never read, so the decision rests only on the storage state at
		// this moment.
		if (StorageHelper.isExternalStorageEnable()) {
			// SDカード（USBメモリ）のマウント状態時、サービスを開始
			startFileObserverService(context);
		} else {
			// SDカード（USBメモリ）の非マウント状態時、サービスを終了
			stopFileObserverService(context);
		}
	}

	/**
	 * ファイル監視サービス開始
	 * @param context Context
	 */
	private void startFileObserverService(Context context) {
		Intent fileObserverService = new Intent(context,
				FileObserverService.class);
		// If the service is already running, no second instance is created and its onCreate does
		// not run again.
		context.startService(fileObserverService);
	}

	/**
	 * ファイル監視サービス停止
	 * @param context Context
	 */
	private void stopFileObserverService(Context context) {
		Intent fileObserverService = new Intent(context,
				FileObserverService.class);
		// Stopping a service that is not running does nothing.
		context.stopService(fileObserverService);
	}

}
