/*
 * Two-level bitmap cache keyed by URL: an in-memory map of soft references backed by JPEG files in
 * a directory the caller passes in. put fills both levels. get checks memory first and falls back
 * to decoding the file, but does not put the decoded bitmap back into the map. delete empties a
 * directory's plain files.
 */
package jp.quaretix.android.milarix.jsphoto.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import jp.co.milarix.util.Util;

class NetworkImageCache {
    /**
     * Shared by every caller on every thread, so each map access synchronizes on it; the bitmaps
     * inside can still be cleared by the garbage collector at any time.
     */
    private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

    /**
     * Files are named by the hex SHA-256 digest of the URL, so distinct URLs get distinct files.
     */
    private static String getFileName(String url) {
        try {
            return Util.toHexString(MessageDigest.getInstance("SHA-256").digest(url.getBytes(Charset.forName("UTF-8"))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void put(String url, File cacheDir, Bitmap bitmap) {
        synchronized (cache) {
            // The lock covers only the map update; the file write below runs without it.
            cache.put(url, new SoftReference<Bitmap>(bitmap));
        }
        final String fileName = getFileName(url);
        final File localFile = new File(cacheDir, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(localFile);
            // Quality 100 keeps JPEG loss low, but JPEG stores no alpha, so images with
            // transparency come back from the disk level without it.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.w("NetworkImageCache", "save failed error.");
                }
            }
        }
    }

    static SoftReference<Bitmap> get(String url, File cacheDir) {
        SoftReference<Bitmap> ref;
        synchronized (cache) {
            ref = cache.get(url);
        }
        final Bitmap cached = ref == null ? null : ref.get();
        // A miss means no entry, a cleared soft reference or a recycled bitmap; any of these falls
        // through to the file.
        if (cached == null || cached.isRecycled()) {
            final String fileName = getFileName(url);
            final File localFile = new File(cacheDir, fileName);
            // Clearing ref keeps a stale entry from being returned. The result is null when the
            // file is absent or decoding throws, and a reference to null when decodeFile returns
            // null, which is why callers test both.
            ref = null;
            try {
                if (localFile.exists()) {
                    ref = new SoftReference<Bitmap>(BitmapFactory.decodeFile(localFile.getPath()));
                }
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }
        }
        return ref;
    }
    
    /**
     * Creates the directory if it is absent, then removes only regular files, so subdirectories
     * stay; the in-memory map is left as it is.
     */
    static void delete(File cacheDir) {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        final File[] files = cacheDir.listFiles();
        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }
}
