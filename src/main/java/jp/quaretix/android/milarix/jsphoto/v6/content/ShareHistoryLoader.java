/*
 * Loads the share-history cursor for one album by querying JsPhotoProvider's share-history URI
 * with the album id as the last path segment.
 */
package jp.quaretix.android.milarix.jsphoto.v6.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;

public class ShareHistoryLoader extends CursorLoader {

    private long mAlbumId;

    public ShareHistoryLoader(Context context, long albumId) {
        super(context);
        mAlbumId = albumId;
    }
    @Override
    public Cursor loadInBackground() {

        Uri uri = Uri.withAppendedPath(JsPhotoProvider.Share.CONTENT_URI_HISTORY, String.valueOf(mAlbumId));
        // The cursor is returned as the provider gives it, possibly null, and is not closed here.
        Cursor getHistory = getContext().getContentResolver().query(uri, null, null, null, null);

        return getHistory;
    }
}
