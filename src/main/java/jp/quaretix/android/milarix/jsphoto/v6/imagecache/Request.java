/*
 * Holds one image load: the URL, the cache directory, a status that WorkerThread moves from WAIT
 * to LOADING to LOADED, and a callback that runs once loading ends.
 */
package jp.quaretix.android.milarix.jsphoto.v6.imagecache;

import java.io.File;

public class Request {
    private int mStatus;
    private final String mUrl;
    private final File mCacheDir;
    private final Runnable mRunnable;

    public Request(String url, File cacheDir, Runnable runnable) {
        mStatus = Status.WAIT;
        mUrl = url;
        mCacheDir = cacheDir;
        mRunnable = runnable;
    }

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

    /**
     * A null callback is replaced by one that does nothing, so the worker can run the result
     * without a null check.
     */
    Runnable getRunnable() {
        if (mRunnable != null) {
            return mRunnable;
        } else {
            return getDefaultRunnable();
        }
    }

    private Runnable getDefaultRunnable() {
        return new Runnable() {
            @Override
            public void run() {
            }
        };
    }

    interface Status {
        int WAIT = 0;
        int LOADING = 1;
        int LOADED = 2;
    }
}
