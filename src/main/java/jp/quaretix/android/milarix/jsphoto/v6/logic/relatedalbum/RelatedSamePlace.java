/*
 * Finds albums near the given album's place, tagged with reason type 4 and their place text. It
 * reads the album's AlbumPlace and asks the live-area provider about its tile. It maps the result
 * code to one of three scopes, then lets the matching condition builder turn the place into a
 * selection on the place URI. The scope sets the filter: same tile, same prefecture or same
 * country. A missing place, a null cursor or no live-area answer returns an empty cursor with the
 * projection plus reason columns.
 */
package jp.quaretix.android.milarix.jsphoto.v6.logic.relatedalbum;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.quaretix.android.milarix.jsphoto.v6.entity.AlbumPlace;
import jp.quaretix.android.milarix.jsphoto.v6.provider.GeoProviderUtil;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.util.CursorUtil;

class RelatedSamePlace extends AbsRelatedAlbumLogic {
    private static final String TAG = RelatedSamePlace.class.getSimpleName();
    private static final int NO_MATCH            = 0;
    private static final int SAME_PREFECTURE     = 1;
    private static final int DIFFERENCE_PREFECTURE = 2;
    private static final int DIFFERENCE_COUNTRY  = 3;
    
    public RelatedSamePlace(Context context) {
        super(context);
    }

    @Override
    public Cursor getAlbums(long originalAlbumId, String[] projection, int limit) {
        MatrixCursor albums = new MatrixCursor(appendFixedColumns(projection));
        ContentResolver cr = getContext().getContentResolver();

        AlbumPlace albumPlace = null;
        Cursor cursor = cr.query(JsPhotoProvider.Album.CONTENT_URI_PLACE, 
                null, 
                "_id=?", 
                new String[] { String.valueOf(originalAlbumId) },
                null);
        if (cursor == null) return albums;
        // If several place rows come back, each overwrites the last, so the final row's place is
        // used.
        if (cursor.moveToFirst()) {
            do {
                albumPlace = AlbumPlace.valueOf(cursor);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
        if (albumPlace == null) return albums;
        
        int condition = NO_MATCH;
        
        //同じタイルにあるかどうかチェック
        Uri uri = GeoProviderUtil.getLiveAreaContentURI();
        String[] selectionArgs = new String[] {
                String.valueOf(albumPlace.tileX),
                String.valueOf(albumPlace.tileY)
        };
        // Only the tile coordinates are passed, as selection arguments with a null selection.
        cursor = cr.query(uri, null, null, selectionArgs, null);
        if (cursor != null && cursor.moveToFirst()) {
            int result = cursor.getInt(cursor.getColumnIndex("result"));
            // Result codes 0, 2 and 3 pick the same-tile filter, 1 picks the same-prefecture
            // filter and anything else picks the same-country filter. No row leaves the condition
            // at NO_MATCH.
            switch(result) {
                case 0:
                case 2:
                case 3:
                    condition = SAME_PREFECTURE;
                    break;
                case 1:
                    condition = DIFFERENCE_PREFECTURE;
                    break;
                default:
                    condition = DIFFERENCE_COUNTRY;
                    break;
            }
        }
        if (cursor != null) cursor.close();
        
        IConditionBuilder conditionBulder;
        switch(condition) {
            case SAME_PREFECTURE:
                conditionBulder = new SamePrefectureCondition(originalAlbumId);
                break;
            case DIFFERENCE_PREFECTURE:
                conditionBulder = new DifferencePrefectureCondition(originalAlbumId);
                break;
            case DIFFERENCE_COUNTRY:
                conditionBulder = new DifferenceCountryCondition(originalAlbumId);
                break;
            // NO_MATCH, from a null cursor or an empty live-area answer, ends with no rows.
            default:
                return albums;
        }
        // append must come before build, since build reads the appended places.
        conditionBulder.append(albumPlace);
        conditionBulder.build();

        String selectionTemp = conditionBulder.getSelection();
        selectionArgs = conditionBulder.getSelectionArgs();
        
        // The limit is written into the sort order, so at most the limit newest matches come back
        // and the shuffle below only reorders them. With limit 5 and 12 matches, the 5 newest are
        // returned in random order.
        String sortOrder = "date_base" + " DESC LIMIT " + limit;
        // place is added at the end of the projection since it supplies the reason value.
        String[] projectionTemp = new String[projection.length + 1];
        System.arraycopy(projection, 0, projectionTemp, 0, projection.length);
        projectionTemp[projectionTemp.length - 1] = "place";
        
        cursor = cr.query(JsPhotoProvider.Album.CONTENT_URI_PLACE, projectionTemp, selectionTemp, selectionArgs, sortOrder);
        
        if(cursor != null) {
            int count = cursor.getCount();
            if(limit > count) limit = count;
            
            ArrayList<Integer> random = new ArrayList<Integer>();
            for(int i = 0; i < count; i++) {
                random.add(i);
            }
            Collections.shuffle(random);
            
            for(int i = 0; i < limit; i++) {
                int pos = random.get(i);
                cursor.moveToPosition(pos);
                
                // The row values come from CursorUtil.toList given the extra place column; type 4
                // and the place string then fill the two reason columns.
                ArrayList<Object> row = appendFixedData(CursorUtil.toList(cursor, new String[]{ "place" }), cursor.getString(cursor.getColumnIndex("place")));
                albums.addRow(row);
            }
            
            cursor.close();
        }
        
        return albums;
    }

    @Override
    public int getType() {
        return 4;
    }
    
    /**
     * Builds a selection and its argument array from one or more AlbumPlace values; callers append
     * places, call build once, then read both.
     */
    private interface IConditionBuilder {
        public void append(AlbumPlace albumPlace);
        
        public void build();
        
        public boolean isEmpty();
        
        public String getSelection();
        
        public String[] getSelectionArgs();
    }
    
    /**
     * Holds the shared selection text and argument list. Subclasses supply one clause and its
     * arguments per place. build adds each after the common clauses in the same order, so
     * placeholders and args stay aligned.
     */
    private abstract static class AbsConditionBuilder implements IConditionBuilder {
        StringBuilder selection = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<String>();
        private ArrayList<AlbumPlace> albumPlaces = new ArrayList<AlbumPlace>();
        private long originalAlbumId;

        AbsConditionBuilder(long originalAlbumId) {
            this.originalAlbumId = originalAlbumId;
        }
        
        abstract String buildSelection(AlbumPlace albumPlace);
        
        abstract List<String> buildSelectionArgs(AlbumPlace albumPlace);
        
        @Override
        public boolean isEmpty() {
            return albumPlaces.isEmpty();
        }

        @Override
        public void append(AlbumPlace albumPlace) {
            albumPlaces.add(albumPlace);
        }
        
        @Override
        public String getSelection() {
            return selection.toString();
        }

        @Override
        public String[] getSelectionArgs() {
            return selectionArgs.toArray(new String[selectionArgs.size()]);
        }
        
        @Override
        public void build() {
            // build appends to the same buffers each time, so a second call would repeat every
            // clause and argument.
            selection.append("_id").append(" != ?");
            selectionArgs.add(String.valueOf(originalAlbumId));
            selection.append(" AND (");
            selection.append("priority").append(" != ?");
            selectionArgs.add(String.valueOf(-1));
            selection.append(" OR (");
            selection.append("priority").append(" = ?");
            selectionArgs.add(String.valueOf(-1));
            selection.append(" AND ");
            selection.append("_count").append(" >= ?))");
            selectionArgs.add(String.valueOf(5));
            selection.append(" AND ");
            // Together with the clause above, priority must be at least -1, and may be exactly -1
            // only when _count is at least 5.
            selection.append("priority").append(" >= ?");
            selectionArgs.add(String.valueOf(-1));
            // For the same-tile builder the full result is _id != ? AND (priority != ? OR
            // (priority = ? AND _count >= ?)) AND priority >= ? AND (tile_x=? AND tile_y=?), with
            // args id, -1, -1, 5, -1, tileX, tileY.
            for(AlbumPlace albumPlace : albumPlaces) {
                selection.append(" AND ");
                selection.append(buildSelection(albumPlace));
                selectionArgs.addAll(buildSelectionArgs(albumPlace));
            }
        }
    }
    
    /** 同じタイルのアルバムを対象とする条件
     */
    private static class SamePrefectureCondition  extends AbsConditionBuilder {

        SamePrefectureCondition(long originalAlbumId) {
            super(originalAlbumId);
        }

        @Override
        String buildSelection(AlbumPlace albumPlace) {
            // Matches albums on exactly the given album's tile.
            return "(tile_x=? AND tile_y=?)";
        }

        @Override
        List<String> buildSelectionArgs(AlbumPlace albumPlace) {
            return Arrays.asList(new String[]{ 
                    String.valueOf(albumPlace.tileX), 
                    String.valueOf(albumPlace.tileY)
            });
        }
    }

    /** 都道府県が同じアルバムを対象とする条件
     */
    private static class DifferencePrefectureCondition extends AbsConditionBuilder {

        DifferencePrefectureCondition(long originalAlbumId) {
            super(originalAlbumId);
        }

        @Override
        String buildSelection(AlbumPlace albumPlace) {
            // Matches on a prefecture equal to the given album's prefecture; used when the
            // live-area result is 1.
            return "prefecture =?";
        }

        @Override
        List<String> buildSelectionArgs(AlbumPlace albumPlace) {
            return Arrays.asList(new String[]{ albumPlace.prefecture });
        }
    }
    
    /** 国が同じアルバムを対象とする条件
     */
    private static class DifferenceCountryCondition extends AbsConditionBuilder {

        DifferenceCountryCondition(long originalAlbumId) {
            super(originalAlbumId);
        }

        @Override
        String buildSelection(AlbumPlace albumPlace) {
            // Matches on a country equal to the given album's country; used for any live-area
            // result other than 0 to 3.
            return "country =?";
        }

        @Override
        List<String> buildSelectionArgs(AlbumPlace albumPlace) {
            return Arrays.asList(new String[]{ albumPlace.country });
        }
    }
}
