/*
 * Detects the soft keyboard on every measure pass by subtracting the window's visible frame height
 * from the display height, then calls onShow or onHide on the listener, which may therefore be
 * called repeatedly with the same state. The view's context must be an Activity, since onMeasure
 * casts to it.
 */
package jp.co.milarix.jsphoto.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SoftKeyboardStateReceiver extends LinearLayout {
	private static final int MINIMUM_KEYBOARD_HEIGHT = 130;
	private final Rect rect = new Rect();
	private OnSizeChangeListener mOnSizeChangeListener;
	public interface OnSizeChangeListener {
		public void onShow();
		public void onHide();
	}
	public SoftKeyboardStateReceiver(Context context) {
		super(context);
	}
	
	public SoftKeyboardStateReceiver(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOnSizeChangeListener(OnSizeChangeListener l) {
		mOnSizeChangeListener = l;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Activity activity = (Activity) getContext();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		int viewHeight = rect.bottom - rect.top;
		int windowHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		int calculatedKeyboardHeight = windowHeight - viewHeight;
		if (mOnSizeChangeListener != null) {
			// A gap above 130 pixels counts as a keyboard; for example, a 1920 display with a 1100
			// frame gives 820 and onShow, while a gap of only 75 gives onHide.
			if (calculatedKeyboardHeight > MINIMUM_KEYBOARD_HEIGHT) {
				mOnSizeChangeListener.onShow();
			} else {
				mOnSizeChangeListener.onHide();
			}
		}
	}
}
