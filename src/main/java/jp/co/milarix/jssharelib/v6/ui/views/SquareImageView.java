package jp.co.milarix.jssharelib.v6.ui.views;

import android.content.Context;
import android.widget.ImageView;

/**
 * ImageView whose height always equals its measured width, for the cells of an image grid.
 */
public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }
}
