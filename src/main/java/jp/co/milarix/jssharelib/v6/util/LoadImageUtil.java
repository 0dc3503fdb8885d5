/*
 * Loads remote images and avatar icons on a pool of worker threads and puts them into ImageViews,
 * or into a TextView as its left drawable. Each public load method queues a task. The task's
 * constructor runs on the caller's thread and tags the view with the requested URI. Its run method
 * builds a bitmap on a worker and posts the result back through a shared Handler. The result is
 * applied only if the view's tag still equals that URI, so a newer request for the same view wins.
 * Context and views are held weakly, and after cancel() every later load request is dropped.
 */
package jp.co.milarix.jssharelib.v6.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jssharelib.v6.ui.views.ClipImageView;

public class LoadImageUtil {
	/**
	 * Log tag shared by the nested tasks.
	 */
	private static final String tag = LoadImageUtil.class.getSimpleName();
	
	/**
	 * Handed to every task; once it is cleared, online downloads return null and text avatars get
	 * a null drawable.
	 */
	private final WeakReference<Context> mContext;
	/**
	 * Three workers; further tasks wait in the pool's queue in submission order.
	 */
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
	/**
	 * Bound to the looper of the thread that constructs this object, which must have one; every
	 * view update is posted here, so construct on the UI thread.
	 */
	private final Handler mHandler = new Handler();
	
	public LoadImageUtil(WeakReference<Context> context){
		mContext = context;
	}

	/**
	 * shutdown() stops new submissions. awaitTermination with zero wait only checks whether the
	 * pool is already idle. If it is not, or the wait is interrupted, shutdownNow() interrupts
	 * running tasks and discards queued ones. The pool is never recreated, so this instance cannot
	 * load anything afterwards.
	 */
	public void cancel(){
		if( mExecutor != null ){
			mExecutor.shutdown();
			try{
				if( ! mExecutor.awaitTermination(0, TimeUnit.MILLISECONDS) ){
					mExecutor.shutdownNow();
				}
			} catch(InterruptedException e){
				mExecutor.shutdownNow();
			}
		}
	}
	
	/** クリップ画像のサポートの有無。 */
	public static boolean isSupportedClipImage(){
		// True on API level 14 and above; AvatarIconTask uses it to decide whether a ClipImageView
		// does its own clipping.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
			return true;
		} else {
			return false;
		}
	}
	
	/** アバターアイコンをImageViewにセットする。 */
	public void loadAvatarIcon(WeakReference<android.widget.ImageView> imageView, String resourceUri, Integer iconNum){
		// The isShutdown check keeps execute from throwing RejectedExecutionException after
		// cancel().
		if( mExecutor != null && !mExecutor.isShutdown() ){
			// A null width makes the task measure the view at run time.
			mExecutor.execute(new AvatarIconTask(mContext, mHandler, resourceUri, iconNum, imageView, null));
		}
	}
	
	/** アバターアイコンをImageViewにセットする。 */
	public void loadAvatarIcon(WeakReference<android.widget.ImageView> imageView, String resourceUri, Integer iconNum, int width){
		if( mExecutor != null && !mExecutor.isShutdown() ){
			mExecutor.execute(new AvatarIconTask(mContext, mHandler, resourceUri, iconNum, imageView, width));
		}
	}
	
	/** アバターアイコンをTextViewにセットする。 */
	public void loadAvatarIconForText(WeakReference<TextView> textView, String resourceUri, Integer iconNum, int width){
		if( mExecutor != null && !mExecutor.isShutdown() ){
			mExecutor.execute(new AvatarIconTaskForText(mContext, mHandler, resourceUri, iconNum, textView, width));
		}
	}
	
	/** オンライン画像をImageViewにセットする。 */
	public void loadOnlineImage(WeakReference<ImageView> imageView, String resourceUri, int width, Integer defaultResId){
		if( mExecutor != null && !mExecutor.isShutdown() ){
			mExecutor.execute(new OnlineImageTask(mContext, mHandler, resourceUri, imageView, width, defaultResId));
		}
	}
	
	/**
	 * Downloads the image at resourceUri, scales it so its longer side equals the width, rotates
	 * it by EXIF orientation and shows it. With no view or an empty URI, it shows defaultResId
	 * instead.
	 */
	private class OnlineImageTask implements Runnable {
		private final WeakReference<Context> context;
		private final Handler handler;
		private final String resourceUri;
		private final WeakReference<ImageView> imageView;
		private final Integer width;
		private final Integer defaultResId;
		
		public OnlineImageTask(WeakReference<Context> context, Handler handler, String resourceUri, WeakReference<ImageView> imageView, Integer width, Integer defaultResId) {
			this.context = context;
			this.handler = handler;
			this.resourceUri = resourceUri;
			this.imageView = imageView;
			this.width = width;
			this.defaultResId = defaultResId;
			// Tagging happens here, at queue time on the caller's thread. A later request for the
			// same view overwrites the tag, so earlier tasks see a mismatch and discard their
			// result.
			final ImageView iv = this.imageView == null ? null : this.imageView.get();
			if( iv != null ){
				if( !TextUtils.isEmpty(this.resourceUri) ){
					iv.setTag(this.resourceUri);
				} else{
					iv.setTag(null);
				}
			}
		}

		@Override
		public void run() {
			try {
				final ImageView iv = this.imageView == null ? null : this.imageView.get();
				// The fallback is posted even when the view is gone; the posted code re-reads the
				// reference and then does nothing.
				if( iv == null || TextUtils.isEmpty(resourceUri) ){
					handler.post(new Runnable() {
						@Override
						public void run() {
							ImageView iv = OnlineImageTask.this.imageView == null ? null : OnlineImageTask.this.imageView.get();
							if( iv != null ){
								if( OnlineImageTask.this.defaultResId != null ){
									iv.setImageResource(OnlineImageTask.this.defaultResId);
								}
								iv.setVisibility(View.VISIBLE);
							}
						}
					});
				} else if( iv.getTag() instanceof String 
						&& ((String)iv.getTag()).equals(resourceUri) ){
					// A null width uses the smaller view side, e.g. a 200x150 view gives 150. That
					// size is read on the worker thread and is 0 before layout.
					final Bitmap bmp = loadOnlineImage(context, resourceUri
							, (width == null ? Math.min(iv.getWidth(), iv.getHeight()) : width));
					handler.post(new Runnable() {
						@Override
						public void run() {
							ImageView iv = OnlineImageTask.this.imageView == null ? null : OnlineImageTask.this.imageView.get();
							// Checked again on the UI thread because the tag may have changed
							// during the download.
							if( iv != null 
									&& iv.getTag() instanceof String 
									&& ((String)iv.getTag()).equals(OnlineImageTask.this.resourceUri) ){
								iv.setImageBitmap(bmp);
								iv.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			} catch( Exception e ){
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns null when the context is gone, the URI is empty, the download reports failure or
		 * an IOException occurs.
		 */
		private Bitmap loadOnlineImage(WeakReference<Context> weakContext, String resourceUri, int maxLength){
			Context context = weakContext == null ? null : weakContext.get();
			if( context == null ){
				Log.d(tag, "Failed to download image. Context is null.");
				return null;
			} else if (TextUtils.isEmpty(resourceUri)) {
				Log.d(tag, "Failed to download image. Uri is null.");
				return null;
			} else {
				Bitmap bitmap = null;
				File tempFile = null;
				try {
					// If getExternalCacheDir() returns null, createTempFile falls back to the
					// default temporary directory. A null suffix gives ".tmp".
					tempFile = File.createTempFile(OnlineImageTask.class.getSimpleName() + "_temp", null, context.getExternalCacheDir());
					if( ! tempFile.getParentFile().exists() ){
						tempFile.getParentFile().mkdirs();
					}
					if( AvatarCacheUtil.downloadFromURL(tempFile, resourceUri) ){
						// 縮小
						bitmap = reductionImage(tempFile, maxLength);
					}
				} catch (IOException e) {
					Log.w(tag, "Failed to download image. Failed to create biamtp.");
				} finally {
					// Runs on success and failure alike; the decoded bitmap lives in memory, so
					// the file is no longer needed.
					if( tempFile != null && tempFile.exists() ){
						tempFile.delete();
					}
				}
				return bitmap;
			}
		}
		
		/**
		 * Decodes in two passes: bounds only, then pixels with a sample size. It then rescales
		 * with a Matrix so the longer side equals maxLength exactly, enlarging small images too.
		 * Example: 200x100 with maxLength 300 is decoded at full size and scaled by 1.5 to
		 * 300x150.
		 */
		private Bitmap reductionImage(File file, int maxLength) throws IOException {
			final String fileName = file.getAbsolutePath();
			// オリジナルサイズを確認する 
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName,option);
			int width = option.outWidth;
			int height = option.outHeight;
			
			Bitmap bmp = null;
			// The bounds pass leaves non-positive sizes for undecodable files, which then yield
			// null.
			if( width > 0 && height > 0 ){
				// EXIF情報から回転角を取得する
				int degree = 0;
				// Any failure reading EXIF leaves degree at 0.
				try {
					ExifInterface exifInterface = new ExifInterface(fileName);
	                if( exifInterface != null ){
	                    // Only the three rotation values set a degree; flips and unknown values
	                    // leave it at 0.
	                    int eOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
	                    if(eOrientation == ExifInterface.ORIENTATION_ROTATE_90){
	                        degree = 90;
	                    } else if(eOrientation == ExifInterface.ORIENTATION_ROTATE_180){
	                        degree = 180;
	                    } else if(eOrientation == ExifInterface.ORIENTATION_ROTATE_270){
	                        degree = 270;
	                    }
	                }
				} catch (Exception e) {}
					
				// オリジナルの画像サイズが取得できた場合、オリジナルサイズ画像を指定サイズでスケール、回転
				if( width <= maxLength && height <= maxLength ){
					// スケール１を指定して表示
					option.inJustDecodeBounds = false;
					// Already within bounds, so the file is decoded at full resolution.
					option.inSampleSize = 1;
					
					// その他の bitmap option
					option.inPurgeable =true;		// メモリ不足時に破棄可
					option.inInputShareable =true;	// システム上共有可
					option.inDither = true;			// 色のにじみ込み 
				
					bmp = BitmapFactory.decodeFile(fileName, option);
					if( bmp == null ){
						return null;
					}
				} else {
					// 現在の画像サイズ(割合)
					double widthScale=(double)width/(double)maxLength;
					double heightScale=(double)height/(double)maxLength;
					// サイズが大きすぎる場合は、幅か高さの大きい方に合わせて、縮小する
					double scale=Math.max(widthScale,heightScale);
					
					option.inJustDecodeBounds = false;
					// 縮小率の設定
					option.inSampleSize = (int) Math.ceil(scale);
					// 縮小率が0以下の場合は1にする
					option.inSampleSize = (option.inSampleSize<=0) ? 1 : option.inSampleSize;
					// その他の bitmap option
					option.inPurgeable =true;		// メモリ不足時に破棄可
					option.inInputShareable =true;	// システム上共有可
					option.inDither = true;			// 色のにじみ込み 
				
					bmp = BitmapFactory.decodeFile(fileName, option);
					if( bmp == null ){
						return null;
					}
				}
				
				// 取得した画像の大きいほうの辺で指定サイズに縮小
				if( bmp.getWidth() > 0 && bmp.getHeight() > 0 ){
					// Scaling comes first, then rotation about the bitmap centre. createBitmap
					// sizes its output to the transformed bounds, so 90 or 270 degrees swaps width
					// and height. The filter flag smooths the scaling.
					float newScale = (float)maxLength / (float)Math.max(bmp.getWidth(), bmp.getHeight());
					Matrix matrix = new Matrix();
					matrix.postScale(newScale, newScale);
					matrix.postRotate(degree, (float)bmp.getWidth() / 2f, (float)bmp.getHeight() / 2f);
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
				}
			}
			return bmp;
		}
	}
	
	/**
	 * Same tag-and-recheck flow as the image tasks. The result becomes the TextView's left
	 * compound drawable, and the numbered icon from iconNum is the fallback.
	 */
	private class AvatarIconTaskForText implements Runnable {
		private final WeakReference<Context> context;
		private final Handler handler;
		private final String resourceUri;
		private final Integer iconNum;
		private final WeakReference<TextView> textView;
		private final int width;
		
		public AvatarIconTaskForText(WeakReference<Context> context, Handler handler, String resourceUri, Integer iconNum, WeakReference<TextView> textView, int width) {
			this.context = context;
			this.handler = handler;
			this.resourceUri = resourceUri;
			this.iconNum = iconNum;
			this.textView = textView;
			this.width = width;
			final TextView tv = this.textView == null ? null : this.textView.get();
			if( tv != null ){
				if( !TextUtils.isEmpty(this.resourceUri) ){
					tv.setTag(this.resourceUri);
				} else{
					tv.setTag(null);
				}
			}
		}

		@Override
		public void run() {
			try {
				final TextView tv = this.textView == null ? null : this.textView.get();
				if( tv == null || TextUtils.isEmpty(resourceUri) ){
					handler.post(new Runnable() {
						@Override
						public void run() {
							TextView tv = AvatarIconTaskForText.this.textView == null ? null : AvatarIconTaskForText.this.textView.get();
							if( tv != null ){
								// In the fallback the icon bitmap is built inside the posted code,
								// so it runs on the UI thread rather than on a worker.
								final Bitmap bmp = AvatarCacheUtil.loadAvatarIconCircle(AvatarIconTaskForText.this.context, iconNum, width);
								Context c = AvatarIconTaskForText.this.context == null ? null : AvatarIconTaskForText.this.context.get();
								// If the context has been collected, the left drawable is cleared
								// to null instead.
								tv.setCompoundDrawablesWithIntrinsicBounds(c == null ? null : new BitmapDrawable(c.getResources(), bmp), null, null, null);
							}
						}
					});
				} else if( tv.getTag() instanceof String 
						&& ((String)tv.getTag()).equals(resourceUri) ){
					// Loaded on the worker; only the drawable is set on the UI thread.
					final Bitmap bmp = AvatarCacheUtil.loadAvatarIconCircle(context, resourceUri, width);
					handler.post(new Runnable() {
						@Override
						public void run() {
							TextView tv = AvatarIconTaskForText.this.textView == null ? null : AvatarIconTaskForText.this.textView.get();
							// Re-checked because the tag may change while the icon is loading.
							if( tv != null && tv.getTag() instanceof String && ((String)tv.getTag()).equals(resourceUri) ){
								Context c = AvatarIconTaskForText.this.context == null ? null : AvatarIconTaskForText.this.context.get();
								tv.setCompoundDrawablesWithIntrinsicBounds(c == null ? null : new BitmapDrawable(c.getResources(), bmp), null, null, null);
							}
						}
					});
				}
			} catch( Exception e ){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shows the avatar at resourceUri in an ImageView, or a numbered default icon when the URI is
	 * empty or the view is gone. A ClipImageView on a supported API gets the unclipped image plus
	 * setClipCircle(). Any other view gets the bitmap from loadAvatarIconCircle.
	 */
	private class AvatarIconTask implements Runnable {
		private final WeakReference<Context> context;
		private final Handler handler;
		private final String resourceUri;
		private final Integer iconNum;
		private final WeakReference<ImageView> imageView;
		private final Integer width;
		
		public AvatarIconTask(WeakReference<Context> context, Handler handler, String resourceUri, Integer iconNum, WeakReference<ImageView> imageView, Integer width) {
			this.context = context;
			this.handler = handler;
			this.resourceUri = resourceUri;
			this.iconNum = iconNum;
			this.imageView = imageView;
			this.width = width;
			final ImageView iv = this.imageView == null ? null : this.imageView.get();
			if( iv != null ){
				if( !TextUtils.isEmpty(this.resourceUri) ){
					iv.setTag(this.resourceUri);
				} else{
					iv.setTag(null);
				}
			}
		}
		
		/**
		 * True only on API level 14 and above and only for a ClipImageView. It chooses between
		 * letting the view clip and using loadAvatarIconCircle.
		 */
		private boolean isDrawClip(ImageView iv){
			if( isSupportedClipImage() && iv instanceof ClipImageView ){
				return true;
			}
			return false;
		}

		@Override
		public void run() {
			try {
				final ImageView iv = this.imageView == null ? null : this.imageView.get();
				if( iv == null || TextUtils.isEmpty(resourceUri) ){
					handler.post(new Runnable() {
						@Override
						public void run() {
							final ImageView iv = AvatarIconTask.this.imageView == null ? null : AvatarIconTask.this.imageView.get();
							if( iv != null ){
								if( isDrawClip(iv) ){
									// A null iconNum maps to -1. Values 1 to 10 select the
									// numbered drawables; any other value, such as 0 or 11, uses
									// the plain default.
									switch( iconNum == null ? -1 : iconNum ){
									case 1:
										iv.setImageResource(R.drawable.ic_avatar_1);
										break;
									case 2:
										iv.setImageResource(R.drawable.ic_avatar_2);
										break;
									case 3:
										iv.setImageResource(R.drawable.ic_avatar_3);
										break;
									case 4:
										iv.setImageResource(R.drawable.ic_avatar_4);
										break;
									case 5:
										iv.setImageResource(R.drawable.ic_avatar_5);
										break;
									case 6:
										iv.setImageResource(R.drawable.ic_avatar_6);
										break;
									case 7:
										iv.setImageResource(R.drawable.ic_avatar_7);
										break;
									case 8:
										iv.setImageResource(R.drawable.ic_avatar_8);
										break;
									case 9:
										iv.setImageResource(R.drawable.ic_avatar_9);
										break;
									case 10:
										iv.setImageResource(R.drawable.ic_avatar_10);
										break;
									default:
										iv.setImageResource(R.drawable.ic_avatar);
										break;
									}
									((ClipImageView)iv).setClipCircle();
								} else{
									// Built on the UI thread inside the posted code; a null width
									// uses the smaller view side.
									Bitmap bmp = AvatarCacheUtil.loadAvatarIconCircle(AvatarIconTask.this.context, iconNum
											, (width == null ? Math.min(iv.getWidth(), iv.getHeight()) : width));
									iv.setImageBitmap(bmp);
								}
								iv.setVisibility(View.VISIBLE);
							}
						}
					});
				} else if( iv.getTag() instanceof String 
						&& ((String)iv.getTag()).equals(resourceUri) ){
					// Chosen on the worker thread so the loading stays off the UI thread.
					final Bitmap bmp;
					if( isDrawClip(iv) ){
						bmp = AvatarCacheUtil.loadAvatarIcon(context, resourceUri);
					} else{
						bmp = AvatarCacheUtil.loadAvatarIconCircle(context, resourceUri
								, (width == null ? Math.min(iv.getWidth(), iv.getHeight()) : width));
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							ImageView iv = AvatarIconTask.this.imageView == null ? null : AvatarIconTask.this.imageView.get();
							if( iv != null 
									&& iv.getTag() instanceof String 
									&& ((String)iv.getTag()).equals(AvatarIconTask.this.resourceUri) ){
								// Evaluated again on the UI thread; it is the same view, so it
								// takes the same branch as above.
								if( isDrawClip(iv) ){
									((ImageView)iv).setImageBitmap(bmp);
									((ClipImageView)iv).setClipCircle();
								} else {
									iv.setImageBitmap(bmp);
								}
								iv.setVisibility(View.VISIBLE);
							}
						}
					});
				}
			} catch( Exception e ){
				e.printStackTrace();
			}
		}
	}
}
