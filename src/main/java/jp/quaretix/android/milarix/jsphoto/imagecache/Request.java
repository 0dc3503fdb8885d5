/*
 * Fixed description of one queued download (URL, cache directory, expected size, listener) plus a
 * status that a worker moves from WAIT to LOADING to LOADED.
 */
package jp.quaretix.android.milarix.jsphoto.imagecache;

import android.graphics.Point;

import java.io.File;

class Request {
    interface Status {
        static final int WAIT = 0;
        static final int LOADING = 1;
        static final int LOADED = 2;
    }
    
    private final String mUrl;
    private final File mCacheDir;
    private final Point mSize;
    private final NetworkImageLoader.LoadListener mListener;
    private int mStatus;
    
    /**
     * The runnable argument is ignored and the listener stays null, so a worker completes such a
     * request with no callback.
     */
    public Request(String url, File cacheDir, Point size, Runnable runnable) {
        mStatus = Status.WAIT;
        mUrl = url;
        mCacheDir = cacheDir;
        mSize = size;
        mListener = null;
    }

    public Request(String url, File cacheDir, Point size, NetworkImageLoader.LoadListener listener) {
        mStatus = Status.WAIT;
        mUrl = url;
        mCacheDir = cacheDir;
        mSize = size;
        mListener = listener;
    }
    
    /**
     * When the download throws an I/O error the worker leaves the status at LOADING.
     */
    synchronized void setStatus(int status) {
        mStatus = status;
    }
    
    int getStatus() {
        return mStatus;
    }
    
    String getUrl() {
        return mUrl;
    }
    
    File getCacheDir() {
        return mCacheDir;
    }
    
    Point getSize() {
        return mSize;
    }
    
    NetworkImageLoader.LoadListener getListener() {
        return mListener;
    }
}
