/*
 * Runs a job in two AsyncTask stages. The first checks JsShareLib's service certification in the
 * background and stores the result; its onPostExecute then starts a second AsyncTask that passes
 * the original parameters to doInBackgroundAfterCertified and its result to
 * onPostExecuteAfterCertified. The second stage runs whether or not certification succeeded, so
 * subclasses must check isCertified themselves.
 */
package jp.co.milarix.jsphoto.helper;

import android.content.Context;
import android.os.AsyncTask;

import jp.co.milarix.jssharelib.v6.JsShareLib;

/**
 * JsShareLibを利用する処理にかぶせるAsyncTaskラッパ。
 * 事前にJsShareServiceの認証チェックを行います。 (AsyncTaskをネストさせるのとほぼ同等ですが)
 * 
 */
public abstract class JsShareServiceWrapper<Params, Progress, Result> extends AsyncTask<Params, Progress, Boolean> {
	private Context mContext;
	private boolean mCertified;
	private Params[] mParams;
	
	public Context getContext() {
		return mContext;
	}
	
	protected boolean isCertified() {
		return mCertified;
	}

	public JsShareServiceWrapper(Context context) {
		mContext = context;
	}

	@Override
	protected final Boolean doInBackground(Params... params) {
		// Kept so the second stage can receive the same parameters the caller passed to execute.
		mParams = params;
		return JsShareLib.confirmCertifyService(mContext);
	}
	
	@Override
	protected final void onPostExecute(Boolean result) {
		// Stored on the UI thread before the inner task starts, so isCertified is valid in both
		// subclass hooks.
		mCertified = result;
		new AsyncTask<Params, Progress, Result>() {
			@Override
			protected Result doInBackground(Params... params) {
				return JsShareServiceWrapper.this.doInBackgroundAfterCertified(params);
			}
			
			@Override
			protected void onPostExecute(Result result) {
				JsShareServiceWrapper.this.onPostExecuteAfterCertified(result);
			}
		}.execute(mParams);
	}
	
	/**
	 * 事前にcertifyチェックを行った状態で処理を実行。
	 */
	protected abstract Result doInBackgroundAfterCertified(Params... params);

	/**
	 * 事前にcertifyチェックを行った状態で処理結果をもとに後処理。
	 */
	protected abstract void onPostExecuteAfterCertified(Result result);
}
