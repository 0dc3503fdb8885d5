/*
 * Alarm-driven service that runs a nightly chain: file synchronization, image recognition for new
 * albums and then for older ones, then reminder setup, and finally scheduling of the next night.
 * Each step starts the next one from a callback: the service connection, a receiver for the sync
 * completion broadcast, jdeferred always callbacks, and a receiver for the reminder completion
 * broadcast. mSynchronizeManager is shared by the binding callbacks and synchronizeFiles, which
 * runs twice per start: once to bind and once, from onServiceConnected, to execute. finalizeBatch
 * cancels the fired PendingIntent, schedules the next alarm and stops the service, and onDestroy
 * then unbinds from the sync manager.
 */
package jp.quaretix.android.milarix.jsphoto.batch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.format.Time;

import java.util.Calendar;
import java.util.Random;

import jp.co.milarix.jsphoto.imagerecognition.ImageRecognizer;
import jp.co.milarix.jsphoto.imagerecognition.dto.PostResultDto;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.service.ReminderService;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.ISynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

/**
 * 以下の順にバッチが動く。<br/>
 * (1) ファイルの同期処理。
 * (2) 画像解析処理。新しく作成されたアルバム、以前に作成されたアルバムの順に画像解析を行う 
 * (3) リマインダー処理。リマインドの設定を行う 
 *
 */
public class NightlyBatch extends Service{
    private static final String TAG = NightlyBatch.class.getSimpleName();
    
    /**
     * バッチ起動時刻のブレ幅(ミリ秒)を示す。
     */
    private static final long WAKEUP_FRACTUATION = 4 * 60 * 60 * 1000;
    
    /**
     * Null until the bind completes and again after a disconnect; synchronizeFiles and onDestroy
     * both branch on it.
     */
    private ISynchronizeManager mSynchronizeManager;

    /**
     * True while a bind made in synchronizeFiles is held, whether or not the service has connected.
     */
    private boolean mSyncServiceBound;
    
    private ServiceConnection mSyncServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSynchronizeManager = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is wrapped as ISynchronizeManager before synchronizeFiles is entered
            // again, so this time that method takes its execute branch.
            mSynchronizeManager = ISynchronizeManager.Stub.asInterface(service);
            synchronizeFiles();
        }
    };
    
    private ImageRecognizer imageRecognizer;
    
    public NightlyBatch() {
        // ImageRecognizer is given this service as its context and is shared by both recognition
        // passes.
        imageRecognizer = new ImageRecognizer(this);
    }
    
    /**
     * 次の叩き起こし処理を設定する。
     * すでに設定済みの場合、何もしない。
     * @param context コンテキスト
     */
    public static void setNextAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        
        PendingIntent operation = getForNoCreateIntent(context);
        
        if (operation != null) {
            // すでに設定済み
            log("設定済みのバッチが存在するので、新たにセットしない");
            return;
        } else {
            // 予約を設定
            operation = getForAlarmIntent(context);
            am.cancel(operation);

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Any time after today's 0:00 moves the target to the next midnight; a call at 23:10,
            // for example, schedules 0:00 the following day.
            if (Calendar.getInstance().after(cal)) {
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
            
            // The offset stays below four hours; nextFloat 0.25 gives 3,600,000 ms and a wake-up
            // at 1:00.
            long fractal = (long) (new Random().nextFloat() * WAKEUP_FRACTUATION);
            long nextTime = cal.getTimeInMillis() + fractal;
            
            am.set(AlarmManager.RTC_WAKEUP, nextTime, operation);
            
            Time time = new Time();
            time.set(nextTime);
            log(String.format("Next nightly batch time %s", time.format3339(false)));
        }
    }
    

    private static Intent getNightlyIntent(Context context) {
        Intent i = new Intent(context, NightlyBatch.class);
        i.setAction("jp.quaretix.android.milarix.jsphoto.batch.nightlybatch");
        return i;
    }
    
    /**
     * アラーム用のPendingIntentを返す。
     * 存在しない場合は作成する。
     */
    private static PendingIntent getForAlarmIntent(Context context) {
        // Request code 0 and the nightly action identify this batch's PendingIntent, and
        // getForNoCreateIntent must use the same values for its lookup to find it.
        return PendingIntent.getService(context, 0, getNightlyIntent(context), 0);
    }

    /**
     * 設定済みのPendingIntentを返す。
     * 存在しない場合はnullを返す。
     */
    private static PendingIntent getForNoCreateIntent(Context context) {
        return PendingIntent.getService(context, 0, getNightlyIntent(context), PendingIntent.FLAG_NO_CREATE);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds whenever the bind is held, also if the connection never completed or was lost.
        if (mSyncServiceBound) {
            mSyncServiceBound = false;
            unbindService(mSyncServiceConnection);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // The whole chain starts here. This only binds on the first call, so execution continues
        // in onServiceConnected.
        synchronizeFiles();
        
        return super.onStartCommand(intent, flags, startId);
    }


    private void synchronizeFiles() {
        // Without a binder this pass only binds; the receiver and the sync request happen on the
        // second pass.
        if (mSynchronizeManager == null) {
            // サービスが未接続
            mSyncServiceBound = bindService(
                    new Intent(this, SynchronizeManager.class),
                    mSyncServiceConnection,
                    Service.BIND_AUTO_CREATE);
            // 接続できた時点でさらに処理が行われる
        } else {
            // 同期完了の通知を受け取って次のタスクを始める
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // The filter already limits delivery to this action; the check is repeated
                    // before unregistering and moving on.
                    if (action.equals(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED)) {
                        log("メディアファイルの同期が完了");
                        // Unregistering first stops a later completion broadcast from starting
                        // recognition again.
                        unregisterReceiver(this);
                        // 画像解析
                        recognizeImageForNewAlbums();
                    }
                }
            }, new IntentFilter(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED));
            
            // Requests these six sync types with false as the first argument. If the remote call
            // throws, only the error is logged, and the receiver above stays registered waiting
            // for the completion broadcast.
            try {
                // 同期
                mSynchronizeManager.execute(false, new SynchronizeType[]{
                        SynchronizeType.LOCAL,
                        SynchronizeType.GOOGLE_CALENDAR,
                        SynchronizeType.PICASAALBUM,
                        SynchronizeType.FACEBOOKALBUM,
                        SynchronizeType.SHARE,
                        SynchronizeType.SLIDESHOW});
                // Logged once the request has been handed over; the sync itself completes
                // asynchronously and is reported by broadcast.
                log("メディアファイルの同期を開始");
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * 新しく作成されたアルバムに対して画像解析を行う。
     */
    private void recognizeImageForNewAlbums() {
        Calendar cal = Calendar.getInstance();
        // 今日の0:00を指定。
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The cutoff built above is passed to recognizeNewAlbums as epoch milliseconds; the
        // callback ignores the result and the rejection cause and starts the older-album pass.
        imageRecognizer.recognizeNewAlbums(cal.getTimeInMillis())
            .always(new AlwaysCallback<PostResultDto[], Throwable>() {
                @Override
                public void onAlways(
                        Promise.State state,
                        PostResultDto[] resolved,
                        Throwable rejected) {
                    log("新しく作成されたアルバムの画像解析が完了");
                    // 画像解析が無事に終わろうが終了しなかろうが次へ
                    recognizeImageForOldAlbums();
                }
            });
        
        // Runs right after the callback is registered; recognition is still in progress at this
        // point.
        log("新しく作成されたアルバムを対象に画像解析を行う");
        
    }

    /**
     * 以前に作成されたアルバムに対して画像解析を行う。
     */
    private void recognizeImageForOldAlbums() {
        Calendar cal = Calendar.getInstance();
        // 今日の0:00を指定。
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // The same cutoff is computed afresh for the older-album pass; when it settles, reminder
        // setup begins.
        imageRecognizer.recognizeOldAlbums(cal.getTimeInMillis())
            .always(new AlwaysCallback<PostResultDto[], Throwable>() {
                @Override
                public void onAlways(
                        Promise.State state,
                        PostResultDto[] resolved,
                        Throwable rejected) {
                    log("以前に作成されたアルバムの画像解析が完了");
                    // 画像解析が無事に終わろうが終了しなかろうが次へ
                    setReminder();
                }
            });
    
        log("以前に作成されたアルバムを対象に画像解析を行う");
    }

    /**
     * リマインドを設定を行う。
     */
    private void setReminder() {
        // リマインダーIntentの通知を回収。回収を完了として後処理を行う。
        registerReceiver(new BroadcastReceiver() {
            // Registered before startService so the completion broadcast cannot be missed; it
            // unregisters itself when the first broadcast arrives, then finishes the batch.
            @Override
            public void onReceive(Context context, Intent intent) {
                log("リマインド設定が完了");
                unregisterReceiver(this);
                finalizeBatch();
            }
        }, new IntentFilter("jp.co.milarix.jsphoto.remind.set_completed"));
        
        // リマインダーの設定を行うサービスを開始
        // リマインドの設定が完了すれば通知で教えてくれる。
        Intent reminder = new Intent(this, ReminderService.class);
        // Unlike EarlyBatch, this intent carries no action and no album IDs.
        startService(reminder);
        log("リマインド設定を行う");
    }
    
    /**
     * バッチ完了処理を行う。<br/>
     * 動いたバッチの予約を消し、次の予約を設定する。<br/>
     * 自ServiceのstopSelf()も呼ぶ。
     */
    private void finalizeBatch() {
        log("夜間バッチ完了処理を行う");
        // 動いたバッチからの予約は消す
        getForAlarmIntent(this).cancel();
        
        // Cancelling the PendingIntent first lets setNextAlarm's FLAG_NO_CREATE lookup return
        // null, so a fresh alarm is set. stopSelf then ends the service, which triggers onDestroy
        // and its unbind.
        setNextAlarm(this);
        stopSelf();
    }
    
    private static void log(String text) {
    }
}
