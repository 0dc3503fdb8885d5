/*
 * Finds albums whose date_base falls in the seven days after the given album's day, earliest
 * first. Each is tagged with reason type 1 and its own date_base as the reason. It first reads the
 * given album's date_base from the album table, then queries the related-album view over a window
 * computed in local time. An unknown album gives an empty cursor with the projection plus reason
 * columns.
 */
package jp.quaretix.android.milarix.jsphoto.v6.logic.relatedalbum;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.Calendar;

import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.util.CursorUtil;

class RelatedBackDay extends AbsRelatedAlbumLogic {

    public RelatedBackDay(Context context) {
        super(context);
    }

    @Override
    public Cursor getAlbums(long originalAlbumId, String[] projection, int limit) {
        MatrixCursor albums = new MatrixCursor(appendFixedColumns(projection));
        ContentResolver cr = getContext().getContentResolver();
        
        Cursor cursor = null;
        
        //指定ID(originalAlbumId)のアルバムの基準日時を取得する
        Long datebase = null;
        cursor = cr.query(JsPhotoProvider.Album.CONTENT_URI_TABLE, 
                new String[]{ "date_base" }, 
                "_id=?", 
                new String[] { String.valueOf(originalAlbumId) },
                null);
        if (cursor.moveToFirst()) {
            datebase = cursor.getLong(0);
        }
        cursor.close();

        //基準日の翌日から7日間の関連アルバムを取得する
        if(datebase != null) {
            Calendar cal = Calendar.getInstance();
            
            cal.setTimeInMillis(datebase);

            // Truncates to local midnight of the base day before shifting, so the window covers
            // whole days. A base at 15:30 on day D gives min = day D+1 00:00:00.000 and max = day
            // D+7 23:59:59.999, both inclusive under BETWEEN.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            long  min = cal.getTimeInMillis();
            cal.add(Calendar.DAY_OF_MONTH, 7);
            cal.add(Calendar.MILLISECOND, -1);
            long  max = cal.getTimeInMillis();
            
            // Keeps rows that are not the given album, have at least one item, fall inside the
            // window and have priority above -90000. A row with priority -1 is kept only if its
            // _count is at least 5.
            StringBuilder selection = new StringBuilder();
            selection.append("_id").append(" != ?");
            selection.append(" AND ");
            selection.append("_count").append(" > ").append(0);
            selection.append(" AND ");
            selection.append("date_base").append(" BETWEEN ? AND ?");
            selection.append(" AND ");
            selection.append("priority").append(" > ?");
            selection.append(" AND (");
            selection.append("priority").append(" != ?");
            selection.append(" OR (");
            selection.append("priority").append(" = ?");
            selection.append(" AND ");
            selection.append("_count").append(" >= ?))");

            // The order must match the placeholders: id, min, max, the priority floor, then -1, -1
            // and 5 for the priority clause.
            String[] selectionArgs = new String[]{ 
                    String.valueOf(originalAlbumId),
                    String.valueOf(min),
                    String.valueOf(max),
                    String.valueOf(DBParams.PRIORITY_ALL),
                    String.valueOf(DBParams.PRIORITY_UNEDIT),
                    String.valueOf(DBParams.PRIORITY_UNEDIT),
                    String.valueOf(5)
            };
            StringBuilder sql = new StringBuilder();
            // The row limit rides on the sort-order argument, so the provider returns at most
            // limit rows, nearest first.
            sql.append("date_base").append(" ASC LIMIT ");
            sql.append(limit);
            
            cursor = cr.query(JsPhotoProvider.Album.CONTENT_URI_RELATEDALBUM, projection, selection.toString(), selectionArgs, sql.toString());
            if (cursor.moveToFirst()) {
                do {
                    albums.addRow(appendFixedData(CursorUtil.toList(cursor), cursor.getLong(cursor.getColumnIndex("date_base"))));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return albums;
    }
    
    @Override
    public int getType() {
        return 1;
    }
}
