/*
 * Turns network IO failures into long toast messages. It posts them through a Handler bound to the
 * context's main looper, so it can be called from background threads. handleException finds an
 * IOException in the throwable or its direct cause and maps it to a NetErrors value.
 * assertException then picks a string resource for that value. The boolean result says whether a
 * message was posted, which only happens when uiFlag is set and the exception was recognized.
 */
package jp.co.milarix.jssharelib.v6.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.google.api.client.http.HttpResponseException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLProtocolException;

import jp.co.milarix.jsphoto.R;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * 例外ハンドラーのデフォルト実装です。
 *
 */
public class DefaultExceptionHandler implements ExceptionHandler {
	private static final int HANDLE_TOAST = 1;
	
	private Context mContext;
	private Handler mHandler;
	
	/**
	 * Binding to the main looper here means every toast runs on the UI thread, whichever thread
	 * reports the error.
	 */
	public DefaultExceptionHandler(Context activity) {
		mContext = activity;
		mHandler = new MyHandler(mContext.getMainLooper());
	}
	
	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_TOAST:
				String msgstr = (String) msg.obj;
				Toast.makeText(mContext, msgstr, Toast.LENGTH_LONG)
						.show();
				break;
			}
		}
	}
	
	@Override
	public boolean handleException(Throwable ex, boolean uiFlag) {
		if (ex instanceof IOException) {
			return assertException((IOException)ex, uiFlag);
		} else {
			// Only one level of wrapping is examined, so an IOException nested two causes deep
			// returns false.
			Throwable cause = ex.getCause();
			if (cause != null) {
				if (cause instanceof IOException) {
					return assertException((IOException)cause, uiFlag);
				}
			}
			// no operation
			return false;
		}
	}
	
	private boolean assertException(IOException ex, boolean uiFlag) {
		// ConnectException is a subclass of SocketException, so it must be tested before
		// SocketException or it would be reported as Unknown.
		if (ex instanceof SocketTimeoutException) {
			return assertException(NetErrors.TimeoutResponse, ex, uiFlag);
		} else if (ex instanceof ConnectTimeoutException) {
			return assertException(NetErrors.TimeoutConnection, ex, uiFlag);
		} else if (ex instanceof ConnectException) {
			return assertException(NetErrors.Connection, ex, uiFlag);
		} else if (ex instanceof SocketException) {
			return assertException(NetErrors.Unknown, ex, uiFlag);
		} else if (ex instanceof HttpResponseException) {
			HttpResponseException hre = (HttpResponseException)ex;
			// A negative status code, meaning no real HTTP status, is reported as a closed
			// connection. Any actual status, such as 500, maps to Unknown.
			if (hre.getStatusCode() < 0) {
				return assertException(NetErrors.ConnectionClosed, ex, uiFlag);
			} else {
				return assertException(NetErrors.Unknown, ex, uiFlag);
			}
		} else if (ex instanceof SSLProtocolException) {
			return assertException(NetErrors.Unknown, ex, uiFlag);
		} else {
			// Any other IOException is only printed to stderr and reported as not handled.
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean assertException(NetErrors error, Throwable ex, boolean uiFlag) {
		if (uiFlag) {
			Message msg;
			switch (error) {
			case ConnectionClosed:
				msg = mHandler.obtainMessage(HANDLE_TOAST, 1, 0,
						mContext.getString(R.string.jssl__message_error_net_connclose));
				break;
			case Connection:
			// A refused connection and a connect timeout show the same message.
			case TimeoutConnection:
				msg = mHandler.obtainMessage(HANDLE_TOAST, 1, 0,
						mContext.getString(R.string.jssl__message_error_net_timeout_conn));
				break;
			case TimeoutResponse:
				msg = mHandler.obtainMessage(HANDLE_TOAST, 1, 0,
						mContext.getString(R.string.jssl__message_error_net_timeout_sock));
				break;
			default:
				msg = mHandler.obtainMessage(HANDLE_TOAST, 1, 0,
						mContext.getString(R.string.jssl__message_error_net_unknown));
				break;
			}
			if (msg != null) {
				mHandler.sendMessage(msg);
				return true;
			}
		}
		// This is also reached when uiFlag is false, so a classified error still returns false
		// when no UI is requested.
		return false;
	}
}
