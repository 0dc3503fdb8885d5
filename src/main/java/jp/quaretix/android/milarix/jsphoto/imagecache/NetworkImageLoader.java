/*
 * Public entry point for fetching photos by URL at a chosen size. Each call picks a service by
 * URL, trying Picasa before Facebook, and the service turns URL and size into a download URL and
 * cache directory. contains and get only read the cache on the calling thread, while load queues a
 * Request on the shared Channel for a worker to download and report through the LoadListener. The
 * clear methods wipe the services' disk directories.
 */
package jp.quaretix.android.milarix.jsphoto.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.File;
import java.lang.ref.SoftReference;

import jp.quaretix.android.milarix.jsphoto.imagecache.impl.Facebook;
import jp.quaretix.android.milarix.jsphoto.imagecache.impl.Picasa;

public class NetworkImageLoader {
    /**
     * The service maps each size to its own download URL, so one photo at two sizes becomes two
     * cache entries.
     */
    public enum Size {
        SMALL,
        BIG,
        ORIGINAL
    }
    
    /**
     * Callbacks run on the worker thread that served the request. onLoadFinished can receive null
     * or a reference to null when the bytes could not be decoded; onLoadFailed is used only for
     * I/O errors.
     */
    public interface LoadListener {
        public void onLoadFinished(SoftReference<Bitmap> image);
        public void onLoadFailed();
    }
    
    public static boolean contains(Context context, String url, Size size) {
        final IExternalService service = NetworkImageLoader.ServiceFactory.getService(context, url);
        final String cacheUrl = service.getDownloadUrl(size);
        final File cacheDir = service.getCacheDir();
        final SoftReference<Bitmap> image = NetworkImageCache.get(cacheUrl, cacheDir);
        // A reference whose bitmap has already been collected counts as absent.
        return (image != null && image.get() != null);
    }
    
    public static SoftReference<Bitmap> get(Context context, String url, Size size) {
        final IExternalService service = NetworkImageLoader.ServiceFactory.getService(context, url);
        final String cacheUrl = service.getDownloadUrl(size);
        final File cacheDir = service.getCacheDir();
        final SoftReference<Bitmap> image = NetworkImageCache.get(cacheUrl, cacheDir);
        return image;
    }
    
    public static void load(Context context, String url, Size size, LoadListener listener) {
        final IExternalService service = NetworkImageLoader.ServiceFactory.getService(context, url);
        final String downloadUrl = service.getDownloadUrl(size);
        final File cacheDir = service.getCacheDir();
        final Point expectedSize = service.getSize(size);
        final Channel channel = Channel.getInstance(context);
        Request request = new Request(downloadUrl, cacheDir, expectedSize, listener);
        // Returns at once; the outcome arrives later through the listener.
        channel.putRequest(request);
    }
    
    public static void clearCache(Context context) {
        NetworkImageCache.delete(new Picasa(context).getCacheDir());
        NetworkImageCache.delete(new Facebook(context).getCacheDir());
    }
    
    public static void clearPicasaCache(Context context) {
        NetworkImageCache.delete(new Picasa(context).getCacheDir());
    }

    private static class ServiceFactory {

        /**
         * Throws IllegalArgumentException when neither service recognises the URL, so contains,
         * get and load do the same for such URLs.
         */
        public static final IExternalService getService(Context context, String url) {
            final IExternalService service;
            if (Picasa.isServiceUri(context, url)) {
                service = new Picasa(context, url);
            } else if (Facebook.isServiceUri(url)) {
                service = new Facebook(context, url);
            } else {
                throw new IllegalArgumentException();
            }
            return service;
        }
    }
}
