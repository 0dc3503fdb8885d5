/*
 * Brings the app's own media and album tables in line with the device MediaStore for local photos
 * and videos. A run is started by execute and goes in a fixed order: it drops DB rows whose
 * MediaStore entry or file is gone, then reads MediaStore and the DB into per-day maps, then
 * creates or updates one date album per day (named from calendar events where there are any)
 * together with that day's new media, then copies place data into photos that lack it, and finally
 * rewrites paths of media modified since the last sync. The per-day maps and the min/max date
 * fields are the shared state. ensureDifference fills them, and updateDateTag, findMedias,
 * findOldMedias and updatePhotoPath only read them, so ensureDifference has to run first. All
 * writes go out as ContentProviderOperation batches, and the run ends with a completion broadcast
 * carrying the calendar-event counts.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.TimingLogger;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.milarix.jsphoto.geo.service.GeocodingService;
import jp.co.milarix.jsphoto.movie.service.MovieCreationService;
import jp.co.milarix.jssharelib.v6.provider.JsPhotoV5Provider;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.entity.Album;
import jp.quaretix.android.milarix.jsphoto.v6.logic.SlideshowHelper;
import jp.quaretix.android.milarix.jsphoto.v6.logic.calendar.CalendarLogic;
import jp.quaretix.android.milarix.jsphoto.v6.provider.GeoProviderUtil;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.provider.LocalSyncProvider;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;
import jp.quaretix.android.milarix.jsphoto.v6.v4.Migrator;

/**
 * Runs as a ContextWrapper over the given context, so getContentResolver, sendBroadcast and
 * startService all act on that context.
 */
class LocalMediaSynchronizer extends ContextWrapper implements ISynchronizer {

	/**
	 * Set by cancel and cleared at the start of execute; isCancelled reports it.
	 */
	private boolean mCancel;

	/**
	 * Key of the last sync time in the shared long-preference provider; the value is written in
	 * seconds, the same unit MediaStore uses for DATE_ADDED and DATE_MODIFIED.
	 */
	private static final String PREFERENCE_LATEST_SYNC_DATETIME = LocalMediaSynchronizer.class
			.getName() + ".latestSyncDatetime";
	private Context mContext;
	/**
	 * Created anew in each doInBackground; every step adds splits to it, so the steps may only be
	 * called after it has been set.
	 */
	private TimingLogger mLogger;
	/**
	 * Read from preferences with a default of 1; when it is 1, ensureDifference sends every newly
	 * found file that has coordinates to GeocodingService.
	 */
	private int mLaunchCount;

	/**
	 * One MediaStore row as the sync sees it; id is the MediaStore _ID and toContentValues writes
	 * that same value as the DB _id, which is what lets the other steps match DB rows to
	 * MediaStore rows by id.
	 */
	private static class MediaInfo {

		long id;
		/**
		 * Milliseconds: DATE_TAKEN, or DATE_MODIFIED times 1000 when DATE_TAKEN is zero or less.
		 */
		long date;
		String data;
		/**
		 * 0 for images and 1 for videos, as set by the MediaStore loops in ensureDifference.
		 */
		int mediaflag;
		/**
		 * 0 when date came from DATE_TAKEN, 1 when it fell back to DATE_MODIFIED.
		 */
		int dateTakenType;

		/**
		 * Decimal strings, or null unless both MediaStore coordinates were above zero.
		 */
		String latitude;
		String longitude;

		MediaInfo(long id, long date, String data, int mediaflag,
				int dateTakenType, String latitude, String longitude) {
			this.id = id;
			this.date = date;
			this.data = data;
			this.mediaflag = mediaflag;
			this.dateTakenType = dateTakenType;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		/**
		 * Builds the row for the sync-photo insert URIs; readed always starts false, and tag_id is
		 * added by the caller, either as a back reference or as an explicit album id.
		 */
		ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put("_id", id);
			values.put("readed", false);
			values.put("date_added", date);
			values.put("data", data);
			values.put("media_flag", mediaflag);
			values.put("datetaken_type", dateTakenType);
			values.put("latitude", latitude);
			values.put("longitude", longitude);
			return values;
		}

		/**
		 * Midnight of date in the device's default time zone, used as the key of every per-day
		 * map. Example: a photo taken at 15:42:10.500 maps to 00:00:00.000 of the same local day,
		 * so all photos of that day share one key.
		 */
		long getZeroTime() {

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(date);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTimeInMillis();
		}
	}

	/**
	 * 実ファイルが存在しない行を読み飛ばすカーソル
	 */
	private static class CheckExistenceCursor extends CursorWrapper {

		/**
		 * Index of the DATA column, which queryMediaStore always requests through append_DATA;
		 * without that column getColumnIndex would return -1.
		 */
		int mColumnData;

		public CheckExistenceCursor(Cursor cursor) {
			super(cursor);
			mColumnData = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
		}

		/**
		 * Moves past rows whose path no longer names an existing file and returns false once the
		 * wrapped cursor runs out. moveToNext and moveToFirst do this; getCount goes straight
		 * to the wrapped cursor, so it sees every row.
		 */
		@Override
		public boolean moveToFirst() {
			boolean hasFirst = super.moveToFirst();
			if (hasFirst && !new File(getString(mColumnData)).exists()) {
				return moveToNext();
			}
			return hasFirst;
		}

		@Override
		public boolean moveToNext() {
			boolean hasNext = super.moveToNext();
			while (hasNext) {
				File file = new File(getString(mColumnData));
				if (!file.exists()) {
					hasNext = super.moveToNext();
					continue;
				}
				break;
			}

			return hasNext;
		}
	}

	/**
	 * Day key (midnight ms) to the existing date album, or null for a day that has media but no
	 * priority -1 album yet; updateDateTag inserts for null and updates otherwise. These maps are
	 * cleared at the start of each run.
	 */
	private final LongSparseArray<Album> mTagMap = new LongSparseArray<Album>();
	/**
	 * Day key to MediaStore media whose id is not yet in the DB media table; findMedias reads it.
	 */
	private final LongSparseArray<ArrayList<MediaInfo>> mNewMediaMap = new LongSparseArray<ArrayList<MediaInfo>>();
	/**
	 * Day key to all in-scope JPEG images and videos, synced or not; findOldMedias reads it when a
	 * newly named album takes in the following days.
	 */
	private final LongSparseArray<ArrayList<MediaInfo>> mOldMediaMap = new LongSparseArray<ArrayList<MediaInfo>>();
	/**
	 * MediaStore id to current path for images and videos modified since the previous sync;
	 * updatePhotoPath writes these paths.
	 */
	private final LongSparseArray<String> mUpdateMediaMap = new LongSparseArray<String>();

	/**
	 * Starts at the extreme value so the first date seen replaces it; together with the max it
	 * bounds the calendar query. If nothing is found both stay at the extremes, but updateDateTag
	 * returns before using them because mTagMap is then empty.
	 */
	private long mMinMediaDateTaken = Long.MAX_VALUE;

	private long mMaxMediaDateTaken = Long.MIN_VALUE;

	/**
	 * Last sync time in seconds as ensureDifference read it; updateDateTag writes it back when its
	 * batch fails, so the next run takes the same media again.
	 */
	private long mSyncDatetime;

	/**
	 * Set by any step that adds, removes or relocates media; when true, doInBackground asks the
	 * provider to rebuild album metadata once at the end.
	 */
	private boolean neccessaryRefleshAlbumMeta = false;
	/**
	 * Number of albums that got a name, and a category, from calendar events; reset each run and
	 * sent in the completion broadcast.
	 */
	private int mAlbumNumWithCalendarEvent = 0;
	private int mCategoryNumWithCalendarEvent = 0;

	public LocalMediaSynchronizer(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * Makes sure the DATA column is requested so CheckExistenceCursor can read paths. Returns the
	 * same array when DATA is already there, otherwise a copy with DATA added at the end, so the
	 * requested columns keep their indices. Example: {_ID} becomes {_ID, _data}, and column 0 is
	 * still _ID.
	 */
	private String[] append_DATA(String[] projections) {
		ArrayList<String> newProjections = new ArrayList<String>();
		int length = projections.length;
		for (int i = 0; i < length; i++) {
			final String projection = projections[i];
			if (projection.equals(MediaStore.MediaColumns.DATA)) {
				return projections;
			}
			newProjections.add(projection);
		}
		newProjections.add(MediaStore.MediaColumns.DATA);
		projections = newProjections.toArray(new String[newProjections.size()]);
		return projections;
	}

	/**
	 * MediaStoreへのクエリを実行
	 */
	private Cursor queryMediaStore(Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(uri, append_DATA(projection), selection,
				selectionArgs, sortOrder);
		// Every MediaStore read in this class goes through this wrapper, so rows for files missing
		// on storage are skipped while iterating.
		return new CheckExistenceCursor(cursor);
	}

	@Override
	public boolean isCancelled() {
		return mCancel;
	}

	@Override
	public void execute() {
		// Cleared here so a synchronizer that was cancelled earlier can run again.
		mCancel = false;
		requestNotifyProgress();
		// Runs the whole sync on the calling thread; execute returns only after the completion
		// broadcast has been sent.
		doInBackground();
	}

	@Override
	public void requestNotifyProgress() {
		Intent intent = new Intent(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_PROGRESS);
		// Integer.MAX_VALUE is the value this class sends to mean in progress, not a percentage.
		final int IN_PROGRESS = Integer.MAX_VALUE;
		intent.putExtra(JsPhotoIntent.EXTRA_SYNCHRONIZE_PROGRESS, IN_PROGRESS);
		sendBroadcast(intent);
	}

	@Override
	public boolean isOnlineTask() {
		return false;
	}

	@Override
	public SynchronizeType getType() {
		return SynchronizeType.LOCAL;
	}

	@Override
	public void cancel() {
		// Sets the flag and tells listeners through ACTION_LOCAL_CANCELED.
		mCancel = true;
		Log.w("JSPhoto", "|||| SYNCHRONIZE Local Media IS CANCELED ||||");
		sendBroadcast(new Intent(SynchronizeIntent.ACTION_LOCAL_CANCELED));
	}

	protected Void doInBackground() {

		// The counters, the maps and the min/max fields are reset per run.
		mAlbumNumWithCalendarEvent = 0;
		mCategoryNumWithCalendarEvent = 0;
		mTagMap.clear();
		mNewMediaMap.clear();
		mOldMediaMap.clear();
		mUpdateMediaMap.clear();
		mMinMediaDateTaken = Long.MAX_VALUE;
		mMaxMediaDateTaken = Long.MIN_VALUE;

		boolean migrateSecret;
		SharedPreferences pref = mContext.getSharedPreferences(
				"jsphoto preference", ContextWrapper.MODE_MULTI_PROCESS | ContextWrapper.MODE_PRIVATE);
		migrateSecret = pref.getBoolean("key.migrate.secrets", false);
		Migrator migrator = new Migrator(mContext);

		ArrayList<File> secretFileList = null;
		// Secret files are gathered before the sync only when the preference asks for migration
		// and it has not happened yet; otherwise the list stays null and is passed as null to
		// migrate later.
		if (migrateSecret) {
			if (!migrator.isMigrated()) {
				secretFileList = migrator.prepareSecret();
			}
		}

		mLaunchCount = pref.getInt("key.launch.count", 1);

		mLogger = new TimingLogger("JSPhoto", "sync Local file");

		// The order matters: deleteMissingMedia first removes DB rows for vanished media,
		// ensureDifference then fills the maps, updateDateTag consumes them, updatePhotoGeo then
		// sees the photos just inserted, and updatePhotoPath uses ids collected by
		// ensureDifference.
		mLogger.addSplit("[DELETE MISSING PHOTO]------------------------>");
		deleteMissingMedia();

		mLogger.addSplit("[ENSURE DIFF]--------------------------------->");
		ensureDifference();

		mLogger.addSplit("[UPDATE DATE TAG]----------------------------->");
		updateDateTag();
		mLogger.addSplit("[UPDATE PHOTO GEO]----------------------------->");
		updatePhotoGeo();

		mLogger.addSplit("[UPDATE PHOTO PATH]------------------------------->");
		updatePhotoPath();

		// One metadata rebuild with empty values covers all the steps that changed media.
		if (neccessaryRefleshAlbumMeta) {
			mLogger.addSplit("[REFLESH ALBUM META--------------------------->");
			getContentResolver().update(
					JsPhotoProvider.Album.CONTENT_URI_ADDITIONAL_META,
					new ContentValues(), null, null);
		}
		mLogger.dumpToLog();

		// Migration runs after the sync, using the list gathered before it.
		if (!migrator.isMigrated()) {
			migrator.migrate(secretFileList);
		}

		// Sent at the end of every run, even when nothing changed.
		Intent intent = new Intent(SynchronizeIntent.ACTION_LOCAL_COMPLETED);
		intent.putExtra(
				JsPhotoIntent.EXTRA_SYNCHRONIZE_ALBUM_NUM_WITH_CALENDAR_EVENT,
				mAlbumNumWithCalendarEvent);
		intent.putExtra(
				JsPhotoIntent.EXTRA_SYNCHRONIZE_CATEGORY_NUM_WITH_CALENDAR_EVENT,
				mCategoryNumWithCalendarEvent);
		sendBroadcast(intent);

		return null;
	}

	/**
	 * MediaStore上の画像とDB内の情報を突き合わせる。
	 */
	private void ensureDifference() {
		// Last sync time in seconds; it stays 0 if the read fails, which makes the DATE_ADDED and
		// DATE_MODIFIED filters below take every row.
		mSyncDatetime = 0;
		// Holds the first-launch marker when present; it switches the image and video queries from
		// added-since-last-sync to a fixed window on DATE_TAKEN.
		Long mFirstLaunchSync = null;

		Uri uri = JsPhotoV5Provider.getUriFor(mContext, "share_long");
		Cursor c = null;
		try {
			c = mContext.getContentResolver().query(uri, null, null,
					new String[] { PREFERENCE_LATEST_SYNC_DATETIME }, null);
			// The preference value is read from the first column of the first row.
			if (c != null && c.moveToNext()) {
				mSyncDatetime = c.getLong(0);
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		try {
			c = mContext.getContentResolver().query(uri, null, null,
					new String[] { "pref.first.launch.sync" }, null);
			// When the first-launch marker exists it is read and then deleted, so the window
			// applies to one run only, and that run leaves the last-sync time unchanged. Otherwise
			// the last-sync time is moved to now in seconds before the queries below run; those
			// queries still use the earlier value held in mSyncDatetime.
			if (c != null && c.moveToNext()) {
				mFirstLaunchSync = c.getLong(0);
				mContext.getContentResolver().delete(uri, null,
						new String[] { "pref.first.launch.sync" });
			} else {
				ContentValues values = new ContentValues();
				values.put("preferences_value_long",
						System.currentTimeMillis() / 1000L);
				mContext.getContentResolver().update(uri, values, null,
						new String[] { PREFERENCE_LATEST_SYNC_DATETIME });
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// Media Map マップ作成
		// Key:ファイルID Value:メディア情報
		LongSparseArray<MediaInfo> mediaMap = new LongSparseArray<MediaInfo>();

		// MediaStore videos and in-scope JPEG images by id; they are regrouped by day into
		// mOldMediaMap below.
		LongSparseArray<MediaInfo> oldMediaMap = new LongSparseArray<MediaInfo>();

		ContentResolver cr = getContentResolver();
		StringBuilder dateRange = new StringBuilder();
		Cursor cursor;
		String[] selectionArgs = null;
		// First-launch window: from 365 to 245 days before midnight of the marker's day, on
		// DATE_TAKEN in ms. Example: 365 days is 31,536,000,000 ms and 245 days is 21,168,000,000
		// ms, so the window spans 120 days and ends 245 days before that midnight.
		if (mFirstLaunchSync != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(mFirstLaunchSync);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			long time = cal.getTimeInMillis();
			Long start = time - 365 * 24 * 60 * 60 * 1000L;
			Long end = time - 245 * 24 * 60 * 60 * 1000L;

			dateRange.append("(").append("datetaken>=" + start).append(" AND ")
					.append("datetaken<=" + end).append(")");
		} else {
			// Without the marker, images are limited to those added since the last sync;
			// DATE_ADDED is in seconds, like mSyncDatetime.
			dateRange.append(Images.Media.DATE_ADDED + ">=?");
			selectionArgs = new String[] { String.valueOf(mSyncDatetime) };
		}

		// SDカードに存在する画像ファイルのメタ情報をMapへ格納
		cursor = queryMediaStore(Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { Images.Media._ID, Images.Media.DATE_TAKEN,
						Images.Media.DATA, Images.Media.DATE_MODIFIED,
						Images.Media.LATITUDE, Images.Media.LONGITUDE }, dateRange
						.toString()
						+ " AND (_data LIKE '%.jp%g' OR _data LIKE '%.JP%G')",
				selectionArgs, null);
		// The image query keeps only paths matching the .jp…g pattern, in all lower or all upper
		// case, within the date filter.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(0);
					long date = cursor.getLong(1);
					String data = cursor.getString(2);
					int dateTakenType = 0;
					// A missing DATE_TAKEN falls back to DATE_MODIFIED, which is in seconds, so it
					// is multiplied by 1000 and marked with dateTakenType 1. Example:
					// DATE_MODIFIED 1,400,000,000 gives a date of 1,400,000,000,000.
					if (date <= 0) {
						date = cursor.getLong(3) * 1000L;
						dateTakenType = 1;
					}
					String latitude = null;
					String longitude = null;
					// Coordinates are kept only when both are strictly positive; zero or negative
					// values leave both null.
					if (cursor.getDouble(4) > 0 && cursor.getDouble(5) > 0) {
						latitude = String.valueOf(cursor.getDouble(4));
						longitude = String.valueOf(cursor.getDouble(5));

						// On launch count 1, each file with coordinates is handed to
						// GeocodingService by path, one service start per file.
						if (mLaunchCount == 1) {
							Intent intent = new Intent(mContext,
									GeocodingService.class);
							intent.putExtra(
									"jp.co.milarix.jsphoto.EXTRA_GEO_MODE",
									"5");
							intent.putExtra(
									"jp.co.milarix.jsphoto.EXTRA_GEO_PICTURE_PATH",
									data);
							startService(intent);
						}
					}
					MediaInfo photo = new MediaInfo(id, date, data, 0,
							dateTakenType, latitude, longitude);
					// Images go only into mediaMap here; whether they are new is decided later,
					// after the DB ids are removed.
					mediaMap.append(id, photo);

					long zeroDatetime = photo.getZeroTime();
					// Registers the day with a null album unless the day is already present;
					// existing albums replace the null further down.
					if (mTagMap.indexOfKey(zeroDatetime) < 0) {
						mTagMap.append(zeroDatetime, null);
					}

					// The bounds use the full timestamp, not the day key, and feed the calendar
					// range in updateDateTag.
					mMinMediaDateTaken = Math.min(mMinMediaDateTaken, date);
					mMaxMediaDateTaken = Math.max(mMaxMediaDateTaken, date);
				} while (cursor.moveToNext());
			}
			// The count comes from the wrapped cursor, so it includes rows that the existence
			// check skipped.
			mLogger.addSplit(cursor.getCount()
					+ "個の写真ファイルを取得し、メモリ上に展開。");
			cursor.close();
		}

		// SDカードに存在する動画ファイルのメタ情報をMapへ格納
		cursor = queryMediaStore(Video.Media.EXTERNAL_CONTENT_URI, new String[] {
				Video.Media._ID, Video.Media.DATE_TAKEN, Video.Media.DATA,
				Video.Media.DATE_MODIFIED, Video.Media.LATITUDE,
				Video.Media.LONGITUDE },
				mFirstLaunchSync != null ? dateRange.toString() : null, null,
				null);

		// Videos use the date window only on the first-launch run; otherwise every video is read,
		// with no since-last-sync filter and no extension filter.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(0);
					long date = cursor.getLong(1);
					String data = cursor.getString(2);
					int dateTakenType = 0;
					if (date <= 0) {
						date = cursor.getLong(3) * 1000L;
						dateTakenType = 1;
					}
					String latitude = null;
					String longitude = null;
					if (cursor.getDouble(4) > 0 && cursor.getDouble(5) > 0) {
						latitude = String.valueOf(cursor.getDouble(4));
						longitude = String.valueOf(cursor.getDouble(5));

						if (mLaunchCount == 1) {
							Intent intent = new Intent(mContext,
									GeocodingService.class);
							intent.putExtra(
									"jp.co.milarix.jsphoto.EXTRA_GEO_MODE",
									"5");
							intent.putExtra(
									"jp.co.milarix.jsphoto.EXTRA_GEO_PICTURE_PATH",
									data);
							startService(intent);
						}
					}
					MediaInfo video = new MediaInfo(id, date, data, 1,
							dateTakenType, latitude, longitude);
					mediaMap.append(id, video);
					// Each video goes into both maps: mediaMap to find unsynced ones, and
					// oldMediaMap for the per-day grouping of all media in scope.
					oldMediaMap.append(id, video);
					long zeroDatetime = video.getZeroTime();
					if (mTagMap.indexOfKey(zeroDatetime) < 0) {
						mTagMap.append(zeroDatetime, null);
					}

					mMinMediaDateTaken = Math.min(mMinMediaDateTaken, date);
					mMaxMediaDateTaken = Math.max(mMaxMediaDateTaken, date);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		mLogger.addSplit("MediaStore上の動画ファイルを取得し、メモリ上に展開。");

		// 既存の画像ファイルのメタ情報を取得する。
		StringBuilder selection = new StringBuilder()
				.append(mFirstLaunchSync != null ? dateRange.toString() + " AND "
						: "")
				.append("(").append(
						Images.Media.DATA + " LIKE '%.jp%g'").append(" OR ")
				.append(Images.Media.DATA + " LIKE '%.JP%G'").append(")");
		// This second image read takes every JPEG image in scope, synced or not, applying the
		// window only on a first-launch run; it starts no geocoding.
		cursor = queryMediaStore(Images.Media.EXTERNAL_CONTENT_URI, new String[] {
				Images.Media._ID, Images.Media.DATE_TAKEN,
				Images.Media.DATA, Images.Media.DATE_MODIFIED,
				Images.Media.LATITUDE, Images.Media.LONGITUDE
		}, selection.toString(), null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(0);
					long date = cursor.getLong(1);
					String data = cursor.getString(2);
					int dateTakenType = 0;
					if (date <= 0) {
						date = cursor.getLong(3) * 1000L;
						dateTakenType = 1;
					}
					String latitude = null;
					String longitude = null;
					if (cursor.getDouble(4) > 0 && cursor.getDouble(5) > 0) {
						latitude = String.valueOf(cursor.getDouble(4));
						longitude = String.valueOf(cursor.getDouble(5));
					}
					MediaInfo photo = new MediaInfo(id, date, data, 0,
							dateTakenType, latitude, longitude);
					oldMediaMap.append(id, photo);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// 過去に同期された画像のフィールドを日付単位に束ねるため、Mapを変更する。
		int count = oldMediaMap.size();
		// Groups by day key, keeping the sparse array's ascending-id order. Example: ids 7 and 3
		// taken on the same day end up as [3, 7] under that day's midnight key.
		for (int i = 0; i < count; i++) {
			MediaInfo media = oldMediaMap.valueAt(i);
			long datebase = media.getZeroTime();
			ArrayList<MediaInfo> medias;
			if (mOldMediaMap.indexOfKey(datebase) >= 0) {
				medias = mOldMediaMap.get(datebase);
			} else {
				medias = new ArrayList<MediaInfo>();
			}
			medias.add(media);
			mOldMediaMap.put(datebase, medias);
		}
		mLogger.addSplit("タグMapに全てファイルを紐づける");

		// Tag Mapを作成
		Cursor cursor1 = cr.query(JsPhotoProvider.Album.CONTENT_URI_TABLE, new String[] {
				"_id", "priority",
				"category", "name",
				"date_base" }, "priority = -1", null, null);
		// Only albums with priority -1 are read; their date_base is used directly as the day key,
		// so lookups meet only when it equals a midnight value as produced by getZeroTime.
		if (cursor1 != null) {
			if (cursor1.moveToFirst()) {
				do {
					Album album = new Album();
					album.id = cursor1.getLong(0);
					album.priority = cursor1.getInt(1);
					// カテゴリはnullの場合がある
					if (!cursor1.isNull(2)) {
						album.category = cursor1.getInt(2);
					}
					album.name = cursor1.getString(3);
					long dateBase = cursor1.getLong(4);
					album.dateBase = dateBase;
					// put overwrites the null placeholder, and it also adds days that have an
					// album but no media in scope.
					mTagMap.put(dateBase, album);

					// Album days widen min/max as well, so the calendar query covers them.
					mMinMediaDateTaken = Math.min(mMinMediaDateTaken, dateBase);
					mMaxMediaDateTaken = Math.max(mMaxMediaDateTaken, dateBase);
				} while (cursor1.moveToNext());
			}
			cursor1.close();
		}
		mLogger.addSplit("DB内のタグを取得し、メモリ上に展開");

		// DB内のメディア情報を取得し、同期済みのファイルを除外
		cursor1 = cr.query(JsPhotoProvider.Media.CONTENT_URI_TABLE, new String[] {
				"_id" }, null, null, null);
		// Every id in the DB media table is removed from mediaMap, leaving only media not yet
		// synced; this works because synced rows keep the MediaStore _ID.
		if (cursor1 != null) {
			if (cursor1.moveToFirst()) {
				do {
					long id = cursor1.getLong(0);
					mediaMap.remove(id);
				} while (cursor1.moveToNext());
			}
			cursor1.close();
		}

		// 新たに追加した写真を調べる。
		mLogger.addSplit("DB内のメディア情報を取得し、新たに追加した写真を調べる。");
		// The remaining unsynced media are grouped by day the same way as the old media above.
		count = mediaMap.size();
		for (int i = 0; i < count; i++) {
			MediaInfo media = mediaMap.valueAt(i);
			long datebase = media.getZeroTime();
			ArrayList<MediaInfo> medias;
			if (mNewMediaMap.indexOfKey(datebase) >= 0) {
				medias = mNewMediaMap.get(datebase);
			} else {
				medias = new ArrayList<MediaInfo>();
			}
			medias.add(media);
			mNewMediaMap.put(datebase, medias);
		}
		mLogger.addSplit("タグMapに追加ファイルを紐づける");
		// Any new media means album metadata has to be rebuilt at the end of the run.
		if (mNewMediaMap.size() > 0) {
			android.util.Log.d("HOGE", "NEW: " + mNewMediaMap.size());
			neccessaryRefleshAlbumMeta = true;
		}

		// 設定変更されている画像を調べる
		cursor1 = queryMediaStore(Images.Media.EXTERNAL_CONTENT_URI, new String[] {
				Images.Media._ID, Images.Media.DATA
		}, Images.Media.DATE_MODIFIED + ">=?",
				new String[] { String.valueOf(mSyncDatetime) }, null);

		// DATE_MODIFIED is in seconds and is compared with the previous sync time; this read takes
		// images of any format and applies no first-launch window.
		if (cursor1 != null) {
			if (cursor1.moveToFirst()) {
				do {
					long _id = cursor1.getLong(0);
					String data = cursor1.getString(1);
					mUpdateMediaMap.append(_id, data);
				} while (cursor1.moveToNext());
			}
			cursor1.close();
		}

		// 設定変更されている動画を調べる
		cursor1 = queryMediaStore(Video.Media.EXTERNAL_CONTENT_URI, new String[] {
				Video.Media._ID, Video.Media.DATA
		}, Video.Media.DATE_MODIFIED + ">=?",
				new String[] { String.valueOf(mSyncDatetime) }, null);

		if (cursor1 != null) {
			if (cursor1.moveToFirst()) {
				do {
					long _id = cursor1.getLong(0);
					String data = cursor1.getString(1);
					// Image and video ids share the one map that updatePhotoPath walks.
					mUpdateMediaMap.append(_id, data);
				} while (cursor1.moveToNext());
			}
			cursor1.close();
		}
	}

	/**
	 * 存在しないファイルをコンテントから削除
	 */
	private void deleteMissingMedia() {

		ContentResolver cr = getContentResolver();

		// photosテーブル参照
		Cursor cursor;

		// Only local rows, those with cloud_id NULL, are candidates for removal.
		cursor = cr.query(JsPhotoProvider.Media.CONTENT_URI_TABLE,
				new String[] { "_id",
						"data" },
				"cloud_id IS NULL ", null, null);

		mLogger.addSplit("get photos table data");

		// photosテーブルの中で削除すべきオブジェクトを選択
		// 画像ファイルを全てチェック
		LongSparseArray<String> map = new LongSparseArray<String>();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(0);
					String data = cursor.getString(1);
					map.append(id, data);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		mLogger.addSplit("created current photo&video map");

		// Ids of MediaStore images whose file still exists are dropped from the map.
		cursor = queryMediaStore(Images.Media.EXTERNAL_CONTENT_URI, new String[] {
				Images.Media._ID
		}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(0);
					map.delete(id);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		mLogger.addSplit("remove missing photo from current map");

		// 動画ファイルを全てチェック
		cursor = queryMediaStore(Video.Media.EXTERNAL_CONTENT_URI, new String[] {
				Video.Media._ID
		}, null, null, null);
		// Then the same for videos; whatever remains has no MediaStore entry with an existing file
		// and is deleted.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					long id = cursor.getLong(0);
					map.remove(id);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		mLogger.addSplit("remove missing video from current map");

		// photosテーブルの中で削除すべきレコードを削除
		final int count = map.size();
		if (count > 0) {
			// Removing media means album metadata has to be rebuilt.
			neccessaryRefleshAlbumMeta = true;
			// UILキャッシュを削除する。
			MemoryCacheAware<String, Bitmap> memcache = ImageLoader
					.getInstance().getMemoryCache();
			DiscCacheAware disccache = ImageLoader.getInstance().getDiscCache();

			Uri uri;
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			List<Integer> albumIds = new ArrayList<Integer>();
			for (int i = 0; i < count; i++) {

				// UILキャッシュを削除する。
				long id = map.keyAt(i);
				String key = new StringBuilder().append("file://")
						.append(map.get(id)).toString();
				memcache.remove(key);
				File f = disccache.get(key);
				if (f != null && f.exists()) {
					f.delete();
					disccache.put(key, null);
				}

				// IDごとに削除する。
				uri = Uri.withAppendedPath(
						LocalSyncProvider.CONTENT_URI_DELETE_MISSING_PHOTO,
						String.valueOf(id));
				// withExpectedCount(1) makes the batch raise OperationApplicationException if the
				// delete affects anything but one row; that exception is caught and logged below.
				operations.add(ContentProviderOperation.newDelete(uri)
						.withExpectedCount(1).build());

				// Album ids are looked up now, while the rows still exist, because once the batch
				// has run the view would no longer return them; tag_id 0 is left out.
				String selection = "_id"
						+ " = " + "?" + " AND " + "tag_id"
						+ " != " + "0";
				String[] selectionArgs = new String[] { String.valueOf(id) };
				String[] projection = new String[] { "tag_id" };
				cursor = cr.query(JsPhotoProvider.Media.CONTENT_URI_VIEW,
						projection, selection, selectionArgs, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							// Each album id is recorded once, however many of its photos vanished.
							if (!albumIds.contains(cursor.getInt(0))) {
								albumIds.add(cursor.getInt(0));
							}
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			}

			// All deletes go in one batch through the local-sync provider.
			ContentProviderClient client = cr
					.acquireContentProviderClient("jp.quaretix.android.milarix.jsphoto.v6.provider.localsync");
			try {
				client.applyBatch(operations);
			} catch (Exception e) {
				Log.e("JSPhoto", e.getMessage(), e);
			} finally {
				client.release();
			}

			// 削除された画像を含むタグは、ムービーを再作成する。
			if (albumIds.size() != 0) {
				// Only albums that lost media get their movies rebuilt.
				MovieCreationService.reCreate(mContext, albumIds);
			}
			mLogger.addSplit("executed " + count + " operations.");
		}
	}

	/**
	 * Turns each day key in mTagMap into one album operation: an insert for a day with no album,
	 * or an update for a day that has one, plus inserts for that day's new media. Calendar events
	 * may name an album and stretch it over several days. The covered days are then skipped, and
	 * when an unnamed album becomes named, the other unnamed albums on those days are deleted and
	 * their later media are attached to it.
	 */
	private void updateDateTag() {

		int count = mTagMap.size();
		// An empty map means nothing to sync; returning here also keeps the untouched min/max
		// extremes out of the calendar query.
		if (count == 0) {
			return;
		}

		Context context = getApplicationContext();

		// カレンダーの読み取り
		Calendar end = Calendar.getInstance();
		// The range ends one millisecond before 24 hours after the latest timestamp. Example: a
		// latest timestamp of 10:00 gives an end of 09:59:59.999 on the next day.
		end.setTimeInMillis(mMaxMediaDateTaken);
		end.add(Calendar.DAY_OF_MONTH, 1);
		end.add(Calendar.MILLISECOND, -1);

		LongSparseArray<ArrayList<CalendarLogic.CalendarInfo>> calendarMap = CalendarLogic
				.getCalendarMap(context, mMinMediaDateTaken, end
						.getTimeInMillis());
		mLogger.addSplit("created calendar event map.");

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		ArrayList<Long> addedDateList = new ArrayList<Long>();
		ArrayList<Long> deletedDateList = new ArrayList<Long>();

		for (int i = 0; i < count; i++) {

			long datebase = mTagMap.keyAt(i);
			// A day already covered by an earlier multi-day album is skipped entirely; keys are
			// visited in ascending order.
			if (addedDateList.contains(datebase)) {
				continue;
			}

			Album newAlbum;
			// A day with calendar events gets its album values from CalendarLogic.guessFrom; any
			// other day uses a plain new Album.
			if (calendarMap.indexOfKey(datebase) >= 0) {
				ArrayList<CalendarLogic.CalendarInfo> event = calendarMap.get(datebase);
				newAlbum = CalendarLogic.guessFrom(context, event
						.toArray(new CalendarLogic.CalendarInfo[event.size()]));
			} else {
				newAlbum = new Album();
			}
			// These counters feed the completion broadcast.
			if (!TextUtils.isEmpty(newAlbum.name)) {
				mAlbumNumWithCalendarEvent++;
			}
			if (newAlbum.category != null) {
				mCategoryNumWithCalendarEvent++;
			}

			newAlbum.dateBase = datebase;

			// 新しいタグ
			Long[] days = null;
			// A multi-day event sets dateBaseEnd to its last day and marks all of its days as
			// handled; otherwise the album covers only its own day.
			if (newAlbum.eventInfo != null) {
				days = newAlbum.eventInfo.getDays();
				if (days.length > 1) {
					newAlbum.dateBaseEnd = days[days.length - 1];
					Collections.addAll(addedDateList, days);
				} else {
					newAlbum.dateBaseEnd = datebase;
					addedDateList.add(datebase);
				}
			} else {
				newAlbum.dateBaseEnd = datebase;
				addedDateList.add(datebase);
			}

			// 既存のタグ
			Album oldAlbum = mTagMap.get(datebase);
			// Null means a day registered by ensureDifference without a matching priority -1
			// album.
			if (oldAlbum == null) {
				// 新規に作る。
				// タグと、新しい画像を追加
				ArrayList<MediaInfo> medias = findMedias(newAlbum);
				operations.add(ContentProviderOperation.newInsert(
						LocalSyncProvider.CONTENT_URI_SYNC_TAG).withValues(
						newAlbum.toContentValues()).build());
				if (medias != null && !medias.isEmpty()) {
					// The back reference takes the id from the URI returned by the tag insert at
					// this index and uses it as tag_id for each photo insert. Example: if the tag
					// insert is operation 4, its new id fills tag_id of the photo inserts that
					// follow.
					final int indexRefTagId = operations.size() - 1;
					for (MediaInfo media : medias) {
						operations
								.add(ContentProviderOperation
										.newInsert(
												LocalSyncProvider.CONTENT_URI_SYNC_PHOTO)
										.withValues(media.toContentValues())
										.withValueBackReference("tag_id",
												indexRefTagId).build());
					}
				}

			} else {

				// タグの更新 - DateBase
				newAlbum.priority = oldAlbum.priority;
				// The update keeps the old priority and replaces the other album values with the
				// new ones; withExpectedCount(1) makes the batch fail if the album row is gone.
				Uri uri = Uri.withAppendedPath(LocalSyncProvider.CONTENT_URI_SYNC_TAG,
						String.valueOf(oldAlbum.id));
				operations.add(ContentProviderOperation.newUpdate(uri)
						.withValues(newAlbum.toContentValues()).withExpectedCount(1)
						.build());

				// 新しい画像を追加
				ArrayList<MediaInfo> medias = findMedias(newAlbum);
				if (medias != null && !medias.isEmpty()) {
					// New media of an existing album get its id directly, since no insert result
					// is needed.
					for (MediaInfo media : medias) {
						operations
								.add(ContentProviderOperation
										.newInsert(
												LocalSyncProvider.CONTENT_URI_SYNC_PHOTO)
										.withValues(media.toContentValues())
										.withValue("tag_id",
												oldAlbum.id).build());
					}
				}

				// 再同期の場合は、前の日のタグを合成し、新しい日以降の画像を紐づける。
				if (days != null && days.length > 1 && newAlbum.name != null
						&& oldAlbum.name == null) {

					// 前のタグを削除
					for (long day : days) {
						// Each day's album is deleted at most once per run; days with no album
						// row, named albums and the album being updated are left alone.
						if (deletedDateList.contains(day)) {
							continue;
						}
						Album album = mTagMap.get(day);
						if (album == null
								|| !TextUtils.isEmpty(album.name)) {
							continue;
						}
						if (oldAlbum.id.equals(album.id)) {
							continue;
						}
						deletedDateList.add(day);
						long oldId = album.id;
						uri = Uri.withAppendedPath(
								LocalSyncProvider.CONTENT_URI_DELETE_EXIST_ALBUM,
								String.valueOf(oldId));
						operations.add(ContentProviderOperation.newDelete(uri)
								.withExpectedCount(1).build());
					}

					// 写真の紐付け
					ArrayList<MediaInfo> oldMedias = findOldMedias(newAlbum);
					// findOldMedias starts from the day after dateBase, so media of the album's
					// own day are not added again through this URI.
					if (oldMedias != null && !oldMedias.isEmpty()) {
						for (MediaInfo media : oldMedias) {
							operations
									.add(ContentProviderOperation
											.newInsert(
													LocalSyncProvider.CONTENT_URI_ADD_PHOTO_TO_ALBUM)
											.withValues(media.toContentValues())
											.withValue("tag_id",
													oldAlbum.id).build());
						}
					}
				}
			}
		}

		mLogger.addSplit("created " + operations.size() + " operations.");

		ContentProviderClient cpc = getContentResolver()
				.acquireContentProviderClient(
						"jp.quaretix.android.milarix.jsphoto.v6.provider.localsync");
		try {
			// One batch carries every tag, photo and delete operation built above.
			ContentProviderResult[] results = cpc.applyBatch(operations);
			if (results != null) {
				// Results are ordered by the album id in their URI, highest first; a result with
				// no sync-tag URI, such as an update, which carries a count, gets -1.
				Arrays.sort(results, new Comparator<ContentProviderResult>() {

					private long getAlbumId(ContentProviderResult result) {
						if ((result.uri != null) &&
								(result.uri.toString().indexOf(
										LocalSyncProvider.CONTENT_URI_SYNC_TAG.toString())) >= 0) {
							return Long.valueOf(result.uri.getLastPathSegment());
						}
						return -1;
					}

					@Override
					public int compare(ContentProviderResult lhs,
							ContentProviderResult rhs) {
						final long lAlbumId = getAlbumId(lhs);
						final long rAlbumId = getAlbumId(rhs);
						return (int) (rAlbumId - lAlbumId);
					}
				});
				// Only inserted albums, recognised by a sync-tag URI, get a slideshow, in
				// descending id order.
				for (ContentProviderResult result : results) {
					if ((result.uri != null)
							&& (result.uri.toString().indexOf(
									LocalSyncProvider.CONTENT_URI_SYNC_TAG
											.toString())) >= 0) {
						long albumId = Long
								.valueOf(result.uri.getLastPathSegment());
						SlideshowHelper.getInstance().create(
								context, albumId);
					}
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			restoreSyncDatetime();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			restoreSyncDatetime();
		} finally {
			cpc.release();
		}

		mLogger.addSplit("executed operations.");
	}

	/**
	 * Puts back the last sync time that ensureDifference moved on, since the media it took were
	 * not stored.
	 */
	private void restoreSyncDatetime() {
		ContentValues values = new ContentValues();
		values.put("preferences_value_long", mSyncDatetime);
		mContext.getContentResolver().update(JsPhotoV5Provider.getUriFor(mContext, "share_long"),
				values, null, new String[] { PREFERENCE_LATEST_SYNC_DATETIME });
	}

	/**
	 * Id and path of a DB photo that has no place yet.
	 */
	private static class UpdatePhotoGeoInfo {
		private long id;
		private String data;

		UpdatePhotoGeoInfo(long id, String data) {
			this.id = id;
			this.data = data;
		}
	}

	private void updatePhotoGeo() {

		ContentResolver cr = getContentResolver();

		// 位置情報が未設定の写真を選択
		Cursor cursor = cr.query(JsPhotoProvider.Media.CONTENT_URI_TABLE,
				new String[] {
						"_id",
						"data"
				},
				"place_id IS NULL",
				null,
				"date_added DESC");
		// 上記該当有無を確認
		ArrayList<UpdatePhotoGeoInfo> photos = new ArrayList<UpdatePhotoGeoInfo>();
		// Rows come newest first by date_added; every one of them is checked against the geo
		// provider.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// 存在する場合は、リストに全画像情報を格納
				do {
					photos.add(new UpdatePhotoGeoInfo(cursor.getLong(0), cursor
							.getString(1)));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// 位置情報を格納するべき画像が存在するか確認
		if (!photos.isEmpty()) {
			// 位置情報を格納するためのオペレーションを作成
			Uri PhotoGeoUri;
			Cursor place;
			ArrayList<ContentProviderOperation> photoMetaOperation = new ArrayList<ContentProviderOperation>();
			PhotoGeoUri = GeoProviderUtil.getPhotoGeoContentURI();
			for (UpdatePhotoGeoInfo photo : photos) {
				// 1枚ごとにPhotoGeoからdataをキーにしてデータを取得
				place = cr.query(PhotoGeoUri, null, "photo_id=?",
						new String[] {
							photo.data
						}, null);
				// The geo provider is keyed by the photo's path, passed as photo_id; only the
				// first matching row is used.
				if (place != null) {
					// コンテントが存在すれば、全カラムに対してオペレーションを作成
					if (place.moveToFirst()) {
						long placeId = place.getLong(place
								.getColumnIndex("_id"));
						String country = place.getString(place
								.getColumnIndex("country"));
						String prefecture = place.getString(place
								.getColumnIndex("prefecture"));
						String city = place.getString(place
								.getColumnIndex("city"));
						int tileX = place.getInt(place
								.getColumnIndex("tile_x"));
						int tileY = place.getInt(place
								.getColumnIndex("tile_y"));
						// Coordinates are stored as decimal strings, like the latitude and
						// longitude written by MediaInfo.
						String lat = String.valueOf(place.getDouble(place.getColumnIndex("lat")));
						String lon = String.valueOf(place.getDouble(place.getColumnIndex("lon")));
						// Each update selects the photo by _id in the main media table.
						photoMetaOperation.add(
								ContentProviderOperation.newUpdate(JsPhotoProvider.Media.CONTENT_URI_TABLE)
										.withValue("place_id", placeId)
										.withValue("country", country)
										.withValue("prefecture", prefecture)
										.withValue("city", city)
										.withValue("tile_x", tileX)
										.withValue("tile_y", tileY)
										.withValue("latitude", lat)
										.withValue("longitude", lon)
										.withSelection("_id=?", new String[] { String.valueOf(photo.id) })
										.build()
								);
					}
					place.close();
				}
			}

			// オペレーションが存在する場合のみDBにアクセス
			if (!photoMetaOperation.isEmpty()) {
				// ContentProviderClientの取得
				ContentProviderClient client = getContentResolver()
						.acquireContentProviderClient(
								"jp.quaretix.android.milarix.jsphoto.v6.provider");
				// メタ情報を変更したのでアルバムメタ情報の更新フラグを立てる
				neccessaryRefleshAlbumMeta = true;
				// The refresh flag is set before the batch runs, so it stays set even if the batch
				// fails.
				try {
					client.applyBatch(photoMetaOperation);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					client.release();
				}
			}
		}
	}

	/**
	 * Writes the current MediaStore path into the data column for each id modified since the last
	 * sync, one update per id through the local-sync provider. No expected count is set, so ids
	 * with no DB row match nothing without failing the batch, which is applied even when it is
	 * empty.
	 */
	private void updatePhotoPath() {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		final int count = mUpdateMediaMap.size();
		android.util.Log.d("HOGE", count + "!!!!!!!");
		for (int i = 0; i < count; i++) {
			long id = mUpdateMediaMap.keyAt(i);
			String data = mUpdateMediaMap.get(id);
			String where = "_id=?";
			String[] whereArgs = new String[] {
				String.valueOf(id)
			};
			operations.add(ContentProviderOperation
					.newUpdate(LocalSyncProvider.CONTENT_URI_SYNC_PHOTO)
					.withValue("data", data)
					.withSelection(where, whereArgs)
					.build()
					);
		}

		ContentProviderClient cpc = getContentResolver()
				.acquireContentProviderClient(
						"jp.quaretix.android.milarix.jsphoto.v6.provider.localsync");
		try {
			cpc.applyBatch(operations);
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		} finally {
			cpc.release();
		}
	}

	/**
	 * Collects new media for each day from dateBase through dateBaseEnd. Calendar.add moves by
	 * calendar days rather than a fixed 24 hours, so each step lands on the next local midnight,
	 * matching the getZeroTime keys. Example: when dateBase equals dateBaseEnd there is one
	 * lookup; a three-day span gives three.
	 */
	private ArrayList<MediaInfo> findMedias(Album albumInfo) {

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(albumInfo.dateBase);

		final ArrayList<MediaInfo> list = new ArrayList<MediaInfo>();
		do {
			ArrayList<MediaInfo> medias = mNewMediaMap.get(cal.getTimeInMillis());
			if (medias != null) {
				list.addAll(medias);
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
		} while (cal.getTimeInMillis() <= albumInfo.dateBaseEnd);

		return list;
	}

	/**
	 * The same walk over mOldMediaMap, but starting on the day after dateBase; because it is a
	 * do/while, it still makes one lookup for that next day when dateBaseEnd equals dateBase.
	 */
	private ArrayList<MediaInfo> findOldMedias(Album albumInfo) {

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(albumInfo.dateBase);
		cal.add(Calendar.DAY_OF_MONTH, 1);

		final ArrayList<MediaInfo> list = new ArrayList<MediaInfo>();
		do {
			ArrayList<MediaInfo> medias = mOldMediaMap.get(cal.getTimeInMillis());
			if (medias != null) {
				list.addAll(medias);
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
		} while (cal.getTimeInMillis() <= albumInfo.dateBaseEnd);

		return list;
	}
}
