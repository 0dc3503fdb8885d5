/*
 * Loads images on a background thread. It loops forever, taking requests from its channel and
 * looking each URL up in NetworkImageCache. On a miss it downloads, decodes and scales the image
 * to the current content view, then caches it. The callback runs after every request, whether or
 * not a bitmap was found, so callers must read the cache themselves to see the result.
 */
package jp.quaretix.android.milarix.jsphoto.v6.imagecache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

public class WorkerThread extends Thread {
    private final Context mContext;
    private final Channel mChannel;

    WorkerThread(Context context, String name, Channel channel) {
        super(name);
        mContext = context;
        mChannel = channel;
    }

    @Override
    public void run() {
        while(true) {
            Request request = mChannel.takeRequest();
            request.setStatus(Request.Status.LOADING);
            String url = request.getUrl();
            File cacheDir = request.getCacheDir();
			SoftReference<Bitmap> image = NetworkImageCache.get(url, cacheDir);
			// A file hit can wrap null when decoding fails, so the inner bitmap is checked as well
			// as the reference.
			if (image == null 
					||image.get()==null) {
				image = loadImage(url);
				if(image!=null && image.get()!=null){
					NetworkImageCache.put(url, cacheDir, image.get());
				}
			}
            // Status and callback are set even when loading failed.
            request.setStatus(Request.Status.LOADED);
            request.getRunnable().run();
        }
    }
    
    private SoftReference<Bitmap> loadImage(String url) {
        // 画像の取得とデコード
    	SoftReference<Bitmap> src = null;
		// mContext must be an Activity; this cast and the view lookup are outside the try, so a
		// failure here ends the thread.
		Activity act = (Activity) mContext;
		ViewGroup contentView = (ViewGroup) act.getWindow().getDecorView().findViewById(android.R.id.content);
		// Before layout these sizes are 0, so the display size is used instead.
		int contentW = contentView.getWidth();
		int contentH = contentView.getHeight();
		if (contentW <= 0 || contentH <= 0) {
			contentW = act.getResources().getDisplayMetrics().widthPixels;
			contentH = act.getResources().getDisplayMetrics().heightPixels;
		}
		
		try{
			byte[] bytes = getByteArrayFromURL(url);
			// When the download fails the array is empty, decodeByteArray returns null, and
			// getWidth then throws into the catch below, so the method returns null.
			Bitmap srcBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			// リサイズ
			float scaleW = 1;
			float scaleH = 1;
			
			int w = srcBitmap.getWidth();
			int h = srcBitmap.getHeight();
			
			// Integer division truncates, so an image counts as 16:9 when nine times its long side
			// over its short side truncates to 16; for 1920x1080, 17280/1080 gives 16.
			int ratio0_3 = h*9/w;
			int ratio3_0 = w*9/h;

			if(ratio0_3==16 || ratio3_0==16){
				// When screen and image orientations differ, the image is scaled as if rotated;
				// for 1920x1080 in 720x1280, min(720/1080, 1280/1920) gives about 0.667, making
				// 1280x720.
				if((contentW > contentH && w < h) || (contentW < contentH && w > h)){
					scaleW = Math.min((float)contentW/(float)h, (float)contentH/(float)w);
				} else {
					// Same orientation and 16:9: min fits the whole image inside the content.
					scaleW = Math.min((float)contentW/(float)w, (float)contentH/(float)h);
				}
				scaleH = scaleW;
			}else{
				if((contentW > contentH && w < h) || (contentW < contentH && w > h)){
					scaleW = Math.min((float)contentW/(float)h, (float)contentH/(float)w);
				} else {
					// Same orientation and not 16:9: max makes the image cover the content,
					// overflowing one side; a 1600x1200 image in 1280x720 gets max(0.8, 0.6) =
					// 0.8, making 1280x960.
					scaleW = Math.max((float)contentW/(float)w, (float)contentH/(float)h);
				}
				scaleH = scaleW;
			}
			
			
			Matrix matrix = new Matrix();
			matrix.postScale(scaleW, scaleH);
			// filter=true smooths the scaled pixels.
			srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, w, h, matrix, true);
			src = new SoftReference<Bitmap>(srcBitmap);
			
			
		} catch (Exception e) {
			Log.e("JSPhoto", e.getMessage(), e);
			src = null;
		} catch (OutOfMemoryError e) {
			Log.e("JSPhoto", e.getMessage(), e);
			src = null;
		}
		return src;
    }
    
    
    /**
     * On any failure it prints the stack trace and returns an empty array, not null.
     */
    private byte[] getByteArrayFromURL(String strURL) {
		byte[] ret = new byte[0];
		HttpURLConnection con = null;
		InputStream in = null;
		ByteArrayOutputStream os = null;
		try {
			URL url = new URL(strURL);
			con = (HttpURLConnection) url.openConnection();
			con.setUseCaches(true);
			con.setRequestMethod("GET");
			con.connect();
			int size;
			byte[] buf = new byte[1024];
			in = con.getInputStream();
			os = new ByteArrayOutputStream();
			while ((size = in.read(buf)) != -1) {
				os.write(buf, 0, size);
			}
			ret = os.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			try {
				if (con != null)
					con.disconnect();
				if (in != null)
					in.close();
				if (os != null)
					os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
}
