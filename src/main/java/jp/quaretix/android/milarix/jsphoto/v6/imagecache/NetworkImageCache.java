/*
 * Caches bitmaps by URL in two layers: a process-wide map of soft references, and JPEG files in a
 * directory the caller passes in, each named by a digest of its URL. put fills both layers, get
 * tries the map and then decodes the file, and deleteAll clears only the files. Soft references
 * let the runtime reclaim cached bitmaps when memory runs low, so a map entry can still yield
 * nothing.
 */
package jp.quaretix.android.milarix.jsphoto.v6.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import jp.quaretix.android.milarix.jsphoto.v6.util.Log;
import jp.co.milarix.util.Util;

public class NetworkImageCache {

	/**
	 * Static and shared by every caller and thread; each access locks on the map itself.
	 */
	private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * The file name is the hex SHA-256 digest of the URL, so distinct URLs get distinct files.
	 */
	private static String getFileName(String url) {
		try {
			return Util.toHexString(MessageDigest.getInstance("SHA-256").digest(url.getBytes(Charset.forName("UTF-8"))));
		} catch (NoSuchAlgorithmException e) {
			// Java platforms must provide SHA-256, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
	public static void put(String url, File cacheDir, Bitmap bitmap) {
		SoftReference<Bitmap> bitmapReference = new SoftReference<Bitmap>(bitmap);
		synchronized (cache) {
			// The map entry is stored before the file is written, so a failed or partial write
			// still leaves a memory hit for this process.
			cache.put(url, bitmapReference);
		}
		String fileName = getFileName(url);
		File localFile = new File(cacheDir, fileName);
		
		//ファイルに保存
		FileOutputStream out = null; 
		try {
			out = new FileOutputStream(localFile);
			// Quality 100 keeps the most detail JPEG allows; any exception or out-of-memory error
			// while writing is swallowed, which may leave no file at all.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
			
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.w("JSPhoto", "save failed error.");
				}
			}
		}
	}
	public static SoftReference<Bitmap> get(String url, File cacheDir) {
		SoftReference<Bitmap> bitmapReference;
		synchronized (cache) {
			bitmapReference = cache.get(url);
		}
		// A reclaimed reference yields null, and a recycled bitmap can't be drawn, so both cases
		// fall through to the file.
		Bitmap cached = bitmapReference == null ? null : bitmapReference.get();
		if (cached != null && ! cached.isRecycled()) {
			return bitmapReference;
		}
		
		// ファイルから取得
			String fileName = getFileName(url);
			File localFile = new File(cacheDir, fileName);
			bitmapReference = null;
			
			try {
				if (localFile.exists()) {
					// decodeFile returns null for an unreadable file, so the returned reference
					// can wrap null and callers must check get(); a bitmap decoded here is not put
					// back into the map.
					bitmapReference = new SoftReference<Bitmap>(BitmapFactory.decodeFile(localFile.getPath()));
				}
			} catch (Exception e) {
				bitmapReference = null;
			} catch (OutOfMemoryError e) {
				bitmapReference = null;
			}
		return bitmapReference;
	}
	/**
	 * キャッシュを削除する。ファイルにキャッシュしているプレビュー画像の削除
	 */
	public static void deleteAll(File cacheDir) {
		if (! cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		// Only plain files are deleted; subdirectories and the in-memory map are left as they are.
		File[] files = cacheDir.listFiles();
		for (File file : files) {
			if ( file.isFile() ) {
				file.delete();
			}
		}
	}
}
