/*
 * Shows one photo or video item in two stages: a quick preview loaded through the shared
 * ImageLoader into a plain ImageView, then a screen-sized full image that fades in over it inside
 * a zoomable view. Callers inflate the layout first. They then call setData, which stores the item
 * fields and shows the preview, and later showOriginal, which branches on the media flag. Flags 0
 * and 1 are decoded from local files on an AsyncTask; any other flag is read from
 * NetworkImageLoader's BIG cache, or downloaded into it and read again. Both paths end in the same
 * fade, which hides the preview and turns zoom on, and each path also sets what a tap on the arrow
 * icon does.
 */
package jp.co.milarix.jsphoto.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.lang.ref.SoftReference;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.core.animation.SimpleAnimationListener;
import jp.quaretix.android.core.widget.ZoomableImageView;
import jp.quaretix.android.milarix.jsphoto.imagecache.NetworkImageLoader;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

public class PreloadableImageView extends FrameLayout {

	private String mData;
	/**
	 * Video address that the arrow opens for the Picasa and Facebook video flags; only
	 * loadNetwork's listener reads it.
	 */
	private String mVideoData;
	/**
	 * Chooses both the load path and the arrow behaviour: 0 and 1 are local, anything else goes
	 * through NetworkImageLoader.
	 */
	private int mMediaFlag;

	/**
	 * mUsed and mPosition are only stored and returned here; nothing in this class reads them.
	 */
	private boolean mUsed;
	private ZoomableImageView mPhotoView;
	private ImageView mPreloadPhotoView;
	private ImageView mArrowView;
	private Integer mPosition;
	/**
	 * Posted to the UI thread after a download finishes. setImageLocalCache throws
	 * RuntimeException when the cached bitmap cannot be resized, and this turns that into a
	 * connection-failed toast.
	 */
	private final Runnable mImageLoadRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				setImageLocalCache();
			} catch (RuntimeException e) {
				Toast.makeText(getContext(), R.string.connection_failed,
						Toast.LENGTH_LONG).show();
			}
		}
	};
	private OnImageTapListener mOnImageTapListener;

	public interface OnImageTapListener {
		public void onTaped(View view);
	}

	public PreloadableImageView(Context context) {
		super(context);
	}

	public PreloadableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnImageTapListener(OnImageTapListener onImageTapListener) {
		mOnImageTapListener = onImageTapListener;
	}

	/**
	 * Reads the keys data, video_data and media_flag. A missing media_flag reads as 0, so the item
	 * is then handled as a local file. Must run after onFinishInflate, because showPreload touches
	 * the inflated views.
	 */
	public void setData(Bundle data) {
		mData = data.getString("data");
		mVideoData = data.getString("video_data");
		mMediaFlag = data.getInt("media_flag");
		showPreload();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// These lookups must run before setData, showOriginal or recycle, since each of them
		// dereferences these view fields.
		mPhotoView = (ZoomableImageView) findViewById(R.id.photo);
		mPhotoView
		.setOnClickListener(new ZoomableImageView.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnImageTapListener != null) {
					mOnImageTapListener.onTaped(v);
				}
			}
		});
		mPreloadPhotoView = (ImageView) findViewById(R.id.preload_photo);
		mArrowView = (ImageView) findViewById(R.id.arrow);
	}
	
	/**
	 * Recycles the full-size bitmap, then swaps in the transparent drawable's bitmap so the view
	 * never draws the recycled one, which Android rejects with an exception. Does nothing when
	 * getPhotoBitmap returns null.
	 */
	public void recycle() {
		Bitmap bitmap = mPhotoView.getPhotoBitmap();
		if (bitmap != null) {
			bitmap.recycle();

			BitmapDrawable transparent = (BitmapDrawable) getResources().getDrawable(R.drawable.transparent);
			bitmap = transparent.getBitmap();
			mPhotoView.setImageBitmap(bitmap);
		}
	}

	public void showPreload() {

		// The preview options clear the view before loading, show ic_empty for an empty URI and
		// apply the EXIF orientation.
		DisplayImageOptions previewOptions = new DisplayImageOptions.Builder()
		.resetViewBeforeLoading()
		.showImageForEmptyUri(R.drawable.ic_empty)
		.considerExifParams(true)
		.build();

		// With an empty mData no image request is made and the arrow visibility stays as it was,
		// but the preview is still made visible.
		if (!TextUtils.isEmpty(mData)) {
			switch (mMediaFlag) {
			case DBParams.MEDIAFLAG_VIDEO: 
			case DBParams.MEDIAFLAG_PICASA_VIDEO: 
			case DBParams.MEDIAFLAG_FACEBOOK_VIDEO: 
				mArrowView.setVisibility(View.VISIBLE);
				break;
			default:
				mArrowView.setVisibility(View.GONE);
				break;
			}
			String imageUri = mData;
			// flags 0 and 1 are local files
			if (mMediaFlag == 0
					|| mMediaFlag == 1) {
				imageUri = "file://" + mData;
			}
			ImageLoader.getInstance().displayImage(imageUri,
					mPreloadPhotoView, previewOptions);

		}
		visible();
	}

	/**
	 * Puts the view back in the preview state; the full view is hidden, not cleared.
	 */
	public void visible() {
		mPreloadPhotoView.setVisibility(View.VISIBLE);
		mPhotoView.setVisibility(View.GONE);
	}

	public void showOriginal() {
		if (mMediaFlag == 0
				|| mMediaFlag == 1) {
			loadLocal();
		} else {
			loadNetwork();
		}
	}

	private void loadLocal() {
		new AsyncTask<String, Void, Bitmap>() {

			@Override
			protected void onPreExecute() {
				mPhotoView.setZoomEnabled(false);
			};

			@Override
			protected Bitmap doInBackground(String... params) {

				String data = params[0];
				Bitmap bitmap = null;

				Rect rect = new Rect();
				// The visible window frame gives the target size; for a 1080x1920 frame, wparam is
				// 1080 and hparam is 1920.
				mPreloadPhotoView.getWindowVisibleDisplayFrame(rect);
				int wparam = rect.width();
				int hparam = rect.height();

				// Flag 1 is a local video. Its MINI_KIND thumbnail is scaled by the smaller of the
				// two axis ratios so it fits the frame; for example, 512x384 into 1080x1920 gives
				// min(2.11, 5.0) = 2.11. An OutOfMemoryError leaves bitmap null.
				if (mMediaFlag == 1) {
					Bitmap src = ThumbnailUtils.createVideoThumbnail(mData,
							Thumbnails.MINI_KIND);
					if (src == null) {
						return null;
					}

					int width = wparam;
					int height = hparam;
					int scaleWidth = width;
					int scaleHeight = height;
					int srcWidth = src.getWidth();
					int srcHeight = src.getHeight();

					float scale = Math.min((float) scaleWidth / srcWidth,
							(float) scaleHeight / srcHeight);
					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);

					try {
						bitmap = Bitmap.createBitmap(src, 0, 0, srcWidth,
								srcHeight, matrix, true);
					} catch (OutOfMemoryError e) {
						System.gc();
					}

				} else {
					// Any other local flag is an image. An EXIF header that cannot be read ends
					// the task with null before any decoding.
					ExifInterface exif = null;
					try {
						exif = new ExifInterface(data);
					} catch (IOException e) {
						Log.e("ORIGIN", null, e);
						return null;
					}

					int orientation = exif.getAttributeInt(
							ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);

					try {
						int width, height;
						// For 90 and 270 degree orientations the target box is swapped, so it can
						// be compared with the stored, unrotated pixel dimensions.
						switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
						case ExifInterface.ORIENTATION_ROTATE_270:
							width = hparam;
							height = wparam;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
						case ExifInterface.ORIENTATION_NORMAL:
						default:
							width = wparam;
							height = hparam;
							break;
						}

						BitmapFactory.Options options = new BitmapFactory.Options();

						// The first pass reads only the dimensions, so the sample size can be
						// chosen without allocating the full image.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(data, options);
						int scale = 1;
						// When the target box and the image differ in portrait or landscape, each
						// image side is divided by the opposite target side. For example, target
						// 1080x1920 and image 4000x3000 give max(3000/1080+1, 4000/1920+1) =
						// max(3, 3) = 3. The +1 after truncating integer division keeps the value
						// at least 1.
						if ((width > height && options.outWidth < options.outHeight)
								|| (width < height && options.outWidth > options.outHeight)) {

							scale = Math.max(
									options.outHeight / width + 1,
									options.outWidth / height + 1);

						} else {
							scale = Math.max(
									options.outWidth / width + 1,
									options.outHeight / height + 1);
						}
						

						options.inSampleSize = scale;
						options.inJustDecodeBounds = false;

						Bitmap src;
						try {
							src = BitmapFactory
									.decodeFile(data, options);

						} catch (OutOfMemoryError e) {
							System.gc();
							return null;
						}
						int srcWidth = src.getWidth();
						int srcHeight = src.getHeight();
						// Integer division truncates. 1920x1080 gives scaleWidth 17280/1080 = 16,
						// while 1920x1100 gives 15. So only ratios from 16/9 up to just under
						// 17/9, in either direction, count as 16:9.
						float scaleHeight = (srcHeight * 9) / srcWidth;
						float scaleWidth = (srcWidth * 9) / srcHeight;
						
						// 16:9 images fit inside the screen, others fill it
						float resize = 0;
						if ((scaleHeight == 16) || (scaleWidth == 16)) {
							if ((width > height && srcWidth < srcHeight)
									|| (width < height && srcWidth > srcHeight)) {
								resize = Math.min((float) width / srcHeight,
										(float) height / srcWidth);
							} else {
								resize = Math.min((float) width / srcWidth,
										(float) height / srcHeight);
							}
						} else {
							// A mismatched orientation uses min with swapped axes in both
							// branches. Only a matching orientation of a non-16:9 image uses max:
							// target 1080x1920 with a 1000x1500 image gives max(1.08, 1.28) =
							// 1.28, so the image covers the frame and overflows its width.
							if ((width > height && srcWidth < srcHeight)
									|| (width < height && srcWidth > srcHeight)) {
								resize = Math.min((float) width / srcHeight,
										(float) height / srcWidth);
							} else {
								resize = Math.max((float) width / srcWidth,
										(float) height / srcHeight);
							}
						}
						Matrix matrix = new Matrix();
						matrix.postScale(resize, resize);

						// The rotation goes into the same matrix after the scale, so the pixels
						// end up in display orientation. 180 degrees needs no box swap, since it
						// keeps the aspect.
						float rotate = 0;
						switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							rotate = 90;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							rotate = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							rotate = 270;
							break;
						}
						matrix.postRotate(rotate);

						try {
							bitmap = Bitmap.createBitmap(src, 0, 0, srcWidth,
									srcHeight, matrix, true);
						} catch (OutOfMemoryError e) {
							System.gc();
						}
					} catch (Exception e) {
						Log.e("ORIGIN", null, e);
					}
				}
				return bitmap;
			};

			@Override
			protected void onPostExecute(Bitmap result) {
				// A null result leaves the preview showing, and the arrow then shows a not-found
				// toast instead of playing anything.
				if (result == null) {
					mArrowView
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Toast.makeText(
											getContext(),
											R.string.photo_original_not_found_message,
											Toast.LENGTH_SHORT).show();
								}
							});
				} else {
					mArrowView
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {

									// Only flag 1 plays; for flag 0 this listener does nothing.
									// FLAG_ACTIVITY_NEW_TASK lets the intent start from a context
									// that may not be an Activity.
									if (mMediaFlag == 1) {
										Uri uri = Uri.parse("file://" + mData);
										Intent intent = new Intent(
												Intent.ACTION_VIEW, uri);
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.setDataAndType(uri,
												"video/*");
										getContext().startActivity(intent);

									}
								}
							});
					mPhotoView.setImageBitmap(result);
					mPhotoView.setVisibility(View.VISIBLE);
					// A 250 ms fade-in. The preview is hidden and zoom turned on only when it
					// ends, so the two views overlap during the fade.
					Animation anim = new AlphaAnimation(0, 1);
					anim.setDuration(250);
					anim.setFillAfter(true);
					anim.setAnimationListener(new SimpleAnimationListener() {

						@Override
						public void onAnimationEnd(Animation animation) {
							mPreloadPhotoView.setVisibility(View.GONE);
							mPhotoView.setZoomEnabled(true);
						}
					});
					mPhotoView.startAnimation(anim);
				}
			};

		}.execute(mData);
	}

	/**
	 * The arrow listener is set before any loading, so it works whether the image comes from the
	 * cache, arrives later or never arrives.
	 */
	private void loadNetwork() {

		mArrowView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mMediaFlag == DBParams.MEDIAFLAG_PICASA_VIDEO
						|| mMediaFlag == DBParams.MEDIAFLAG_FACEBOOK_VIDEO) {
					if (!TextUtils.isEmpty(mVideoData)) {
						Uri uri = Uri.parse(mVideoData);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.setDataAndType(uri, "video/*");
						getContext().startActivity(intent);
					}
				}
			}
		});
		// A cache hit shows the image at once and skips the download. A RuntimeException here
		// means the cached bitmap could not be resized.
		try {
			if (setImageLocalCache()) {
				return;
			}
		} catch (RuntimeException e) {
			Toast.makeText(getContext(), R.string.connection_failed,
					Toast.LENGTH_LONG).show();
			return;
		}

		// On a cache miss the BIG size is downloaded. A failed load is ignored, so the preview
		// stays in place.
		NetworkImageLoader.load(getContext(), mData,
				NetworkImageLoader.Size.BIG,
				new NetworkImageLoader.LoadListener() {

					@Override
					public void onLoadFinished(
							SoftReference<Bitmap> reference) {
						// Posted to the UI thread, which rereads the cache rather than using the
						// passed reference, because the soft reference may already be cleared. A
						// resize failure there is shown as a connection error.
						post(mImageLoadRunnable);
					}

					@Override
					public void onLoadFailed() {
					}
				});
	}

	/**
	 * Returns false when NetworkImageLoader has no BIG entry or its soft reference has been
	 * cleared, and true after showing the resized bitmap. Throws RuntimeException when resize
	 * returns null, so callers can show a connection error.
	 */
	private boolean setImageLocalCache() {
		SoftReference<Bitmap> bitmap = NetworkImageLoader.get(getContext(),
				mData, NetworkImageLoader.Size.BIG);
		boolean result = false;
		if (bitmap != null && bitmap.get() != null) {
			Bitmap resizedBitmap = resize(bitmap.get());
			if (resizedBitmap == null) {
				throw new RuntimeException();
			}
			mPhotoView.setImageBitmap(resizedBitmap);
			mPhotoView.setVisibility(View.VISIBLE);
			Animation anim = new AlphaAnimation(0, 1);
			anim.setDuration(250);
			anim.setFillAfter(true);
			anim.setAnimationListener(new SimpleAnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					mPreloadPhotoView.setVisibility(View.GONE);
					mPhotoView.setZoomEnabled(true);
				}
			});
			mPhotoView.startAnimation(anim);
			result = true;
		}
		return result;
	}

	/**
	 * Scales a downloaded bitmap to the display size with the same 16:9 fit-or-fill rule as
	 * loadLocal, but without sampling or EXIF rotation. Returns null on OutOfMemoryError or any
	 * other exception.
	 */
	private Bitmap resize(Bitmap srcBitmap) {
		WindowManager windowManager = (WindowManager) getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		Bitmap resizedBitmap = null;

		int width;
		int height;
		// Display.getSize is used from API 13 on; older releases fall back to getWidth and
		// getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point point = new Point();
			display.getSize(point);
			width = point.x;
			height = point.y;
		} else {
			width = display.getWidth();
			height = display.getHeight();
		}
		try {
			int srcWidth = srcBitmap.getWidth();
			int srcHeight = srcBitmap.getHeight();
			float scaleHeight = (srcHeight * 9) / srcWidth;
			float scaleWidth = (srcWidth * 9) / srcHeight;
			
			// 16:9 images fit inside the screen, others fill it
			float resize = 0;
			if ((scaleHeight == 16) || (scaleWidth == 16)) {
				if ((width > height && srcWidth < srcHeight)
						|| (width < height && srcWidth > srcHeight)) {
					resize = Math.min((float) width / srcHeight,
							(float) height / srcWidth);
				} else {
					resize = Math.min((float) width / srcWidth,
							(float) height / srcHeight);
				}
			} else {
				if ((width > height && srcWidth < srcHeight)
						|| (width < height && srcWidth > srcHeight)) {
					resize = Math.min((float) width / srcHeight,
							(float) height / srcWidth);
				} else {
					resize = Math.max((float) width / srcWidth,
							(float) height / srcHeight);
				}
			}
			Matrix matrix = new Matrix();
			matrix.postScale(resize, resize);

			try {
				resizedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcWidth,
						srcHeight, matrix, true);
			} catch (OutOfMemoryError e) {
				System.gc();
				resizedBitmap = null;
			}
		} catch (Exception e) {

			Log.e("ORIGIN", null, e);
			resizedBitmap = null;

		}
		return resizedBitmap;
	}

	public void setUsed(boolean used) {
		mUsed = used;
	}

	public boolean isUsed() {
		return mUsed;
	}

	public void setPosition(Integer position) {
		mPosition = position;
	}

	public Integer getPosition() {
		return mPosition;
	}

}
