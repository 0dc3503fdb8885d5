/*
 * Activity that lets one registered listener take over the Back key before normal handling. The
 * listener is consulted only when the key is released, and registering null turns the interception
 * off.
 */
package jp.co.milarix.jsphoto.app;

import android.view.KeyEvent;

/**
 * JSphotoにおけるBackKeyが押された場合に挙動を変えるActivityの継承クラス<br/>
 * BackKeyが押された場合に既定の処理を行わない場合はリスナーでtrueを返す。
 *
 */
public class BaseBackKeyInterceptableActivity extends BaseActivity implements BackKeyInterceptable {
	/** リスナーの保持 */
	private OnBackKeyListener mOnBackKeyListener;
	
	/* (non-Javadoc)
	 * @see jp.co.milarix.jsphoto.app.BackKeyInterceptable#setOnBackKeyListener(jp.co.milarix.jsphoto.app.BackKeyInterceptable.OnBackKeyListener)
	 */
	@Override
	public void setOnBackKeyListener(OnBackKeyListener listener) {
		mOnBackKeyListener = listener;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		if (mOnBackKeyListener != null) {
			// キー番号判定
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// アクション判定
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// リスナーを呼び出す
					result = mOnBackKeyListener.onPressed();
				}
			}
		}
		// A true from the listener consumes the event; Back key-down events and all other keys
		// always reach the usual dispatch.
		return (!result) ? super.dispatchKeyEvent(event) : true;
	}
}
