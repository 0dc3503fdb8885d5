/*
 * Draws one line of white text in the drawable's bounds, centred horizontally, with its size set
 * from the bounds' height. The text comes from a string resource at construction and can be
 * replaced with setText; when it is null, draw paints nothing.
 */
package jp.co.milarix.jsphoto.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {
    
    private Paint mPaint = new Paint();
    private String mText;
    
    private static final float TEXT_SCALE = 0.25f;
    private static final float TEXT_FONT_Y = 0.85f;
    
    public TextDrawable(Context ctx, int textId) {
        
        mPaint.setColor(ctx.getResources().getColor(android.R.color.white));
        mText = ctx.getString(textId);
    }
    
    @Override
    public void draw(Canvas canvas) {
        if (mText == null) {
            return;
        }
        
        Rect r = this.getBounds();
        // Text size follows the bounds, e.g. a height of 200 gives size 50.
        mPaint.setTextSize(r.height() * TEXT_SCALE);
        float width = mPaint.measureText(mText);
        // Centres horizontally, e.g. centerX 100 and width 120 give posX 40.
        float posX = r.centerX() - width / 2.0f;
        // posY is the text baseline, e.g. centerY 100 gives 85.
        float posY = r.centerY() * TEXT_FONT_Y;
        canvas.drawText(mText, posX, posY, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // Reports translucent since only text is drawn.
        return PixelFormat.TRANSLUCENT;
    }
    
    /**
     * Passing null makes draw skip painting.
     */
    public void setText(String text) {
        mText = text;
    }
    
    public String getText() {
        return mText;
    }

}
