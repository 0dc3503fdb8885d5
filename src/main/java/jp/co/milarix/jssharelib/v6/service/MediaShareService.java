/*
 * Runs background sharing work: syncing updates into local data and uploading albums. Requests
 * arrive as intents, and onHandleIntent sends each one to doConfirmUpdate or doUploadMedia. Each
 * of these holds wake and Wi-Fi locks, checks the network, the share_available preference and
 * certification, then hands the work to a LocalSynchronizer or a MediaUploader and broadcasts the
 * outcome. The running synchronizer and uploader are kept in fields, so a cancel intent that
 * onStart handles without calling super.onStart can reach the uploader, and a repeated update
 * request can be deferred. Progress, canceling and completion are shown as notifications whose
 * text colors are copied from a probed platform notification.
 */
package jp.co.milarix.jssharelib.v6.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.IOException;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.v6.service.IShareService;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.net.jsshare.LocalSynchronizer;
import jp.co.milarix.jssharelib.v6.net.jsshare.MediaUploader;
import jp.co.milarix.jssharelib.v6.provider.JsPhotoV5Provider;
import jp.co.milarix.jssharelib.v6.util.IOUtil;
import jp.co.milarix.jssharelib.v6.util.StopWatch;

/**
 * メディア共有作業を行います。
 *
 */
public class MediaShareService extends PriorableIntentService {
    /**
     * Used as the log tag and as the tag of the wake and Wi-Fi locks.
     */
    private static final String tag = MediaShareService.class.getSimpleName();
    /** プレフィクス */
    protected static final String PREFIX = MediaShareService.class.getName() + ".";
    /** アップデートを確認します。 */
    protected static final String ACTION_CONFIRM_UPDATE = PREFIX
            + "ACTION_CONFIRM_UPDATE";
    /** アルバムをアップロードします。 */
    protected static final String ACTION_UPLOAD_MEDIA = PREFIX
            + "ACTION_UPLOAD_MEDIA";
    /** この処理をキャンセルします。 */
    protected static final String ACTION_CANCEL_UPLOAD_MEDIA = PREFIX
            + "ACTION_CANCEL_UPLOAD_MEDIA";
    /** 自動処理 */
    protected static final String CATEGORY_AUTO_PROCESS = PREFIX
            + "CATEGORY_AUTO_PROCESS";

    /** アップロード通知ID。 */
    private static final int NOTIFICATION_UPLOADING = 11;
    /** ダウンロード通知ID */
    private static final int NOTIFICATION_DOWNLOADING = 12;
    /** 完了通知ID */
    private static final int NOTIFICATION_COMPLETE = 13;
    /** メディアアップロードのインスタンス */
    private MediaUploader mCurrentMediaUploader = null;
    /** ローカル同期のインスタンス */
    private LocalSynchronizer mCurrentLocalSynchronizer = null;
    /** 同期中にアップデート確認の要求があったか */
    private boolean mConfirmUpdateQueue = false;
    /**
     * Interface of the bound external share service. It stays null until onServiceConnected runs
     * and becomes null again on disconnect, so code that reads it must accept null.
     */
    private IShareService mShareService = null;
    /**
     * True only when bindService accepted the request, so that onDestroy unbinds exactly once and
     * only after a successful bind.
     */
    private boolean mShareServiceBound = false;
    private ServiceConnection mShareServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the proxy is dropped here; the binding itself stays, so the system may
            // reconnect and call onServiceConnected again.
            mShareService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the AIDL proxy so that its methods can be called as
            // IShareService calls.
            mShareService=IShareService.Stub.asInterface(service);
        }
    };
    public MediaShareService()
    {
        super(MediaShareService.class.getSimpleName(), 10);
    }

    /**
     * Binds once per service instance, so every intent handled afterwards shares the same
     * connection.
     */
    public void onCreate() {
        super.onCreate();
        // The target is named by explicit package and class in another app, not by an implicit
        // action.
        Intent intent=new Intent()
                .setClassName("jp.co.milarix.jsphoto",
                        "jp.quaretix.android.milarix.jsphoto.v6.service.ShareService");
        // BIND_AUTO_CREATE starts the target service if it is not running. The connection arrives
        // later, asynchronously.
        mShareServiceBound = bindService(intent, mShareServiceConnection,
                BIND_AUTO_CREATE);
    }

    public void onDestroy() {
        super.onDestroy();
        // Unbinding is done whenever the bind request succeeded, even if no connection has been
        // delivered yet or a disconnect cleared the field.
        if (mShareServiceBound)
        {
            mShareServiceBound = false;
            unbindService(mShareServiceConnection);
        }
    }
    @Override
    public void onStart(Intent intent, int startId) {
        // A cancel request is handled here and never reaches super.onStart, so it is not queued
        // behind the upload it is meant to stop.
        if (intent != null && ACTION_CANCEL_UPLOAD_MEDIA.equals(intent.getAction())) {
            // Reads the field once into a local, so the null check and the calls use the same
            // uploader even if the worker clears the field in between.
            MediaUploader transfer = mCurrentMediaUploader;
            if (transfer != null) {
                // The uploader is only asked to cancel; the upload loop in the worker thread ends
                // it. Meanwhile the canceling notice replaces the progress notice under the same
                // id.
                transfer.requestCancel();
                notifyUploadCanceling();
                // Removing the notice is handed to postTask rather than done here, so it happens
                // after the canceling notice has been posted.
                postTask(new Runnable() {
                    @Override
                    public void run() {
                        removeUploadNotification();
                    }
                });
            }
        }
        else {
            // Every action other than cancel, including the dummy action of the completion and
            // download notices, goes to the base class.
            super.onStart(intent, startId);
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// START_STICKY lets the system restart the service after killing it, which is why onStart
    	// guards against a null intent.
    	super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(tag, String.format("service started. %s", intent));
        StopWatch sw = StopWatch.start();
        try {
            // The handler calls at most one of the two do methods. Unknown actions, such as the
            // notices' dummy action, are only logged.
            String action = intent.getAction();
            if (ACTION_CONFIRM_UPDATE.equals(action)) {
                doConfirmUpdate(intent);
            } else if (ACTION_UPLOAD_MEDIA.equals(action)) {
                doUploadMedia(intent);
            } else {                
                Log.w(tag, String.format("unknown action[%s]. %s", action, intent));
            }
        } catch (Exception e) {
            // Any exception from either path is logged instead of propagated, and the finally logs
            // the elapsed time whether the work succeeded or not.
            Log.e(tag, "failed to process share service.", e);
        } finally {
            Log.i(tag, String.format("service finished in %dmsec.", sw.elapsed()));
        }
    }

    @SuppressLint("Wakelock")
    protected void doConfirmUpdate(Intent intent) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off. The lock is acquired
        // before the try, so the outer finally releases it only once it is held.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.acquire();

        boolean result = false;
        try {
            // A full Wi-Fi lock keeps the radio active for the sync. It is released in the inner
            // finally, before the wake lock.
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, tag);
            wifiLock.acquire();
            try {
                // Every early return after this point still runs the finally below, which
                // broadcasts the result as false.
                if (!IOUtil.isNetworkConnected(getApplicationContext(), 30, null)) {
                    return;
                }
                if (!isShareAvailable(getApplicationContext())){
                    return;
                }
                try {
                    // A non-null field means a sync is already in progress. In that case the
                    // request is only remembered in mConfirmUpdateQueue and this call returns.
                    LocalSynchronizer localSynchronizer = mCurrentLocalSynchronizer;
                    if (localSynchronizer != null) {
                        mConfirmUpdateQueue = true;
                        return;
                    }
                    // Passes whatever mShareService holds at this moment. That is null until the
                    // binding from onCreate has connected.
                    localSynchronizer = new LocalSynchronizer(this, mShareService,
                            new LocalSynchronizer.EventInterface() {
                        @Override
                        public void onNotifyDownloading() {
                            notifyDownloading();
                        }
                    });
                    // Publishing the synchronizer lets a later request see that a sync is running.
                    // The finally clears it again.
                    mCurrentLocalSynchronizer = localSynchronizer;
                    try {
                        if (JsShareLib.confirmCertifyService(getApplicationContext())) {
                            localSynchronizer.localSync();
                            // A request that was deferred while localSync ran is replayed here by
                            // starting a new confirm-update, after this sync has finished.
                            if (mConfirmUpdateQueue) {
                                mConfirmUpdateQueue = false;
                                JsShareLib.startConfirmUpdate(getApplicationContext(), null);
                            }
                            // The result is true only when certification passed and localSync
                            // returned without an IOException.
                            result = true;
                        }
                    } catch (IOException e) {
                        Log.e(tag, "failed to local synchronize.", e);
                    }
                } finally {
                    mCurrentLocalSynchronizer = null;
                    // The download notice, if onNotifyDownloading posted one, is removed on every
                    // path through this try, including the early return.
                    removeDownloadNotification();
                }
            } finally {
                // Every call that got past the lock acquisition broadcasts a RESULT_CONFIRM_UPDATE
                // carrying a boolean extra, whatever the outcome.
                Intent i = new Intent("jp.co.milarix.jssharelib.v6.action.RESULT_CONFIRM_UPDATE");
                i.putExtra("jp.co.milarix.jssharelib.v6.extra.RESULT", result);
                sendBroadcast(i);
                wifiLock.release();
            }
        } finally {
            wakeLock.release();
        }

    }

    @SuppressLint("Wakelock")
    protected boolean doUploadMedia(Intent intent) {
        boolean result = false;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.acquire();

        try {
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, tag);
            wifiLock.acquire();
            try {
                try {
                    // ネットワークの状態を確認。
                    if (!IOUtil.isNetworkConnected(getApplicationContext(), 30, null)) {
                        return false;
                    }
                    // Only one upload runs at a time, and a second request is dropped, not queued.
                    // The finally below still runs and removes the upload notice.
                    if (mCurrentMediaUploader != null) {
                        return false;
                    }
                    if (!isShareAvailable(getApplicationContext())){                    
                        return false;
                    }
                    MediaUploader mediaUploader = new MediaUploader(this,
                            new MediaUploader.EventInterface() {
                        // This flag belongs to this uploader only. The first progress callback
                        // posts a fresh notice; later ones edit it in place. For example,
                        // callbacks (0,5) then (1,5) post the notice and then renew it to show 1
                        // of 5.
                        private boolean mUploadNotified = false;
                        @Override
                        public void onNotifyUploading(int finishCount, int itemCount) {
                            if (!mUploadNotified) {
                                mUploadNotified = true;
                                MediaShareService.this.notifyUploading(finishCount, itemCount);
                            } else {
                                // renewUploading does nothing once a cancel has cleared
                                // mNotificationUpload, so late progress does not overwrite the
                                // canceling notice.
                                renewUploading(finishCount, itemCount);
                            }
                        }
                        @Override
                        public void onCancelUploading(Long albumId) {
                            // A cancel broadcasts only the album id and posts no completion
                            // notice.
                            notifyUploadResult(albumId);
                        }
                        @Override
                        public void onCompleteUploading(Long albumId, int success, int failure) {
                            // The completion notice uses its own id, so removeUploadNotification
                            // in the finally below does not take it down.
                            notifyComplete(
                                    R.string.jssl__notification_ticker_share_complete_uploading,
                                    R.string.jssl__notification_title_share_complete_uploading,
                                    R.string.jssl__notification_text_share_complete_uploading,
                                    success, failure);
                            notifyUploadResult(albumId);
                        }
                        private void notifyUploadResult(Long albumId){
                            // The extra carries the album id as a Long, not a boolean, unlike the
                            // confirm-update result.
                            final Intent i = new Intent("jp.co.milarix.jssharelib.v6.action.RESULT_UPDATE_MEDIA");
                            i.putExtra("jp.co.milarix.jssharelib.v6.extra.RESULT", albumId);
                            sendBroadcast(i);
                        }
                    });
                    // onStart reads this field from the main thread to deliver a cancel request to
                    // this uploader.
                    mCurrentMediaUploader = mediaUploader;
                    try {
                        if (JsShareLib.confirmCertifyService(getApplicationContext())) {
                            result = mediaUploader.uploadAlbum();
                        }
                    } catch (IOException e) {
                        Log.e(tag, "failed to upload media.", e);
                    }
                } finally {
                    // The field is cleared before the locks are released, so a later upload
                    // request is no longer refused by the busy check.
                    mCurrentMediaUploader = null;
                    removeUploadNotification();
                }
            } finally {
                wifiLock.release();
            }
        } finally {
            wakeLock.release();
        }
        return result;
    }

    private static boolean isShareAvailable(final Context context) {
        Cursor c = null;
        try {
            // Reads the share_available preference row from the provider.
            Uri uri = JsPhotoV5Provider.getUriFor(context, "share_available");
            c = context.getContentResolver().query(uri, null, null, null, null);
            // Only the first row counts. Boolean.valueOf gives true only for "true", in any letter
            // case. For example, "TRUE" gives true, "yes" gives false, and an empty result gives
            // false through the return below.
            if (c.moveToNext()) {
                return Boolean.valueOf(c.getString(c.getColumnIndex("preferences_value_string")));
            }
        } finally {
            // The cursor is closed even when the query or the column read throws.
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * シェアサービスを起動するインテントを作成します。
     * 
     * @param context コンテキスト
     * @param action アクション
     * @return インテント
     */
    public static Intent createShareServiceIntent(Context context, String action) {
        // The intent is explicit, naming this service class, so the action only chooses the
        // handler inside the service.
        Intent intent = new Intent(context, MediaShareService.class);
        intent.setAction(action);
        return intent;
    }

    private Intent createShareServiceIntent(String action) {
        // Uses the application context, so the PendingIntents built from this intent are not tied
        // to a shorter-lived context.
        return MediaShareService.createShareServiceIntent(getApplicationContext(), action);
    }

    private void notifyUploading(int finishCount, int itemCount) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Tapping the progress notice sends ACTION_CANCEL_UPLOAD_MEDIA, which onStart handles at
        // once.
        PendingIntent i = PendingIntent.getService(getApplicationContext(), 0,
                createShareServiceIntent(ACTION_CANCEL_UPLOAD_MEDIA), 0);
        Notification notification = new Notification();
        notification.icon = R.drawable.jssl__icon;
        notification.tickerText = getString(R.string.jssl__notification_ticker_share_uploading);
        notification.when = System.currentTimeMillis();
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        RemoteViews remoteViews=new RemoteViews(getPackageName(), R.layout.jssl__notification);
        // Fills the cached title and text colors before they are applied to the custom layout.
        extractTextInfo();
        remoteViews.setTextColor(R.id.notify_title, mNotificationTitleColor);
        remoteViews.setTextColor(R.id.notify_text, mNotificationTextColor);
        notification.contentView=remoteViews;
        notification.contentView.setTextViewText(R.id.notify_title,
                        getString(R.string.jssl__notification_title_share_uploading));
        notification.contentView.setTextViewText(
                R.id.notify_text,
                getString(R.string.jssl__notification_text_share_uploading, finishCount, itemCount));
        notification.contentIntent = i;
        // Kept so that renewUploading can edit this same notice instead of building a new one.
        mNotificationUpload = notification;
        // Uses the same id as the canceling notice, so each one replaces the other.
        notificationManager.notify(NOTIFICATION_UPLOADING, notification);
    }

    private void notifyComplete(int ticker, int title, int text, int success, int failure) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.icon = R.drawable.jssl__icon;
        notification.tickerText = getString(ticker);
        notification.when = System.currentTimeMillis();
        // Unlike the progress notice, this one can be dismissed and clears itself when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // The dummy action matches neither action in onHandleIntent, so a tap on this notice only
        // leads to a warning being logged.
        Intent dummy = new Intent(getApplicationContext(), MediaShareService.class);
        dummy.setAction(MediaShareService.PREFIX + "action_dummy");
        PendingIntent i = PendingIntent.getService(getApplicationContext(), 0, dummy, 0);
        notification.contentIntent = i;
        RemoteViews remoteViews=new RemoteViews(getPackageName(), R.layout.jssl__notification);
        extractTextInfo();
        remoteViews.setTextColor(R.id.notify_title, mNotificationTitleColor);
        remoteViews.setTextColor(R.id.notify_text, mNotificationTextColor);
        notification.contentView=remoteViews;

        notification.contentView.setTextViewText(R.id.notify_title,
                getString(title));
        notification.contentView.setTextViewText(
                R.id.notify_text, getString(text, success, failure));
        notificationManager.notify(NOTIFICATION_COMPLETE, notification);
    }
    
    private void renewUploading(int finishCount, int itemCount) {
        // A null value means no progress notice is showing or a cancel is in progress. Either way
        // there is nothing to update.
        Notification notification = mNotificationUpload;
        if (notification == null) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notification.contentView.setTextViewText(R.id.notify_title,
                getString(R.string.jssl__notification_title_share_uploading));
        notification.contentView.setTextViewText(
                R.id.notify_text,
                getString(R.string.jssl__notification_text_share_uploading, finishCount, itemCount));
        notificationManager.notify(NOTIFICATION_UPLOADING, notification);    
    }

    private void notifyUploadCanceling() {
        // Clearing the cached progress notice stops later progress callbacks from replacing this
        // canceling notice.
        mNotificationUpload = null;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The content intent carries no component or action; setLatestEventInfo needs one to build
        // the standard layout.
        PendingIntent i = PendingIntent.getService(getApplicationContext(), 0, new Intent(), 0);
        Notification notification = new Notification();
        notification.icon = R.drawable.jssl__icon;
        notification.tickerText = null;
        notification.when = System.currentTimeMillis();
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.setLatestEventInfo(getApplicationContext(), 
                getString(R.string.jssl__notification_title_canceling_share), 
                getString(R.string.jssl__notification_text_canceling_share), i);
        notificationManager.notify(NOTIFICATION_UPLOADING, notification);
    }

    private void removeUploadNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_UPLOADING);
        // Clearing the cache makes the next upload build a new notice.
        mNotificationUpload = null;
    }

    private void notifyDownloading() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent dummy = new Intent(getApplicationContext(), MediaShareService.class);
        dummy.setAction(MediaShareService.PREFIX + "action_dummy");

        PendingIntent i = PendingIntent.getService(getApplicationContext(), 0, dummy, 0);
        Notification notification = new Notification();
        notification.icon = R.drawable.jssl__icon;
        notification.tickerText = getString(R.string.jssl__notification_ticker_share_downloading);
        notification.when = System.currentTimeMillis();
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        RemoteViews remoteViews=new RemoteViews(getPackageName(), R.layout.jssl__notification);
        extractTextInfo();
        remoteViews.setTextColor(R.id.notify_title, mNotificationTitleColor);
        remoteViews.setTextColor(R.id.notify_text, mNotificationTextColor);
        notification.contentView=remoteViews;

        notification.contentView.setTextViewText(R.id.notify_title,
                getString(R.string.jssl__notification_title_share_downloading));
        notification.contentView.setTextViewText(
                R.id.notify_text, getString(R.string.jssl__notification_text_share_downloading2));
        notification.contentIntent = i;
        // Stored in a field but only cleared elsewhere in the code shown here.
        mNotificationDownload = notification;
        notificationManager.notify(NOTIFICATION_DOWNLOADING, notification);
    }
    
    private void removeDownloadNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_DOWNLOADING);
        mNotificationDownload = null;    
    }
    private Notification mNotificationUpload = null;
    private Notification mNotificationDownload = null;
    /**
     * The probed platform colors, cached across notifications once they have been found or set to
     * the fallback.
     */
    private Integer mNotificationTitleColor=null;
    private Integer mNotificationTextColor=null;
    /**
     * Marker strings. They are placed in a probe notification so that its title and text views can
     * be told apart.
     */
    private final static String mDummyNotificationTitle = "testTitle";
    private final static String mDummyNotificationText = "testText";

    private void extractTextInfo() {
        boolean find = false;
        if ((mNotificationTitleColor != null && mNotificationTextColor == null)) {
            return;
        }
        try {
            // Builds a standard notification, renders its layout into a throwaway LinearLayout and
            // searches it for the marker strings. The colors of the views that hold them are the
            // platform defaults.
            Notification notify = new Notification();
            notify.setLatestEventInfo(getApplicationContext(), mDummyNotificationTitle,
                    mDummyNotificationText, null);

            ViewGroup local;
            LinearLayout group = new LinearLayout(getApplicationContext());

            local = (ViewGroup) notify.contentView.apply(getApplicationContext(), group);
            find = recurseGroup(local);
            // The probe views exist only for this lookup and are discarded.
            local.removeAllViews();
        } catch (Exception e) {
        }

        // The fallback fills only the colors the search did not find. For example, if only the
        // title view matched, the title keeps its probed color and only the text becomes white.
        if (!find) {
            if (mNotificationTitleColor == null) {
                mNotificationTitleColor = getResources().getColor(android.R.color.white);
            }

            if (mNotificationTextColor == null) {
                mNotificationTextColor = getResources().getColor(android.R.color.white);
            }
        }
    }

    /**
     * Searches depth-first in child order. Each color is stored as soon as its marker is seen,
     * even when the method later returns false.
     */
    private boolean recurseGroup(ViewGroup viewGroup) {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            if (viewGroup.getChildAt(i) instanceof TextView) {
                TextView vText = (TextView) viewGroup.getChildAt(i);
                String find = (vText.getText() == null ? null : vText.getText().toString());
                if (mDummyNotificationTitle.equals(find)) {
                    mNotificationTitleColor = vText.getTextColors().getDefaultColor();
                }

                if (mDummyNotificationText.equals(find)) {
                    mNotificationTextColor = vText.getTextColors().getDefaultColor();
                }

                // Stops as soon as both colors are known, so the rest of the tree is not searched.
                if (mNotificationTitleColor != null && mNotificationTextColor != null) {
                    return true;
                }
            } else if (viewGroup.getChildAt(i) instanceof ViewGroup) {
                // A nested group returning true ends the whole search. A false result lets the
                // loop move on to the next sibling.
                boolean find = recurseGroup((ViewGroup) viewGroup.getChildAt(i));
                if (find) {
                    return true;
                }
            }
        }
        return false;
    }
}
