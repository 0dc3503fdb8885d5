/*
 * Grid view whose touch input can be switched off; while it is disabled, every touch event is
 * dropped before it reaches the grid, so the user can neither scroll nor tap items.
 */
package jp.quaretix.android.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * タッチ操作によるスクロール抑制機能付きGridView 抑制の解除も可能
 * 
 * 
 */
public class GridView extends android.widget.GridView {

    private boolean mTouchEnabled = true;

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * スクロールの可否を設定する
     * 
     * @param on falseの場合、タッチ操作を無視する
     */
    public void setScrollEnabled(boolean on) {
        mTouchEnabled = on;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true reports the event as consumed without dispatching it. The flag starts
        // true, so touch works until setScrollEnabled(false) is called.
        return (mTouchEnabled) ? super.dispatchTouchEvent(ev) : true;
    }

}
