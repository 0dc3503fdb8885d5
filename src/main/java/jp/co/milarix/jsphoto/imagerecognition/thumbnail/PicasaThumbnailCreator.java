/*
 * Downloads a Picasa image after rewriting its URL to add an s160 path segment before the file
 * name, then decodes it for the base thumbnail pipeline. Any network or status failure disconnects
 * the connection and becomes FileNotFoundException.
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
import java.util.regex.Pattern;

import org.apache.http.HttpException;

class PicasaThumbnailCreator extends BaseThumbnailCreator {

    public PicasaThumbnailCreator(Context context) {
        super(context);
    }

    @Override
    String getFilePath(String path) {
        Pattern pattern = Pattern.compile("(^http.*\\/)(.+)$");
        String originalUrl = pattern.matcher(path).replaceAll("$1s160/$2");

        return originalUrl;
    }

    @Override
    Bitmap createOriginalImage(String filePath) throws FileNotFoundException, IOException {
        InputStream is = getImageStream(filePath);

        Bitmap original = BitmapFactory.decodeStream(is, null, null);
        is.close();

        return original;
    }

    private InputStream getImageStream(String filePath) throws FileNotFoundException {
        // Declared outside the try so the catch can disconnect a connection opened before the
        // failure, including on a non-200 response.
        HttpURLConnection httpConn = null;
        try {
            // 加工したPicasa写真を取得して加工
            URL url = new URL(filePath);
            URLConnection conn = url.openConnection();
            httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            // Httpレスポンスが異常の場合なにもしない.
            if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new HttpException();
            }
            InputStream in = httpConn.getInputStream();
            // the ThumbnailCreator closes the inputstream
            return in;
        } catch (Exception e) {
            if (httpConn != null) {
                httpConn.disconnect();
            }
            throw new FileNotFoundException();
        }
    }

    @Override
    boolean equalsIgnoreCase(String filePath) {
        // Runs on the rewritten URL and needs an exact extension, so a query string after .jpg
        // causes rejection.
        String ext = filePath.substring(filePath.lastIndexOf(".")).toLowerCase();
        return !".jpg".equals(ext) && !".jpeg".equals(ext);
    }
}
