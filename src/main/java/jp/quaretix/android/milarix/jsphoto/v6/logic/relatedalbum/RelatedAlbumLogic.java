/*
 * Merges the results of the same-event, same-place and same-day selectors into one recommendation
 * cursor. Each round takes one new row from each source in turn, event first, and skips any album
 * _id already taken; there are at most three rounds. The merged MatrixCursor is kept in the albums
 * field across calls. The first non-empty source fixes its columns, and later calls start from an
 * empty cursor with those same columns.
 */
package jp.quaretix.android.milarix.jsphoto.v6.logic.relatedalbum;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;

import jp.quaretix.android.milarix.jsphoto.v6.util.CursorUtil;

public class RelatedAlbumLogic {

    private RelatedSameEvent mRelatedSameEventLogic;
    private RelatedSamePlace mRelatedSamePlaceLogic;
    private RelatedSameDay mRelatedSameDayLogic;
    
    public RelatedAlbumLogic(Context context) {
        mRelatedSameEventLogic = new RelatedSameEvent(context); 
        mRelatedSamePlaceLogic = new RelatedSamePlace(context);
        mRelatedSameDayLogic   = new RelatedSameDay(context);
    }
    
    /**
     * Stays null until search meets a non-empty source; if every source is empty on the first
     * call, both methods return null.
     */
    MatrixCursor albums = null;

    /** レコメンド用関連アルバムを取得します。
     * 
     * @param originalAlbumId 表示元アルバムのID
     * @param projection 抽出カラム
     * @param limit 取得件数
     * @return 関連アルバムリスト
     */
    public Cursor getRelatedAlbumsForRecommend(long originalAlbumId, String[] projection, int limit) {
        
        if(albums != null) {
            albums = new MatrixCursor(albums.getColumnNames());
        }
        
        Cursor cursorEvent = mRelatedSameEventLogic.getAlbums(originalAlbumId, projection, limit);
        Cursor cursorPlace = mRelatedSamePlaceLogic.getAlbums(originalAlbumId, projection, limit);
        Cursor cursorDay   = mRelatedSameDayLogic.getAlbums(originalAlbumId, projection, limit);
        
        ArrayList<Long> addedAlbumIds = new ArrayList<Long>();
        cursorEvent.moveToFirst();
        cursorPlace.moveToFirst();
        cursorDay.moveToFirst();
        
        // Each round adds at most one row per source, so at most nine rows come back. With limit 5
        // and rich sources, round one gives 3 and round two stops after place at 5. With limit 10,
        // three rounds stop at 9.
        int loop = 3;
        do {
            search(cursorEvent, addedAlbumIds, limit);
            if(albums != null && albums.getCount() >= limit) break;
            search(cursorPlace, addedAlbumIds, limit);
            if(albums != null && albums.getCount() >= limit) break;
            search(cursorDay,   addedAlbumIds, limit);
        } while((albums == null || albums.getCount() < limit) && --loop > 0 && (albums != null && albums.getCount() <= limit));
        
        // search copied the rows into albums, so the sources can be closed before it is returned.
        cursorEvent.close();
        cursorPlace.close();
        cursorDay.close();
        
        return albums;
    }
    
    /** レコメンド用関連アルバムを取得します。(画認用)
     * 
     * @param originalAlbumId 表示元アルバムのID
     * @param projection 抽出カラム
     * @param limit 取得件数
     * @return 関連アルバムリスト
     */
    public Cursor getRelatedAlbumsByImageRecognition(long originalAlbumId, String[] projection, int limit) {
        if(albums != null) {
            albums = new MatrixCursor(albums.getColumnNames());
        }
        
        Cursor cursorEvent = mRelatedSameEventLogic.getAlbums(originalAlbumId, projection, limit);
        
        ArrayList<Long> addedAlbumIds = new ArrayList<Long>();
        cursorEvent.moveToFirst();
        
        // Only the event source is read, so this returns at most three rows per call.
        int loop = 3;
        do {
            search(cursorEvent, addedAlbumIds, limit);
        } while((albums == null || albums.getCount() < limit) && --loop > 0 && (albums != null && albums.getCount() <= limit));
        
        cursorEvent.close();
        return albums;
    }
    
    /** 指定のCursorから、albumIdsに含まれないIDを持つ行を、albumsにコピーします。
     * 
     * @param src           コピー元のCursor
     * @param ignores       albumsへのコピーを避けたいアルバムIDのリスト
     * @param limit         取得件数 
     */
    private void search(Cursor src, ArrayList<Long> ignores, int limit) {
        // Adds at most one row per call. On an _id already in ignores it advances and recurses, so
        // a run of duplicates is skipped within the same call. The shared ignores list keeps an
        // album found through one source from being added again through another.
        if(!src.isAfterLast()) {
            if(albums == null) {
                albums = new MatrixCursor(src.getColumnNames());
            }
            long id = src.getLong(src.getColumnIndex("_id"));
            if(!ignores.contains(id)) {
                albums.addRow(CursorUtil.toList(src));
                ignores.add(id);
                src.moveToNext();
            } else {
                src.moveToNext();
                search(src, ignores, limit);
            }
        }
    }
}
