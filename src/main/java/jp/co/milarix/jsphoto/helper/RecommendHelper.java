/*
 * Turns rows of a recommendation cursor into display values: a localized reason sentence chosen by
 * the remind_category column, a URI string for a media path, and yes/no flags read from the
 * priority, readed, history_id and has_share_directory columns. The Cursor overloads read columns
 * by name from the current row and hand the values to the value-based overloads. Because of this,
 * the cursor must already be positioned on a row whose projection contains those columns. No state
 * is kept between calls.
 */
package jp.co.milarix.jsphoto.helper;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.Date;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.helper.CategoryHelper;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * レコメンド関連のヘルパークラス
 */
public class RecommendHelper {

    /**
     * 指定されたCursorの情報からレコメンドの理由を取得する
     */
    public static String getReasonText(Context context, Cursor cursor) {
        // Each of these columns must be in the cursor's projection; the values come from whatever
        // row the cursor is on now.
        int recommendType = cursor.getInt(cursor.getColumnIndex("remind_category"));
        long datebase = cursor.getLong(cursor.getColumnIndex("date_base"));
        int category = cursor.getInt(cursor.getColumnIndex("category"));
        String place = cursor.getString(cursor.getColumnIndex("place"));
        String albumName = cursor.getString(cursor.getColumnIndex("name"));
        return getReasonText(context, recommendType, datebase, category, place, albumName);
    }

    /**
     * 指定された引数からレコメンドの理由を取得する
     */
    public static String getReasonText(Context context, int recommendType, long remindDate, int category, String place, String albumName) {
        String reason = "";
        // Types 4 and 5 share one message, and any type outside 1 to 7 returns the empty string
        // set above.
        switch (recommendType) {
        case 1:
            long nowDate = new Date().getTime();
            //日付単位で求めるためにフォーマットする
            long dayInMills = 24 * 3600 * 1000; // 1日のミリ秒
            // Subtracting the remainder rounds down to a multiple of 24 hours since the epoch,
            // which is midnight UTC. For example, 129,600,000 ms (1.5 days) becomes 86,400,000 ms,
            // so the relative text depends on the day rather than the hour.
            nowDate = nowDate - (nowDate % dayInMills);//現在日時の24時間未満を削る
            // PrettyTime measures remindDate against this truncated reference instead of the
            // current instant.
            PrettyTime p = new PrettyTime(new Date(nowDate));
            String stringDate = p.format(new Date(remindDate));
            // The comparison is exact: only output identical to the reminder_twelve_months
            // resource text is replaced by the one-year wording.
            if(context.getString(R.string.reminder_twelve_months).equals(stringDate)) {
                //１２ヶ月のメッセージを１年前にする
                stringDate = context.getString(R.string.reminder_one_year);
                reason = context.getString(R.string.recommend_reason_format_date, stringDate);
            } else {
                reason = context.getString(R.string.recommend_reason_format_date, stringDate);
            }
            break;
        case 2:
            // The numeric category becomes its display name through CategoryHelper. Type 7 instead
            // puts the album name into the same event format.
            String categoryName = CategoryHelper.getName(context, category).toString();
            reason = context.getString(R.string.recommend_reason_format_event, categoryName);
            break;
        case 3:
            reason = context.getString(R.string.recommend_reason_format_place, place);
            break;
        case 4:
        case 5:
            reason = context.getString(R.string.recommend_reason_format_previousday);
            break;
        case 6:
            reason = context.getString(R.string.recommend_reason_format_sample);
            break;
        case 7:
            reason = context.getString(R.string.recommend_reason_format_event, albumName);
            break;
        }
        return reason;
    }

    /**
     * メディアのファイルURIを取得する
     */
    public static String getFile(Cursor cursor) {
        String file = cursor.getString(cursor.getColumnIndex("data"));
        return getFile(file);
    }

    /**
     * メディアのファイルのURIを取得する
     */
    public static String getFile(String file) {
        if(!TextUtils.isEmpty(file)){
            if(file.indexOf("http://") > -1 || file.indexOf("https://") > -1){
                //何もしない
            } else {
                file = "file://" + file;
            }
        } else {
            // Null and empty input both yield an empty string, never null.
            file = "";
        }
        return file;
    }

    /**
     * Cursorの情報からピカサのレコメンドであるかを判断する
     */
    public static boolean isPicasaAlbum(Cursor cursor) {
        //ピカサの判断
        int priority = cursor.getInt(cursor.getColumnIndex("priority"));
        // Either of the two Picasa priority values counts as a Picasa album.
        return priority == DBParams.PRIORITY_PICASA
                || priority == DBParams.PRIORITY_PICASA_INSTANTUPLOAD;
    }

    /**
     * Cursorの情報からFacebookのレコメンドであるかを判断する
     */
    public static boolean isFacebookAlbum(Cursor cursor) {
        //フェイスブックの判断
        int priority = cursor.getInt(cursor.getColumnIndex("priority"));
        return priority == DBParams.PRIORITY_FACEBOOK;
    }

    /**
     * Cursorの情報から既読かどうかを判断する
     */
    public static boolean isReaded(Cursor cursor) {
        int readed = cursor.getInt(cursor.getColumnIndex("readed"));
        // Only the value 1 counts as read; 0 or any other number is unread.
        return readed == 1;
    }

    /**
     * Cursorの情報から新着があるかどうかを判断する
     */
    public static boolean hasNewHistory(Cursor cursor) {
        int columnIndex = cursor.getColumnIndex("history_id");
        // A row has new history exactly when history_id is non-null; the column itself must exist
        // in the projection.
        return !cursor.isNull(columnIndex);
    }

    /** 共有の可能性有無の項目自体が存在しない場合は例外になるため、その場合はfalseとする */
    public static boolean hasShareDirectory(Cursor cursor) {
        boolean result = false;
        try {
            // A value above zero means a shared directory may exist; zero or a negative value
            // leaves the result false.
            int shareDir = cursor.getInt(cursor.getColumnIndex("has_share_directory"));
            if (shareDir > 0) {
                result = true;
            }
        } catch (IllegalStateException ise) {
            result = false;
        }
        return result;
    }
}
