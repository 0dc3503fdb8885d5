/*
 * Image view for one photo: the image is fitted into the view, and while zoom is enabled it can be
 * pinched (up to four times the fitted size), dragged and reset or enlarged with a double tap. A
 * single tap is reported to the OnClickListener. With zoom disabled the image stays fitted and
 * touches are handled as by a plain ImageView.
 */
package jp.quaretix.android.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ズーム可能なImageView
 */
public class ZoomableImageView extends ImageView {

    private static final float MAX_ZOOM = 4.0f;

    private static final float DOUBLE_TAP_ZOOM = 2.0f;

    private final Matrix mMatrix = new Matrix();

    private final float[] mValues = new float[9];

    /**
     * Scale of the fitted image; zooming never goes below it.
     */
    private float mFitScale = 1.0f;

    private boolean mZoomEnabled = true;

    private final ScaleGestureDetector mScaleDetector;

    private final GestureDetector mGestureDetector;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (getScale() > mFitScale) {
                    fit();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * 表示中の画像
     * 
     * @return the bitmap shown, or null when no bitmap is shown
     */
    public Bitmap getPhotoBitmap() {
        Drawable drawable = getDrawable();
        return (drawable instanceof BitmapDrawable) ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /**
     * ズームの可否を設定する。無効にすると画像は全体表示に戻る
     */
    public void setZoomEnabled(boolean enabled) {
        mZoomEnabled = enabled;
        if (!enabled) {
            fit();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mZoomEnabled) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // While zoomed in, the pager holding this view must not take the drag as a page swipe.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(getScale() > mFitScale);
        }
        return true;
    }

    private float getScale() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getScale();
        float target = Math.max(mFitScale, Math.min(scale * factor, mFitScale * MAX_ZOOM));
        float f = target / scale;
        mMatrix.postScale(f, f, focusX, focusY);
        applyMatrix();
    }

    /**
     * Centres the whole image in the view.
     */
    private void fit() {
        Drawable drawable = getDrawable();
        int vw = getWidth();
        int vh = getHeight();
        mMatrix.reset();
        if (drawable != null && vw > 0 && vh > 0 && drawable.getIntrinsicWidth() > 0
                && drawable.getIntrinsicHeight() > 0) {
            int dw = drawable.getIntrinsicWidth();
            int dh = drawable.getIntrinsicHeight();
            mFitScale = Math.min((float) vw / dw, (float) vh / dh);
            mMatrix.postScale(mFitScale, mFitScale);
            mMatrix.postTranslate((vw - dw * mFitScale) / 2f, (vh - dh * mFitScale) / 2f);
        } else {
            mFitScale = 1.0f;
        }
        setImageMatrix(mMatrix);
    }

    /**
     * Keeps the image from being dragged away: a side smaller than the view is centred, a larger
     * one must cover the view.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mMatrix.mapRect(rect);
            int vw = getWidth();
            int vh = getHeight();
            float dx = 0;
            float dy = 0;
            if (rect.width() <= vw) {
                dx = (vw - rect.width()) / 2f - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < vw) {
                dx = vw - rect.right;
            }
            if (rect.height() <= vh) {
                dy = (vh - rect.height()) / 2f - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < vh) {
                dy = vh - rect.bottom;
            }
            mMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(mMatrix);
    }
}
