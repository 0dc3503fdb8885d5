/*
 * Finds albums whose name contains one of the event keywords found in the given album's name. They
 * are chosen at random and tagged with reason type 3 and the keyword map's category. It reads the
 * album name and looks up in autoalbum_name_maps every keyword that appears inside that name. It
 * turns those keywords into an OR of LIKE tests and queries the related-album view with that
 * filter. An empty or missing name, or a name with no keywords, yields an empty cursor with the
 * projection plus reason columns.
 */
package jp.quaretix.android.milarix.jsphoto.v6.logic.relatedalbum;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;

import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;
import jp.quaretix.android.milarix.jsphoto.v6.util.CursorUtil;

class RelatedSameEvent extends AbsRelatedAlbumLogic {

    public RelatedSameEvent(Context context) {
        super(context);
    }

    @Override
    public Cursor getAlbums(long originalAlbumId, String[] projection, int limit) {

        MatrixCursor albums = new MatrixCursor(appendFixedColumns(projection));
        ContentResolver cr = getContext().getContentResolver();
        
        Cursor cursor = null;
        
        //指定ID(originalAlbumId)のアルバム名を取得する
        String name = null;
        cursor = cr.query(JsPhotoProvider.Album.CONTENT_URI_TABLE, 
                new String[]{ "name" }, 
                "_id=?", 
                new String[] { String.valueOf(originalAlbumId) },
                null);
        if (cursor.moveToFirst()) {
            name = cursor.getString(0);
        }
        cursor.close();

        //指定ID(originalAlbumId)のアルバム名に含まれるイベント名を以て、該当する関連アルバムを取得する
        if(!TextUtils.isEmpty(name)) {
            // Matches map entries whose name is a substring of the album name: each entry is
            // wrapped as %name% and the album name is tested against it. This query goes straight
            // to the database rather than through the content resolver.
            StringBuilder query = new StringBuilder();
            query.append("SELECT ").append("name").append(",");
            query.append(" '%'||").append("name").append("||'%' AS likeword");
            query.append(" FROM autoalbum_name_maps ");
            query.append("WHERE ? LIKE likeword");
            query.append(" ORDER BY ").append("priority").append(" ASC, ").append("_id").append(" ASC");
            SQLiteDatabase db = DBConnection.getInstance(getContext()).getReadableDatabase();
            cursor = db.rawQuery(query.toString(), new String[]{ name });
            if(cursor.getCount() > 0) {
                String likeKeyword = "";
                ArrayList<String> likeKeywordArgs = new ArrayList<String>();
                if (cursor.moveToFirst()) {
                      do {
                          // Joins the LIKE tests with OR. For two keywords K1 and K2 the text
                          // becomes "name LIKE ? OR name LIKE ?" with args "%K1%" and "%K2%".
                          if(cursor.getPosition() > 0) likeKeyword += " OR ";
                          String keyword = cursor.getString(cursor.getColumnIndex("name"));
                          likeKeyword += "name" + " LIKE ?";
                          likeKeywordArgs.add("%" + keyword + "%");
                      } while (cursor.moveToNext());
                }
                cursor.close();

                StringBuilder selection = new StringBuilder();
                selection.append("_id").append(" != ?");
                selection.append(" AND ");
                selection.append("_count").append(" > ").append(0);
                selection.append(" AND ");
                selection.append("(").append(likeKeyword).append(")");
                selection.append(" AND (");
                selection.append("priority").append(" != ?");
                selection.append(" OR (");
                selection.append("priority").append(" = ?");
                selection.append(" AND ");
                selection.append("_count").append(" >= ?))");
                // The args follow placeholder order: the excluded id, the keyword patterns, then
                // -1, -1 and 5 for the rule that priority -1 needs a _count of at least 5.
                ArrayList<String> selectionArgs = new ArrayList<String>();
                selectionArgs.add(String.valueOf(originalAlbumId));
                selectionArgs.addAll(likeKeywordArgs);
                selectionArgs.add(String.valueOf(-1));
                selectionArgs.add(String.valueOf(-1));
                selectionArgs.add(String.valueOf(5));
                
                String[] projectionAddition = new String[] {
                        "category"
                };
                // category is fetched on top of the caller's projection because it becomes the
                // reason value.
                String[] projectionTemp = appendProjection(projection, projectionAddition);
                cursor = cr.query(JsPhotoProvider.Album.CONTENT_URI_RELATEDALBUM, projectionTemp, selection.toString(), selectionArgs.toArray(new String[selectionArgs.size()]), null);
                
                if(cursor != null) {
                    int count = cursor.getCount();
                    // Clamps limit to the row count; the shuffled positions then give a random
                    // pick of limit distinct rows, e.g. 3 out of 10.
                    if(limit > count) limit = count;
                    
                    ArrayList<Integer> random = new ArrayList<Integer>();
                    for(int i = 0; i < count; i++) {
                        random.add(i);
                    }
                    Collections.shuffle(random);
                    
                    for(int i = 0; i < limit; i++) {
                        int pos = random.get(i);
                        cursor.moveToPosition(pos);
                        
                        // The result matrix has the projection plus two reason columns. So the
                        // list from CursorUtil.toList, built with the extra column name, plus type
                        // and category must fill exactly that many values.
                        ArrayList<Object> row = appendFixedData(CursorUtil.toList(cursor, projectionAddition), cursor.getInt(cursor.getColumnIndex("category")));
                        albums.addRow(row);
                    }
                    
                    cursor.close();
                }
            } else {
                cursor.close();
            }
        }
        return albums;
    }

    @Override
    public int getType() {
        return 3;
    }
}
