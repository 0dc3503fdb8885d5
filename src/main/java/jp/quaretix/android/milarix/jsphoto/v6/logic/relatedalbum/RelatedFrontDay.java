/*
 * Finds albums whose date_base lies in the seven whole days before the given album's day, latest
 * first. Each is tagged with reason type 1, the same code as the following-week selector, and its
 * own date_base as the reason. The given album's date_base comes from the album table; if the
 * album is not found, an empty cursor with the projection plus reason columns comes back.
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

class RelatedFrontDay extends AbsRelatedAlbumLogic {

    public RelatedFrontDay(Context context) {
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

        //基準日の前7日間の関連アルバムを取得する
        if(datebase != null) {
            Calendar cal = Calendar.getInstance();
            
            cal.setTimeInMillis(datebase);

            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Starts from local midnight of the base day. A base at 15:30 on day D gives min = day
            // D-7 00:00:00.000. Adding the 7 days back and subtracting 1 ms gives max = day D-1
            // 23:59:59.999, so the base day itself is excluded.
            cal.add(Calendar.DAY_OF_MONTH, -7);
            long  min = cal.getTimeInMillis();
            cal.add(Calendar.DAY_OF_MONTH, 7);
            cal.add(Calendar.MILLISECOND, -1);
            long  max = cal.getTimeInMillis();
            
            // Same filter as the following-week selector: not the given album, _count above 0,
            // inside the window and priority above -90000. Priority -1 is allowed only with a
            // _count of at least 5.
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
            // Descending order with LIMIT appended keeps the limit rows closest before the base
            // day.
            sql.append("date_base").append(" DESC LIMIT ");
            sql.append(limit);
            
            cursor = cr.query(JsPhotoProvider.Album.CONTENT_URI_RELATEDALBUM, projection, selection.toString(), selectionArgs, sql.toString());
            if (cursor.moveToFirst()) {
                do {
                    // Each row is the projection values followed by type 1 and the row's
                    // date_base.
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
