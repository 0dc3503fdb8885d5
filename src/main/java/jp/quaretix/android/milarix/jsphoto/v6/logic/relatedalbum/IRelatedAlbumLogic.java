/*
 * The contract each related-album selector meets: a reason code from getType and a cursor of
 * albums related to a given album id.
 */
package jp.quaretix.android.milarix.jsphoto.v6.logic.relatedalbum;

import android.database.Cursor;

interface IRelatedAlbumLogic {
    
    /** 選定理由の種類を返します。
     * 
     * @return 選定理由が格納されたデータベースの値
     */
    public int getType();
    
    /** アルバムを取得します。
     * 
     * @param albumId 元アルバムのID
     * @param projection 抽出カラム
     * @param limit 取得件数
     * @return 関連アルバムのカーソル
     */
    public Cursor getAlbums(long albumId, String[] projection, int limit);
}
