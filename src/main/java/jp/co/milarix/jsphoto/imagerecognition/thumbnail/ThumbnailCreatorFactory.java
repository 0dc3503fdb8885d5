package jp.co.milarix.jsphoto.imagerecognition.thumbnail;

import android.content.Context;

public class ThumbnailCreatorFactory {

    /**
     * Priorities 1000 and 1001 choose Picasa and 2000 chooses Facebook; every other value falls
     * back to local files.
     */
    public static ThumbnailCreator instantiate(Context context, int priority) {
        switch(priority) {
        case 1000:
        case 1001:
            return new PicasaThumbnailCreator(context);
        case 2000:
            return new FacebookThumbnailCreator(context);
        default:
            return new LocalFileThumbnailCreator(context);
        }
    }

}
