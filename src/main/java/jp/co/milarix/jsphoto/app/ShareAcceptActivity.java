/*
 * Shows one incoming share request and lets the user accept or dismiss it. The notification cache
 * id comes from the launching intent. An AsyncTask loads the cache behind a non-cancelable
 * progress dialog and finishes the activity if nothing is found. Otherwise it fills in the
 * nickname, comment and avatar, and only then attaches the button listeners. Accepting calls
 * JsShareLib.acceptSharing on a background thread and finishes whatever it returns; cancel
 * finishes straight away.
 */
package jp.co.milarix.jsphoto.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.model.NotificationCache;
import jp.co.milarix.jssharelib.v6.util.LoadImageUtil;

public class ShareAcceptActivity extends AbstractActivity {
	/**
	 * Intent extra key, prefixed with the class name, that holds the id of the notification cache
	 * to show.
	 */
	public static final String EXTRA_NOTIFICATION_CACHE_ID = ShareAcceptActivity.class.getName()+".EXTRA_NOTIFICATION_CACHE_ID";

	private LoadImageUtil mLoadImageUtil;
	/**
	 * Read once in onCreate and used both for loading and for accepting, so the accepted request
	 * is the one displayed.
	 */
	private String mNotificationId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_accept);
		
		mNotificationId = loadNotificationId();
		startLoadingNotificationCache(mNotificationId);
	}

	private void loadAvatar(ImageView imageView, String iconUri, Integer iconNum) {
		if(mLoadImageUtil==null){
			// Created on first use and then kept; it holds the activity only through a
			// WeakReference.
			mLoadImageUtil = new LoadImageUtil(new WeakReference<Context>(this));
		}
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// The avatar edge is 50 scaled pixels: a scaledDensity of 2.0 gives 100 px, and a zero or
		// negative density falls back to 1.0, giving 50 px.
		int iconSize = (int) ((dm.scaledDensity<=0 ? 1.0f : dm.scaledDensity) * 50.0f);
		mLoadImageUtil.loadOnlineImage(new WeakReference<ImageView>(imageView), iconUri, iconSize, num2icon(iconNum));
	}

	private int num2icon(Integer iconNum) {
		int defIcon = R.drawable.ic_avatar;
		try {
			// Looks up a drawable field by name through reflection, so iconNum 3 selects
			// ic_avatar_3. A null iconNum yields the name ic_avatar_null, and any missing field or
			// other failure keeps the default ic_avatar.
			defIcon = (Integer) R.drawable.class.getField("ic_avatar_"+iconNum).get(null);
		}catch(Exception ignore){}
		
		return defIcon;
	}

	private String loadNotificationId() {
		Intent intent = getIntent();
		// Returns null when there is no intent or no such extra, and that null is still passed on
		// to the cache lookup.
		return intent!=null ? intent.getStringExtra(EXTRA_NOTIFICATION_CACHE_ID) : null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getClass().getSimpleName();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		getClass().getSimpleName();
	}

	private void startLoadingNotificationCache(final String id) {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.jssl__message_progress));
		dialog.setCancelable(false);
		new AsyncTask<Void, Void, NotificationCache>(){
			@Override
			protected void onPreExecute() {
				dialog.show();
				super.onPreExecute();
			}
			@Override
			protected NotificationCache doInBackground(Void... params) {
				NotificationCache notifications = null;
				try{
					// Any exception is swallowed and treated like a missing cache, so
					// onPostExecute receives null and finishes.
					notifications = JsShareLib.getNotificationCacheById(getApplicationContext(), id, true);
				}catch(Exception ignore){}
				return notifications;
			}
			
			@Override
			protected void onPostExecute(NotificationCache result) {
				dialog.dismiss();

				if(result == null){
					finish();
				}else{
					((TextView)findViewById(R.id.nickname_edittext)).setText(result!=null && !TextUtils.isEmpty(result.fromNickname) ? result.fromNickname : "");
					((TextView)findViewById(R.id.txtMessage)).setText(result!=null && !TextUtils.isEmpty(result.comment) ? result.comment : "");
					loadAvatar((ImageView)findViewById(R.id.avatar_image), result==null ? null : result.fromIconUri, result==null ? null : result.fromIconNum);
					// Listeners are attached only after the cache has loaded, so the buttons do
					// nothing while the dialog is up or when loading fails.
					setupButtonListener();
				}
			}
			
		}.execute();
	}

	/**
	 * 承認・キャンセルボタンのリスナを設定
	 */
	private void setupButtonListener() {
		findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				acceptRequest(mNotificationId);
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCancel();
			}
		});
	}
	
	/**
	 * リクエストを無視する
	 * @param notificationCacheId
	 */
	private void ignoreRequest(final String notificationCacheId) {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.jssl__message_progress));
		dialog.setCancelable(false);

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				dialog.show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean ignoreSucceeded;
				try {
					// A failure is turned into false, but onPostExecute closes the screen through
					// onCancel whatever the result.
					ignoreSucceeded = JsShareLib.ignoreSharing(
							getApplicationContext(), notificationCacheId);
				} catch (Exception e) {
					ignoreSucceeded = false;
				}
				return ignoreSucceeded;
			}

			@Override
			protected void onPostExecute(Boolean ignoreSucceeded) {
				dialog.dismiss();
				onCancel();
			}
		}.execute();
	}
	
	/**
	 * リクエストを承認する
	 * @param notificationCacheId
	 */
	private void acceptRequest(final String notificationCacheId) {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.jssl__message_progress));
		dialog.setCancelable(false);

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				dialog.show();
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean isAllAccepted;
				try {
					// Exceptions become false; onPostExecute ignores the flag and always finishes
					// through onAccept.
					isAllAccepted = JsShareLib.acceptSharing(
							getApplicationContext(), notificationCacheId);
				} catch (Exception e) {
					isAllAccepted = false;
				}
				return isAllAccepted;
			}

			@Override
			protected void onPostExecute(Boolean isAllAccepted) {
				dialog.dismiss();
				onAccept();
			}
		}.execute();
	}
	
	/**
	 * 決定時処理
	 */
	private void onAccept(){
		finish();
	}
	
	/**
	 * キャンセル時処理
	 */
	private void onCancel(){
		finish();
	}
}
