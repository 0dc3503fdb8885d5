/*
 * Infers whether the soft keyboard appeared or disappeared from how far the height offered by the
 * parent differs from the current height. It reports the result to an optional listener on a later
 * turn of the message loop.
 */
package jp.co.milarix.jssharelib.v6.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * キーボードの表示／非表示の判定を行う。
 * 他のViewと同じように使用する。
 * LinearLayout内で一番大きいViewに割り当てる。
 */
public class KeyboardDetectedLinearLayout extends LinearLayout {
    /**
     * キーボード表示非表示イベント処理
     */
    public interface OnKeyboardListener {
        void onKeyboardShow();
        void onKeyboardHide();
    }

    /**
     * Changes of 100 pixels or less in either direction are ignored, so small layout adjustments
     * fire no event.
     */
    private int KEYBOARD_HEIGHT_MIN = 100;
    private OnKeyboardListener mOnKeyboardListener = null;

    public KeyboardDetectedLinearLayout(Context context) {
        super(context);
    }

    public KeyboardDetectedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyboardListener(OnKeyboardListener keyboardListener) {
        mOnKeyboardListener = keyboardListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getHeight still holds the size from the previous layout, so diff is old height minus the
        // height now offered. Shrinking from 1200 to 700 gives 500, reported as shown; growing
        // back gives -500, reported as hidden.
        final int diff = getHeight() - MeasureSpec.getSize(heightMeasureSpec);
        if (diff != 0) {
            // The callback is posted rather than called directly, so listeners run after the
            // measure pass. The listener field is read when the runnable runs, so the most
            // recently set one is used.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    OnKeyboardListener listener = mOnKeyboardListener;
                    if (listener != null) {
                        if (diff > KEYBOARD_HEIGHT_MIN) {
                            listener.onKeyboardShow();
                        } else if (diff < -KEYBOARD_HEIGHT_MIN) {
                            listener.onKeyboardHide();
                        }
                    }
                }
            });
        }
    }
}
