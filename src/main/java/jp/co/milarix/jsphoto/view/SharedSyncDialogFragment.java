/*
 * Shows a non-cancelable notice dialog while the share library uploads media and checks shared
 * albums for updates, then waits for the result broadcast. A receiver registered in onCreate and
 * unregistered in onDestroy handles that result. A success result notifies the listener and
 * dismisses the dialog. A failure result schedules another attempt through a Handler until the
 * retry limit is reached, then reports onFailed and dismisses. Each onStart begins one attempt,
 * and results that arrive after state has been saved are ignored.
 */
package jp.co.milarix.jsphoto.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.DialogHelper;
import jp.co.milarix.jssharelib.v6.JsShareLib;

/**
 * 共有アルバムの同期中に通知ダイアログを表示し、完了するまで再試行する
 */
public class SharedSyncDialogFragment extends DialogFragment {
	
	/**
	 * May stay null; every callback checks it first, so the dialog still dismisses without a
	 * listener.
	 */
	private OnSharedSyncListener mOnSharedSyncListener;
	
	/**
	 * Counts result broadcasts, not retries; if every result fails, results 1 to 9 each schedule a
	 * new attempt and the tenth reports onFailed, so there are at most ten attempts separated by
	 * 3000 ms each.
	 */
	private static final int MAX_RETRY_COUNT = 10;

	private static final int RETRY_DURATION = 3000;
	
	private int mRetryCount = 0;
	
	public void setOnSharedSyncListener(OnSharedSyncListener onSharedSyncListener) {
		mOnSharedSyncListener = onSharedSyncListener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter();
		
		// 結果が返ってくる
		filter.addAction("jp.co.milarix.jssharelib.v6.action.RESULT_CONFIRM_UPDATE");
		
		// Registered on the activity, so it must stay paired with the unregister in onDestroy
		// while the same activity is attached.
		getActivity().registerReceiver(mReceiver, filter);
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DialogHelper dlg = new DialogHelper(getActivity(), R.layout.simple_alertdialog_none);
		dlg.setTitle(R.string.shared_album_download_notice_title);
		dlg.setMessage(R.string.shared_album_download_notice_message);
		dlg.setMessageGravity(Gravity.CENTER_HORIZONTAL);
		dlg.setCancelable(false);
		return dlg.create();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Cleared so results are handled again once the fragment is visible after a saved state.
		onSaveInstanceStateCalled = false;
		
		// mRetryCount is not reset here, so attempts made before a restart still count toward the
		// limit.
		doSyncShare();
	}
	
	private Handler mHandler = new Handler();
	
	private Runnable mSyncShareRunner = new Runnable() {
		
		@Override
		public void run() {
			doSyncShare();
		}
	};
	
	private boolean onSaveInstanceStateCalled;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		onSaveInstanceStateCalled = true;
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
	}
	
	private void doSyncShare() {
		// 認証済みならアップロードと更新確認を開始する
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Runs on a worker thread after the fragment may have been detached; with no
				// activity nothing is started.
				if (getActivity() != null) {
					Context context = getActivity().getApplicationContext();
					// The upload and the update check are started only when the service reports it
					// is certified.
					boolean confirmCertified = JsShareLib.confirmCertifyService(context);
					if (confirmCertified) {
						JsShareLib.startUploadMedia(context, null);
						JsShareLib.startConfirmUpdate(context, null);
					}
				}
				return null;
			}
		}.execute();
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// dismiss() commits a fragment transaction, which would throw after
			// onSaveInstanceState; a result arriving then is dropped without counting or retrying.
			if (!onSaveInstanceStateCalled) {
				if ("jp.co.milarix.jssharelib.v6.action.RESULT_CONFIRM_UPDATE".equals(action)) {
					mRetryCount++;
					if (intent.getBooleanExtra("jp.co.milarix.jssharelib.v6.extra.RESULT", false)) {
						if (mOnSharedSyncListener != null) {
							mOnSharedSyncListener.onCompleted();
						}
						dismiss();
					} else {
						if (mRetryCount < MAX_RETRY_COUNT) {
							mHandler.postDelayed(mSyncShareRunner, RETRY_DURATION);
						} else {
							if (mOnSharedSyncListener != null) {
								mOnSharedSyncListener.onFailed();
							}
							dismiss();
						}
					}
				}
			}
		}
	};
	
	public interface OnSharedSyncListener {
		void onCompleted();
		void onFailed();
	}
}
