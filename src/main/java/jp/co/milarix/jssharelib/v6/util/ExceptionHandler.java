/*
 * Contract for turning exceptions into user-visible network error reports. Both methods return
 * whether anything was reported.
 */
package jp.co.milarix.jssharelib.v6.util;

/**
 * 例外ハンドラー。
 *
 */
public interface ExceptionHandler {
	public static enum NetErrors {
		Connection,
		ConnectionClosed,
		TimeoutConnection,
		TimeoutResponse,
		Unknown
	}
	
	public boolean handleException(Throwable ex, boolean uiFlag);
	
	public boolean assertException(NetErrors error, Throwable ex, boolean uiFlag);
}
