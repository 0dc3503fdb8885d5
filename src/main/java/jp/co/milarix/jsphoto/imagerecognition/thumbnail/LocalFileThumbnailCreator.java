package jp.co.milarix.jsphoto.imagerecognition.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class LocalFileThumbnailCreator extends BaseThumbnailCreator {

    public LocalFileThumbnailCreator(Context context) {
        super(context);
    }

    @Override
    String getFilePath(String path) {
        return path;
    }

    @Override
    Bitmap createOriginalImage(String filePath) throws FileNotFoundException, IOException {
        Bitmap original = null;
        InputStream is;
        try {
            is = getImageStream(filePath);
        } catch (FileNotFoundException e) {
            // A missing file yields null here, which the base class reports as an IOException; the
            // reopen below is outside this catch, so its failure propagates.
            return original;
        }

        boolean outOfSize = isOutOfSize(is);
        // the bounds check consumed the stream, so open it again
        is = getImageStream(filePath);
        if (outOfSize) {
            BitmapFactory.Options options =  new BitmapFactory.Options();
            // inSampleSize 4 keeps every fourth pixel in each direction: 4000x3000 is decoded as
            // 1000x750.
            options.inSampleSize = 4;
            original = BitmapFactory.decodeStream(is, null, options);
        } else {
            original = BitmapFactory.decodeStream(is, null, null);
        }
        is.close();
        return original;
    }

    private boolean isOutOfSize(InputStream is) throws IOException {
        BitmapFactory.Options options =  new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        is.close();

        // Both sides must exceed 500: a 4000x400 image is decoded at full size.
        return options.outWidth > 500 && options.outHeight > 500;
    }
    
    private InputStream getImageStream(String filePath) throws FileNotFoundException {
        Uri uri = Uri.parse("file://"+filePath);
        return mContext.getContentResolver().openInputStream(uri);
    }

    @Override
    boolean equalsIgnoreCase(String filePath) {
        String ext = filePath.substring(filePath.lastIndexOf(".")).toLowerCase();
        // Exact match after lowercasing: "IMG.JPG" passes, "a.jpg.bak" is rejected.
        return !".jpg".equals(ext) && !".jpeg".equals(ext);
    }
}
