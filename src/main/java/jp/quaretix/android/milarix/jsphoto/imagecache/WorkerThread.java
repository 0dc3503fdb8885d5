/*
 * Background thread that serves download requests without end. It takes the next Request from the
 * Channel, uses the cached bitmap if there is one, and otherwise fetches the URL over HTTP,
 * decodes it and stores it in both cache levels. It then reports the outcome to the request's
 * listener on this thread. The fetch is split in two: getByteArrayFromURL reads the whole response
 * body into memory, and loadImage turns those bytes into a Bitmap.
 */
package jp.quaretix.android.milarix.jsphoto.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;

class WorkerThread extends Thread {
    private final Channel mChannel;

    WorkerThread(Context context, String name, Channel channel) {
        super(name);
        mChannel = channel;
    }

    @Override
    public void run() {
        // The loop has no exit condition, so the thread keeps serving requests for as long as the
        // process lives.
        while (true) {
            Request request = mChannel.takeRequest();
            request.setStatus(Request.Status.LOADING);
            final String url = request.getUrl();
            final File cacheDir = request.getCacheDir();
            final Point size   = request.getSize();

            // Looking in the cache again here lets a repeated request for the same URL skip the
            // download once an earlier one has finished.
            SoftReference<Bitmap> image = NetworkImageCache.get(url, cacheDir);
            try {
                if (image == null || image.get() == null) {
                    image = loadImage(url, size); 
                    // Only a decoded bitmap is written; when decoding failed, the listener still
                    // gets onLoadFinished, with null.
                    if (image != null && image.get() != null) {
                        NetworkImageCache.put(url, cacheDir, image.get());
                    }
                }
                request.setStatus(Request.Status.LOADED);
                final NetworkImageLoader.LoadListener listener = request.getListener();
                if (listener != null) {
                    listener.onLoadFinished(image);
                }
            } catch (IOException e) {
                final NetworkImageLoader.LoadListener listener = request.getListener();
                if (listener != null) {
                    listener.onLoadFailed();
                }
            }
        }
    }
    
    private SoftReference<Bitmap> loadImage(String urlText, Point expectedSize) throws IOException {
        Bitmap bitmap;
        SoftReference<Bitmap> ref = null;
        try {
            byte[] bytes = this.getByteArrayFromURL(urlText);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Data that is empty or not an image cannot be decoded
            if (bitmap == null) {
                return null;
            }
            final int w = bitmap.getWidth();
            final int h = bitmap.getHeight();
            // Takes the whole area from (0,0), so the result keeps the decoded size; for example,
            // a 640×480 download stays 640×480.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h);
            ref = new SoftReference<Bitmap>(bitmap);
        } catch (OutOfMemoryError e) {
            Log.w("NetworkImageCache", e.getMessage(), e);
        }
        return ref;
    }
    
    private byte[] getByteArrayFromURL(final String urlText) throws IOException {
        // The body is read in 1024-byte chunks into a growing buffer, so the whole response is
        // held in memory before decoding.
        final byte[] buf = new byte[1024];

        HttpURLConnection connection = null;
        InputStream in = null;
        ByteArrayOutputStream out = null;

        byte[] bytes;
        try {
            final URL url = new URL(urlText);
            connection = (HttpURLConnection)url.openConnection();
            // Lets an installed platform HTTP response cache answer the request.
            connection.setUseCaches(true);
            connection.setRequestMethod("GET");
            connection.connect();
            in = connection.getInputStream();
            out = new ByteArrayOutputStream();
            int len = -1;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            bytes = out.toByteArray();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // An empty array makes decodeByteArray return null, so loadImage returns null for this
            // case.
            bytes = new byte[0];
        } finally {
            // Cleanup errors are only printed, so they never replace the returned bytes or an
            // IOException already on its way out.
            try {
                if (connection != null) {
                    connection.disconnect();
                }
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }
}
