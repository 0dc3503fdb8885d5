/*
 * Image view that can paint a solid colour over everything outside a centred circle, making the
 * picture look round without changing the bitmap. The mode and mask colour come from the XML
 * attributes clipMode (0 none, 1 circle) and clipColor, read with no namespace. The mode can also
 * be switched at runtime with setClipCircle and clearClip, each of which triggers a redraw.
 */
package jp.co.milarix.jssharelib.v6.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ClipImageView extends ImageView {

    private final Rect rect = new Rect();
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    private static final int CLIP_MODE_NONE = 0;
    private static final int CLIP_MODE_CIRCLE = 1;

    private final int clipColor;
    private int clipMode = CLIP_MODE_NONE;

    public ClipImageView(Context context) {
        super(context);
        // Built in code, the mask colour is 0, which is fully transparent, so switching to circle
        // mode alone paints an invisible mask.
        clipColor = 0;
    }

    public ClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // clipColor is final, so only these attributes can set it; missing attributes fall back to
        // colour 0 and no clipping.
        clipColor = attrs.getAttributeIntValue(null, "clipColor", 0);
        clipMode = attrs.getAttributeIntValue(null, "clipMode", CLIP_MODE_NONE);
    }

    public ClipImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        clipColor = attrs.getAttributeIntValue(null, "clipColor", 0);
        clipMode = attrs.getAttributeIntValue(null, "clipMode", CLIP_MODE_NONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int w = canvas.getWidth();
        final int h = canvas.getHeight();

        rect.set(0, 0, w, h);
        // 念のため矩形領域でcanvasのクリッピングを行う
        canvas.clipRect(rect);

        // The image is drawn first so the mask is painted on top of it.
        super.onDraw(canvas);

        // Below Ice Cream Sandwich no mask is drawn, so the image shows unclipped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            switch (clipMode) {
                case CLIP_MODE_NONE:
                    break;
                case CLIP_MODE_CIRCLE:
                    paint.setColor(clipColor);
                    path.reset();
                    // The rectangle runs clockwise and the circle counter-clockwise, so under the
                    // default winding fill rule the circle stays a hole and only the corners are
                    // painted. For a 100 x 60 view the hole has centre (50, 30) and radius 30.
                    path.addRect(0, 0, w, h, Path.Direction.CW);
                    path.addCircle(w / 2, h / 2, Math.min(w, h) / 2, Path.Direction.CCW);
                    canvas.drawPath(path, paint);
                    break;
            }
        }
    }

    private void setClipMode(int clipMode) {
        this.clipMode = clipMode;
    }

    public void setClipCircle() {
        setClipMode(CLIP_MODE_CIRCLE);
        invalidate();
    }

    public void clearClip() {
        setClipMode(CLIP_MODE_NONE);
        invalidate();
    }

}
