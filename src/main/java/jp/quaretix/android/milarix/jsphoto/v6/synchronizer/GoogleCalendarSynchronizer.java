/*
 * Pulls the chosen account's Google Calendar events through the read-only Calendar API and copies
 * them into the app's own calendar content provider, reporting progress, completion, cancellation
 * and failure by broadcast. execute checks that calendar sync is enabled, then doInBackground
 * pages through the calendar list, deletes local calendars no longer listed, and queues one event
 * query per calendar into a single batch request. Each QueryEventsCallback writes its calendar's
 * events and sync time in one provider batch and removes its CalendarInfo from the shared
 * mCalendarList; whichever callback empties that list sends the completion broadcast. cancel sets
 * mCancel, which later steps check.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.util.SparseArray;
import android.util.TimingLogger;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.batch.BatchCallback;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.entity.GoogleCalendarEventCompat;
import jp.quaretix.android.milarix.jsphoto.v6.provider.GoogleCalendarProvider;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

/* package */class GoogleCalendarSynchronizer extends ContextWrapper implements ISynchronizer {
        /**
         * logging tag
         */
        private static final String TAG = "JSPhoto";

        /** HTTPトランスポート */
        private final HttpTransport transport = AndroidHttp.newCompatibleTransport();

        /** JSONファクトリ */
        private final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

        /** アプリケーション名 */
        private static final String APPLICATION_NAME = "APPP/1.0";

        /**
         * 同期すべきカレンダーのリスト
         */
        private final ArrayList<CalendarInfo> mCalendarList = new ArrayList<CalendarInfo>();

        /**
         * google api client
         */
        private Calendar mClient;

        /**
         * 同期がキャンセルされたかのフラグ
         */
        private boolean mCancel;

        /** フィールド：カレンダーリスト */
        private static final String CALENDAR_LIST_FEED_FIELDS = "items(id, summary, hidden, selected), nextPageToken";

        /**
         * Records elapsed time between named steps across doInBackground, vacuum and the
         * callbacks; dumpToLog is called from the callback that finishes the last calendar, and
         * TimingLogger prints only when the tag is loggable at verbose level.
         */
        private final TimingLogger mLogger = new TimingLogger(TAG, "sync Google-Calendar");

        /**
         * Wraps the given context so broadcasts, provider queries, strings and system services all
         * go through it; no work starts until execute is called.
         */
        public GoogleCalendarSynchronizer(Context base) {
            super(base);
        }

        /**
         * Reports the flag set by cancel; doInBackground, vacuum and each onSuccess read it to
         * stop before sending requests or writing.
         */
        @Override
        public boolean isCancelled() {
            return mCancel;
        }

        /**
         * Runs the whole synchronization on the calling thread, because doInBackground is called
         * directly and the batch callbacks run inside its batch execute call. Both early exits
         * still broadcast the completed action so receivers treat this task as finished.
         */
        @Override
        public void execute() {
            // アカウントが選択されているかを確認
            if (!AccountAccessor.isCalendarEnabled(getApplicationContext())) {
                // 同期停止状態
                Intent i = new Intent(SynchronizeIntent.ACTION_GOOLECALENDAR_COMPLETED);
                sendBroadcast(i);
                return;
            }

            // 詳細同期オプションの確認
            if (!JsPhotoApplication.getCalendarSyncStatus(getApplicationContext())) {
                // Switching calendar sync off for the account first means later runs stop at the
                // first check until it is enabled again.
                AccountAccessor.setCalendarEnabled(this, false);
                // 設定が無効になっている
                String[] authorities = {
                        CalendarContract.AUTHORITY
                };
                // The intent opens the system sync settings screen, and the authorities extra
                // narrows it to the platform calendar provider so the user can turn that sync back
                // on.
                Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
                intent.putExtra("authorities", authorities);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setContentText(getText(R.string.notification_googlecalendar_sync_error_message))
                    .setContentTitle(getText(R.string.notification_googlecalendar_sync_error_title))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setTicker(getText(R.string.notification_googlecalendar_sync_error_ticker));
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // A fixed notification id of 1, so a repeated failure replaces the earlier
                // notification instead of adding another.
                nm.notify(1, builder.build());

                // Completion is still broadcast after the notification so receivers treat this
                // task as finished.
                Intent i = new Intent(SynchronizeIntent.ACTION_GOOLECALENDAR_COMPLETED);
                sendBroadcast(i);
                return;
            }

            // カレンダー同期状態の発行
            requestNotifyProgress();

            // バックグランド処理の実行
            doInBackground();
        }

        /**
         * Announces that calendar sync is running; execute calls it before any network work.
         */
        @Override
        public void requestNotifyProgress() {
            // カレンダー同期状態の発行
            Intent i = new Intent(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_PROGRESS);
            // ステータス名の発信
            i.putExtra(JsPhotoIntent.EXTRA_SYNCHRONIZE_PROGRESS, 1);
            sendBroadcast(i);
        }

        /**
         * Always true, since every path past the enabled checks calls the Calendar API.
         */
        @Override
        public boolean isOnlineTask() {
            return true;
        }

        @Override
        public SynchronizeType getType() {
            return SynchronizeType.GOOGLE_CALENDAR;
        }

        /**
         * Only sets the flag and broadcasts; requests already sent in the batch still return, and
         * each pending onSuccess then returns early without writing but still removes its
         * calendar, so a completed broadcast can follow the canceled one.
         */
        @Override
        public void cancel() {
            // キャンセルフラグを立てる
            mCancel = true;
            Log.w(TAG, "|||| SYNCHRONIZE CALENDAR IS CANCELED ||||");

            // ブロードキャストの通知
            Intent i = new Intent(SynchronizeIntent.ACTION_GOOLECALENDAR_CANCELED);
            sendBroadcast(i);
        }

        /**
         * Returns true only when the batch was sent; it returns false on cancellation, an empty
         * calendar list, a failed vacuum or any exception, and every exception path broadcasts a
         * failed action with a code in EXTRA_EXCEPTION.
         */
        protected Boolean doInBackground(Void... params) {
            Context context = getApplicationContext();
            // google calendar

            // アカウント認証
            GoogleAccountCredential credential =
                    GoogleAccountCredential.usingOAuth2(context, Collections.singleton("https://www.googleapis.com/auth/calendar.readonly"));
            // The stored calendar account decides which Google account the OAuth token is
            // requested for, and the credential asks only for the read-only calendar scope.
            String accountName = AccountAccessor.getCalendarAccount(context);
            credential.setSelectedAccountName(accountName);

            // The client's root URL is read from a string resource, overriding the library's
            // default endpoint.
            mClient = new Calendar.Builder(transport, jsonFactory, credential).setApplicationName(APPLICATION_NAME)
                .setRootUrl(getString(R.string.google_calendar_root_url)).build();

            try {
                // A null token fetches the first page; each response's nextPageToken asks for the
                // next, and a null token or null response ends the loop. All pages are gathered
                // before anything local changes, so vacuum sees the full remote list.
                String pageToken = null;
                ArrayList<CalendarListEntry> calendarList = new ArrayList<CalendarListEntry>();
                do {
                    CalendarList response = mClient.calendarList().list()
                        .setPageToken(pageToken)
                        .setFields(CALENDAR_LIST_FEED_FIELDS)
                        .execute();

                    if (response == null) {
                        break;
                    }

                    List<CalendarListEntry> items = response.getItems();
                    if (items != null) {
                        for (CalendarListEntry calendar: items) {
                            calendarList.add(calendar);
                        }
                    }

                    pageToken = response.getNextPageToken();
                }
                while (pageToken != null);
                mLogger.addSplit("got calendar list #" + calendarList.size());

                // 存在しないカレンダーを削除
                if (!vacuum(calendarList)) {
                    // キャンセル
                    return false;
                }

                // カレンダーがなければ何もせずに中止
                if (calendarList.isEmpty()) {
                    // ブロードキャストの通知
                    Intent i = new Intent(SynchronizeIntent.ACTION_GOOLECALENDAR_COMPLETED);
                    // An empty remote list has already gone through vacuum, so every local
                    // calendar of kind 1 was deleted before this completion broadcast.
                    sendBroadcast(i);
                    return false;
                }

                // 既存のカレンダーリストを取得
                String selection =
                        "kind" + "=?";
                String[] selectionArgs = {
                        String.valueOf(1)
                };
                // Loads every local calendar row of kind 1 with all columns, so
                // CalendarInfo.valueOf can read the row id and the stored last update time.
                Cursor c =
                        getContentResolver().query(GoogleCalendarProvider.Calendar.CONTENT_URI,
                                null,
                                selection,
                                selectionArgs,
                                null);
                // Keyed by CalendarInfo.hashCode, which is the String hash of the calendar id, so
                // the loop below finds a local row from a remote id without scanning.
                SparseArray<CalendarInfo> localCalendars = new SparseArray<CalendarInfo>();
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            CalendarInfo localCalendar = CalendarInfo.valueOf(c);
                            localCalendars.append(localCalendar.hashCode(), localCalendar);
                        }
                        while (c.moveToNext());
                    }
                    c.close();
                }
                mLogger.addSplit("got local calendar list #" + localCalendars.size());

                // All per-calendar event queries go into this one batch, sent in a single call by
                // batchRequest.execute below.
                BatchRequest batchRequest = mClient.batch();

                // カレンダーリストの最新情報を取得
                for (CalendarListEntry item: calendarList) {
                    // データベースからカレンダー情報を取得
                    CalendarInfo calendar = localCalendars.get(
                            CalendarInfo.createHashCode(item.getId()),
                            new CalendarInfo(item, accountName));

                    // The pattern uses hh, the 12-hour field, and parsing uses the device's
                    // default time zone; timeMin is a fixed instant early in 1970, and a
                    // ParseException would reach the generic catch below.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");

                    // 最終同期日時から更新された最新の予定を取得する
                    DateTime timeMin = new DateTime(sdf.parse("1970/01/01 01:01:00"));
                    // デフォルトタイムゾーンを取得
                    Time defaultTime = new Time();
                    // timeMax is the end of the current calendar day ten years ahead in the
                    // device's time zone: the year moves forward, the clock is set to 23:59:59 and
                    // toMillis(false) converts it, so the window covers nearly all past events and
                    // a decade of future ones.
                    defaultTime.setToNow();
                    defaultTime.year = defaultTime.year + 10;
                    defaultTime.hour = 23;
                    defaultTime.minute = 59;
                    defaultTime.second = 59;

                    DateTime timeMax = new DateTime(defaultTime.toMillis(false));
                    HttpRequest httpRequest;
                    // A calendar found in localCalendars keeps its row id and stored latestUpdated
                    // and takes this branch; one missing got a fresh CalendarInfo without a row id
                    // and takes the first-sync branch. Both expand recurring events into single
                    // instances, use the device time zone id and ask for up to 10000 results
                    // ordered by update time; only this branch adds updatedMin, so only events
                    // changed since the last sync come back, including cancelled ones that
                    // onSuccess turns into deletions.
                    if (calendar.isSynchronizedOnce()) {
                        // 初回同期ではない場合
                        httpRequest =
                                mClient.events().list(calendar.calendarId)
                                    .setSingleEvents(true)
                                    .setTimeMin(timeMin)
                                    .setTimeMax(timeMax)
                                    .setTimeZone(defaultTime.timezone)
                                    .setUpdatedMin(calendar.latestUpdated)
                                    .setMaxResults(10000)
                                    .setOrderBy("updated")
                                    .buildHttpRequest();
                    } else {
                        // 初回同期の場合
                        httpRequest =
                                mClient.events().list(calendar.calendarId)
                                    .setSingleEvents(true)
                                    .setTimeMin(timeMin)
                                    .setTimeMax(timeMax)
                                    .setTimeZone(defaultTime.timezone)
                                    .setMaxResults(10000)
                                    .setOrderBy("updated")
                                    .buildHttpRequest();
                    }
                    // Visibility always comes from the remote entry, so a known calendar picks up
                    // changes to its selected or hidden state on every run.
                    calendar.visibility = CalendarInfo.getVisibility(item);
                    // Every queued calendar is added before the batch runs; each callback removes
                    // its own entry, and the one that empties the list sends the completed
                    // broadcast.
                    mCalendarList.add(calendar);
                    // Each request gets its own callback holding the same CalendarInfo instance
                    // that was just added to mCalendarList.
                    batchRequest.queue(httpRequest, Events.class, GoogleJsonError.class, new QueryEventsCallback(calendar));
                }

                // If cancel was called while requests were being built, nothing is sent and the
                // method falls through to return false with no completed broadcast, leaving the
                // canceled broadcast from cancel as the final signal.
                if (!isCancelled()) {
                    mLogger.addSplit("batch ---------> " + mCalendarList.size() + " items.");
                    // The library runs each request's onSuccess or onFailure before execute
                    // returns, so all database writes and the completion broadcast happen inside
                    // this call.
                    batchRequest.execute();
                    return true;
                }
            } catch (UserRecoverableAuthIOException e) {
                // This catch has to stay before the IOException one, because this exception is a
                // GoogleAuthIOException and so an IOException; code 2 tells receivers the account
                // must be authorized again, and calendar sync is switched off meanwhile.
                Log.e(TAG, e.getMessage(), e);

                // カレンダーの同期を無効
                AccountAccessor.setCalendarEnabled(context, false);
                Intent i = new Intent(SynchronizeIntent.ACTION_GOOLECALENDAR_FAILED);
                // アカウントの再認証が必要
                i.putExtra(SynchronizeIntent.EXTRA_EXCEPTION, 2);
                sendBroadcast(i);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                // Other authentication failures get the same code 2 and also disable calendar
                // sync; any remaining IOException is reported as code 1, a communication error.
                if (e instanceof GoogleAuthIOException) {
                    // アカウント情報が異常
                    AccountAccessor.setCalendarEnabled(context, false);
                    Intent i = new Intent(SynchronizeIntent.ACTION_GOOLECALENDAR_FAILED);
                    i.putExtra(SynchronizeIntent.EXTRA_EXCEPTION, 2);
                    sendBroadcast(i);
                } else {
                    // 通信エラー
                    Intent i = new Intent(SynchronizeIntent.ACTION_GOOLECALENDAR_FAILED);
                    i.putExtra(SynchronizeIntent.EXTRA_EXCEPTION, 1);
                    sendBroadcast(i);
                }
            } catch (Exception e) {
                // Anything else, such as a date ParseException or a runtime error, is reported as
                // code 0.
                Log.e(TAG, e.getMessage(), e);
                // その他の例外
                Intent i = new Intent(SynchronizeIntent.ACTION_GOOLECALENDAR_FAILED);
                i.putExtra(SynchronizeIntent.EXTRA_EXCEPTION, 0);
                sendBroadcast(i);
            }
            // Reached after every exception path and after a cancellation before the batch was
            // sent.
            return false;
        }

        /**
         * Handles one calendar's event query result from the batch; all instances share the
         * enclosing synchronizer's mCalendarList, cancel flag and timing logger.
         */
        class QueryEventsCallback implements BatchCallback<Events, GoogleJsonError>
        {
            private CalendarInfo mCalendar;

            QueryEventsCallback(CalendarInfo calendar) {
                mCalendar = calendar;
            }

            @Override
            public void onSuccess(Events eventFeed, HttpHeaders header) throws IOException {
                mLogger.addSplit("[" + mCalendar.calendarId + "] is loaded.");
                // The outer finally runs on every exit, including the early returns for
                // cancellation or an empty feed and any thrown exception, so this calendar always
                // leaves the pending list and the last one still broadcasts completion.
                try {
                    if (isCancelled()) {
                        // キャンセル
                        return;
                    }

                    if (eventFeed == null) {
                        // なし
                        return;
                    }

                    // 予定の変更をDBに反映
                    List<Event> events = eventFeed.getItems();
                    // A null item list returns before anything is written, so a calendar on its
                    // first sync gets no local row this time and is treated as new again on the
                    // next run.
                    if (events == null) {
                        // 新しい予定はなし
                        mLogger.addSplit("[" + mCalendar.calendarId + "] new events is nothing");
                        return;
                    }
                    mLogger.addSplit("[" + mCalendar.calendarId + "] new " + events.size() + " events." );

                    //予定をソートする
                    Collections.sort(events, GoogleCalendarEventCompat.COMPARATOR);
                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    String calendarId = mCalendar.calendarId;
                    // Starts at 0 and keeps the largest event update time in milliseconds; for
                    // events updated at 1000 and 2500 it ends at 2500, which becomes latestUpdated
                    // and so the next run's updatedMin. Events without an update time do not
                    // count.
                    long maxDateUpdated = 0L;
                    for (Event native_event: events) {
                        DateTime updated = native_event.getUpdated();
                        if (updated != null) {
                            maxDateUpdated = Math.max(maxDateUpdated, updated.getValue());
                        }

                        // 予定のステータスを取得
                        String status = native_event.getStatus();
                        // Cancelled events become deletes of the event row addressed by event id;
                        // all other events become inserts whose URI carries the calendar id
                        // instead.
                        if ("cancelled".equals(status)) {
                            // 削除
                            String eventId = native_event.getId();
                            operations.add(
                                    ContentProviderOperation.newDelete(
                                            Uri.withAppendedPath(
                                                    GoogleCalendarProvider.Event.CONTENT_URI, eventId)
                                            ).build());
                        } else {
                            // Events whose content values raise IllegalArgumentException are left
                            // out without stopping the rest of the calendar.
                            GoogleCalendarEventCompat event = new GoogleCalendarEventCompat(native_event);
                            Log.v(event.toString());

                            // 登録できない予定はスキップ
                            try {
                                // 予定をDBに登録
                                operations.add(
                                        ContentProviderOperation.newInsert(
                                            Uri.withAppendedPath(GoogleCalendarProvider.Event.CONTENT_URI, calendarId))
                                            .withValues(event.toContentValues())
                                        .build());
                            } catch (IllegalArgumentException e) {
                                // do nothing
                            }
                        }
                    }
                    // Set even when no event had an update time; the value is then 0 and
                    // toContentValues leaves latest_updated out, so an update keeps the stored
                    // timestamp.
                    mCalendar.latestUpdated = new DateTime(maxDateUpdated);

                    // A calendar already in the database is updated at the URI built from its
                    // calendar id and a new one is inserted; either write also stores visibility,
                    // owner and kind, and goes into the same applyBatch call as the event
                    // operations.
                    if (mCalendar.isSynchronizedOnce()) {
                        // 更新しなければならない場合は最終同期日時を更新
                        operations.add(
                                ContentProviderOperation.newUpdate(
                                        Uri.withAppendedPath(
                                                GoogleCalendarProvider.Calendar.CONTENT_URI,
                                                mCalendar.calendarId))
                                .withValues(mCalendar.toContentValues()).build());
                    } else {
                        // カレンダー一覧と最終更新日時を更新
                        operations.add(ContentProviderOperation.newInsert(GoogleCalendarProvider.Calendar.CONTENT_URI)
                                .withValues(mCalendar.toContentValues()).build());
                    }

                    mLogger.addSplit("[" + mCalendar.calendarId + "] " + operations.size() + " operations created.");

                    if (operations.isEmpty()) {
                        return;
                    }

                    // The client is acquired by the provider's authority string and released in
                    // finally even when applyBatch fails; a failed batch is only logged, so the
                    // remaining calendars are still processed.
                    ContentProviderClient cr = GoogleCalendarSynchronizer.this
                            .getContentResolver().acquireContentProviderClient("jp.quaretix.android.milarix.jsphoto.v6.provider.googlecalendar");
                    try {
                        cr.applyBatch(operations);
                    } catch (Exception e) {
                        Log.e(TAG, mCalendar.calendarId, e);
                    } finally {
                        mLogger.addSplit("[" + mCalendar.calendarId + "] operation executed.");
                        cr.release();
                    }
                } finally {
                    // Removal goes through CalendarInfo.equals, and the instance passed is the
                    // very one stored in doInBackground, so it matches its own entry.
                    mCalendarList.remove(mCalendar);
                    // Only the callback that removes the final entry sends completion and dumps
                    // the timing log, whether earlier calendars succeeded or failed.
                    if (mCalendarList.isEmpty()) {
                        // ブロードキャストの通知
                        Intent i = new Intent(SynchronizeIntent.ACTION_GOOLECALENDAR_COMPLETED);
                        sendBroadcast(i);
                        mLogger.dumpToLog();
                    }
                }
            }

            /**
             * A calendar whose query fails writes nothing and keeps its old data and sync time; it
             * still counts toward completion so the task can finish.
             */
            @Override
            public void onFailure(GoogleJsonError error, HttpHeaders header)
                    throws IOException {
                // カレンダーのデータ取得に失敗
                Log.w(TAG, "google calendar " + mCalendar.toString() + " was not able to load.");
                mCalendarList.remove(mCalendar);
                if (mCalendarList.isEmpty()) {
                    // ブロードキャストの通知
                    Intent i = new Intent(SynchronizeIntent.ACTION_GOOLECALENDAR_COMPLETED);
                    sendBroadcast(i);
                    mLogger.dumpToLog();
                }
            }
        }

        /**
         * リストに含まれないローカルのカレンダーを削除する
         * @param calendarList 同期すべきカレンダーが含まれるリスト
         * @return キャンセルまたは削除に失敗した場合はfalse, それ以外の場合はtrue
         */
        private boolean vacuum(List<CalendarListEntry> calendarList) {
            // Only calendar_id is read, for every local calendar of kind 1.
            String[] projection = {
                    "calendar_id"
            };
            String selection =
                    "kind" + "=?";
            String[] selectionArgs = {
                    String.valueOf(1)
            };
            Cursor c =
                    getContentResolver().query(GoogleCalendarProvider.Calendar.CONTENT_URI,
                            projection,
                            selection,
                            selectionArgs,
                            null);
            // Starts holding every local id; the loop below removes each id still in the remote
            // list, leaving exactly the local calendars the account no longer lists.
            ArrayList<String> deletedCalendars = new ArrayList<String>();
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String calendarId = c.getString(0);
                        deletedCalendars.add(calendarId);
                    }
                    while (c.moveToNext());
                }
                c.close();
            }

            for (CalendarListEntry calendar: calendarList) {
                String calendarId = calendar.getId();
                // ArrayList.remove drops one matching entry per call, compared with String.equals;
                // a remote id with no local row is ignored.
                deletedCalendars.remove(calendarId);
            }

            // 除去されたカレンダーの予定を削除
            if (deletedCalendars.isEmpty()) {
                // 削除されたカレンダーは無し
                mLogger.addSplit("vacuum completed. deleted " + deletedCalendars.size() + " items.");
                // Having nothing to delete counts as success regardless of the cancel flag.
                return true;
            }

            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

            // 除去されたカレンダーの予定を削除
            for (String calendarId: deletedCalendars) {
                // One delete per stale calendar, addressed by appending its calendar id to the
                // calendar URI; all go to the provider in a single applyBatch call.
                operations.add(ContentProviderOperation.newDelete(
                        Uri.withAppendedPath(
                                GoogleCalendarProvider.Calendar.CONTENT_URI, calendarId)
                        )
                        .build());
            }

            // 除去されたカレンダーのカレンダーIDを削除
            if (!isCancelled()) {
                // Deletes run only when not cancelled; a cancelled run or a throwing applyBatch
                // returns false, which makes doInBackground stop before any event is fetched.
                ContentProviderClient cr = GoogleCalendarSynchronizer.this.getContentResolver()
                    .acquireContentProviderClient("jp.quaretix.android.milarix.jsphoto.v6.provider.googlecalendar");
                try {
                    cr.applyBatch(operations);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    return false;
                } finally {
                    cr.release();
                }
                mLogger.addSplit("vacuum completed. deleted " + deletedCalendars.size() + " items.");
                return true;
            }
                return false;
        }

        /**
         * Holds one calendar's local sync state, built from a remote list entry or a local
         * database row and turned back into row values by toContentValues; hashing goes by
         * calendar id.
         */
        static class CalendarInfo {
            /**
             * Marks an instance with no database row; valueOf replaces it with the row's _id.
             */
            private static final long INVALID_ID = -1L;
            /** 内部ID */
            private long rowId = INVALID_ID;
            /** カレンダーID */
            private String calendarId;
            /** カレンダー名 */
            private String summary;
            /** カレンダーの種類 */
            private int kind = 1;
            /** 表示状態 */
            private int visibility;
            /** 最終同期日時  */
            private DateTime latestUpdated;
            /** オーナーアカウントID */
            private String owner;
            /**
             * True only for instances read from the database, since only valueOf assigns rowId; it
             * selects the incremental query and the update rather than the insert in onSuccess.
             */
            boolean isSynchronizedOnce() {
                return rowId != INVALID_ID;
            }

            /**
             * Used for remote calendars with no local row: rowId stays INVALID_ID and
             * latestUpdated stays null until onSuccess sets it.
             */
            CalendarInfo(CalendarListEntry origin, String owner) {
                this.calendarId = origin.getId();
                this.summary = origin.getSummary();
                this.owner = owner;
                this.visibility = getVisibility(origin);
            }

            private CalendarInfo() {}

            /**
             * Returns 1 only when the entry is selected and not hidden; a selected but hidden
             * calendar, for example, gets 0.
             */
            static int getVisibility(CalendarListEntry calendar) {
                return calendar.isSelected() && !calendar.isHidden()
                        ? 1
                        : 0;
            }

            /**
             * A stored latest_updated of 0 or less leaves latestUpdated null. Summary is not read,
             * so it stays null for instances loaded here.
             */
            static CalendarInfo valueOf(Cursor c) {
                CalendarInfo result = new CalendarInfo();
                result.rowId = c.getLong(c.getColumnIndex("_id"));
                result.calendarId = c.getString(c.getColumnIndex("calendar_id"));
                result.owner = c.getString(c.getColumnIndex("owner_account"));
                result.visibility = c.getInt(c.getColumnIndex("visibility"));
                long latestUpdated = c.getLong(c.getColumnIndex("latest_updated"));
                if (latestUpdated > 0) {
                    result.latestUpdated = new DateTime(latestUpdated);
                }
                result.kind = c.getInt(c.getColumnIndex("kind"));
                return result;
            }

            /**
             * latestUpdated must be set before this is called, as onSuccess does, and the column
             * is written only when its value is positive. rowId and summary are not included.
             */
            public ContentValues toContentValues() {
                ContentValues values = new ContentValues();
                values.put("calendar_id", calendarId);
                values.put("owner_account", owner);
                values.put("visibility", visibility);
                values.put("kind", kind);
                if (latestUpdated.getValue() > 0) {
                    values.put("latest_updated", latestUpdated.getValue());
                }
                return values;
            }

            @Override
            public boolean equals(Object o) {
                // Calendar ids are compared with ==, so two instances are equal only when they
                // hold the same String object; the removals in the callbacks pass the very
                // instance stored in mCalendarList.
                return o instanceof CalendarInfo && calendarId == ((CalendarInfo) o).calendarId;
            }

            /**
             * Throws IllegalArgumentException for a null calendarId; otherwise matches
             * createHashCode, which lets doInBackground look up local rows by a remote id.
             */
            @Override
            public int hashCode() {
                if (this.calendarId == null) {
                    throw new IllegalArgumentException();
                }
                return createHashCode(calendarId);
            }

            static int createHashCode(String calendarId) {
                return calendarId.hashCode();
            }

            /**
             * Prints only id and summary, as used in the onFailure log line.
             */
            @Override
            public String toString() {
                StringBuilder builder = new StringBuilder();
                builder.append("[");
                builder.append("id:").append(calendarId);
                builder.append(", summary:").append(summary);
                builder.append("]");
                return builder.toString();
            }
        }
    }
