/*
 * Turns push message extras into status-bar notifications. The noticeCache extra is parsed as JSON
 * into a NotificationCache and dispatched by its notice type to notifications that open
 * SplashActivity; when that parse yields null, the videoCreateEnd extra is parsed into a
 * VideoCreated and shown as a video notification instead. Accept and show notices also fire a
 * background ignoreSharing call with the cache id, and accept notices start a confirm-update sync.
 * Fixed ids make a later notice of a kind replace the earlier one, while nextRequestId gives
 * request and video-finished notices distinct ids.
 */
package jp.co.milarix.jsphoto.gcm;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.SplashActivity;
import jp.co.milarix.jsphoto.app.VideoDownloadActivity;
import jp.co.milarix.jsphoto.helper.CustomNotificationBuilder;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.model.NotificationCache;
import jp.co.milarix.jssharelib.v6.model.VideoCreated;
import jp.co.milarix.jssharelib.v6.util.JsonUtil;
import jp.quaretix.android.milarix.jsphoto.v6.gcm.GCMReceiver;

/**
 * 画像共有通知を受け取るレシーバ
 *
 */
public class NotificationReceiver extends GCMReceiver {
    /** Extra属性 : NoticeCache */
	public static final String EXTRA_NOTICE_CACHE = "noticeCache";
    /** Extra属性 : メッセージ */
	public static final String EXTRA_MESSAGE = "message";
    /** Extra属性 : 動画作成終了通知 */
	public static final String EXTRA_VIDEO_CREATE_END = "videoCreateEnd";
    /** 受信表示通知ID：依頼 */
    public static final int NOTIFICATION_ID_REQUEST_START = 2;
    /** 受信表示通知ID：許可 */
    public static final int NOTIFICATION_ID_ACCEPT = 1;
    /** 受信表示通知ID：確認 */
    public static final int NOTIFICATION_ID_SHOW = 3;
	/** 受信表示通知ID：動画作成開始 */
	public static final int NOTIFICATION_ID_VIDEO_CREATE_START = 4;
	/** 受信表示通知ID：動画作成終了 */
	public static final int NOTIFICATION_ID_VIDEO_CREATE_END = 5;
	/** 受信表示通知ID：動画作成失敗 */
	public static final int NOTIFICATION_ID_VIDEO_CREATE_FAILED = 6;
	/**
	 * Static, so the sequence is shared by all receiver instances and restarts at 2 in a new
	 * process; only nextRequestId advances it.
	 */
	public static int mRequestId = NOTIFICATION_ID_REQUEST_START;
    /**
     * GCM/プッシュ通知を受け取る.
     * 
     * @param context
     * @param extras メッセージ(通常ペイロード)等
     * 
     * extras = [
     *  message : 文言,
     *  noticeCache : 画像共有エンティティ
     *  ]
     */
    @Override
    protected void onReceiveData(Context context, Bundle extras) {
        NotificationCache cache = loadNotificationCache(extras.get(EXTRA_NOTICE_CACHE));
        String message = extras.getString(EXTRA_MESSAGE);

		if (cache != null) {
			// Notice types other than 0, 1, 3 and 4 show nothing.
			switch (cache.noticeType) {
			case 1: {
				showAcceptNotification(context, cache.notificationCacheId
						.toString(), message);
				startSync(context);
				break;
			}
			case 3: {
				showNotification(context, cache.notificationCacheId.toString(), message);
				break;
			}
			case 0: {
				showRequestNotification(context, cache.notificationCacheId.toString(), message);
				break;
			}
			// Handled like type 3 and sharing the fixed show id, so it replaces any shown notice
			// of either type.
			case 4: {
				showNotification(context, cache.notificationCacheId.toString(), message);
				break;
			}
			}
		} else {
			// 動画作成完了通知
			VideoCreated videoCreated = JsonUtil.fromJson((String) extras.get(EXTRA_VIDEO_CREATE_END),
					VideoCreated.class);
			if (videoCreated != null) {
				// Values other than 5, 6 and 7 show nothing, and none of these cases uses a cache
				// id.
				switch (videoCreated.noticeType) {
					case 5: {
						// 通知IDは固定
						showVideoNotification(context, message, null, NOTIFICATION_ID_VIDEO_CREATE_START);
						break;
					}
					case 6: {
						// 動画ダウンロード画面を開く通知
						Intent videoIntent = new Intent(context, VideoDownloadActivity.class);
						
						videoIntent.putExtra("videoId", videoCreated.videoId);
						videoIntent.putExtra("videoUri", videoCreated.videoUri);
						videoIntent.putExtra("selectType", videoCreated.selectType);
						videoIntent.putExtra("noticeType", videoCreated.noticeType);

						videoIntent.setAction(Intent.ACTION_MAIN);
						videoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						// Each finished video takes a fresh id, so several download notifications,
						// each with its own video extras, can stay visible together.
						showVideoNotification(context, message, videoIntent, nextRequestId());
						break;
					}
					case 7: {
						// 通知IDは固定
						showVideoNotification(context, message, null, NOTIFICATION_ID_VIDEO_CREATE_FAILED);
						break;
					}
				}
			}


		}
    }
    
    private void startSync(Context context) {
		JsShareLib.startConfirmUpdate(context, null);
    }

    private void showNotification(Context context, String id, String message) {
        Intent i = new Intent(context, SplashActivity.class);
        i.putExtra("SplashActivityExtraTriggerSync", true);
        
        // The background task holds the context only weakly and swallows any failure, and the
        // notification below is shown at once without waiting for it.
        WeakReference<Context> wc = new WeakReference<Context>(context);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Context context = wc == null ? null : wc.get();
					if (context != null) {
						JsShareLib.ignoreSharing(context, id);
					}
				} catch (Throwable th) {
					// 失敗しても無視する
				}
				return null;
			};
        }.execute();
        
        showNotification(context, message, i, NOTIFICATION_ID_SHOW);
    }

    private void showAcceptNotification(Context context, String id, String message) {
        Intent i = new Intent(context, SplashActivity.class);
        i.putExtra("SplashActivityExtraTriggerSync", true);
        
        WeakReference<Context> wc = new WeakReference<Context>(context);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Context context = wc == null ? null : wc.get();
					if (context != null) {
						JsShareLib.ignoreSharing(context, id);
					}
				} catch (Throwable th) {
					// 失敗しても無視する
				}
				return null;
			};
        }.execute();
        
        // Uses the fixed accept id, so a newer accept notice replaces the older one.
        showNotification(context, message, i, NOTIFICATION_ID_ACCEPT);
    }

    private void showRequestNotification(Context context, String id, String message) {
        Intent i = new Intent(context, SplashActivity.class);
        // Request notices carry the cache id to SplashActivity instead of the sync flag and take a
        // fresh id each, so several requests can be shown at once.
        i.putExtra("SplashActivityExtraNotificationCacheId", id);
        showNotification(context, message, i, nextRequestId());
    }

    private static int nextRequestId() {
        // Skips the fixed ids 3 to 6 and the reserved 11 to 13: starting from 2, successive calls
        // return 2, 7, 8, 9, 10, 14, 15 and so on.
        if (mRequestId > NOTIFICATION_ID_REQUEST_START && mRequestId <= NOTIFICATION_ID_VIDEO_CREATE_FAILED) {
            mRequestId = NOTIFICATION_ID_VIDEO_CREATE_FAILED + 1;
        }
        // 11 to 13 are MediaShareService's upload, download and complete notifications.
        if (mRequestId >= 11 && mRequestId <= 13) {
            mRequestId = 14;
        }
        return mRequestId++;
    }

    private void showNotification(Context context, String message, Intent i, int requestId) {
        // Sets the action and CLEAR_TOP on the caller's intent itself, then hands it to the
        // builder with the same id used for the notification; FLAG_AUTO_CANCEL removes the
        // notification when it is tapped.
        i.setAction(Intent.ACTION_MAIN);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		new CustomNotificationBuilder(context)
				.flag(Notification.FLAG_AUTO_CANCEL).tickerText(message)
				.title(context.getString(R.string.app_name))
				.content(message).intent(i, requestId)
				.execute(requestId);
    }
	/**
	 * 動画作成通知
	 * @param context
	 * @param message
	 * @param intent
	 * @param requestId
	 */
	private void showVideoNotification(Context context, String message, Intent intent, int requestId) {
		CustomNotificationBuilder builder = new CustomNotificationBuilder(context)
				.flag(Notification.FLAG_AUTO_CANCEL).tickerText(message)
				.title(context.getString(R.string.app_name))
				.content(message);
		// A null intent leaves the builder without one, while execute still receives requestId.
		if (intent != null) {
			builder.intent(intent, requestId);
		}
		builder.execute(requestId);
	}

    private NotificationCache loadNotificationCache(Object json) {
        // The extra is cast to String before parsing, so it must be stored in the bundle as a
        // string.
        return JsonUtil.fromJson((String) json, NotificationCache.class);
    }
}
