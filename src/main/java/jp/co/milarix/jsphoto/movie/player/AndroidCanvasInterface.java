/*
 * Draws movie frames onto an Android Canvas for the movie engine, taking bitmaps from a
 * FileImageLoader keyed by source string. setCanvas must be called before draw or fillBlack.
 * setScreenSize gives the rectangle that fillBlack paints and setScreenRect reports. An alpha set
 * with setAlpha applies to both the black fill and the bitmaps until begin resets it to opaque.
 */
package jp.co.milarix.jsphoto.movie.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import jp.co.milarix.jsphoto.movie.engine.CanvasInterface;
import jp.co.milarix.jsphoto.movie.engine.MovieMatrix;
import jp.co.milarix.jsphoto.movie.engine.MovieRect;

public class AndroidCanvasInterface implements CanvasInterface {

	private Canvas mCanvas;
	private FileImageLoader mLoader = new FileImageLoader();
	private android.graphics.Rect mScreen = new android.graphics.Rect();
	private Matrix mMatrix = new Matrix();
	
	private Paint mBlackPaint;
	private Paint mBitmapPaint;
	
	public AndroidCanvasInterface() {
		mBlackPaint = new Paint();
		mBlackPaint.setColor(Color.BLACK);
		mBitmapPaint = new Paint();
	}
	
	public void setLoadCallback(FileImageLoader.LoadCallback cb) {
		mLoader.setLoadCallback(cb);
	}

	public void setScreenSize(int width, int height) {
		mScreen.set(0, 0, width, height);
	}

	public void dispose() {
		mLoader.clear();
	}
	
	public void setCanvas(Canvas canvas) {
		mCanvas = canvas;
	}

	@Override
	public void preload(String src) {
		mLoader.preload(src);
	}

	@Override
	public void unload(String src) {
		mLoader.dispose(src);
	}

	@Override
	public void begin() {
		mBlackPaint.setAlpha(255);
		mBitmapPaint.setAlpha(255);
	}

	@Override
	public void draw(String src, MovieMatrix mat) {
		// Copies the engine's matrix values into the reused Android Matrix, which drawBitmap then
		// applies to the bitmap.
		mMatrix.setValues(mat.mat);
		mCanvas.save(Canvas.MATRIX_SAVE_FLAG);
		Bitmap b = mLoader.get(src);
		// A bitmap that has not loaded yet draws nothing this frame; the get call above has
		// already requested its loading.
		if (b != null) {
			mCanvas.drawBitmap(b, mMatrix, mBitmapPaint);
		}
		mCanvas.restore();
	}

	@Override
	public void fillBlack() {
		mCanvas.drawRect(mScreen, mBlackPaint);
	}

	@Override
	public void setAlpha(float alpha) {
		// Maps 0..1 onto 0..255 by truncation, so 0.5 gives 127, not 128.
		int intAlpha = (int) (255 * alpha);
		mBlackPaint.setAlpha(intAlpha);
		mBitmapPaint.setAlpha(intAlpha);
	}

	@Override
	public void end() {}

	@Override
	public void setScreenRect(MovieRect rect) {
		rect.left = mScreen.left;
		rect.right = mScreen.right;
		rect.top = mScreen.top;
		rect.bottom = mScreen.bottom;
	}

	@Override
	public void setActualSize(String src, MovieRect rect) {
		Rect size = mLoader.getActualSize(src);
		// Before the image has loaded there is no size, and rect is left unchanged.
		if (size != null) {
			rect.left = 0;
			rect.top = 0;
			rect.right = size.right;
			rect.bottom = size.bottom;
		}
	}

	public void setResolver(FileNameResolver resolver) {
		mLoader.setFileNameResolver(resolver);
	}

	public void clear() {
		mLoader.clear();
	}

}
