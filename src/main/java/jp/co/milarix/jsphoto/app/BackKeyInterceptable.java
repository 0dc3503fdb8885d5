/*
 * Lets a screen accept a listener that can consume Back key presses.
 */
package jp.co.milarix.jsphoto.app;

public interface BackKeyInterceptable {
	void setOnBackKeyListener(OnBackKeyListener listener);
	
	interface OnBackKeyListener {
		/**
		 * @return true if process something
		 */
		boolean onPressed();
	}
}
