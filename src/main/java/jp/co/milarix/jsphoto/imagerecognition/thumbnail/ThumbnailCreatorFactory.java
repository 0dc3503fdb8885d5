/*
 * Maps a source priority code to a creator: both Picasa codes get the Picasa creator, Facebook
 * gets the Facebook one, and every other value, unknown ones included, gets the local-file
 * creator.
 */
package jp.co.milarix.jsphoto.imagerecognition.thumbnail;

import android.content.Context;

import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public class ThumbnailCreatorFactory {

    public static ThumbnailCreator instantiate(Context context, int priority) {
        switch(priority) {
        case DBParams.PRIORITY_PICASA:
        case DBParams.PRIORITY_PICASA_INSTANTUPLOAD:
            return new PicasaThumbnailCreator(context);
        case DBParams.PRIORITY_FACEBOOK:
            return new FacebookThumbnailCreator(context);
        default:
            return new LocalFileThumbnailCreator(context);
        }
    }

}
