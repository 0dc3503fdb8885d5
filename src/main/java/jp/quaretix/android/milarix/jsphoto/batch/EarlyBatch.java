/*
 * Alarm-driven service that collects image-recognition results once each morning and passes the
 * recognised album IDs to ReminderService. setNextAlarm schedules one wake-up between 8:00 and
 * 9:00 and does nothing while a matching PendingIntent already exists. On start,
 * ImageRecognizer.receiveResult is called. On success, remind registers a one-shot receiver for
 * the completion broadcast and starts ReminderService. Either that broadcast or a failed result
 * leads to finalizeBatch, which cancels the fired PendingIntent, schedules the next morning and
 * stops the service.
 */
package jp.quaretix.android.milarix.jsphoto.batch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.format.Time;

import java.util.Calendar;
import java.util.Random;

import jp.co.milarix.jsphoto.imagerecognition.ImageRecognizer;
import jp.quaretix.android.milarix.jsphoto.v6.entity.Album;
import jp.quaretix.android.milarix.jsphoto.v6.service.ReminderService;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

/**
 * 
 * 画像解析結果を受信し、その結果をリマインドとして設定する。
 * 
 */
public class EarlyBatch extends Service{
    private static final String TAG = EarlyBatch.class.getSimpleName();
    
    /**
     * バッチ起動時刻のブレ幅(ミリ秒)を示す。
     */
    private static final long WAKEUP_FRACTUATION = 1 * 60 * 60 * 1000;
    
    private ImageRecognizer imageRecognizer;
    
    public EarlyBatch() {
        imageRecognizer = new ImageRecognizer(this);
    }
    
    /**
     * 次の叩き起こし処理を設定する。
     * すでに設定済みの場合、何もしない。
     * @param context コンテキスト
     */
    public static void setNextAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a non-null result
        // means one from an earlier call has not been cancelled yet, and no new alarm is set.
        PendingIntent operation = getForNoCreateIntent(context);
        
        if (operation != null) {
            // すでに設定済み
            log("設定済みのバッチが存在するので、新たにセットしない");
            return;
        } else {
            //予約を設定
            operation = getForAlarmIntent(context);
            // Removes any alarm already registered with this PendingIntent before the new time is
            // set.
            am.cancel(operation);

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 8);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Once 8:00 today has passed, the target moves to 8:00 tomorrow; a call at 9:15, for
            // example, schedules the next day.
            if (Calendar.getInstance().after(cal)) {
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
            
            // nextFloat is in [0, 1), so the offset stays below one hour; 0.5 gives 1,800,000 ms
            // and a wake-up at 8:30.
            long fractal = (long) (new Random().nextFloat() * WAKEUP_FRACTUATION);
            long nextTime = cal.getTimeInMillis() + fractal;
            
            // RTC_WAKEUP counts in wall-clock time and wakes the device to deliver the intent.
            am.set(AlarmManager.RTC_WAKEUP, nextTime, operation);
            
            Time time = new Time();
            time.set(nextTime);
            log(String.format("Next early batch time %s", time.format3339(false)));
        }
    }
    

    private static Intent getEarlyIntent(Context context) {
        Intent i = new Intent(context, EarlyBatch.class);
        i.setAction("jp.quaretix.android.milarix.jsphoto.batch.earlybatch");
        return i;
    }
    
    /**
     * アラーム用のPendingIntentを返す。
     * 存在しない場合は作成する。
     */
    private static PendingIntent getForAlarmIntent(Context context) {
        // Flag 0 creates the PendingIntent if it is absent. The request code and intent must match
        // getForNoCreateIntent, or the existence check in setNextAlarm would never find it.
        return PendingIntent.getService(context, 1, getEarlyIntent(context), 0);
    }

    /**
     * 設定済みのPendingIntentを返す。
     * 存在しない場合はnullを返す。
     */
    private static PendingIntent getForNoCreateIntent(Context context) {
        return PendingIntent.getService(context, 1, getEarlyIntent(context), PendingIntent.FLAG_NO_CREATE);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        recieveImageRecognitionResult();
        
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * 画像解析結果の受信とリマインダーの設定を行う。
     */
    private void recieveImageRecognitionResult() {
        log("画像解析結果を受信する");
        imageRecognizer.receiveResult()
            .done(new DoneCallback<Album[]>() {
                @Override
                public void onDone(Album[] result) {
                    log("画像解析結果を受信が完了");
                    // The completion chain continues only here; each album in the result is turned
                    // into an ID for the reminder.
                    remind(result);
                }
            })
            .fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    // After a failure no reminder is requested, but the next alarm is still
                    // scheduled.
                    finalizeBatch();
                }
            });
    }

    /**
     * 渡された解析済みのアルバムを対象に画像解析リマインドの設定を行う
     */
    private void remind(final Album[] albums) {
        log("画像解析リマインドの設定を行う");
        // リマインダーIntentの通知を回収。回収を完了として後処理を行う。
        registerReceiver(new BroadcastReceiver() {
            // Unregistering inside onReceive makes the receiver one-shot. It is registered before
            // startService, so the broadcast cannot arrive before anyone is listening.
            @Override
            public void onReceive(Context context, Intent intent) {
                log("画像解析リマインドの設定が完了");
                unregisterReceiver(this);
                finalizeBatch();
            }
        }, new IntentFilter("jp.co.milarix.jsphoto.remind.set_completed"));
        
        // リマインダーの設定を行うサービスを開始
        // リマインドの設定が完了すれば通知で教えてくれる。
        Intent reminder = new Intent(this, ReminderService.class);
        reminder.setAction("jp.co.milarix.jsphoto.REMINDESERVICE_IMAGERECOGNITION_NOTIFY");
        // Copies each album's id, in the same order, into a long array for the "albums" extra; an
        // empty result sends an empty array.
        long[] albumIDs = new long[albums.length];
        int i = 0;
        for (Album album : albums) {
            albumIDs[i] = album.id;
            i++;
        }
        reminder.putExtra("albums", albumIDs);
        startService(reminder);
    }
    
    /**
     * バッチ完了処理を行う。<br/>
     * 動いたバッチの予約を消し、次の予約を設定する。<br/>
     */
    private void finalizeBatch() {
        log("早朝バッチ完了処理を行う");
        // 動いたバッチからの予約は消す
        getForAlarmIntent(this).cancel();
        
        // The PendingIntent is cancelled first so that setNextAlarm's FLAG_NO_CREATE lookup
        // returns null and a new alarm is actually set.
        setNextAlarm(this);
        // The work is done, so the service ends itself, as NightlyBatch does.
        stopSelf();
    }
    
    private static void log(String text) {
    }
}
