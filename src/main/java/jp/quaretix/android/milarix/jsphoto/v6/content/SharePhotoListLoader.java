/*
 * Loads the photos of one shared album as MediaInfo objects. It queries the share photo view for
 * rows whose tag_id equals the album id, newest date_added first, and converts each row in cursor
 * order.
 */
package jp.quaretix.android.milarix.jsphoto.v6.content;

import android.content.Context;
import android.database.Cursor;
import android.util.TimingLogger;

import java.util.ArrayList;

import jp.quaretix.android.core.content.v4.ObjectLoader;
import jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public class SharePhotoListLoader extends ObjectLoader<ArrayList<MediaInfo>> implements DBParams {


    private long mAlbumId;

    public SharePhotoListLoader(Context context, long albumId) {
        super(context);
        mAlbumId = albumId;
    }

    @Override
    public ArrayList<MediaInfo> loadInBackground() {

        TimingLogger logger = new TimingLogger("JSPhoto", "get medias");
        // create selection
        String selection = "tag_id". concat(" = ").concat("?");
        String[] selectionArgs = {String.valueOf(mAlbumId)};

        // create sort order
        String sortOrder = "date_added". concat(" DESC ");

        Cursor cursor = getContext().getContentResolver().query(
                JsPhotoProvider.Share.CONTENT_URI_VIEW_PHOTO,
                null,
                selection,
                selectionArgs,
                sortOrder);
        ArrayList<MediaInfo> result = new ArrayList<MediaInfo>();
        // A null cursor leaves the list empty, so the method never returns null; a non-null cursor
        // is closed after its rows are converted.
        if (cursor!=null) {
            logger.addSplit("access database. find " + cursor.getCount()+ " items.");
            if (cursor.moveToFirst()) {
                do {
                    result.add(MediaInfo.valueOf(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            logger.addSplit("convert arraylist.");
        } else {
            logger.addSplit("access database. find 0 items.");
        }

        return result;
    }
}
