/*
 * Reports whether external storage is usable, logging the raw state and returning true only for
 * MEDIA_MOUNTED, so a read-only mount counts as unavailable.
 */
package jp.co.milarix.jsphoto.fileobserver.util;

import android.os.Environment;
import android.util.Log;

public class StorageHelper {
	private static final String TAG = "StorageHelper";

	private StorageHelper() {
		// ユーティリティクラスのため、外部からのインスタンス化は不可とする
		throw new UnsupportedOperationException();
	}

	public static boolean isExternalStorageEnable() {
		String externalStorageState = Environment.getExternalStorageState();
		Log.v(TAG, "externalStorageState=" + externalStorageState);
		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}
}
