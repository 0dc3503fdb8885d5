/*
 * Media helpers: looking up MIME types and extensions, and registering a file with the media
 * scanner. scanMedia passes the file's path and the MIME type guessed from its name to
 * MediaScannerConnection. When asked to wait, it blocks on a one-count latch that the
 * scan-completed callback releases, for at most ten seconds.
 */
package jp.co.milarix.jssharelib.v6.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.milarix.jsphoto.kpi.service.KPIConnectService;

/**
 * メディアファイルのユーティリティです。
 *
 */
public class MediaUtil {

	/** メディアスキャンの完了を待つ最大の秒数 */
	private static final long SCAN_TIMEOUT_SECONDS = 10;

	/**
	 * ファイルパスの拡張子からMIMEタイプを取得します。
	 * @param path ファイルパス
	 * @return MIMEタイプ。判別できない場合はnull
	 */
	public static String getMimeTypeFromPath(String path) {
		return KPIConnectService.getMimeTypeFromPath(path);
	}

	/**
	 * ファイルをメディアスキャンしてMediaStoreに登録します。
	 * @param context コンテキスト
	 * @param file 対象のファイル
	 * @param wait trueの場合はスキャンが終わるまで待つ
	 */
	public static void scanMedia(Context context, File file, boolean wait) {
		// One path is scanned, so a single callback is expected and a count of one is enough.
		final CountDownLatch latch = new CountDownLatch(1);
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() },
				new String[] { getMimeTypeFromPath(file.getName()) },
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						latch.countDown();
					}
				});
		// Without waiting, the method returns at once and the scan finishes later on its own.
		if (wait) {
			try {
				// The boolean from await is ignored, so a timeout returns just as a completed scan
				// does.
				latch.await(SCAN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * MIMEタイプがJPEGかを判別します。
	 */
	public static boolean isJpegFromMimeType(String mimeType) {
		// Calling equalsIgnoreCase on the literal makes a null type give false.
		return "image/jpeg".equalsIgnoreCase(mimeType);
	}

	/**
	 * MIMEタイプの代表的な拡張子（ドットなし）を取得します。
	 * @return 拡張子。判別できない場合はnull
	 */
	public static String getTypicalExtensionFromMimeType(String mimeType) {
		return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
	}
}
