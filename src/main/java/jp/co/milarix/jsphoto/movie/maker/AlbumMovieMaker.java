/*
 * Builds slideshow metadata for an album and saves it as XML. make and makeTutorial each load the
 * album's media and drop the videos. ImageDataMaker then picks up to MOVIE_IMAGE_LIMIT images, and
 * MovieMaker lays them out on a landscape screen rectangle with a random bgm asset. The JsMovie is
 * written with Simple XML, then ACTION_SLIDESHOW_CREATED is broadcast with the album id. Loading
 * also stores the album's movie-only flag through SlideshowHelper. The tutorial variant keeps only
 * the larger of the portrait and landscape image groups and saves to the tutorial metadata path.
 */
package jp.co.milarix.jsphoto.movie.maker;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.milarix.jsphoto.movie.engine.tags.JsMovie;
import jp.co.milarix.jsphoto.movie.player.FileNameResolver;
import jp.co.milarix.jsphoto.movie.service.MovieServiceIntent;
import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;
import jp.co.milarix.jssharelib.v6.util.MediaUtil;
import jp.quaretix.android.milarix.jsphoto.v6.content.PhotoListLoader2;
import jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo;
import jp.quaretix.android.milarix.jsphoto.v6.logic.SlideshowHelper;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

import org.simpleframework.xml.core.Persister;

public class AlbumMovieMaker {
	/**
	 * Upper bound on images per movie, passed as max to ImageDataMaker's selection.
	 */
	private static final int MOVIE_IMAGE_LIMIT = 15;

	/**
	 * Runs the whole pipeline in the calling thread; a loading, selection or save failure
	 * propagates as an exception and the broadcast is skipped.
	 */
	public static void make(Context context, long albumId) throws Exception {
		createMovie(context, albumId);
	}
	/**
	 * Same as make, but with the tutorial image grouping and the tutorial save path.
	 */
	public static void makeTutorial(Context context, long albumId) throws Exception {
		createTutorialMovie(context, albumId);
	}

	/**
	 * Picks a random .mp3 name from the bgm assets folder and returns the literal "empty" when
	 * there are none or listing fails; with three mp3 files, floor(random*3) gives index 0, 1 or
	 * 2.
	 */
	private static String randomBgm(Context context) {
		String result = null;
		try {
			String[] files = context.getAssets().list("bgm");
			
			List<String> bgms = new ArrayList<String>();
			for (String file : files) {
				if (file.endsWith(".mp3")) {
					bgms.add(file);
				}
			}
			result = "empty";
			if (bgms.size() != 0) {
				int rand = (int) Math.floor(Math.random() * bgms.size());
				result = bgms.get(rand);
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = "empty";
		}
		return result;
	}

	private static boolean isModified(Context context, List<String> images, long albumId) {
		return true;
	}

	private static void createMovie(Context context, Long albumId) throws Exception {
		List<ImageDataMaker.ImageInfo> images = getAlbumImages(context, albumId);
		// Reverses the loaded order; the selection later restores this reversed order, so it
		// decides the frame order in the movie.
		Collections.reverse(images);
		
		ImageDataMaker maker = new ImageDataMaker();
		
		// Identity resolver: the stored media path is handed to the image loader unchanged.
		FileNameResolver direct = new FileNameResolver() {
			@Override
			public String resolve(String src) {
				return src;
			}
		};
		
		List<ImageData> data =  maker.randomMake(context, images, direct, MOVIE_IMAGE_LIMIT);
		
		MovieMaker movieMaker = new MovieMaker();
		// The screen rect, the chosen images and the bgm name go into the JsMovie; it is saved
		// before the broadcast, so receivers find the file already written.
		JsMovie movie  = movieMaker.make(makeScreenRect(context), data, randomBgm(context));
		
		saveMovieData(context, movie, albumId, false);
		notifyCreated(context, albumId);
	}
	
	private static void createTutorialMovie(Context context, Long albumId) throws Exception {
		List<ImageDataMaker.ImageInfo> images = getTutorialAlbumImages(context, albumId);
		Collections.reverse(images);
		
		ImageDataMaker maker = new ImageDataMaker();
		
		FileNameResolver direct = new FileNameResolver() {
			@Override
			public String resolve(String src) {
				return src;
			}
		};
		
		List<ImageData> data =  maker.randomMakeTutorial(context, images, direct, MOVIE_IMAGE_LIMIT);
		
		MovieMaker movieMaker = new MovieMaker();
		JsMovie movie  = movieMaker.make(makeScreenRect(context), data, randomBgm(context));
		
		saveMovieData(context, movie, albumId, true);
		notifyCreated(context, albumId);
	}
	
	/**
	 * Receivers read the album id under the key extraAlbumId.
	 */
	private static void notifyCreated(Context context, long albumId) {
		Intent i = new Intent(MovieServiceIntent.ACTION_SLIDESHOW_CREATED);
		i.putExtra("extraAlbumId", albumId);
		context.sendBroadcast(i);
	}
	
	private static void saveMovieData(Context context, JsMovie movie, long albumId, boolean isTutorial) throws Exception {
		Persister persister = new Persister();
		String savePath = "";
		if (!isTutorial) {
			savePath = RecolleMovieUtil.getMetadataPath(context, albumId);
		} else {
			savePath = RecolleMovieUtil.getTutorialMetadataPath(context, albumId);
		}
		
		File f = new File(savePath);
		// Creates missing parent directories so that Persister can create the file on the first
		// save.
		f.getParentFile().mkdirs();
		
		persister.write(movie, f);
	}

	private static List<String> randomTake(List<String> src) {
		int size = src.size();
		for (int n = 0; n < size - MOVIE_IMAGE_LIMIT; n ++) {
			int num = (int) Math.floor(src.size() * Math.random());
			src.remove(num);
		}
		
		return src;
	}
	
	/**
	 * Always puts the longer display side first, so a 1080x1920 portrait screen yields RectF(0, 0,
	 * 1920, 1080).
	 */
	private static RectF makeScreenRect(Context context) {
		RectF rect;
		DisplayMetrics met = context.getResources().getDisplayMetrics();
		if (met.widthPixels > met.heightPixels) {
			rect = new RectF(0, 0, met.widthPixels, met.heightPixels);
		} else {
			rect = new RectF(0, 0, met.heightPixels, met.widthPixels);
		}
		return rect;
	}

	private static List<ImageDataMaker.ImageInfo> getAlbumImages(Context context, long albumId){
		ArrayList<ImageDataMaker.ImageInfo> result = new ArrayList<ImageDataMaker.ImageInfo>();
		ArrayList<MediaInfo> data = new PhotoListLoader2(
				context, albumId, DBParams.CATEGORY_ALL, true).loadInBackground();
		
		// Starts true and the first image clears it, while the video branch leaves it unchanged;
		// it therefore stays true only for an album of videos alone or an empty album.
		boolean videoFlag = true;

		for (MediaInfo info : data) {
			if (isVideo(info)) {
				if (videoFlag) {
					videoFlag = true;
				} else {
					videoFlag = false;
				}
			} else {
				videoFlag = false;

				ImageDataMaker.ImageInfo imageInfo = new ImageDataMaker.ImageInfo();
				imageInfo.isDateTaken = info.isDateTaken();
				imageInfo.path = info.data;
				imageInfo.added = info.dateAdded;
				result.add(imageInfo);
			}
		}
		// The flag is written on every call, so a rerun replaces the value from an earlier run.
		if (videoFlag) {
			SlideshowHelper.getInstance().setMovieOnlyFlag(context, albumId, true);
		} else {
			SlideshowHelper.getInstance().setMovieOnlyFlag(context, albumId, false);
		}
		
		return result;
	}

	/**
	 * Same filtering as getAlbumImages, but the images are split into portrait and landscape
	 * groups by their EXIF size.
	 */
	private static List<ImageDataMaker.ImageInfo> getTutorialAlbumImages(Context context, long albumId)
			throws Exception {

		ArrayList<ImageDataMaker.ImageInfo> portraitResult = new ArrayList<ImageDataMaker.ImageInfo>();
		ArrayList<ImageDataMaker.ImageInfo> landscapeResult = new ArrayList<ImageDataMaker.ImageInfo>();
		ArrayList<MediaInfo> data = new PhotoListLoader2(context, albumId, DBParams.CATEGORY_ALL,
				true).loadInBackground();

		boolean videoFlag = true;
		
		for (MediaInfo info : data) {
			if (isVideo(info)) {
				if (videoFlag) {
					videoFlag = true;
				} else {
					videoFlag = false;
				}
			} else {
				videoFlag = false;

				ImageDataMaker.ImageInfo imageInfo = new ImageDataMaker.ImageInfo();
				imageInfo.isDateTaken = info.isDateTaken();
				imageInfo.path = info.data;
				imageInfo.added = info.dateAdded;
				
				// Missing EXIF size or an unreadable file gives -1 for both, which falls into the
				// landscape group.
				int length = -1;
				int width = -1;
				try {
					ExifInterface exif = new ExifInterface(info.data);
					length = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1);
					width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Only a strictly taller image counts as portrait; a square image goes to the
				// landscape group.
				if (length > width) {
					portraitResult.add(imageInfo);
				} else {
					landscapeResult.add(imageInfo);
				}
			}
		}
		if (videoFlag) {
			SlideshowHelper.getInstance().setMovieOnlyFlag(context, albumId, true);
		} else {
			SlideshowHelper.getInstance().setMovieOnlyFlag(context, albumId, false);
		}
		
		// Returns the larger group, and a tie goes to portrait: 5 portrait and 5 landscape returns
		// the portrait list, while 4 and 6 returns the landscape list.
		if (portraitResult.size() < landscapeResult.size()) {
			portraitResult = landscapeResult;
		}
		
		return portraitResult;
	}
	
	/**
	 * Classifies by path only: fbcdn paths by substring, all other paths by the MIME type that
	 * MediaUtil gives.
	 */
	private static boolean isVideo(MediaInfo info) {
		boolean videoFlag = false;
		String mime = MediaUtil.getMimeTypeFromPath(info.data);
		// matches with surrounding .* acts as a contains test; such paths count as video only when
		// they also contain hvideo.
		if (info.data.matches(".*fbcdn.*")) {
			if (info.data.matches(".*hvideo.*")) {
				videoFlag = true;
			}
		} else {
			// an unknown mime type counts as video
			if (mime == null ||
					mime.startsWith("video")) {
				videoFlag = true;
			} else {
				videoFlag = false;
			}
		}
		return videoFlag;
	}
	
}
