package jp.co.milarix.common.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;

import java.util.HashMap;

public class BugSenseHelper extends ContextWrapper {
	/** BugSenseを操作する為のインスタンス */
	private static BugSenseHelper mInstance;
	/** 補足した例外をBugSenseへ送信するかどうか */
	private static boolean mUseHandledExceptions = false;
	/** このクラスの名称 */
	private static final String TAG = BugSenseHelper.class.getSimpleName();
	private Context mContext = null;
	private boolean mInitResult = false;

	public BugSenseHelper(Context base) {
		super(base.getApplicationContext());
	}

	/**
	 * Bugsense初期化
	 * <br/>基本的にはアプリ初期化時、もしくは初回起動時に呼び出す
	 * @param context
	 * @param apiKey
	 * @return 初期化の成否 trueで成功、falseで失敗
	 */
	public static synchronized boolean init(Context context, String apiKey) {
		// Only the first call creates the instance. Later calls reuse it, so a second init returns
		// false from localInit.
		if (mInstance == null) {
			mInstance = new BugSenseHelper(context);
		}

		return mInstance.localInit(context, apiKey);
	}

	/**
	 * Calls made before init are dropped, so handled exceptions stay off until init has run and
	 * this is called again.
	 */
	public static void setUseHandledExceptions(boolean mode) {
		if (mInstance != null) {
			mUseHandledExceptions = mode;
		}
	}

	/**
	 * This does nothing unless init has run and setUseHandledExceptions(true) has been called.
	 */
	public static void logHandledException(Throwable e) {
		if (mInstance != null && mUseHandledExceptions) {
			mInstance.localLogHandledException(e);
		}
	}

	public static void logHandledException(HashMap<String, String> extraData, Throwable e) {
		if (mInstance != null && mUseHandledExceptions) {
			mInstance.localLogHandledExceptionMap(extraData, e);
		}
	}

	/**
	 * Bugsense初期化の実処理
	 */
	private boolean localInit(Context context, String apiKey) {
		if (mInitResult) {
			Log.w(TAG, "Initialization is overlap.");
			return false;
		}

		// This stores the caller's context, not the application context passed to the
		// ContextWrapper.
		mContext = context;
		BugSenseHandler.initAndStartSession(mContext, apiKey);
		// ログレベルの変更 (100:詳細)
		BugSenseHandler.setLogging(100);
		mInitResult = true;

		return mInitResult;
	}

	/**
	 * 例外をログ出力する為の実処理
	 * @param throwable 補足した例外
	 */
	private void localLogHandledException(Throwable throwable) {
		if (!mInitResult) {
			Log.d(TAG, "Uninitialized BugSense.");
			return;
		}
		// A Throwable that is not an Exception, such as an Error, is wrapped in an Exception.
		BugSenseHandler.sendException(throwable instanceof Exception ? (Exception)throwable : new Exception(throwable));
		// Flushing after each send pushes the report out at once, not at the next session.
		BugSenseHandler.flush(mContext);
	}

	/**
	 * 例外をログ出力する為の実処理
	 * @param mapData 追加情報を保持するMapデータ
	 * @param throwable 補足した例外
	 */
	private void localLogHandledExceptionMap(HashMap<String, String> mapData, Throwable throwable) {
		if (!mInitResult) {
			Log.d(TAG, "Uninitialized BugSense.");
			return;
		}
		// A Throwable that is not an Exception is wrapped in an Exception.
		BugSenseHandler.sendExceptionMap(mapData, throwable instanceof Exception ? (Exception)throwable : new Exception(throwable));
		BugSenseHandler.flush(mContext);
	}
}
