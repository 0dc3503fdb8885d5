/*
 * Loads lightweight Bundle rows for a pager. For a given list of photo ids, it queries the media
 * view in batches and copies six columns of each row into a Bundle. The album and category filters
 * form a base selection that every batch repeats, with the batch's _id terms ANDed after it.
 * Without photo ids no query runs and an empty array is returned.
 */
package jp.quaretix.android.milarix.jsphoto.v6.content;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TimingLogger;

import java.util.ArrayList;

import jp.quaretix.android.core.content.v4.ObjectLoader;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public class PhotoPagerListLoader extends ObjectLoader<Bundle[]> implements DBParams {

    private static final String TAG = PhotoPagerListLoader.class.getSimpleName();
    private Long mAlbumId;
    private long[] mPhotoIds;
    private Integer mCategory;

    public PhotoPagerListLoader(Context context, Long albumId, Integer category, long[] photoIds) {
        super(context);
        mAlbumId = albumId;
        mCategory = category;
        mPhotoIds = photoIds;
    }

    @Override public Bundle[] loadInBackground() {

        TimingLogger logger = new TimingLogger(TAG, "load in background");

        // create selection
        StringBuilder selection = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<String>();

        // Starting with a clause that holds for every row lets each later filter begin with AND
        // without checking the builder's length.
        selection.append("_id"). append(" IS NOT NULL ");

        // album_id
        if (mAlbumId != null && mAlbumId.longValue() != -1L &&
                (mAlbumId.longValue() != 0L || (mCategory != null && mCategory.intValue() == CATEGORY_ALL))) {
            selection.append(" AND ").append("tag_id").append(" = ").append("?");
            selectionArgs.add(String.valueOf(mAlbumId));
        }

        // category
        if (mCategory != null && mCategory.intValue() != CATEGORY_ALL) {


            // Only the exact category value matches here; there is no +10000 variant as in the
            // list loader.
            selection.append(" AND ").append("category"). append(" = ").append(mCategory);

        }

        // create sort order
        StringBuilder sortOrder = new StringBuilder();
        sortOrder.append("date_added"). append(" DESC ");

        ArrayList<Bundle> result = new ArrayList<Bundle>();
        if (mPhotoIds != null && mPhotoIds.length > 0) {
            // Snapshots of the base selection and its arguments. Each batch starts again from
            // these copies, so ids from earlier batches never carry over.
            String selectionTemp = selection.toString() + " AND (";
            ArrayList<String> selectionArgsTemp = (ArrayList<String>) selectionArgs.clone();
            int count = 0;
            // query the photo ids in batches of at most this many
            int maxOperateCount = 500;
            int photoLength = mPhotoIds.length;
            // Batch size is min(id count, 500). With 1200 ids the loop runs three queries of 500,
            // 500 and 200 ids; with 3 ids it runs one query. Each query binds at most 501
            // arguments, counting the album id.
            int executeCount = Math.min(photoLength,  maxOperateCount);
            selection = new StringBuilder(selectionTemp);
            selectionArgs = new ArrayList<String>(selectionArgsTemp);
            String[] columns = new String[] {"_id", "readed", "date_added", "data", "media_flag", "video_data"};
            for (int i = 0; i < photoLength; i++) {
                long photoId = mPhotoIds[i];
                if (count > 0) selection.append(" OR ");
                selection.append("_id").append(" = ").append("?");
                selectionArgs.add(String.valueOf(photoId));
                count++;
                // Keeps adding ids until the batch holds executeCount ids or the last id is
                // reached. It then closes the OR group and runs the query.
                if (count <= (executeCount-1) && i!=(photoLength-1)) {
                    continue;
                } else {
                    selection.append(")");

                    // Rows are sorted by date_added within each batch only; batches are appended
                    // in the order of the id array.
                    Cursor cursor = getContext().getContentResolver().query(JsPhotoProvider.Media.CONTENT_URI_VIEW,
                            columns,
                            selection.toString(),
                            selectionArgs.toArray(new String[selectionArgs.size()]),
                            sortOrder.toString());
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                Bundle item = new Bundle();
                                // Column indexes follow the order of the columns array passed to
                                // the query.
                                item.putLong("_id", cursor.getLong(0));
                                item.putInt("readed", cursor.getInt(1));
                                item.putLong("date_added", cursor.getLong(2));
                                item.putString("data", !cursor.isNull(3) ? cursor.getString(3) : null);
                                item.putInt("media_flag", cursor.getInt(4));
                                item.putString("video_data", cursor.getString(5));
                                result.add(item);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    }
                    // Resets the selection, arguments and counter to the base so the next batch
                    // starts a fresh OR group.
                    selection = new StringBuilder(selectionTemp);
                    selectionArgs = new ArrayList<String>(selectionArgsTemp);
                    count = 0;
                }
            }
        }
        logger.dumpToLog();
        // Returns an empty array, never null, when there are no ids or no matching rows.
        return result.toArray(new Bundle[result.size()]);
    }
}
