/*
 * Template for thumbnail creation: create() checks the path, lets a subclass rewrite and veto it,
 * asks the subclass to decode the full image, then reads the EXIF orientation and builds one
 * matrix that both corrects orientation and scales the shorter side to 400 pixels. Subclasses
 * supply only the three package-private hooks, and create() is final, so the order of validation,
 * rewriting, decoding and transforming stays fixed.
 */
package jp.co.milarix.jsphoto.imagerecognition.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import jp.co.milarix.jsphoto.imagerecognition.exceptions.IgnoreFileException;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

abstract class BaseThumbnailCreator implements ThumbnailCreator {
	protected Context mContext;

	public BaseThumbnailCreator(Context context) {
		mContext = context;
	}

	@Override
	public final Bitmap create(String filePath) throws FileNotFoundException, IOException {
		if (TextUtils.isEmpty(filePath)) {
			throw new IllegalArgumentException("filepath required.");
		}

		// The rewritten path is used for everything after this, including the ignore check, the
		// EXIF read and the log.
		filePath = getFilePath(filePath);
        if (equalsIgnoreCase(filePath)) {
			throw new IgnoreFileException(filePath);
		}

		// get original imag.
		Bitmap original = createOriginalImage(filePath);
		// A null from the subclass hook, whether from an unopenable source or an undecodable
		// stream, ends here as one IOException.
		if (original == null) {
			throw new IOException("cannot decode image.");
		}

		// get orientation.
		ExifInterface exifInterface = new ExifInterface(filePath);
		// Falls back to normal orientation when the image has no orientation tag.
		int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);

		// get size.
		int originWidth = original.getWidth();
		int originHeight = original.getHeight();

		// scale for thumbnail.
		float scale = 400f / (float) Math.min(originWidth, originHeight);


		Matrix matrix = new Matrix();
		matrix.reset();
		// Rotations pivot on the image centre and apply the scale afterwards; Bitmap.createBitmap
		// sizes its output from the transformed bounds, so a 90 or 270 degree turn swaps width and
		// height.
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.postRotate(90f, (float) originWidth/2f, (float) originHeight/2f);
				matrix.postScale(scale, scale);
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180f, (float) originWidth/2f, (float) originHeight/2f);
				matrix.postScale(scale, scale);
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270f, (float) originWidth/2f, (float) originHeight/2f);
				matrix.postScale(scale, scale);
				break;

			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.postScale(scale, -scale);
				matrix.postTranslate(originWidth * scale, 0f);
				break;

			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.postScale(-scale, scale);
				break;

			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.postRotate(90f, (float) originWidth/2f, (float) originHeight/2f);
				matrix.postScale(-scale, scale);
				break;

			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.postRotate(90f, (float) originWidth/2f, (float) originHeight/2f);
				matrix.postScale(scale, -scale);
				break;

			case ExifInterface.ORIENTATION_NORMAL:
			default:
				matrix.preScale(scale, scale);
				break;
		}
		Bitmap thumbnail = Bitmap.createBitmap(original, 0, 0, originWidth, originHeight, matrix, true);

		// Only the first 15 characters of the path are logged; Math.min keeps substring in range
		// for shorter paths.
		Log.d("ImageRecognition",
				String.format("created thumbnail... File[%s] orientation=%d, width=%d, height=%d",
						filePath.substring(0, Math.min(15, filePath.length())),
						orientation, thumbnail.getWidth(), thumbnail.getHeight()));
		return thumbnail;
	}

	/**
	 * Returns true when the path must be rejected; it receives the path after getFilePath has
	 * rewritten it.
	 */
	abstract boolean equalsIgnoreCase(String path);

	abstract String getFilePath(String path);

    abstract Bitmap createOriginalImage(String filePath) throws FileNotFoundException, IOException;
}
