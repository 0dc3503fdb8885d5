/*
 * Extends the Universal Image Loader base downloader so that content, file and asset URIs that do
 * not look like images are treated as videos. Each stream getter first checks the URI with isImage
 * (content URIs also by MIME type) and either defers to the base class or returns a small video
 * thumbnail encoded as JPEG in memory. Drawable URIs always go to the base class.
 */
package jp.quaretix.android.core.universalimageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ImageDownloader extends BaseImageDownloader
{
	private String mCacheUri;
	
	private static final ArrayList<String> IMAGE_EXTENSIONS = new ArrayList<String>();

    static {
    	IMAGE_EXTENSIONS.add(".jpg");
    	IMAGE_EXTENSIONS.add(".jpeg");
    	IMAGE_EXTENSIONS.add(".png");
    	IMAGE_EXTENSIONS.add(".bmp");
    	IMAGE_EXTENSIONS.add(".gif");
    	IMAGE_EXTENSIONS.add(".webp");
    }
	
	public ImageDownloader(Context context)
	{
		super(context);
		// Any path containing the package name followed by "/cache" counts as an image whatever
		// its extension.
		mCacheUri = context.getPackageName() + "/cache";
	}

	public ImageDownloader(Context context, int connectTimeout, int readTimeout)
	{
		super(context, connectTimeout, readTimeout);
		mCacheUri = context.getPackageName() + "/cache";
	}
	
	@Override
	protected InputStream getStreamFromContent(String imageUri, Object extra) throws FileNotFoundException {
		// Content URIs often lack a file extension, so the resolver's MIME type is also checked;
		// "image/png" takes the base path.
		return isImage(imageUri) || isImageContent(imageUri)
			 ? super.getStreamFromContent(imageUri, extra)
			 : getStreamForVideo(Scheme.CONTENT, imageUri);
	}
	
	@Override
	protected InputStream getStreamFromFile(String imageUri, Object extra) throws IOException {
		return isImage(imageUri)
			? super.getStreamFromFile(imageUri, extra)
			: getStreamForVideo(Scheme.FILE, imageUri);
	}
	
	@Override
	protected InputStream getStreamFromAssets(String imageUri, Object extra) throws IOException {
		return isImage(imageUri)
			? super.getStreamFromAssets(imageUri, extra)
			: getStreamForVideo(Scheme.ASSETS, imageUri);
	}
	
	@Override
	protected InputStream getStreamFromDrawable(String imageUri, Object extra) {
		return super.getStreamFromDrawable(imageUri, extra);
	}
	
	private boolean isImageContent(String imageUri) {
		String mimeType = context.getContentResolver().getType(Uri.parse(imageUri));
		return mimeType != null && mimeType.startsWith("image/");
	}
	
	private InputStream getStreamForVideo(Scheme scheme, String imageUri) {
		
		InputStream imageStream = null;

		// Scheme.crop removes the scheme prefix so the thumbnail utility receives the bare path; a
		// null bitmap makes this method return null.
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(scheme.crop(imageUri),
				MediaStore.Video.Thumbnails.MICRO_KIND);
		if (bitmap != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			imageStream = new ByteArrayInputStream(bos.toByteArray());
			// The bitmap can be recycled here because its JPEG bytes have already been copied into
			// the returned stream.
			bitmap.recycle();
		}
		
		return imageStream;
	}
	
	private boolean isImage(String path) {
		
		if (path.indexOf(mCacheUri) != -1) {
			return true;
		}
		
		boolean image = false;

		for (String ext : IMAGE_EXTENSIONS) {
			// Only all-lowercase or all-uppercase extensions match: "a.JPG" matches, but "a.Jpg"
			// does not.
			if (path.endsWith(ext) || path.endsWith(ext.toUpperCase())) {
				image = true;
				break;
			}
		}

		return image;
	}
}
