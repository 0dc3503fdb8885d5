/*
 * Stream and file helpers: copying a stream in 8 KB chunks, reading a whole stream or file as
 * text, deleting a file tree by walking it or by running rm -r, and waiting for connectivity. The
 * File versions open their streams, hand them to the stream versions and close them in finally
 * blocks. The network check polls once a second until it connects or the deadline passes.
 */
package jp.co.milarix.jssharelib.v6.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import jp.co.milarix.util.Util;

/**
 * 入出力のユーティリティです。
 *
 */
public class IOUtil {

	/**
	 * Size of the one buffer that each stream copy allocates.
	 */
	private static final int BUFFER_SIZE = 8192;

	/**
	 * 入力の終わりまでを出力へ書き出します。どちらのストリームも閉じません。
	 * @return 書き出したバイト数
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long total = 0;
		int read;
		// Each read returns at most 8192 bytes and -1 at the end, so a 20000-byte input is written
		// as 8192, 8192 and 3616 bytes, and 20000 is returned.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			total += read;
		}
		// Since neither stream is closed here, the flush pushes out whatever a wrapping output
		// stream still buffers.
		out.flush();
		return total;
	}

	/**
	 * ファイルを複製します。複製先は上書きされます。
	 */
	public static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			// The output is opened inside the first try, so the input is still closed if opening
			// the output throws.
			OutputStream out = new FileOutputStream(to);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * 入力の終わりまでを文字列として読みます。ストリームは閉じません。
	 */
	public static String readString(InputStream in, Charset charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		// All bytes are collected before decoding, so a multi-byte character split across two
		// chunks still decodes correctly.
		return new String(out.toByteArray(), charset);
	}

	/**
	 * ファイルの内容を文字列として読みます。
	 */
	public static String readString(File file, Charset charset) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return readString(in, charset);
		} finally {
			in.close();
		}
	}

	/**
	 * ファイルまたはディレクトリを rm -r で削除します。
	 * @return 削除できた（もう存在しない）場合true
	 */
	public static boolean deleteByShell(File file) {
		try {
			Process process = new ProcessBuilder("rm", "-r", file.getAbsolutePath())
					.redirectErrorStream(true).start();
			process.getInputStream().close();
			process.waitFor();
		} catch (IOException e) {
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		// The result depends only on whether the path still exists, not on rm's exit code, so a
		// path that never existed counts as deleted.
		return !file.exists();
	}

	/**
	 * ファイルまたはディレクトリを中身ごと削除します。
	 * @return 削除できた（もう存在しない）場合true
	 */
	public static boolean deleteFile(File file) {
		// listFiles returns null for a plain file, which ends the recursion there. Failures on
		// children are not reported, but they leave the directory non-empty, so its own delete
		// fails.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
		return !file.exists();
	}

	/**
	 * ネットワークに接続されているかを調べます。接続されていなければ、接続されるまで最大timeoutSeconds秒待ちます。
	 * 外部のホストへは問い合わせません。
	 * @param context コンテキスト
	 * @param timeoutSeconds 待つ最大の秒数
	 * @param networkType ConnectivityManager.TYPE_*のいずれか。nullの場合は種類を問わない
	 * @return 接続されている場合true
	 */
	public static boolean isNetworkConnected(Context context, int timeoutSeconds, Integer networkType) {
		// For example, a timeout of 3 checks at about 0, 1, 2 and 3 seconds before giving up, and
		// a timeout of 0 checks only once. The 1000L keeps the product in long arithmetic.
		long limit = System.currentTimeMillis() + timeoutSeconds * 1000L;
		while (true) {
			if (isConnected(context, networkType)) {
				return true;
			}
			if (System.currentTimeMillis() >= limit) {
				return false;
			}
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				// The interrupt flag is restored so that callers further up can still see it.
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	private static boolean isConnected(Context context, Integer networkType) {
		if (networkType == null) {
			return Util.isNetworkConnected(context);
		}
		ConnectivityManager manager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(networkType);
		// getNetworkInfo gives null when the device has no network of that type, which counts as
		// not connected.
		return info != null && info.isConnected();
	}
}
