/*
 * Turns image paths into ImageData entries (source, size and face rectangle) and picks a random
 * subset for a movie. For each image, cached entries come from ImageDataCacheAccessor, or
 * makeImageData builds and stores them. makeImageData loads the bitmap through Universal Image
 * Loader and runs Android's FaceDetector on it. randomMake and randomMakeTutorial take one entry
 * per image, split them by whether a face was found and drop burst shots. makeAndSort then fills
 * up to max slots, preferring face images, and restores the input order.
 */
package jp.co.milarix.jsphoto.movie.maker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.FaceDetector;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.milarix.jsphoto.movie.maker.cache.ImageDataCacheAccessor;
import jp.co.milarix.jsphoto.movie.player.FileNameResolver;
import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;

public class ImageDataMaker {
	/**
	 * Target size on both sides when loading through ImageLoader; stored sizes and face rects are
	 * in pixels of the decoded bitmap, not the file.
	 */
	public static final int DESIRED_SIZE = 800;
	/**
	 * isSparseShot treats a gap of this much or less between neighbouring added values as one
	 * burst.
	 */
	public static final long SEQUENCE_DIFF_MILLIS = 30000; // 30sec

	/**
	 * Returns one randomly chosen entry per source; sources that fail to load are skipped, so the
	 * result can be shorter than imageSrc.
	 */
	public List<ImageData> make(Context context, List<String> imageSrc, FileNameResolver resolver) throws Exception {
		ArrayList<ImageData> result = new ArrayList<ImageData>();
		for (String src : imageSrc) {
			List<ImageData> cachedData = ImageDataCacheAccessor.listImageDataCache(context, src);
			if (cachedData == null) {
				cachedData = makeImageData(src, resolver);
				if (cachedData != null) {
					ImageDataCacheAccessor.storeCache(context, cachedData);
				}
			}
			if (cachedData != null) {
				// An image with several faces has several cached entries, so each call may pick a
				// different face.
				result.add(cachedData.get(randomInt(cachedData.size())));
			}
		}
		return result;
	}

	/**
	 * Returns an index in 0..max-1; with max 4, floor(random*4) is 0, 1, 2 or 3.
	 */
	private static int randomInt(int max) {
		return(int) Math.floor(Math.random() * max);
	}

	public List<ImageData> randomMake(Context context, List<ImageInfo> srcInfoList,
			FileNameResolver resolver, int max) throws Exception {

		ArrayList<ImageDataHolder> holderList = new ArrayList<ImageDataHolder>();
		ArrayList<ImageDataHolder> noFaceHolderList = new ArrayList<ImageDataHolder>();
		ImageInfo srcInfo = null;
		for (int n = 0; n < srcInfoList.size(); n++) {
			srcInfo = srcInfoList.get(n);
			String src = srcInfo.path;
			ImageDataHolder holder = new ImageDataHolder();

			List<ImageData> cachedData = ImageDataCacheAccessor.listImageDataCache(context, src);
			if (cachedData == null) {
				cachedData = makeImageData(src, resolver);
				if (cachedData != null) {
					ImageDataCacheAccessor.storeCache(context, cachedData);
				}
			}
			if (cachedData != null) {
				holder.data =  cachedData.get(randomInt(cachedData.size()));
				// Position in the input list, which sortByIndex uses to restore input order after
				// random picking.
				holder.num = n;
				holder.info = srcInfo;

				// Face images go to the preferred list; makeAndSort fills any remaining slots from
				// the no-face list.
				if (isFaceDetected(holder.data)) {
					holderList.add(holder);
				} else {
					noFaceHolderList.add(holder);
				}
			}
		}
		return makeAndSort(holderList, noFaceHolderList, max);
	}
	
	public List<ImageData> randomMakeTutorial(Context context, List<ImageInfo> srcInfoList,
			FileNameResolver resolver, int max) throws Exception {
		
		// Samples up to max infos before any loading, so at most max images are decoded and run
		// through face detection.
		List<ImageInfo> randomInfoList = makeAndSort(srcInfoList, max);
		ArrayList<ImageDataHolder> holderList = new ArrayList<ImageDataHolder>();
		ArrayList<ImageDataHolder> noFaceHolderList = new ArrayList<ImageDataHolder>();
		ImageInfo srcInfo = null;
		for (int n = 0; n < randomInfoList.size(); n++) {
			srcInfo = randomInfoList.get(n);
			String src = srcInfo.path;
			ImageDataHolder holder = new ImageDataHolder();
			
			List<ImageData> cachedData = ImageDataCacheAccessor.listImageDataCache(context, src);
			if (cachedData == null) {
				cachedData = makeImageData(src, resolver);
				if (cachedData != null) {
					ImageDataCacheAccessor.storeCache(context, cachedData);
				}
			}
			if (cachedData != null) {
				holder.data =  cachedData.get(randomInt(cachedData.size()));
				holder.num = n;
				holder.info = srcInfo;
				
				if (isFaceDetected(holder.data)) {
					holderList.add(holder);
				} else {
					noFaceHolderList.add(holder);
				}
			}
		}
		return makeAndSort(holderList, noFaceHolderList, max);
	}

	/**
	 * makeImageData marks "no face" with RectF(0,0,0,0), so any nonzero face width counts as
	 * found.
	 */
	public boolean isFaceDetected(ImageData data) {
		boolean result = false;
		if (data.face.width() != 0) {
			result = true;
		}
		return result;
	}
	
	/**
	 * With max 15, 10 face and 8 no-face holders give all 10 face plus 5 random no-face ones,
	 * while 10 and 3 give 13; the result follows input order.
	 */
	private List<ImageData> makeAndSort(List<ImageDataHolder> holderList, List<ImageDataHolder> noFaceHolderList, int max) {
		ArrayList<ImageDataHolder> set = new ArrayList<ImageDataHolder>();

		// Burst removal runs on each group separately, so a shot is compared only with its
		// neighbour in the same group.
		rejectContinuous(holderList);
		rejectContinuous(noFaceHolderList);

		if (holderList.size() >= max ) {
			for (int n = 0; n < max; n ++) {
				set.add(holderList.remove(randomInt(holderList.size())));
			}
		} else {
			int rest = max - holderList.size();
			
			set.addAll(holderList);

			if (noFaceHolderList.size() >= rest) {
				for (int n = 0; n < rest; n ++) {
					set.add(noFaceHolderList.remove(randomInt(noFaceHolderList.size())));
				}
			} else {
				// The size is read once because each remove shrinks the list; the loop takes every
				// no-face holder.
				int noFaceCurrent = noFaceHolderList.size();
				for (int n = 0; n < noFaceCurrent; n ++) {
					set.add(noFaceHolderList.remove(randomInt(noFaceHolderList.size())));
				}
			}
		}

		sortByIndex(set);

		return extractImageData(set);
	}

	/**
	 * Takes max random picks, or all items when there are fewer, then sorts them by each item's
	 * first position in imageList.
	 */
	private List<ImageInfo> makeAndSort(List<ImageInfo> imageList,int max) {
		ArrayList<ImageInfo> set = new ArrayList<ImageInfo>();
		
		if (imageList.size() >= max ) {
			for (int n = 0; n < max; n ++) {
				set.add(imageList.get(randomInt(imageList.size())));
			}
		} else {
			set.addAll(imageList);
		}
		
		Collections.sort(set, new Comparator<ImageInfo>() {
			@Override
			public int compare(ImageInfo lhs, ImageInfo rhs) {
				return imageList.indexOf(lhs) - imageList.indexOf(rhs);
			}
		});
		
		return set;
	}

	/**
	 * Rejects are collected first and removed afterwards, so each check still sees the original
	 * predecessor; date-taken shots with added 0, 10000 and 20000 keep only the first.
	 */
	private void rejectContinuous(List<ImageDataHolder> holder) {
		ArrayList<ImageDataHolder> rejectTargets = new ArrayList<ImageDataHolder>();
		for (int n = 0; n < holder.size(); n ++) {
			if (!isSparseShot(holder, n)) {
				rejectTargets.add(holder.get(n));
			}
		}
		for (ImageDataHolder rejected : rejectTargets) {
			holder.remove(rejected);
		}
	}

	private ArrayList<ImageData> extractImageData(List<ImageDataHolder> set) {
		ArrayList<ImageData> result = new ArrayList<ImageData>();
		for (ImageDataHolder holder : set) {
			result.add(holder.data);
		}
		return result;
	}

	private void sortByIndex(ArrayList<ImageDataHolder> set) {
		Collections.sort(set, new Comparator<ImageDataHolder>() {
			@Override
			public int compare(ImageDataHolder lhs, ImageDataHolder rhs) {
				return lhs.num - rhs.num;
			}
		});
	}

	/**
	 * The first element, and any item without isDateTaken, is always sparse; otherwise it is
	 * sparse only when its added exceeds the predecessor's by more than SEQUENCE_DIFF_MILLIS.
	 */
	public boolean isSparseShot(List<ImageDataHolder> holder, int num) {
		
		boolean isSparse = true;
		if (hasBeforeElement(holder, num)) {
			ImageInfo current = holder.get(num).info;
			if (current.isDateTaken) {
				ImageInfo before = holder.get(num - 1).info;
				if (current.added - before.added > SEQUENCE_DIFF_MILLIS) {
					isSparse = true;
				} else {
					isSparse = false;
				}
			}
		}
		return isSparse;
	}

	/**
	 * True when index n has a predecessor in the list.
	 */
	private boolean hasBeforeElement(List<ImageDataHolder> holder, int n) {
		boolean result = false;
		
		if (n >= 1 && holder.size() != 1) {
			result = true;
		}
		
		return result;
	}

	/**
	 * Returns one ImageData per detected face, or a single one with an empty face rect when none
	 * are detected, or null when the image cannot be loaded.
	 */
	public List<ImageData> makeImageData(String src, FileNameResolver resolver) {
		String imagePath = resolver.resolve(src);
		
		// src => path of File
		Bitmap b = loadBitmap(imagePath.trim());
		if (b == null) {
			return null;
		}
		// Face detection runs on the RGB_565 even-width copy, while the recorded size comes from
		// the loaded bitmap.
		Bitmap fit = fitBitmap(b);
		Rect size = getOriginalSize(b);
		List<RectF> rects = detectFace(fit);
		// The copy is needed only for detection and is freed right after.
		fit.recycle();
		
		java.util.ArrayList<ImageData> images = new ArrayList<ImageData>();
		// Null from detectFace means no face, so the image is recorded once with an empty face
		// rect.
		if (rects == null) {
			ImageData data = new ImageData();
			data.src = src;
			data.width = size.width();
			data.height = size.height();
			data.face = new RectF(0,0,0,0);
			images.add(data);
		} else
		{
			for (RectF rect : rects) {
				ImageData data = new ImageData();
				data.src = src;
				data.width = size.width();
				data.height = size.height();
				data.face = rect;
				images.add(data);
			}
		}
		return images;
	}
	/**
	 * Per-image input: the path to load, plus added and isDateTaken for the burst check.
	 */
	public static class ImageInfo {
		long added;
		boolean isDateTaken;
		String path;
	}

	private RectF centerRect(Rect size) {
		final float scale = 10;
		float xOffset = size.width() / scale;
		float yOffset = size.height() / scale;
		return new RectF(size.centerX() - xOffset, size.centerY() - yOffset, size.centerX() + xOffset, size.centerY() + yOffset);
	}

	/**
	 * A zero-width bitmap throws here, and the exception propagates out of makeImageData and the
	 * random selection methods.
	 */
	private Rect getOriginalSize(Bitmap bitmap) {
		Rect dummy = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		if (dummy.width() == 0) {
			throw new RuntimeException("not found");
		}
		return dummy;
	}

	/**
	 * Blocking load through the shared ImageLoader at DESIRED_SIZE; a null result makes
	 * makeImageData skip the image.
	 */
	private Bitmap loadBitmap(String src) {
		ImageLoader loader = ImageLoader.getInstance();
		Bitmap bitmap = loader.loadImageSync(
				RecolleMovieUtil.getImageUri(src),
				new ImageSize(DESIRED_SIZE, DESIRED_SIZE), 
				JsPhotoApplication.getDisplayImageOptions());
		return bitmap;
	}

	private Bitmap fitBitmap(Bitmap src) {
		int originalHeight = src.getHeight();
		int originalWidth = src.getWidth();
		// 2ピクセルの倍数でないと、面認識ができない
		if (originalWidth % 2 == 1) {
			originalWidth ++;
		}
		// RGB_565 is the format FaceDetector.findFaces requires; an odd width grows by one and the
		// image is stretched to fill it, so 801x600 becomes 802x600.
		Bitmap result = Bitmap.createBitmap(originalWidth, originalHeight, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(result);
		c.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new RectF(0, 0, originalWidth, originalHeight), null);
		return result;
	}

	private List<RectF> detectFace(Bitmap src) {
		final int FACE_MAX = 4;
		FaceDetector.Face[] faces = new FaceDetector.Face[FACE_MAX];
		// At most FACE_MAX faces are reported, and findFaces fills the first detectedFaces slots
		// of the array.
		FaceDetector detector = new FaceDetector(src.getWidth(), src.getHeight(), FACE_MAX);
		int detectedFaces = detector.findFaces(src, faces);
		
		// Stays null when nothing is found, which makeImageData handles as no face.
		ArrayList<RectF> list = null;
		if (detectedFaces > 0) {
			Log.i("face", "face detected");
			
			list = new ArrayList<RectF>();
			
			for (int i = 0; i < detectedFaces; i ++) {
				FaceDetector.Face f = faces[i];
				list.add(face2RectF(f));
			}
		}
		return list;
	}

	/**
	 * Builds a square with side eyesDistance centred on the eye midpoint: midpoint (400, 300) and
	 * distance 80 give (360, 260, 440, 340).
	 */
	private RectF face2RectF(FaceDetector.Face f) {
		PointF point = new PointF();
		float eyesDistance = f.eyesDistance();
		eyesDistance = eyesDistance / 2;
		f.getMidPoint(point);

		RectF r = new RectF(point.x - eyesDistance,
				point.y - eyesDistance,
				point.x + eyesDistance,
				point.y + eyesDistance);

		return r;
	}

	/**
	 * Links a chosen ImageData to its input position and its ImageInfo during selection.
	 */
	private static class ImageDataHolder {
		ImageData data;
		int num;
		ImageInfo info;
	}

}
