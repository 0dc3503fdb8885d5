/*
 * Loads images asynchronously through the Universal Image Loader singleton and keeps the results
 * in memory, keyed by the caller's source string. Each source is turned into a file name by the
 * FileNameResolver and then into a URI, which is cached. preload starts one load per source until
 * dispose or clear removes it. get returns the bitmap once loaded and otherwise triggers preload,
 * and the LoadCallback hears of each finished or failed load.
 */
package jp.co.milarix.jsphoto.movie.player;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;

public class FileImageLoader {

	private Set<String> mPreloadSet = new HashSet<String>();
	private Map<String, Bitmap> mPreloadBitmap = new HashMap<String, Bitmap>();
	private Map<String, Rect> mPreloadBitmapRect = new HashMap<String, Rect>();
	private Map<String, String> mSrc2FileMap = new HashMap<String, String>();
	private LoadCallback mLoadCallback;
	private FileNameResolver fileNameResolver;

	public static interface LoadCallback {
		void loaded(String fileName);
		void failed(String fileName);
	}

	public FileImageLoader() {
	}

	public void setLoadCallback(LoadCallback mLoadCallback) {
		this.mLoadCallback = mLoadCallback;
	}

	public void preload(final String src) {
		if (!mPreloadSet.contains(src)) {
			// The source is marked before loading starts, so calls to preload or get during the
			// load start no second one. After a failure it stays marked and is not retried until
			// dispose or clear.
			mPreloadSet.add(src);
			this.startPreload(src);
		}
	}

	public Rect getActualSize(String src) {
		return mPreloadBitmapRect.get(src);
	}

	public Rect getBitmapSize(Bitmap b) {
		Rect r = new Rect(0, 0, b.getWidth(), b.getHeight());
		return r;
	}

	public String src2Uri (String src) {
		if (mSrc2FileMap.containsKey(src)) {
			return mSrc2FileMap.get(src);
		} else {
			// Needs setFileNameResolver to have been called first; the image URI is cached so
			// later loads skip resolution.
			String file = fileNameResolver.resolve(src);
			mSrc2FileMap.put(src, RecolleMovieUtil.getImageUri(file));
			return mSrc2FileMap.get(src);
		}
	}

	public void startPreload(final String src) {

		ImageLoader.getInstance().loadImage(src2Uri(src), JsPhotoApplication.getDisplayImageOptions(), new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if (mLoadCallback != null) {
					mLoadCallback.failed(src);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// Results are stored under the caller's src rather than imageUri, so get and
				// getActualSize find them by the same key given to preload.
				mPreloadBitmap.put(src, loadedImage);
				mPreloadBitmapRect.put(src, getBitmapSize(loadedImage));
				if (mLoadCallback != null) {
					mLoadCallback.loaded(src);
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}
	/**
	 * 読み込まれたファイルの開放。
	 */
	public void dispose(String src) {
		if (mPreloadBitmap.containsKey(src)) {
			mPreloadBitmap.remove(src);
			mPreloadBitmapRect.remove(src);
		}
		mPreloadSet.remove(src);
	}

	public Bitmap get(String src) {
		Bitmap b = mPreloadBitmap.get(src);
		// Null means not loaded yet: the caller gets null now and the image is requested for a
		// later call.
		if (b == null) {
			this.preload(src);
		}
		return b;
	}

	public void setFileNameResolver(FileNameResolver resolver) {
		fileNameResolver = resolver;
	}

	public void clear() {

		for (Bitmap b : mPreloadBitmap.values()) {
		}
		// Replacing every map forgets all bitmaps, sizes and resolved URIs, so each source is
		// loaded again when next requested.
		mPreloadSet = new HashSet<String>();
		mPreloadBitmap = new HashMap<String, Bitmap>();
		mPreloadBitmapRect = new HashMap<String, Rect>();
		mSrc2FileMap = new HashMap<String, String>();
	}

}
