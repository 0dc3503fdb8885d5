/*
 * ListView that paints a horizontal shadow over its children after drawing them. The shadow is a
 * gradient from half-opaque black at the left edge to transparent about 12 dp to the right. The
 * drawing rectangle takes the canvas size, with adjusted width and height before Ice Cream
 * Sandwich.
 */
package jp.co.milarix.jsphoto.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ListView;

import jp.co.milarix.jsphoto.R;

public class DropShadowListView extends ListView {
    private final int sStartColor = Color.argb(0, 0, 0, 0);
    private final int sEndColor = Color.argb(128, 0, 0, 0);
    /**
     * Left and top stay 0 and the rectangle is reused on every draw; only right and bottom are
     * updated.
     */
    private final Rect mRect = new Rect();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DropShadowListView(Context context) {
        super(context);
    }

    public DropShadowListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DropShadowListView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        final int width, height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            width = canvas.getWidth();
            height = canvas.getHeight();
        } else {
            // Before Ice Cream Sandwich the width loses the albummenu_hide_margin dimension, and
            // the height is the larger of canvas and view height.
            width = canvas.getWidth()
                    - getResources().getDimensionPixelSize(
                    R.dimen.albummenu_hide_margin);
            height = canvas.getHeight() > getHeight() ?
                    canvas.getHeight(): getHeight();
        }

        mRect.right = width;
        mRect.bottom = height;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        int shadowLeft = 0;
        // Converts 12 dp to pixels with rounding, e.g. density 1.5 gives 18.5, truncated to 18.
        // CLAMP fills the rest of the rectangle with the transparent end colour, so only the left
        // strip is visible.
        int shadowRight = shadowLeft + (int)(metrics.density * 12 + 0.5f);
        LinearGradient lg = new LinearGradient(shadowLeft, 0, shadowRight, 0,
                sEndColor, sStartColor, Shader.TileMode.CLAMP);
        mPaint.setShader(lg);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(mRect, mPaint);
    }

}
