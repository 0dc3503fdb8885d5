/*
 * Fetches the image by HTTP GET from the given URL, unchanged, and decodes the response body as
 * the full-size image for the base thumbnail pipeline. Bad URLs, connection errors and non-200
 * responses all reach the caller as FileNotFoundException.
 */
package jp.co.milarix.jsphoto.imagerecognition.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpException;

class FacebookThumbnailCreator extends BaseThumbnailCreator {

    public FacebookThumbnailCreator(Context context) {
        super(context);
    }

    @Override
    String getFilePath(String path) {
        return path;
    }

    @Override
    Bitmap createOriginalImage(String filePath) throws FileNotFoundException, IOException {
        // The stream opened here is closed after decoding; a null decode result is turned into an
        // IOException by the base class.
        InputStream is = getImageStream(filePath);

        // get original imag.
        Bitmap original = BitmapFactory.decodeStream(is, null, null);
        is.close();

        return original;
    }

    private InputStream getImageStream(String filePath) throws FileNotFoundException {
        try {
            // FB写真の場合加工しない写真を取得
            URL url = new URL(filePath);
            URLConnection conn = url.openConnection();
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            // Httpレスポンスが異常の場合なにもしない.
            if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                httpConn.disconnect();
                throw new HttpException();
            }
            InputStream in = httpConn.getInputStream();
            // the ThumbnailCreator closes the inputstream
            return in;
        } catch (Exception e) {
            // Any failure, including a malformed URL, a connection that fails the cast, or a
            // non-200 status, is replaced by a FileNotFoundException that does not carry the
            // cause.
            throw new FileNotFoundException();
        }
    }

    @Override
    boolean equalsIgnoreCase(String filePath) {
        // startsWith rather than equals lets URLs with text after the extension through:
        // "photo.jpg?x=1" gives ".jpg?x=1" and is kept. A path with no dot makes lastIndexOf
        // return -1, and substring throws.
        String ext = filePath.substring(filePath.lastIndexOf(".")).toLowerCase();
        return !ext.startsWith(".jpg") && !ext.startsWith(".jpeg");
    }
}
