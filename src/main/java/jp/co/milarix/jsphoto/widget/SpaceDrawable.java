/*
 * Keeps the width and height passed at construction and returns them as intrinsic size, while
 * draw, setAlpha and setColorFilter do nothing, so only layout is affected by it.
 */
package jp.co.milarix.jsphoto.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws nothing; it only reports the size given, so it keeps that much room in a LayerDrawable.
 */
public class SpaceDrawable extends Drawable {

    private final int mWidth;
    private final int mHeight;

    public SpaceDrawable(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // TRANSPARENT tells the framework this drawable covers nothing, so whatever lies beneath
        // is drawn as if it were absent.
        return PixelFormat.TRANSPARENT;
    }

}
