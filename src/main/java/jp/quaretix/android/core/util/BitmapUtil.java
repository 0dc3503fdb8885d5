/*
 * Static bitmap helpers for capturing a View, scaling, clipping, masking with Porter-Duff modes,
 * building fading mirror reflections, and decoding downsampled images from bytes or a URL into an
 * ImageView. resize and maskRoundRect build a w×h mask bitmap on a Canvas and hand it to the
 * five-argument mask, which draws the mask first and then the source, scaled, over it with a
 * transfer mode. Network loading reads the whole response into memory, decodes only the bounds to
 * choose inSampleSize, then decodes the pixels. The runner classes move results back to the view's
 * thread through View.post.
 */
package jp.quaretix.android.core.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Bitmap
 *
 */
public class BitmapUtil {
	
    /**
     * Log tag used by loadNetwork when it reports a bad URL or a read failure.
     */
    private static final String TAG = BitmapUtil.class.getSimpleName(); 
    /**
     * Config used by the one-argument capture; the other helpers hard-code ARGB_8888 themselves.
     */
    private static final Config DEFAULT_BITMAP_CONFIG = Config.ARGB_8888;

    /**
     * @param view View
     * @return viewのキャプチャ出力
     */
    public static final Bitmap capture(View view) {
        return capture(view, DEFAULT_BITMAP_CONFIG);
    }

    /**
     * @param view View
     * @param config
     * @return viewのキャプチャ出力
     */
    public static final Bitmap capture(View view, Config config) {
    	Canvas canvas = new Canvas();
    	// Uses the measured size, so the view must have been measured first; before that both
    	// sizes are zero, and Bitmap.createBitmap rejects a zero width or height.
    	Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), config);
    	canvas.setBitmap(bitmap);
    	// View.draw paints the view and its children into the bitmap through the canvas bound
    	// above.
    	view.draw(canvas);
    	return bitmap;
    }
    
    /**
     * リサイズ
     * @param source オリジナルBitmap
     * @param ratio 倍率
     * @return ratio倍でリサイズしたBitmap
     */
    public static final Bitmap resize(Bitmap source, float ratio) {
    	// Math.round keeps fractional sizes close to the ratio; a 101×50 source at ratio 0.75
    	// gives 75.75 and 37.5, so the result is 76×38.
    	int w = Math.round(source.getWidth() * ratio);
        int h = Math.round(source.getHeight() * ratio);
        return resize(source, w, h);
    }
    
    /**
     * リサイズ
     * @param source オリジナルBitmap
     * @param w 横幅
     * @param h 高さ
     * @return 横幅w, 高さhにリサイズしたBitmap
     */
    public static final Bitmap resize(Bitmap source, int w, int h) {
    	Bitmap newImage = Bitmap.createBitmap(w, h, Config.ARGB_8888);
        Canvas canvas = new Canvas(newImage);
        // A default Paint fills the whole rectangle opaque, so the SRC_IN mask keeps every source
        // pixel and the result is just the source scaled to w×h.
        canvas.drawRect(new RectF(0,0,w,h), new Paint(Paint.ANTI_ALIAS_FLAG));
        
        return mask(source, newImage, w, h);
    }

    /**
     * 角丸Bitmap取得
     * @param source
     * @param w
     * @param h
     * @param round 角丸大きさ
     * @return 角丸のBitmap
     */
    public static final Bitmap maskRoundRect(Bitmap source, int w, int h, int round) {
        Bitmap newImage = Bitmap.createBitmap(w, h, Config.ARGB_8888);
        Canvas canvas = new Canvas(newImage);
        // round is used as both the x and y corner radius; pixels outside the rounded corners stay
        // transparent and therefore drop out under SRC_IN.
        canvas.drawRoundRect(new RectF(0,0,w,h), round, round, new Paint(Paint.ANTI_ALIAS_FLAG));
        
        return mask(source, newImage, w, h);
    }
    
    /**
     * クリップ
     * @param source 
     * @param left 左座標
     * @param top 上座標
     * @param right 右座標
     * @param bottom 下座標
     * @return クリップ済みBitmap
     */
    public static final Bitmap clip(Bitmap source, int left, int top, int right, int bottom) {
    	// Coordinates follow Rect semantics, with right and bottom exclusive; left 10 and right 60
    	// give a width of 50.
    	int w = right - left;
    	int h = bottom - top;
        Bitmap clipArea = Bitmap.createBitmap(w, h, Config.ARGB_8888);
        Canvas clipCanvas = new Canvas(clipArea);
        // An opaque mask covering the whole output, so SRC_IN below passes the copied region
        // through unchanged.
        clipCanvas.drawRect(0, 0, w, h, new Paint(Paint.ANTI_ALIAS_FLAG));
        
        Bitmap newImage = Bitmap.createBitmap(w, h, Config.ARGB_8888);
        Canvas canvas = new Canvas(newImage);
        Paint p = new Paint();
        canvas.drawBitmap(clipArea, 0, 0, p);
        p.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
        // Copies the source region into the output at the origin, with no scaling because both
        // rectangles are w×h.
        canvas.drawBitmap(source, new Rect(left,top,right,bottom), new Rect(0, 0, w, h), p);
        
        return newImage;
    }
    
    /**
     * Bitmap mask(マスク) (SRC_IN)
     * @param source マスク元Bitmap
     * @param clipArea マスク マスクBitmap
     * @param w 横幅
     * @param h 高さ
     * @return マスク済みBitmap
     */
    public static final Bitmap mask(Bitmap source, Bitmap clipArea, int w, int h) {
    	// SRC_IN keeps source pixels only where clipArea has alpha, scaled by that alpha.
    	return mask(source, clipArea, w, h, Mode.SRC_IN);
    }
    
    /**
     * Bitmap cut (XOR)
     * @param source マスク元Bitmap
     * @param clipArea マスク カットBitmap
     * @param w 横幅
     * @param h 高さ
     * @return マスク済みBitmap
     */
    public static final Bitmap cut(Bitmap source, Bitmap clipArea, int w, int h) {
    	// With XOR, the source shows where the mask is transparent, the mask shows where the
    	// source is transparent, and areas where both are opaque are cleared.
    	return mask(source, clipArea, w, h, Mode.XOR);
    }
    
    /**
     * Bitmap maskを指定できる
     * @param source
     * @param clipArea
     * @param w
     * @param h
     * @param mode
     * @return マスク済みBitmap
     */
    public static final Bitmap mask(Bitmap source, Bitmap clipArea, int w, int h, Mode mode) {
        int width = source.getWidth();
        int height = source.getHeight();
        // The output is always w×h, whatever the source's size; clipArea is drawn at the origin
        // without scaling, so it should already be w×h.
        Bitmap newImage = Bitmap.createBitmap(w, h, Config.ARGB_8888);

        Canvas canvas = new Canvas(newImage);
        Paint paint = new Paint();
        // The mask is drawn first, so it is the destination that the transfer mode set on the next
        // line combines the source with.
        canvas.drawBitmap(clipArea, 0, 0, paint);
        paint.setXfermode(new PorterDuffXfermode(mode));
        // Stretches the whole source onto the w×h output, so the source's aspect ratio is not
        // kept.
        canvas.drawBitmap(source,  new Rect(0, 0, width, height), new Rect(0, 0, w, h), paint);
        
        return newImage;
    }
    
    /**
     * Bitmap 反射画像を作成する。(imageの下に作成)
     * @param source
     * @return 反射Bitmap
     */
    public static final Bitmap reflect(Bitmap source) 
	{
		int width = source.getWidth();
		// Only the lower half becomes the reflection; for a 200-row source this takes rows
		// 100–199.
		int height = source.getHeight()/2;
		
		Matrix matrix = new Matrix();
		
		// reflect画像作成用
		matrix.preScale(1, -1);
		
		// With the flip matrix, the extracted bottom half comes out upside down, so the row
		// nearest the original's bottom edge ends up on top.
		Bitmap reflectionImage = Bitmap.createBitmap(source, 0, height, width, height, matrix, false);
		Bitmap resultImage = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		
		Canvas canvas = new Canvas(resultImage);
		canvas.drawBitmap(reflectionImage, 0, 0, null);

		Paint paint = new Paint();
		// A vertical gradient whose alpha fades from the start color's value down to zero across
		// the reflection's height.
		LinearGradient shader = new LinearGradient(0, 0, 0, height, 0x40ffffff, 0x00ffffff,  TileMode.CLAMP);
		paint.setShader(shader);
		
		// マスクはかける側の画像サイズにしなければならない
		paint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
		// The rectangle spans the whole result, so every reflected pixel is faded.
		canvas.drawRect(0, 0, width, height, paint);
		
		return resultImage;
	}
    
    /**
     * Bitmap 反射画像を作成する。(imageの下側に作成)
     * @param source
     * @return 反射Bitmap
     */
    public static final Bitmap reflectWith(Bitmap source) 
    {
    	// Rows of the separator band drawn between the original and its reflection.
    	final int reflectionGap = 4;
    	
        int width = source.getWidth();
        int height = source.getHeight();

        Matrix matrix = new Matrix();
        // 鏡像
        matrix.preScale(1, -1);

        // Same flipped lower half as in reflect; a 200-row source yields 100 reflected rows.
        Bitmap reflectionImage = Bitmap.createBitmap(source, 0,
                height / 2, width, height / 2, matrix, false);

        // 元画像と反射画像を描画するBitmapを用意
        Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height / 2), Config.ARGB_8888);

        // createBitmap()でBitmapを生成してもキャンバスのオブジェクトを生成しないとお絵かきできません
        Canvas canvas = new Canvas(bitmapWithReflection);
        // The original is drawn unchanged at the top; the output is height plus half the height
        // tall, for example 300 rows for a 200-row source.
        canvas.drawBitmap(source, 0, 0, null);
        Paint defaultPaint = new Paint();
        
        // 元画像と隙間を描く
        canvas.drawRect(0, height, width, height + reflectionGap, defaultPaint);

        // The reflection starts just below the gap, at row height + reflectionGap.
        canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

        Paint paint = new Paint();
        // The gradient starts at the original's bottom edge, so the fade begins at the gap and
        // runs down through the reflection.
        LinearGradient shader = new LinearGradient(0, source.getHeight(), 0, bitmapWithReflection.getHeight() + reflectionGap,
                0x40ffffff, 0x00ffffff, TileMode.CLAMP);
        paint.setShader(shader);
        
        paint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));
        
        // DST_IN over everything below the original fades both the gap band and the reflection,
        // while leaving the top part untouched.
        canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() + reflectionGap, paint);
        
        return bitmapWithReflection;
    }
    
    /**
     * Bitmapを作成する。
     * inJustDecodeBounds,inSampleSizeによる解像度を決める
     * @param source 画像データ
     * @return 縮小して読み込んだBitmap
     */
    public static final Bitmap toBitmap(byte[] source, int width, int height ){
    	Bitmap bitmap = null;
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	// The first decode only fills outWidth and outHeight and allocates no pixels.
    	options.inJustDecodeBounds = true;

    	BitmapFactory.decodeByteArray(source, 0, source.length, options);
    
    	// リアルサイズにも負けず大きい方の数値
    	int bit_w = options.outWidth / width + 1;
    	int bit_h = options.outHeight / height + 1;
    
    	// サイズ
    	int scale = Math.max(bit_w, bit_h);
    
    	// Must be reset, or the second decode would again return no bitmap.
    	options.inJustDecodeBounds = false;
    	options.inSampleSize = scale;
    
    	bitmap = BitmapFactory.decodeByteArray(source, 0, source.length, options);
    	return bitmap;
    }

    /**
     * URLをセットすることができる
     * 取得は別スレッドで行う
     * @hide
     * @param view
     * @param path
     */
    public static final void setImageUrl(ImageView view, String path, int width, int height) {     
    	// セットさせるスレッド       
    	new Thread( new SetImageUrlRunner(view, path, width, height) ).start();
    }

    /**
     * URIをセットすることができる。
     * setImageURIにラップしたもの
     * ImageLoadThreadPool管理下で実行される
     * @hide
     * @param view
     * @param uri
     */
    public static final void setImageUrl(ImageView view, Uri uri) {     
    	// The worker thread only posts setImageURI to the view, so the URI is resolved on the
    	// view's thread; the Thread is queued with ImageLoadThreadPool, not started here.
    	ImageLoadThreadPool.getInstance().add(new Thread(new SetImageURIRunner(view, uri)));
    }

    /**
     * 外部に画像を取得しBitmapを作成する
     */
    public static final Bitmap loadNetwork(String path, int w, int h) {
    	Bitmap result = null;
    	InputStream in = null;
    	ByteArrayOutputStream out = null;
    	try {
          // URL.getContent may return a stream; the cast assumes the content handler returns an
          // InputStream.
          URL input = new URL(path);
          in = (InputStream)input.getContent();
          if(in == null) {
        	  return null;
          }
          byte[] buf = new byte[256];
          out = new ByteArrayOutputStream();
          while(true) {
            // Reads in 256-byte chunks until read signals end of stream with -1, so the whole
            // response ends up in memory.
            int len = in.read(buf, 0, buf.length);
            if(len == -1) {
                break;
              }
            out.write(buf, 0, len);
          }
          
          byte[] source = out.toByteArray();
          
          // scale値を算出する
          BitmapFactory.Options options = new BitmapFactory.Options();
          
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeByteArray(source, 0, source.length, options);
          
          int scale = 1;
          // A zero w or h skips the scale calculation and decodes at full size, which also avoids
          // dividing by zero.
          if(w != 0 && h != 0) {
            // リアルサイズにも負けず大きい方の数値
            int bit_w = options.outWidth / w;
            int bit_h = options.outHeight / h;
            // サイズ
            scale = Math.max(bit_w, bit_h);
          }
          
          options.inJustDecodeBounds = false;
          options.inPurgeable = true;
          options.inSampleSize = scale;
          
          result = BitmapFactory.decodeByteArray(source, 0, source.length, options);
          
        } catch (MalformedURLException e) {
          // Both caught exceptions are only logged, and the method returns null.
          Log.e(TAG, "[loadNetwork] MalformedURLException: " + path);
        } catch (IOException e) {
          Log.e(TAG, "[loadNetwork] IOException: " + path);
        }finally {
          if(in != null) {
            // Close failures are ignored so that the finally block cannot hide the result or an
            // earlier error.
            try{ in.close();} catch(IOException e){}
          }
          if(out != null) {
            try{ out.close();} catch(IOException e){}
          }
        }
        return result;
    }
    
    static class SetImageUrlRunner implements Runnable {
    	ImageView mView;
    	private String mPath;
    	private int mWidth;
    	private int mHeight;

    	public SetImageUrlRunner(ImageView view, String path, int width, int height) {
    		mView = view;
    		mPath = path;
    		mWidth = width;
    		mHeight = height;
    	}
    	
		@Override
		public void run() {
			// Runs on the background thread started by setImageUrl; the result is null if loading
			// failed.
			final Bitmap bmp = loadNetwork(mPath, mWidth, mHeight);
			// setImageBitmap must run on the view's UI thread, so the bitmap is handed over
			// through post; a null bitmap clears the view's image.
			mView.post( new Runnable() {
				@Override
				public void run() {
			        mView.setImageBitmap(bmp);
				}
			});
		}
    }
    
    static class SetImageURIRunner implements Runnable {
    	ImageView mView;
    	Uri mUri;

    	public SetImageURIRunner(ImageView view, Uri uri) {
    		mView = view;
    		mUri = uri;
    	}
    	
		@Override
		public void run() {
			mView.post( new Runnable() {
				@Override
				public void run() {
			        // setImageURI runs inside the posted task, so any decoding it does happens on
			        // the view's thread, not on the worker thread.
			        mView.setImageURI(mUri);
				}
			});
		}
    }
    
}
