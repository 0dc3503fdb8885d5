/*
 * Builds intents for the media share service's update-check, upload and cancel-upload actions,
 * then either starts the service at once or registers repeating wake-up alarms that fire it later.
 * Scheduled intents carry the auto-process category and immediate ones do not. Each alarm is keyed
 * by a fixed request code, so scheduling the same action again replaces the earlier alarm instead
 * of adding another. The nested receiver re-registers both alarms after boot or package
 * replacement, and starts an upload when the share-request broadcast arrives.
 */
package jp.co.milarix.jssharelib.v6.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;

/**
 * メディア共有サービスの起動・定期実行・キャンセルを管理する。<br/>
 */
public class MediaShareManager {
    /**
     * To reach the same alarm, scheduling and cancelling must use the same request code and an
     * intent with the same action and category.
     */
    protected static final int REQUEST_CONFIRM_UPDATE = 11;
    protected static final int REQUEST_UPLOAD_MEDIA = 12;
    protected static final int REQUEST_DOWNLOAD_MEDIA = 13;
    
    /**
     * Only the static methods are meant to be used, so instances are never created.
     */
    private MediaShareManager() {
    }
    
    private static final String tag = MediaShareManager.class.getSimpleName();

    /**
     * The first run comes one interval from now and then repeats every interval, so a 12-hour
     * interval set at 09:00 first fires at 21:00. FLAG_CANCEL_CURRENT discards any matching
     * pending intent so that new extras take effect.
     */
    public static void scheduleConfirmUpdate(Context context, long interval, Bundle option) {
        Intent intent = MediaShareService.createShareServiceIntent(context, MediaShareService.ACTION_CONFIRM_UPDATE);
        intent.addCategory(MediaShareService.CATEGORY_AUTO_PROCESS);
        if (option != null) {
            intent.putExtras(option);
        }
        long start = System.currentTimeMillis() + interval;
        PendingIntent pendingIntent = PendingIntent.getService(
                context, REQUEST_CONFIRM_UPDATE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, start, interval, pendingIntent);
    }

    /**
     * Rebuilds the scheduled intent without extras, since extras play no part in intent matching,
     * and removes its alarm.
     */
    public static void cancelConfirmUpdate(Context context) {
        Intent intent = MediaShareService.createShareServiceIntent(context, MediaShareService.ACTION_CONFIRM_UPDATE);
        intent.addCategory(MediaShareService.CATEGORY_AUTO_PROCESS);
        PendingIntent pendingIntent = PendingIntent.getService(
                context, REQUEST_CONFIRM_UPDATE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Starts the service right away without the auto-process category, and a null option sends no
     * extras.
     */
    public static void startConfirmUpdate(Context context, Bundle option) {
        Intent intent = MediaShareService.createShareServiceIntent(context, MediaShareService.ACTION_CONFIRM_UPDATE);
        if (option != null) {
            intent.putExtras(option);
        }
        context.startService(intent);
    }

    /**
     * Works like scheduleConfirmUpdate but with its own request code, so the upload and
     * update-check alarms exist side by side.
     */
    public static void scheduleUploadMedia(Context context, long interval, Bundle option) {
        Intent intent = MediaShareService.createShareServiceIntent(context, MediaShareService.ACTION_UPLOAD_MEDIA);
        intent.addCategory(MediaShareService.CATEGORY_AUTO_PROCESS);
        if (option != null) {
            intent.putExtras(option);
        }
        long start = System.currentTimeMillis() + interval;
        PendingIntent pendingIntent = PendingIntent.getService(
                context, REQUEST_UPLOAD_MEDIA, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, start, interval, pendingIntent);
    }

    public static void startUploadMedia(Context context, Bundle option) {
        Intent intent = MediaShareService.createShareServiceIntent(context, MediaShareService.ACTION_UPLOAD_MEDIA);
        if (option != null) {
            intent.putExtras(option);
        }
        context.startService(intent);
    }

    /**
     * Sets both the delay before the first upload after boot and the upload repeat interval.
     */
    private static final int RESCHEDULE_MINUTES = 10;

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BOOT_COMPLETED.equals(action) ||
                    Intent.ACTION_PACKAGE_REPLACED.equals(action)){
                Log.i(tag, String.format("BroadcastReceiver. %s", action));
                // The scheduling work runs on its own thread, outside the receiver callback.
                new Thread() {

                    @Override
                    public void run() {
                        //起動完了・パッケージ更新時に更新確認と端末内画像登録の定期実行を開始
                        scheduleConfirmUpdate(context, 12 * AlarmManager.INTERVAL_HOUR, null);
                        
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.MINUTE, RESCHEDULE_MINUTES);
                        // The delay is the Calendar time ten minutes ahead minus now, about 600000
                        // ms, and it serves as both the first delay and the repeat period.
                        scheduleUploadMedia(context, cal.getTimeInMillis() - System.currentTimeMillis(), null);
                    }
                    
                }.start();
            } else if ("jp.co.milarix.jscloudia.intent.action.REQUEST_SHARE".equals(action)) {
                Log.i(tag, String.format("BroadcastReceiver. %s", action));
                // The broadcast's extras are passed through unchanged as the upload options.
                startUploadMedia(context, intent.getExtras());
            }
        }
    }

    /**
     * Sends the service a cancel-upload action and does not touch alarms, so the repeating upload
     * alarm stays registered.
     */
    public static void cancelUploadMedia(Context context, Bundle option) {
        Intent intent = MediaShareService.createShareServiceIntent(context, MediaShareService.ACTION_CANCEL_UPLOAD_MEDIA);
        if (option != null) {
            intent.putExtras(option);
        }
        context.startService(intent);
    }
}
