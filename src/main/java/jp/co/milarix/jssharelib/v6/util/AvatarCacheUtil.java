/*
 * Fetches, normalises and caches avatar pictures, and turns them into round icons. loadAvatarIcon
 * looks for a PNG stored under a name derived from the resource URI. When that file is missing, it
 * downloads the URI into a temp file and decodes it into a normally square, orientation-corrected
 * bitmap at the avatar icon size. It then saves that bitmap as the cache entry and deletes the
 * temp file. The loadAvatarIconCircle overloads start from that avatar or from a bundled numbered
 * drawable, crop it into a circular bitmap of the requested width, and recycle the source. Cache
 * files live in an avatar_temp folder under the external cache directory, created on demand.
 */
package jp.co.milarix.jssharelib.v6.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jssharelib.v6.JsShareDefine;
import jp.co.milarix.util.Util;

public class AvatarCacheUtil {

    private static final String tag = AvatarCacheUtil.class.getSimpleName();

    private AvatarCacheUtil() {
    }

    public static File getPathAvatarTemp(Context context) {
        // Created on demand, so callers can write into the returned folder without creating it
        // first.
        File f = new File(context.getExternalCacheDir(), "avatar_temp");
        if (!f.exists()) f.mkdirs();
        return f;
    }

    public static File getMyAvatarCacheFile(Context context) {
        // A fixed name inside the avatar folder, kept apart from the hashed per-URI entries.
        return new File(getPathAvatarTemp(context), "my_avatar_icon.png");
    }

    public static File getAvatarCacheFile(Context context, String resourceUri) {
        // The file name is the hex SHA-256 digest of the URI, so distinct URIs get distinct files.
        try {
            // SHA-256 is a standard algorithm on the Java platform, so NoSuchAlgorithmException is
            // rethrown unchecked instead of yielding a null file.
            return new File(getPathAvatarTemp(context), Util.toHexString(MessageDigest.getInstance("SHA-256").digest(resourceUri.getBytes(Charset.forName("UTF-8")))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the cached avatar for the URI, or builds the cache entry on first request. Null
     * means no context, an empty URI, a failed download or an undecodable image. If only the cache
     * write fails, the decoded bitmap is still returned.
     */
    public static Bitmap loadAvatarIcon(WeakReference<Context> weakContext, String resourceUri) {
        // The context is held weakly so a pending load does not keep it alive; a cleared reference
        // ends the call with null.
        Context context = (weakContext == null) ? null : weakContext.get();
        if (context == null) {
            Log.d(tag, "Failed to load icon. Context is null.");
            return null;
        } else if (TextUtils.isEmpty(resourceUri)) {
            Log.d(tag, "Failed to load icon. Uri is null.");
            return null;
        }

        Bitmap bmp = null;
        BitmapFactory.Options option = new BitmapFactory.Options();
        File f = getAvatarCacheFile(context, resourceUri);
        if (f.exists()) {
            // Cache hits are decoded at full size into RGB_565, which uses two bytes per pixel and
            // drops alpha.
            option.inJustDecodeBounds = false;
            option.inSampleSize = 1;
            option.inPurgeable = true;
            option.inInputShareable = true;
            option.inDither = true;
            option.inPreferredConfig = Bitmap.Config.RGB_565;
            bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), option);
        } else {
            File tempFile = null;
            try {
                // ダウンロードしてきた一時ファイル
                tempFile = File.createTempFile(AvatarCacheUtil.class.getSimpleName() + "_temp", null, context.getExternalCacheDir());
                if (!tempFile.getParentFile().exists()) {
                    tempFile.getParentFile().mkdirs();
                }
                // A failed download deletes any file at the cache path and returns null, so the
                // next call tries again; the finally block still removes the temp file.
                if (!AvatarCacheUtil.downloadFromURL(tempFile, resourceUri)) {
                    f.delete();
                    return null;
                }
                bmp = createAvatarIconBitmap(tempFile);
                // The processed bitmap, not the raw download, is what gets cached, so later hits
                // skip resizing and rotation.
                saveImage(f, bmp, Bitmap.CompressFormat.PNG);
            } catch (IOException e) {
                Log.w(tag, "Failed to load icon. Failed to create cache file.");
            } finally {
                // The temp file is deleted on every exit path, including the early return above.
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                }
            }
        }
        return bmp;
    }

    public static Bitmap loadAvatarIconCircle(WeakReference<Context> weakContext, String resourceUri, int width) {
        Context context = (weakContext == null) ? null : weakContext.get();
        if (context == null) {
            Log.d(tag, "Failed to load icon. Context is null.");
            return null;
        } else if (TextUtils.isEmpty(resourceUri)) {
            Log.d(tag, "Failed to load icon. Uri is null.");
            return null;
        }
        // An empty or failed load gives a null bitmap, which createCircleIcon turns into a null
        // result.
        Bitmap bmp = loadAvatarIcon(weakContext, resourceUri);
        try {
            return createCircleIcon(bmp, width);
        } finally {
            // The intermediate bitmap is recycled once the circular copy has been drawn; only the
            // new bitmap is returned.
            if (bmp != null) {
                bmp.recycle();
            }
        }
    }

    public static Bitmap loadAvatarIconCircle(WeakReference<Context> weakContext, Integer iconNum, int width) {
        Context context = (weakContext == null) ? null : weakContext.get();
        if (context == null) {
            Log.d(tag, "Failed to load icon. Context is null.");
            return null;
        }
        Bitmap bmp;
        // A null icon number maps to -1 and, like any number outside 1 to 10, selects the default
        // avatar drawable.
        switch (iconNum != null ? iconNum.intValue() : -1) {
            case 1:
                bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_avatar_1);
                break;
            case 2:
                bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_avatar_2);
                break;
            case 3:
                bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_avatar_3);
                break;
            case 4:
                bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_avatar_4);
                break;
            case 5:
                bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_avatar_5);
                break;
            case 6:
                bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_avatar_6);
                break;
            case 7:
                bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_avatar_7);
                break;
            case 8:
                bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_avatar_8);
                break;
            case 9:
                bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_avatar_9);
                break;
            case 10:
                bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_avatar_10);
                break;
            default:
                bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_avatar);
                break;
        }
        try {
            return createCircleIcon(bmp, width);
        } finally {
            if (bmp != null) {
                bmp.recycle();
            }
        }
    }

    private static Bitmap createCircleIcon(Bitmap bmp, int width) {
        if (bmp == null) {
            return null;
        }

        // The larger of the two fit ratios is used so the shorter side fills the target, and the
        // overflow is split evenly. For a 200 x 100 source and width 50, the ratios are 0.25 and
        // 0.5, so the image is scaled to 100 x 50 and shifted left by 25 to centre it.
        float srcW = bmp.getWidth();
        float srcH = bmp.getHeight();
        float dstW = width;
        float dstH = width;
        float scaleW = dstW / srcW;
        float scaleH = dstH / srcH;
        float newScale = Math.max(scaleW, scaleH);
        float diffW = Math.abs(srcW * newScale - dstW);
        float diffH = Math.abs(srcH * newScale - dstH);

        Matrix matrix = new Matrix();
        matrix.postScale(newScale, newScale);
        matrix.postTranslate(-(int) (diffW / 2), -(int) (diffH / 2));
        // ARGB_4444 keeps an alpha channel, so pixels outside the circle stay transparent, at four
        // bits per channel.
        Bitmap newBitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        Path path = new Path();
        path.addCircle(width / 2, width / 2, width / 2, Path.Direction.CW);
        // Clipping to the circle before drawing limits the bitmap's pixels to the disc.
        canvas.clipPath(path, Region.Op.INTERSECT);
        canvas.drawBitmap(bmp, matrix, paint);

        return newBitmap;
    }

    /**
     * Decodes an image file into a bitmap whose shorter side is scaled to AVATAR_ICON_SIZE,
     * centre-cropped to a square and rotated to match its EXIF orientation. Returns null when the
     * file has no readable size or decoding fails.
     */
    public static Bitmap createAvatarIconBitmap(File f) {
        BitmapFactory.Options option = new BitmapFactory.Options();
        Bitmap bmp = null;

        // A bounds-only pass reads the dimensions without allocating pixels; they decide the
        // sample size below.
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), option);

        int width  = option.outWidth;
        int height = option.outHeight;
        if (width > 0 && height > 0) {
            // ----------------------------------
            // 画像の向きを取得
            // ----------------------------------
            int  degrees = 0;
            try {
                ExifInterface exif = new ExifInterface(f.getAbsolutePath());
                if (exif != null) {
                    // Only EXIF orientations 6, 3 and 8 are handled, mapped to 90, 180 and 270
                    // degrees. Any other value, or a file whose EXIF cannot be read, leaves the
                    // image unrotated.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    if (orientation == 6) {
                        degrees = 90;
                    } else if (orientation == 3) {
                        degrees = 180;
                    } else if (orientation == 8) {
                        degrees = 270;
                    }
                }
            } catch (Exception e) {
            }


            // ----------------------------------
            // 縮小率を算出
            // ----------------------------------
            int   imageWidth = JsShareDefine.AVATAR_ICON_SIZE;
            if (width <= imageWidth && height <= imageWidth) {
                option.inJustDecodeBounds = false;
                option.inSampleSize = 1;
                option.inPurgeable  = true;
                option.inInputShareable = true;
                option.inDither = true;
                bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), option);
                if (bmp == null) {
                    return null;
                }
            } else {
                // The sample size is the ceiling of the smaller actual-to-target ratio. With
                // target T, an image of 3.2T by 2.5T gives ratios 3.2 and 2.5, so the sample size
                // is 3. Rounding up can leave the shorter side below T, and the matrix scale below
                // enlarges it back.
                float scaleW = (float)width  / (float)imageWidth;
                float scaleH = (float)height / (float)imageWidth;
                float scale = Math.min(scaleW, scaleH);

                option.inJustDecodeBounds = false;
                option.inSampleSize = (int)Math.ceil(scale);
                // The sample size is held at 1 or more.
                option.inSampleSize = (option.inSampleSize <= 0) ? 1 : option.inSampleSize;
                option.inPurgeable  = true;
                option.inInputShareable = true;
                option.inDither = true;
                bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), option);
                if (bmp == null) {
                    return null;
                }
            }


            // ----------------------------------
            // 正方形に切り取り
            // ----------------------------------
            int wp = 0;
            int hp = 0;
            // wp or hp is the margin trimmed from each end of the longer side; a 300 x 200 bitmap
            // gets wp 50, leaving the 200 x 200 centre square.
            if (bmp.getWidth() < bmp.getHeight()) {
                hp = (bmp.getHeight() - bmp.getWidth()) / 2;
            } else {
                wp = (bmp.getWidth() - bmp.getHeight()) / 2;
            }
            // If the crop would have no width or height, the decoded bitmap is returned as it is.
            if (bmp.getWidth() - (wp * 2) <= 0 || bmp.getHeight() - (hp * 2) <= 0) {
                return bmp;
            }


            // ----------------------------------
            // リサイズ＆正方形のカット
            // ----------------------------------
            float newScale = (float)imageWidth / Math.min(bmp.getWidth(), bmp.getHeight());
            Matrix matrix = new Matrix();
            matrix.postScale(newScale, newScale);
            // Rotation follows scaling in the same matrix, and the filtered createBitmap call
            // produces one new bitmap holding the cropped, scaled and rotated result.
            matrix.postRotate(degrees, bmp.getWidth()  / 2.0F, bmp.getHeight() / 2.0F);
            bmp = Bitmap.createBitmap(bmp, wp, hp, bmp.getWidth() - (wp * 2), bmp.getHeight() - (hp * 2), matrix, true);
        }

        return bmp;
    }

    /**
     * Streams an HTTP GET response body into the file in 1 KB chunks. Returns true once the whole
     * body has been read and written. Returns false on an I/O error, including the one
     * getInputStream throws for an error status, or on running out of memory. Whatever was already
     * written stays in the file.
     */
    public static boolean downloadFromURL(File file, String urlText) {
        byte[] byteArray = new byte[1024];
        HttpURLConnection con = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            URL url = new URL(urlText);
            con = (HttpURLConnection) url.openConnection();
            con.setUseCaches(true);
            con.setRequestMethod("GET");
            con.connect();
            in = con.getInputStream();
            out = new FileOutputStream(file);
            while (true) {
                int size = in.read(byteArray);
                if (size == -1) {
                    break;
                }
                out.write(byteArray, 0, size);
            }
            return true;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection and streams are closed even after a successful return; a close
            // failure is only printed and does not change the result.
            try {
                if (con != null)
                    con.disconnect();
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 画像を保存する。
     * @param file 保存先ファイル
     * @param bmp 保存するBitmap
     * @param compressFormat 圧縮形式
     */
    public static void saveImage(File file, Bitmap bmp, Bitmap.CompressFormat compressFormat) {
        FileOutputStream out = null;
        boolean saved = false;
        try {
            out = new FileOutputStream(file);
            // Quality 100 is passed, though PNG is lossless and ignores the quality setting.
            saved = bmp.compress(compressFormat, 100, out);
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.w(tag, "saveImage failed error.");
            }
            // Any failed or aborted write deletes the file, so a partial image is not left behind
            // to be read later as a cache hit.
            if (!saved) {
                file.delete();
            }
        }
    }

}
