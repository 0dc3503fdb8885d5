/*
 * Builds one cursor of recommended albums from two queries. The first gets today's reminder rows
 * from the recommend-album view, ranked by a weighted date score; the second adds ordinary album
 * rows that pass share, priority, category and kind filters. Both sets are copied into a
 * MatrixCursor whose columns come from the reminder query when it returns a cursor, or else from
 * the album query. Reminder rows are kept only if at least one has a remind category other than
 * the previous-day one.
 */
package jp.quaretix.android.milarix.jsphoto.v6.content;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.content.CursorLoader;
import android.text.format.Time;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import jp.quaretix.android.milarix.jsphoto.v6.define.Constants;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.util.CursorUtil;

public class RecommendAlbumLoader extends CursorLoader {

    /**
     * Category to match; only values from 0 to 9999 add a category clause.
     */
    int mCategory;
    /**
     * Album kind. KIND_LOCAL, KIND_PICASA, KIND_RECOLLE and KIND_FACEBOOK each add a filter; any
     * other value adds none.
     */
    int mKind;
    public RecommendAlbumLoader(Context context, int category, int kind) {
        super(context);
        mCategory = category;
        mKind = kind;
    }

    @SuppressLint("DefaultLocale") @Override public Cursor loadInBackground() {

        MatrixCursor result = null;
        // Stays true unless a reminder row has a remind_category other than
        // REMIND_CATEGORY_PREVIOUSDAY. It is also true when there are no reminder rows.
        boolean isOnlyPreviousAlbum = true;

        ContentResolver cr = getContext().getContentResolver();

        //今日の0時
        Time today = new Time();
        // Today's local midnight, in milliseconds once converted below.
        today.setToNow();
        today.hour = 0;
        today.minute = 0;
        today.second = 0;
        long startDate = today.toMillis(false);

        //翌日の0時から1ミリ秒引く
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startDate);
        // Adding one calendar day and then subtracting 1 ms gives the last millisecond of today,
        // so BETWEEN covers the whole day inclusively. On a 24-hour day, endDate = startDate +
        // 86,399,999.
        cal.add(Calendar.DATE, 1);
        cal.add(Calendar.MILLISECOND, -1);
        long endDate = cal.getTimeInMillis();

        float forgetParams1 = Constants.ELAPSED_SINCE_PREVIOUS_SHOWN_RATE;
        float forgetParams2 = Constants.ELAPSED_SINCE_PREVIOUS_REMINDER_RATE;

        // The weight is 0.8 shown and 0.2 reminded, each falling back to date_base. The weights
        // are formatted with Locale.US so the SQL always uses a dot as decimal separator.
        String sortOrder = String.format(Locale.US, "(%.2f * coalesce(date_shown, date_base) + %.2f * coalesce(date_reminded, date_base)) DESC", forgetParams1, forgetParams2);
        Cursor recommendCursor = cr.query(
                JsPhotoProvider.RecommendAlbum.CONTENT_URI_VIEW,
                null,
                "reminded_date" + " BETWEEN ? AND ?",
                new String[]{String.valueOf(startDate), String.valueOf(endDate)},
                sortOrder
        );

        if (recommendCursor != null) {
            if (recommendCursor.moveToFirst()) {
                if (result == null) {
                    String[] columnNames = recommendCursor.getColumnNames();
                    // The MatrixCursor takes its columns from the reminder view. addRow needs each
                    // later row, including album rows, to have the same column count.
                    result = new MatrixCursor(columnNames);
                }
                do {
                    result.addRow(CursorUtil.toList(recommendCursor));
                    if (recommendCursor.getInt(recommendCursor.getColumnIndex("remind_category")) != Constants.REMIND_CATEGORY_PREVIOUSDAY) {
                        isOnlyPreviousAlbum = false;
                    }
                } while (recommendCursor.moveToNext());
            }
            // If every reminder row is a previous-day one, or there were none, the rows are
            // dropped by swapping in an empty cursor with the same columns. The album rows below
            // still go into it.
            if (isOnlyPreviousAlbum) {
                result = new MatrixCursor(recommendCursor.getColumnNames());
            }
            recommendCursor.close();
        }

        ArrayList<String> selectionArgs = new ArrayList<String>();
        // Comma-joined priority constants for the IN list below; these values go into the text,
        // not the arguments.
        String category = Joiner.on(",")
                .join(Arrays.asList(
                        DBParams.PRIORITY_FAVORITE,
                        DBParams.PRIORITY_PICASA,
                        DBParams.PRIORITY_PICASA_INSTANTUPLOAD,
                        DBParams.PRIORITY_UNEDIT,
                        DBParams.PRIORITY_USER,
                        DBParams.PRIORITY_FACEBOOK
                ));
        // Keeps albums that are shared, or unshared with at least one item.
        String selection = ("(");
        selection += ("share_id" + " IS NOT NULL");
        selection += (" OR (");
        selection += ("share_id" + " IS NULL");
        selection += (" AND " + "_count" + ">0");
        selection += (")");
        selection += (")");
        selection += (" AND " + "priority" + " IN (" + category + ")");
        if (mCategory >= 0 && mCategory < 10000) {
            if (selection.length() > 0) selection += (" AND ");
            // Category 5 matches category 5, 10005 and 20005.
            int uneditCategoryId = 10000+ mCategory;
            int imageRecognizedCategoryId = 20000+ mCategory;
            selection += ("(");
            selection += ("category"+"=?");
            selection += (" OR "+ "category"+"=?");
            selection += (" OR "+ "category"+"=?");
            selection += (")");
            selectionArgs.add(String.valueOf(mCategory));
            selectionArgs.add(String.valueOf(uneditCategoryId));
            selectionArgs.add(String.valueOf(imageRecognizedCategoryId));
        }
        if(mKind == DBParams.KIND_LOCAL){
            if (selection.length() > 0) selection += (" AND ");
            selection += (String.format("(%s=? OR %s=? OR %s=?)", "priority","priority","priority"));
            selectionArgs.add(String.valueOf(DBParams.PRIORITY_FAVORITE));
            selectionArgs.add(String.valueOf(DBParams.PRIORITY_UNEDIT));
            selectionArgs.add(String.valueOf(DBParams.PRIORITY_USER));
        }else if(mKind == DBParams.KIND_PICASA){
            if (selection.length() > 0) selection += (" AND ");
            selection += (String.format("(%s=? OR %s=?)", "priority","priority"));
            selectionArgs.add(String.valueOf(DBParams.PRIORITY_PICASA));
            selectionArgs.add(String.valueOf(DBParams.PRIORITY_PICASA_INSTANTUPLOAD));
        }else if(mKind == DBParams.KIND_RECOLLE){
            if (selection.length() > 0) selection += (" AND ");
            selection += ("share_id" + " IS NOT NULL");
        }else if(mKind == DBParams.KIND_FACEBOOK){
            if (selection.length() > 0) selection += (" AND ");
            selection += (String.format("(%s=?)", "priority"));
            selectionArgs.add(String.valueOf(DBParams.PRIORITY_FACEBOOK));
        }
        // Applies to every kind: albums with PRIORITY_UNEDIT need at least 5 items, and others
        // pass whatever their count. Its three arguments come last, after any category and kind
        // arguments, matching the order of the ? marks.
        selection += (" AND ("+"priority"+" != ? OR ("+"priority"+" = ? AND "+ "_count"+" >= ?))");
        selectionArgs.add(String.valueOf(DBParams.PRIORITY_UNEDIT));
        selectionArgs.add(String.valueOf(DBParams.PRIORITY_UNEDIT));
        selectionArgs.add(String.valueOf(5));

        Cursor cursor = getContext().getContentResolver().query(
                JsPhotoProvider.Album.CONTENT_URI_TABLE,
                new String[] {"v_tags.*", "-1 AS "+"remind_category", "-1 AS "+"reminded_date"},
                selection,
                selectionArgs.toArray(new String[selectionArgs.size()]),
                null
        );
        // Album rows follow any reminder rows. If the reminder query returned no cursor, the
        // MatrixCursor takes its columns from this query.
        if (cursor != null && cursor.moveToFirst()) {
            if (result == null) {
                String[] columnNames = cursor.getColumnNames();
                result = new MatrixCursor(columnNames);
            }
            do {
                result.addRow(CursorUtil.toList(cursor));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // Null only when the reminder query returned no cursor and the album query returned no
        // rows.
        return result;
    }
}
