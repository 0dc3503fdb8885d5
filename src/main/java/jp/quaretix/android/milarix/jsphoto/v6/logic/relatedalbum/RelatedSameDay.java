/*
 * Picks albums that share the given album's month and day, chosen at random and tagged with reason
 * type 2 and their own date_base. It reads the given album's date_base and asks the related-album
 * view for matching rows. It then samples up to limit of them in shuffled order and keeps only
 * those dated strictly before the given album.
 */
package jp.quaretix.android.milarix.jsphoto.v6.logic.relatedalbum;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.Collections;

import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.util.CursorUtil;

class RelatedSameDay extends AbsRelatedAlbumLogic {

    public RelatedSameDay(Context context) {
        super(context);
    }

    /** 同じ日の他の年のアルバムを取得します。
     * @param originalAlbumId オリジナルのアルバムID
     * @param projection 抽出カラム
     * @param limit 取得件数
     * @return 同じ日の他の年のアルバムリスト
     */
    @Override
    public Cursor getAlbums(long originalAlbumId, String[] projection, int limit) {
        MatrixCursor albums = new MatrixCursor(appendFixedColumns(projection));
        ContentResolver cr = getContext().getContentResolver();
        Cursor cursor = null;
        
        Long datebase = null;
        
        //オリジナルアルバムの基準時を取得
        cursor = cr.query(JsPhotoProvider.Album.CONTENT_URI_TABLE, 
                new String[]{ "date_base" }, 
                "_id=?", 
                new String[] { String.valueOf(originalAlbumId) },
                null);
        if (cursor.moveToFirst()) {
            datebase = cursor.getLong(0);
        }
        cursor.close();


        if(datebase != null) {
            StringBuilder selection = new StringBuilder();
            selection.append("_id").append(" != ?");
            selection.append(" AND ");
            selection.append("_count").append(" > ").append(0);
            selection.append(" AND ");
            selection.append("priority").append(" > ").append(DBParams.PRIORITY_ALL);
            // strftime with 'unixepoch' on milliseconds divided by 1000 compares month-day in UTC,
            // so any year matches. Priority must exceed -90000 and, as elsewhere, priority -1
            // needs a _count of at least 5.
            selection.append(" AND strftime('%m-%d', ").append("date_base").append(" / 1000, 'unixepoch')");
            selection.append(" = ");
            selection.append("strftime('%m-%d', ?").append(" / 1000, 'unixepoch')");
            selection.append(" AND (").append("priority").append(" != ?");
            selection.append(" OR (");
            selection.append("priority").append(" =?");
            selection.append(" AND ");
            selection.append("_count").append(" >= ?))");
            String[] selectionArgs = new String[]{
                    String.valueOf(originalAlbumId), 
                    datebase.toString(), 
                    String.valueOf(DBParams.PRIORITY_UNEDIT), 
                    String.valueOf(DBParams.PRIORITY_UNEDIT), 
                    String.valueOf(5)
            };
            // No sort order or limit here; every match is fetched so the sample below can draw
            // from all of them.
            cursor = cr.query(JsPhotoProvider.Album.CONTENT_URI_RELATEDALBUM, projection, selection.toString(), selectionArgs, null);
            
            int count = cursor.getCount();
            // Clamps limit to the row count so the sampling loop never reads past the shuffled
            // index list.
            if(limit > count) limit = count;
            
            ArrayList<Integer> random = new ArrayList<Integer>();
            for(int i = 0; i < count; i++) {
                random.add(i);
            }
            Collections.shuffle(random);
            
            //ランダムに選んだ行のうち、基準時より前のものを追加する
            long d;
            for(int i = 0; i < limit; i++) {
                int pos = random.get(i);
                cursor.moveToPosition(pos);
                d = cursor.getLong(cursor.getColumnIndex("date_base"));
                // The date test runs after sampling, so fewer than limit rows can come back. With
                // 8 matches and limit 3, three random rows are drawn and only the earlier-dated
                // ones among them are added.
                if(d < datebase) {                          //時間比較
                    albums.addRow(appendFixedData(CursorUtil.toList(cursor), d));
                }
            }
            
            cursor.close();
        }
        
        return albums;
    }

    @Override
    public int getType() {
        return 2;
    }
}
