/*
 * Uploads one pending shared-album reservation stored in the local SQLite tables share_albums,
 * share_medias and share_accounts. uploadAlbum picks the oldest album whose complete_flag is 0,
 * gets a server transaction key and, if needed, creates the album on the server, then uploads each
 * pending media row through uploadMedia and adds each pending sharer through addAlbumSharer. Each
 * server result is written back to its row, so a run that fails with an IOException leaves the
 * rest pending for a later call. Images are re-encoded as JPEG no larger than TRANSFER_IMAGE_SIZE
 * per side into one shared cache file before they are sent, while XML files are sent unchanged. A
 * volatile cancel flag is checked between steps, and progress and outcome go to the optional
 * EventInterface.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.api.client.http.HttpResponseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import jp.co.milarix.jssharelib.v6.JsShareDefine;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.database.OpenHelper;
import jp.co.milarix.jssharelib.v6.model.MediaInfo;
import jp.co.milarix.jssharelib.v6.net.accessor.ShareCachingAccessor;
import jp.co.milarix.jssharelib.v6.net.cache.ShareServiceCache;
import jp.co.milarix.jssharelib.v6.net.cache.ShareServiceCacheImpl;
import jp.co.milarix.jssharelib.v6.net.clients.ClientManager;
import jp.co.milarix.jssharelib.v6.net.jsmedia.JsMediaAuth;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Album;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Media;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.TransactionKey;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.local.ShareAccount;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.local.ShareAlbum;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.local.ShareMedia;
import jp.co.milarix.jssharelib.v6.provider.JorlleProvider;
import jp.co.milarix.jssharelib.v6.util.ExtUtil;
import jp.co.milarix.jssharelib.v6.util.MediaUtil;
import jp.quaretix.android.milarix.jsphoto.imagecache.NetworkImageLoader;

/**
 * Extends ContextWrapper so the uploader can reach getApplicationContext, the cache directories
 * and the database helper through the Context it wraps.
 */
public class MediaUploader extends ContextWrapper {

	/* Logging */
	private final static String tag = MediaUploader.class.getSimpleName();
	/**
	 * Thrown for videos, secret files, undecodable images and unrecognised sources; uploadMedia
	 * catches it and marks the row with complete_flag 2 so the loop goes on to the next item.
	 */
	public static class UnsupportedMediaException extends Exception {
		private static final long serialVersionUID = 8354944664117478211L;
		public UnsupportedMediaException() {
		}
		
		public UnsupportedMediaException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
		
		public UnsupportedMediaException(String detailMessage) {
			super(detailMessage);
		}
		
		public UnsupportedMediaException(Throwable throwable) {
			super(throwable);
		}
	}
	/**
	 * Thrown at each cancel checkpoint and when album creation answers HTTP 413; uploadAlbum
	 * catches it, clears the flag, calls onCancelUploading and deletes the whole reservation.
	 */
	public static class CanceledException extends Exception {
		private static final long serialVersionUID = 3835947018248772995L;
		public CanceledException() {
		}
		
		public CanceledException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
		
		public CanceledException(String detailMessage) {
			super(detailMessage);
		}
		
		public CanceledException(Throwable throwable) {
			super(throwable);
		}
	}
	
	/**
	 * Thrown when an online image download times out, fails or is interrupted; uploadAlbum only
	 * logs it and returns false, so the reservation rows stay in place for another attempt.
	 */
	public static class DownloadTempMediaException extends Exception {
		private static final long serialVersionUID = -2433147021783968272L;
		public DownloadTempMediaException() {
		}
		
		public DownloadTempMediaException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
		
		public DownloadTempMediaException(String detailMessage) {
			super(detailMessage);
		}
		
		public DownloadTempMediaException(Throwable throwable) {
			super(throwable);
		}
	}

    /**
     * Both d overloads have empty bodies, so calls to them produce no output unless a subclass
     * overrides them.
     */
    protected void d(String format, Object... args) {
    }

    protected void d(String format, Throwable t, Object... args) {
    }

	/**
	 * Tags that copyExif copies from the source image to the re-encoded JPEG when their value is
	 * non-empty; TAG_DATETIME_ORIGINAL is handled separately with a fallback.
	 */
	private static final String[] mExifTags = new String[]{
		ExifInterface.TAG_DATETIME
		,ExifInterface.TAG_GPS_DATESTAMP
		,ExifInterface.TAG_GPS_LATITUDE
		,ExifInterface.TAG_GPS_LATITUDE_REF
		,ExifInterface.TAG_GPS_LONGITUDE
		,ExifInterface.TAG_GPS_LONGITUDE_REF
		,ExifInterface.TAG_GPS_PROCESSING_METHOD
		,ExifInterface.TAG_MAKE
		,ExifInterface.TAG_MODEL
		,ExifInterface.TAG_FLASH
		,ExifInterface.TAG_IMAGE_LENGTH
		,ExifInterface.TAG_IMAGE_WIDTH
		,ExifInterface.TAG_ORIENTATION
		,ExifInterface.TAG_WHITE_BALANCE
		,ExifInterface.TAG_FOCAL_LENGTH
	};
	
	/**
	 * Callbacks run on the thread that calls uploadAlbum. The counts passed to onCompleteUploading
	 * come from share_medias rows of every album, not only the one just finished.
	 */
	public interface EventInterface {
		public void onNotifyUploading(int completeCount, int totalCount);
		public void onCompleteUploading(Long albumId, int downloadCount, int unsupportMediaCount);
		public void onCancelUploading(Long albumId);
	}
	
	/**
	 * Volatile so a requestCancel from another thread is seen by the uploading thread.
	 * requestCancel is not synchronized, so it can set the flag while uploadAlbum holds the lock.
	 * Only the CanceledException handler resets it.
	 */
	private volatile boolean mCancel = false;
	/**
	 * Progress counters: notifyUploading sets both as a baseline and renewUploading increments
	 * mMediaFinish. They change only while mEvent is non-null.
	 */
	private int mMediaCount = 0;
	private int mMediaFinish = 0;
	
	/**
	 * Field initializers run after super(base), so the wrapped Context is already set when
	 * getApplicationContext is called here.
	 */
	private final File mCacheDir = getApplicationContext().getCacheDir();
	/**
	 * One temporary file reused for every resized image. It is deleted before each resize and by
	 * cleanupUploadReserve, so concurrent uploads on separate instances would write to the same
	 * path.
	 */
	private final File mCacheFile = new File(mCacheDir, TEMP_IMAGE_NAME);
    
	private final EventInterface mEvent;
	
	public MediaUploader(Context base, EventInterface event) {
		super(base);
		this.mEvent = event;
	}
	
	/**
	 * Sets the baseline before any media are sent; for an album with 10 media rows of which 3
	 * already have a non-zero flag, this reports (3, 10).
	 */
	private void notifyUploading(int count, int total) {
		if (mEvent != null) {
			mMediaCount = total;
			mMediaFinish = count;
			mEvent.onNotifyUploading(mMediaFinish, mMediaCount);
		}
	}
	
	/**
	 * Called before each media item is attempted, so continuing the example above the next reports
	 * are (4, 10), (5, 10) and so on, counting items started rather than succeeded.
	 */
	private void renewUploading() {
		if (mEvent != null) {
			mMediaFinish++;
			mEvent.onNotifyUploading(mMediaFinish, mMediaCount);
		}
	}
	
	public void requestCancel() {
		mCancel = true;
	}
	
	private boolean isCancelled() {
		return mCancel;
	}
	
	/**
	 * 未完了のアルバムを最も古いものから1件アップロードする
	 * @throws IOException
	 */
	public synchronized boolean uploadAlbum() throws IOException {
		// Returns true when there is nothing to upload, when the album was removed because it was
		// cancelled before sending, or when it finished. Returns false when the album was dropped
		// (owned-album limit, cancel, missing server ids) or an online download failed. An
		// IOException propagates with the rows still present, so a later call resumes.
		// synchronized keeps two runs on this instance from overlapping.
		JsMediaAuth.Credential jsMediaCredential = new JsMediaAuth(getApplicationContext()).loadCredential();
		if (jsMediaCredential == null) {
			/* ここに来ることはないが */
			throw new IOException("Authentication information is invalid.");
		}

		SQLiteDatabase db = OpenHelper.share(getApplicationContext()).getDatabase();
		if (db == null) {
			throw new IOException("Database can not be referred to.");
		}
		JsShareServerClient jsShare = ClientManager
				.getJsShareServerClient(getApplicationContext());
		ShareServiceCache cache = new ShareServiceCacheImpl(getApplicationContext());
		ShareCachingAccessor jsShareCache = new ShareCachingAccessor(
				getApplicationContext(), jsShare, jsShare, cache);
		// Oldest unfinished reservation only: ordered by insert_date_time with a limit of "1", so
		// each call handles at most one album.
		Cursor c = db.query("share_albums", ShareAlbum.ALL_COLUMNS,
				"complete_flag = ?", new String[] {
					Integer.toString(0)
		}, null, null, "insert_date_time", "1");
		// A null cursor is treated like an empty result, meaning nothing is waiting.
		if (c == null) {
			return true;
		}

		ShareAlbum album = null;
		try {
			if (c.moveToFirst()) {
				album = ShareAlbum.toValue(c);
			}
		} finally {
			c.close();
		}
		if (album == null) {
			return true;
		}

		// The album was cancelled before anything was sent, so its rows are deleted without
		// contacting the server.
		if (album.cancelFlag == true) {
			// 送信前キャンセルでアップロード予約削除
			cleanupUploadReserve(album.id);
			return true;
		}
		
		// 進捗情報を送信
		{
			// Two counts feed the progress baseline. completeCount includes every non-zero flag,
			// so media already marked unsupported (2) or too large (3) count as done alongside
			// successes (1).
			int publicMediaCount = 0;
			c = db.query("share_medias", new String[] {
				"COUNT(_id)"
			}, "share_album_id = ?", new String[] {
				Long.toString(album.id)
			}, null, null, null);
			try {
				if (c.moveToFirst()) {
					publicMediaCount = c.getInt(0);
				}
			} finally {
				c.close();
			}
			
			int completeCount = 0;
			c = db.query("share_medias", new String[] {"COUNT(_id)"}, 
					"complete_flag <> ? AND share_album_id = ?", 
					new String[] {Integer.toString(0), Long.toString(album.id)}, null, null, null);
			try {
				if (c.moveToFirst()) {
					completeCount = c.getInt(0);
				}
			} finally {
				c.close();
			}
			
			notifyUploading(completeCount, publicMediaCount);
		}

		try {
			// Starts from the transaction id saved by an earlier attempt, if any; only when none
			// is stored is a new key requested and persisted, so a retry continues the same server
			// transaction.
			TransactionKey transactionKey = new TransactionKey();
			transactionKey.transactionId = album.transactionId;

			// check cancel
			if (isCancelled()) {
				throw new CanceledException();
			}
			// トランザクションキー未取得時
			if (transactionKey.transactionId == null) {
				transactionKey = jsShare.getTransactionKey();
				if (transactionKey == null) {
					throw new IOException("Transaction key can not be obtained.");
				}
				album.transactionId = transactionKey.transactionId;
				updateAlbumTransactionKey(album.id, transactionKey);
			}

			// check cancel
			if (isCancelled()) {
				throw new CanceledException();
			}
			// The album is created only in NEW mode and only while its server id or token is
			// missing. An album created on an earlier attempt already has both saved, so it is not
			// created twice.
			if ("NEW".equals(album.operationMode)
					&& (album.albumId == null || TextUtils.isEmpty(album.albumToken))) {
				/* 作成済みアルバムの数を取得 */
				int ownerAlbumCount = 0;
				// Counts the albums this account owns; a null list counts as zero owned albums.
				List<Album> nowAlbums = jsShare.getAlbumList(null, null, 0);
				if (nowAlbums != null) {
					for (Album nowAlbum : nowAlbums) {
						if (nowAlbum.ownerFlag == true) {
							ownerAlbumCount++;
						}
					}
				}
				// At or above SHARED_ALBUM_MAX the reservation is deleted and false is returned
				// without any completion or cancel callback.
				if (ownerAlbumCount >= JsShareDefine.SHARED_ALBUM_MAX) {
					cleanupUploadReserve(album.id);
					return false;
				}
				
				Album newAlbum = null;
				try {
					newAlbum = jsShare.createAlbum(transactionKey, album.albumName, album.message);
				} catch (HttpResponseException e) {
					// HTTP 413 is turned into a cancellation, so the reservation is deleted and
					// onCancelUploading is called instead of the error propagating.
					if (e.getStatusCode() == 413) {
						// if server respond 413, will stop process soon
						throw new CanceledException();
					}
					throw e;
				}
				if (newAlbum == null) {
					throw new IOException("Can not create an album. " + album.albumName);
				}
				
				// Stored both in memory and in the database before any media upload, so an
				// IOException later in the run does not lose the new album's id and token.
				album.albumId = newAlbum.albumId;
				album.albumToken = newAlbum.albumToken;
				updateAlbumAccessInfo(album.id, newAlbum.albumId, album.albumToken);
			}

			// check cancel
			if (isCancelled()) {
				throw new CanceledException();
			}

			// All three values are needed. For example, an album not in NEW mode that has no
			// server id reaches the else branch and is dropped.
			if (transactionKey.transactionId != null && album.albumId != null
					&& !TextUtils.isEmpty(album.albumToken)) {

				// Media are uploaded first and sharers added after them; both skip rows already
				// marked complete, so a resumed run only sends what is left.
				uploadMedia(jsMediaCredential, jsShareCache, album.id,
						transactionKey, album.albumId,
						album.albumToken);

				addAlbumSharer(album.id, transactionKey,
						album.albumToken);
				
				// Nofify Complete Callback
				notifyCompleteUploading(album.albumId);
				// アップロード予約削除
				cleanupUploadReserve(album.id);
				// アップデート確認を強制実行
				JsShareLib.startConfirmUpdate(getApplicationContext(), null);

			} else {
				// アップロード予約削除
				cleanupUploadReserve(album.id);
				return false;
			}
		} catch (CanceledException e) {
			// Clears the flag so the next uploadAlbum call does not stop at its first checkpoint.
			mCancel = false;
			// mEvent may be null, as in notifyUploading and renewUploading.
			if (mEvent != null) {
				// album.albumId is still null here if the cancel came before the album was created
				// on the server.
				mEvent.onCancelUploading(album.albumId);
			}
			// アップロード予約削除
			cleanupUploadReserve(album.id);
			return false;
		} catch(DownloadTempMediaException e) {
			// Unlike the other failure paths, the reservation is kept, so the same album is picked
			// again on the next call.
			Log.e(tag, "failed to temp download media.", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Both cursors are opened before the null check on mEvent and are closed in finally whether or
	 * not a listener is present.
	 */
	private void notifyCompleteUploading(Long albumId) {
		Cursor cursorComplete = null;
		Cursor cursorFailure = null;
		try {
			cursorComplete = queryCompleteCount();
			cursorFailure = queryFailureCount();
			if (mEvent != null) {
				mEvent.onCompleteUploading(albumId, cursorComplete.getCount(), cursorFailure.getCount());
			}
		} finally {
			if (cursorComplete != null) {
				cursorComplete.close();
			}
			if (cursorFailure != null) {
				cursorFailure.close();
			}
		}
	}
	
	/**
	 * Returns one row per media with complete_flag 1 across all albums; only the cursor's row
	 * count is used.
	 */
	private Cursor queryCompleteCount() {
		SQLiteDatabase db = OpenHelper.share(getApplicationContext()).getDatabase();
		return db.query("share_medias", 
				new String[] {
					"media_id"
				},
				String.format("%s = ?", "complete_flag"),
				new String[] {
					String.valueOf(1)
				},
				null, null, "media_id");
	}

	/**
	 * Counts failed media, complete_flag 2 or 3, across all albums.
	 */
	private Cursor queryFailureCount() {
		SQLiteDatabase db = OpenHelper.share(getApplicationContext()).getDatabase();
		return db.query("share_medias", 
				new String[] {
					"media_id"
				},
				String.format("%s in (?,?)", "complete_flag"),
				new String[] {
					/* Note: CompleteFlag = 2:非対応メディア, 3:サイズ超過 */
					String.valueOf(2), String.valueOf(3)
				},
				null, null, "media_id");
	}

	/**
	 * Walks the album's pending media ordered by media_id. Success, unsupported media and oversize
	 * media each set a non-zero flag so the row is not selected again. Any other IOException stops
	 * the loop and propagates with later rows still at 0. Returns true whenever it returns
	 * normally.
	 */
	private boolean uploadMedia(JsMediaAuth.Credential jsMediaCredential, ShareCachingAccessor jsShareCache, long shareAlbumId,
			TransactionKey transactionKey, Long albumId, String albumToken) 
					throws IOException, CanceledException, DownloadTempMediaException {
		SQLiteDatabase db = OpenHelper.share(getApplicationContext()).getDatabase();
		if (db == null) {
			throw new IOException("Database can not be referred to.");
		}
		JsShareServerClient jsShare = ClientManager
				.getJsShareServerClient(getApplicationContext());
		Cursor c = db.query("share_medias", ShareMedia.ALL_COLUMNS,
				"complete_flag = ? AND share_album_id = ?", new String[] {
					Integer.toString(0), Long.toString(shareAlbumId)
		}, null, null, "media_id");
		try {
			if (c != null) {
				// Checked before each item, so a cancel takes effect between media rather than in
				// the middle of an upload.
				while (c.moveToNext()) {
					if (isCancelled()) {
						throw new CanceledException();
					}
					
					renewUploading();
					
					boolean result = false;
					ShareMedia media = ShareMedia.toValue(c);
					try {
						// Media ids ending in ".xml" are sent as files unchanged; every other id
						// goes through image resizing.
						if (media.mediaId.endsWith(".xml") == true) {
							result = uploadMetadata(jsShare, jsMediaCredential, jsShareCache, shareAlbumId,
								transactionKey, albumId, albumToken, media);
						} else {
							result = uploadMediaOne(jsShare, jsMediaCredential, jsShareCache, shareAlbumId,
								transactionKey, albumId, albumToken, media);
						}
						// A false result is turned into an IOException, which aborts the whole
						// album run instead of marking the row.
						if (!result) {
							throw new IOException("Can not upload media. " + media.mediaId);
						}
						updateMediaComplete(media.id, 1 /* success */);
					} catch (AbstractJsShareClient.EntityLargeException e) {
						updateMediaComplete(media.id, 3 /* media_too_large */);
					} catch (UnsupportedMediaException e) {
						updateMediaComplete(media.id, 2 /* unsupported_media */);
					}
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return true;
	}
	
	/**
	 * File name of the shared resize target held in mCacheFile.
	 */
	private static final String TEMP_IMAGE_NAME = "jsShare_temp_image.jpg";
	/**
	 * Wait limit for an online image download: 60 * 1000 ms, that is 60 seconds.
	 */
	private static final long TEMP_BITMAP_DOWNLOAD_TIMEOUT = 60 * 1000L;
	
	/**
	 * Makes sure the image is in NetworkImageLoader's BIG cache, downloading it synchronously if
	 * needed, then writes the cached bitmap to downloadTempFile as JPEG.
	 */
	private void downloadTempBitmap(String url, File downloadTempFile) 
			throws UnsupportedMediaException, DownloadTempMediaException, IOException {			
		boolean isCache = NetworkImageLoader.contains(getApplicationContext(), url, NetworkImageLoader.Size.BIG);
		// キャシュになければ、同期的にダウンロード実行
		if (!isCache) {
			// No permits at start, so tryAcquire blocks until one of the listener callbacks
			// releases.
			final Semaphore semaphore = new Semaphore(0);
			// A local class with a mutable field lets the anonymous listener report its result
			// through a final reference; release before acquire on the semaphore makes the written
			// value visible to this thread.
			final class ResultContainer {
				public Boolean value = false;
			};
			final ResultContainer result = new ResultContainer();
			
			NetworkImageLoader.load(getApplicationContext(), url, NetworkImageLoader.Size.BIG,
					new NetworkImageLoader.LoadListener() {
				@Override
				public void onLoadFinished(SoftReference<Bitmap> bitmap) {
					result.value = true;
					semaphore.release();
				}
				@Override
				public void onLoadFailed() {
					result.value = false;
					semaphore.release();
				}
			});
			try {
				// Timeout, a failed-load callback and interruption all end as
				// DownloadTempMediaException, which leaves the album pending.
				boolean isSuccess = semaphore.tryAcquire(TEMP_BITMAP_DOWNLOAD_TIMEOUT, TimeUnit.MILLISECONDS);
				if (isSuccess != true) {
					throw new DownloadTempMediaException("temp bitmap download timeout");
				} else if (result.value != true) {
					throw new DownloadTempMediaException("Failed to temp bitmap download");
				}
			} catch (InterruptedException e) {
				throw new DownloadTempMediaException("temp bitmap download interrupted.");
			}
		}
		
		// The cache holds SoftReferences, so the bitmap can already be gone here; a missing bitmap
		// is reported as unsupported media.
		SoftReference<Bitmap> bmpCache = NetworkImageLoader.get(getApplicationContext(),
				url, NetworkImageLoader.Size.BIG);
		Bitmap bmp = (bmpCache != null) ? bmpCache.get() : null;
		try {
			if (bmp == null) {
				throw new UnsupportedMediaException("Unsupported image. " + url);
			}
			outputTempBitmap(bmp, downloadTempFile);
		} finally {
			// キャッシュに残す必要はないので、Bitmapを削除(キャッシュファイルの削除はしない）
			if (bmp != null) {
				try {
					bmp.recycle();
				} catch (Exception e) {}
			}
		}
	}
	/**
	 * Writes at JPEG quality 100 because resizeImage re-encodes this file again afterwards.
	 */
	private void outputTempBitmap(Bitmap bmp, File downloadTempFile)
			throws IOException {
		FileOutputStream out = null;		
		try {
			out = new FileOutputStream(downloadTempFile);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Builds the upload metadata for one image from one of three sources (local file,
	 * shared-service media, online URL), resizes it into mCacheFile and sends it. Returns true or
	 * throws.
	 */
	private boolean uploadMediaOne(JsShareServerClient jsShare,
			JsMediaAuth.Credential jsMediaCredential, ShareCachingAccessor jsShareCache,
			long shareAlbumId, TransactionKey transactionKey, Long albumId,
			String albumToken, ShareMedia media) throws IOException,
			UnsupportedMediaException, CanceledException, DownloadTempMediaException {
		if (isCancelled()) {
			throw new CanceledException();
		}

		MediaInfo mediaData = new MediaInfo(media.serviceType,
				media.serviceAccount, media.mediaId, media.mediaUri,
				media.thumbnailData);
		Media shareMedia = new Media();
		File srcFile = null;
		File downloadTempFile = null;
		try {
			// Local files are rejected when the path's MIME type is video or ExtUtil.isSecret
			// reports the path as secret.
			if (mediaData.isLocalMedia()) {
				// ローカルファイルからのアップロード
				String mimeType = MediaUtil.getMimeTypeFromPath(mediaData.getFilePath());
				if (mimeType != null && mimeType.startsWith("video/")) {
					throw new UnsupportedMediaException("Media not supported. " + mimeType);
				}
				// 暗号化メディアチェック
				if (ExtUtil.isSecret(mediaData.getFilePath())) {
					throw new UnsupportedMediaException("Secret media not supported. ");
				}
				
				srcFile = new File(mediaData.getFilePath());
				
				// The name is stored without its extension; ".jpg" is added after resizing.
				shareMedia.fileName = ExtUtil.getPureName(srcFile); // 拡張子なしのファイル名
                shareMedia.productionDate = getProductionDate(srcFile);
                shareMedia.setJsMediaServiceType(mediaData.getService());
                shareMedia.setJsMediaServiceAccount(jsMediaCredential.deviceId);
                shareMedia.setJsMediaMediaId(mediaData.getMediaId());
                shareMedia.setJsMediaUpdatedTimestamp(srcFile.lastModified());
				
			} else if (mediaData.isShareMedia()) {
				// ShareServiceMedia
				ShareCachingAccessor accessor = jsShareCache;
				String[] outContentType = new String[1];
				
				// MIME TYPE判定
				String contentType = accessor.getMediaContentType(mediaData);
				if (contentType != null && contentType.startsWith("video/")) {
					throw new UnsupportedMediaException("Media not supported. " + contentType);
				}
				
				srcFile = accessor.getMediaContentFile(mediaData, outContentType);
				
				// File name, dates and media id come from the accessor's cache entry, which must
				// exist for the fields below to be read.
				Media jsMedia = accessor.getCache().getMedia(mediaData.getService(), mediaData.getAccount(), mediaData.getMediaId());
				
				shareMedia.fileName = jsMedia.fileName;
				shareMedia.productionDate = jsMedia.productionDate;
                shareMedia.setJsMediaServiceType(mediaData.getService());
				shareMedia.setJsMediaServiceAccount(jsShare.getAccountToken());
				shareMedia.setJsMediaMediaId(jsMedia.mediaId);
				shareMedia.setJsMediaUpdatedTimestamp(jsMedia.updateDate);
			} else if ("jp.co.milarix.jssharelib/online".equals(mediaData.service)) {
				// OnlineMedia
				File downloadTempDir = getApplicationContext().getExternalCacheDir();
				// getExternalCacheDir can return null when external storage is unavailable; the
				// internal cache dir is used then.
				if (downloadTempDir == null) {
					downloadTempDir = getApplicationContext().getCacheDir();
				}
				if (downloadTempDir.exists() != true) {
					downloadTempDir.mkdirs();
				}
				// A uniquely named temp file per download; the finally block below deletes it
				// after the upload or the failure.
				downloadTempFile = File.createTempFile(
						"DownloadShareTemp", "", downloadTempDir);
				String url = mediaData.mediaId;
				downloadTempBitmap(url, downloadTempFile);
				
				Date nowDate = new Date();
				// The temp file's own name becomes the uploaded file name, and the current time is
				// used for both dates.
				shareMedia.fileName = downloadTempFile.getName();
				shareMedia.productionDate = nowDate.getTime();
                shareMedia.setJsMediaServiceType(mediaData.getService());
                shareMedia.setJsMediaServiceAccount(jsMediaCredential.deviceId);
                shareMedia.setJsMediaMediaId(mediaData.getMediaId());
                shareMedia.setJsMediaUpdatedTimestamp(nowDate.getTime());
				srcFile = downloadTempFile;
            }
			
			// srcFile stays null when the media matched none of the three source kinds.
			if (srcFile == null) {
				throw new UnsupportedMediaException("Can not recognize the file transfer.");
			}
			
			if (!mCacheDir.exists()) {
				mCacheDir.mkdirs();
			}
			// The previous image is removed so resizeImage starts from an empty target.
			if (mCacheFile.exists()) {
				mCacheFile.delete();
			}
			
			// Returns the final pixel size, which is sent with the upload. For example, a
			// 4000x3000 source is reported as 1280x960.
			Pair<Integer, Integer> resizedSize = resizeImage(srcFile, mCacheFile);
			if (resizedSize == null) {
				throw new IOException("Failed to resize the image. " + 
						srcFile.getAbsolutePath());
			}
			
			if (isCancelled()) {
				throw new CanceledException();
			}

			shareMedia.albumId = albumId;
			shareMedia.fileSize = mCacheFile.length();
			shareMedia.thumbnailData = mediaData.getThumbnailData();
			shareMedia.contentType = "image/jpeg";
			
			// ファイル名に.jpgを付加する
			String pureName = ExtUtil.getPureName(shareMedia.fileName);
			shareMedia.fileName = TextUtils.isEmpty(pureName) ? shareMedia.fileName + ".jpg" : pureName + ".jpg";

			Media newMedia = jsShare.uploadMedia(
					transactionKey, albumToken, shareMedia, new FileInputStream(
							mCacheFile), shareMedia.fileName, resizedSize.first, resizedSize.second);
			if (newMedia == null) {
				throw new IOException("Can not upload media. " + mediaData.getMediaId());
			}
		} finally {
			// ダウンロード一時ファイル削除
			if (downloadTempFile != null && downloadTempFile.exists()) {
				downloadTempFile.delete();
			}
		}
		
		return true;
	}
	
	
	/**
	 * Sends an XML file unchanged with content type application/xml and width and height 0. Only
	 * local media are handled; any other source ends in UnsupportedMediaException, which
	 * uploadMedia records as flag 2.
	 */
	private boolean uploadMetadata(JsShareServerClient jsShare,
			JsMediaAuth.Credential jsMediaCredential, ShareCachingAccessor jsShareCache,
			long shareAlbumId, TransactionKey transactionKey, Long albumId,
			String albumToken, ShareMedia media) throws IOException,
			UnsupportedMediaException, CanceledException, DownloadTempMediaException {
		if (isCancelled()) {
			throw new CanceledException();
		}

		MediaInfo mediaData = new MediaInfo(media.serviceType,
				media.serviceAccount, media.mediaId, media.mediaUri,
				media.thumbnailData);
		Media shareMedia = new Media();
		File srcFile = null;
		if (mediaData.isLocalMedia()) {
			// ローカルファイルからのアップロード
			String mimeType = MediaUtil.getMimeTypeFromPath(mediaData.getFilePath());
			if (mimeType != null && mimeType.startsWith("video/")) {
				throw new UnsupportedMediaException("Media not supported. " +
						mimeType);
			}
			// 暗号化メディアチェック
			if (ExtUtil.isSecret(mediaData.getFilePath())) {
				throw new UnsupportedMediaException("Secret media not supported. ");
			}

			srcFile = new File(mediaData.getFilePath());
			
			// Unlike images, the full name with its extension is kept.
			shareMedia.fileName = srcFile.getName();
			shareMedia.productionDate = getProductionDate(srcFile);
            shareMedia.setJsMediaServiceType(mediaData.getService());
            shareMedia.setJsMediaServiceAccount(jsMediaCredential.deviceId);
            shareMedia.setJsMediaMediaId(mediaData.getMediaId());
            shareMedia.setJsMediaUpdatedTimestamp(srcFile.lastModified());
        }
		
		if (srcFile == null) {
			throw new UnsupportedMediaException("Can not recognize the file transfer.");
		}
		if (isCancelled()) {
			throw new CanceledException();
		}

		shareMedia.albumId = albumId;
		shareMedia.fileSize = srcFile.length();
		shareMedia.thumbnailData = mediaData.getThumbnailData();
		shareMedia.contentType = "application/xml";
		
		Media newMedia = jsShare.uploadMedia(transactionKey, albumToken,
				shareMedia, new FileInputStream(srcFile), shareMedia.fileName, 0, 0);
		if (newMedia == null) {
			throw new IOException("Can not upload media. " +
					mediaData.getMediaId());
		}
		return true;
	}
	
	/**
	 * Reads the EXIF DateTime in "yyyy:MM:dd HH:mm:ss" form, parsed in the device's default time
	 * zone. Any failure, including a missing tag (null passed to parse) or a file without EXIF,
	 * falls back to the file's last-modified time.
	 */
	private long getProductionDate(File file) {
		long productionDate = 0;
		try {
			String datetime = new ExifInterface(file.getAbsolutePath()).getAttribute(ExifInterface.TAG_DATETIME);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
			productionDate = sdf.parse(datetime).getTime();
		} catch (Exception e) {
			productionDate = file.lastModified();
		}
		return productionDate;
	}
	
	/**
	 * Adds each pending sharer of the album, ordered by mail_address, to the server album. A
	 * NonRetryableErrorException still marks the row complete, while other IOExceptions propagate
	 * and leave the remaining rows pending.
	 */
	private boolean addAlbumSharer(long shareAlbumId, TransactionKey transactionKey,
			String albumToken) 
					throws IOException, CanceledException {
		SQLiteDatabase db = OpenHelper.share(getApplicationContext()).getDatabase();
		if (db == null) {
			throw new IOException("Database can not be referred to.");
		}
		JsShareServerClient jsShare = ClientManager
				.getJsShareServerClient(getApplicationContext());
		Cursor c = db.query("share_accounts", ShareAccount.ALL_COLUMNS,
				"complete_flag = ? AND share_album_id = ?", new String[] {
						Integer.toString(0), Long.toString(shareAlbumId)
			}, null, null, "mail_address");
		try {
			if (c != null) {
				while (c.moveToNext()) {
					if (isCancelled()) {
						throw new CanceledException();
					}

					ShareAccount account = ShareAccount.toValue(c);
					boolean result = false;
					try {
						result = jsShare.appendShare(transactionKey, albumToken,
								account.shareAccountId);
						if (!result) {
							throw new IOException(String.format("Sharer can not be added. %d", account.shareAccountId));
						}
					} catch (NonRetryableErrorException e) {
						// 再試行不可のエラーは無視して完了扱いにする
					}

					// Marks the row complete so a resumed run does not add the same sharer again.
					updateAccountComplete(account.id);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return true;
	}

	/**
	 * This update method and the ones below each run a single UPDATE or DELETE set inside its own
	 * transaction, committed only when setTransactionSuccessful is reached.
	 */
	private void updateAlbumTransactionKey(long shareAlbumId, TransactionKey transactionKey) throws IOException {
		SQLiteDatabase db = OpenHelper.share(getApplicationContext()).getDatabase();
		if (db == null) {
			throw new IOException("Database can not be referred to.");
		}

		try {
			db.beginTransaction();

			ContentValues values = new ContentValues();
			values.put("transaction_id", transactionKey.transactionId);
			db.update("share_albums", values, "_id = ?", new String[] {
				Long.toString(shareAlbumId)
			});

			db.setTransactionSuccessful();	
		} finally {
			db.endTransaction();
		}
	}
	
	private void updateAlbumAccessInfo(long shareAlbumId, Long albumId, String albumToken) throws IOException {
		SQLiteDatabase db = OpenHelper.share(getApplicationContext()).getDatabase();
		if (db == null) {
			throw new IOException("Database can not be referred to.");
		}
		
		try {
			db.beginTransaction();
			
			ContentValues values = new ContentValues();
			values.put("album_id", albumId);
			values.put("album_token", albumToken);
			db.update("share_albums", values, "_id = ?", new String[] {
				Long.toString(shareAlbumId)
			});
			
			db.setTransactionSuccessful();	
		} finally {
			db.endTransaction();
		}
	}
	
	@SuppressWarnings("unused")
	private void updateAlbumComplete(long shareAlbumId) throws IOException {
		SQLiteDatabase db = OpenHelper.share(getApplicationContext()).getDatabase();
		if (db == null) {
			throw new IOException("Database can not be referred to.");
		}
		
		try {
			db.beginTransaction();

			ContentValues values = new ContentValues();
			values.put("complete_flag", 1);
			db.update("share_albums", values, "_id = ?", new String[] {
				Long.toString(shareAlbumId)
			});
			
			db.setTransactionSuccessful();	
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * complete_flag values used in share_medias: 0 pending, 1 sent, 2 unsupported, 3 too large.
	 */
	private void updateMediaComplete(long shareMediaId, int completeFlag) throws IOException {
		SQLiteDatabase db = OpenHelper.share(getApplicationContext()).getDatabase();
		if (db == null) {
			throw new IOException("Database can not be referred to.");
		}
		
		try {
			db.beginTransaction();
			
			ContentValues values = new ContentValues();
			values.put("complete_flag", completeFlag);
			db.update("share_medias", values, "_id = ?", new String[] {
				Long.toString(shareMediaId)
			});
			
			db.setTransactionSuccessful();	
		} finally {
			db.endTransaction();
		}
	}
	
	private void updateAccountComplete(long shareAccountId) throws IOException {
		SQLiteDatabase db = OpenHelper.share(getApplicationContext()).getDatabase();
		if (db == null) {
			throw new IOException("Database can not be referred to.");
		}
		
		try {
			db.beginTransaction();
			
			ContentValues values = new ContentValues();
			values.put("complete_flag", 1);
			db.update("share_accounts", values, "_id = ?", new String[] {
				Long.toString(shareAccountId)
			});
			
			db.setTransactionSuccessful();	
		} finally {
			db.endTransaction();
		}	
	}
	
	/* アップロード予約の後始末/ Cancelも同じ */
	private void cleanupUploadReserve(long shareAlbumId) throws IOException {
		// Removes the temp image and every row of the reservation. The child rows in
		// share_accounts and share_medias are deleted before the album row, all in one transaction
		// so that either all of them go or none do.
		SQLiteDatabase db = OpenHelper.share(getApplicationContext()).getDatabase();
		if (db == null) {
			throw new IOException("Database can not be referred to.");
		}
		if (mCacheFile.exists()) {
			mCacheFile.delete();
		}

		try {
			db.beginTransaction();

			db.delete("share_accounts", "share_album_id = ?", new String[] {
				Long.toString(shareAlbumId)
			});
			
			db.delete("share_medias", "share_album_id = ?", new String[] {
				Long.toString(shareAlbumId)
			});

			db.delete("share_albums", "_id = ?", new String[] {
				Long.toString(shareAlbumId)
			});
			
			db.setTransactionSuccessful();	
		} finally {
			db.endTransaction();
		}	
	}
	
	/**
	 * Opens the destination and saves it once, then reopens it and copies each listed tag with a
	 * non-empty value. DateTimeOriginal falls back to the source's DateTime when absent.
	 */
	private void copyExif(File srcFile, File dstFile) throws IOException {
		ExifInterface srcExif = new ExifInterface(srcFile.getAbsolutePath());
		ExifInterface dstExif = new ExifInterface(dstFile.getAbsolutePath());
		dstExif.saveAttributes();
		
		dstExif = new ExifInterface(dstFile.getAbsolutePath());
		for (String tag : mExifTags) {
			String value = srcExif.getAttribute(tag);
			if (!TextUtils.isEmpty(value)) {
				dstExif.setAttribute(tag, value);
			}
		}
		String dateTimeOriginalValue = srcExif.getAttribute(
				ExifInterface.TAG_DATETIME_ORIGINAL);
		if (TextUtils.isEmpty(dateTimeOriginalValue)) {
			dateTimeOriginalValue = srcExif
					.getAttribute(ExifInterface.TAG_DATETIME);
		}
		if (!TextUtils.isEmpty(dateTimeOriginalValue)) {
			dstExif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dateTimeOriginalValue);
		}
		dstExif.saveAttributes();
	}
	
	/**
	 * Copies the whole file with a single transferTo; returns true whenever no exception is
	 * thrown.
	 */
	private boolean copyFile(File from, File to) throws IOException {
		FileChannel in = null;
		FileChannel out = null;
		try {
			in = new FileInputStream(from).getChannel();
			out = new FileOutputStream(to).getChannel();
			in.transferTo(0, in.size(), out);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {}
			}
		}
		return true;
	}

	/**
	 * Maximum width and height, in pixels, of images sent to the server.
	 */
	public static final int TRANSFER_IMAGE_SIZE = 1280;
	
	/**
	 * First decodes bounds only. A JPEG that already fits is copied byte for byte, keeping its
	 * original EXIF. Any other image is decoded with subsampling, scaled so its longer side equals
	 * the limit, written as JPEG quality 80, and given copied EXIF tags.
	 */
	public Pair<Integer, Integer> resizeImage(File srcFile, File dstFile, int transferImageSize) 
			throws IOException, UnsupportedMediaException {
		String srcFileName = srcFile.getAbsolutePath();
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcFileName, option);
		
		int width = option.outWidth;
		int height = option.outHeight;
		// Non-positive bounds mean BitmapFactory could not read the file as an image.
		if (width <= 0 || height <= 0) {
			throw new UnsupportedMediaException("Unsupported image. " +
					srcFileName);
		}
		
		// For example, a 1024x768 JPEG is copied unchanged and (1024, 768) is returned, while an
		// 800x600 PNG falls through and is re-encoded at the same size.
		if (MediaUtil.isJpegFromMimeType(option.outMimeType)
				&& width <= transferImageSize && height <= transferImageSize) {
			if (!copyFile(srcFile, dstFile)) {
				return null;
			}
			return new Pair<Integer, Integer>(width, height);
		}
		
		// Example: for 4000x3000, scaleW is 3.125 and scaleH is 2.34, so scale is 3.125 and
		// inSampleSize becomes ceil(3.125) = 4, which decodes to 1000x750.
		double scaleW = (double) width / transferImageSize;
		double scaleH = (double) height / transferImageSize;
		double scale = Math.max(scaleW, scaleH);
		
		option.inJustDecodeBounds = false;
		option.inSampleSize = (int) Math.ceil(scale);
		option.inSampleSize = option.inSampleSize <= 0 ? 1 : option.inSampleSize;
		option.inPurgeable = true;
		option.inInputShareable = true;
		option.inDither = true;

		Bitmap bmp = BitmapFactory.decodeFile(srcFileName, option);
		if (bmp == null) {
			throw new UnsupportedMediaException("Unsupported image. " +
					srcFileName);
		}
		
		FileOutputStream out = null;		
		try {
			// Only after subsampling: the 1000x750 bitmap gets newScale 1280/1000 = 1.28 and
			// becomes 1280x960, its longer side now exactly the limit. With inSampleSize 1 no
			// scaling is applied.
			if (option.inSampleSize > 1 && bmp.getWidth() > 0 && bmp.getHeight() > 0) {
				float newScale = (float) transferImageSize
						/ Math.max(bmp.getWidth(), bmp.getHeight());
				Matrix matrix = new Matrix();
				matrix.postScale(newScale, newScale);
				Bitmap tmp = Bitmap.createBitmap(bmp, 0, 0,
						bmp.getWidth(), bmp.getHeight(), matrix, true);
				bmp = tmp;
			}

			out = new FileOutputStream(dstFile);
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
			
			// The returned size is taken from the bitmap actually written, not from the source
			// bounds.
			width = bmp.getWidth();
			height = bmp.getHeight();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {}
			}
			if (bmp != null) {
				try {
					bmp.recycle();
				} catch (Exception e) {}
			}
		}
		
		// Runs after the output stream is closed, so the EXIF is written into the finished JPEG.
		copyExif(srcFile, dstFile);
		
		return new Pair<Integer, Integer>(width, height);
	}
	
	/**
	 * Uses TRANSFER_IMAGE_SIZE as the limit.
	 */
	public Pair<Integer, Integer> resizeImage(File srcFile, File dstFile) 
			throws IOException, UnsupportedMediaException {
		return resizeImage(srcFile, dstFile, TRANSFER_IMAGE_SIZE);
	}
	
	/**
	 * Reads one cached share-media row through the provider, with a URI path built from service,
	 * account and mediaId. Returns null when the cursor is null or has no rows; only the first row
	 * is used.
	 */
	public static Media getShareMedia(Context ctx, String service, String account, String mediaId) {
		Uri uri = JorlleProvider.getUriFor(ctx, new String[] {
				"mediashare_share_media_cache/" + service + "/" + account + "/" + mediaId
		});
		Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
		Media media = null;
		if (c == null) {
			return null;
		}
		try {
		if (c.moveToNext()) {
			media = new Media();
			media.albumToken = c.getString(c.getColumnIndex("album_token"));
			media.service = c.getString(c.getColumnIndex("service_type"));
			media.account = c.getString(c.getColumnIndex("service_account"));
			media.mediaId = c.getString(c.getColumnIndex("media_id"));
			media.albumId = c.getLong(c.getColumnIndex("album_id"));
			media.mediaUri = c.getString(c.getColumnIndex("media_uri"));
			media.fileName = c.getString(c.getColumnIndex("file_name"));
			media.fileSize = c.getLong(c.getColumnIndex("file_size"));
			media.thumbnailData = c.getString(c.getColumnIndex("thumbnail_data"));
			media.contentType = c.getString(c.getColumnIndex("content_type"));
			media.productionDate = c.getLong(c.getColumnIndex("production_date"));
			media.updateDate = c.getLong(c.getColumnIndex("update_date"));
			media.insertDatetime = c.getLong(c.getColumnIndex("insert_date"));
			media.mediaVersion = c.getLong(c.getColumnIndex("media_version"));
			media.metadata1 = c.getString(c.getColumnIndex("metadata_01"));
			media.metadata2 = c.getString(c.getColumnIndex("metadata_02"));
			media.metadata3 = c.getString(c.getColumnIndex("metadata_03"));
			media.metadata4 = c.getString(c.getColumnIndex("metadata_04"));
			media.metadata5 = c.getString(c.getColumnIndex("metadata_05"));
			media.metadata6 = c.getString(c.getColumnIndex("metadata_06"));
			media.metadata7 = c.getString(c.getColumnIndex("metadata_07"));
			media.metadata8 = c.getString(c.getColumnIndex("metadata_08"));
			media.metadata9 = c.getString(c.getColumnIndex("metadata_09"));
			media.metadata10 = c.getString(c.getColumnIndex("metadata_10"));
		}
		} finally {
			c.close();
		}
		return media;
	}

}
