/*
 * Queues shared-album uploads and downloads as rows in a content provider and reads them back for
 * display. An upload reservation writes one share_albums row, then bulk-inserts its media into
 * share_medias and its recipients into share_accounts, each keyed by the new row id. A download
 * reservation writes a download_albums row plus download_medias rows in the same way. If a child
 * insert throws, the parent and child rows written so far are deleted. The load methods turn each
 * parent row into an Album with a capped preview of media and a separate full count.
 */
package jp.co.milarix.jssharelib.v6.accessor;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jssharelib.v6.model.ContactInfo;
import jp.co.milarix.jssharelib.v6.model.MediaInfo;
import jp.co.milarix.jssharelib.v6.model.MediaInterface;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Album;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.Media;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.local.DownloadMedia;
import jp.co.milarix.jssharelib.v6.net.jsshare.model.local.ShareMedia;
import jp.co.milarix.jssharelib.v6.provider.JorlleShareProvider;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
public final class ShareProviderAccessor {
	private ShareProviderAccessor() {
	}
	
	/**
	 * Returns true when at least one share_albums row still has complete_flag 0, meaning an upload
	 * is pending. Returns false when no row matches or the provider returns a null cursor.
	 */
	public static boolean isUploadedMedia(Context context) {
		Cursor cursor = context.getContentResolver().query(
				JorlleShareProvider.getUriFor(context, "share_albums"), null,
				"complete_flag = ?", new String[] { Long.toString(0L) }, null);
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Only sets cancel_flag to 1 on the matching share_albums row; no rows are deleted and child
	 * rows are untouched. The id must be non-null, because it is unboxed for Long.toString.
	 */
	public static void reserveCancelAlbumUpload(Context context, Long shareAlbumId) {
		ContentValues values = new ContentValues();
		values.put("cancel_flag", 1);
		context.getContentResolver().update(JorlleShareProvider.getUriFor(context, "share_albums"), values, "_id = ?", new String[] { Long.toString(shareAlbumId) });
	}
	
	/**
	 * Shared worker for every upload reservation. Returns false without writing anything while an
	 * upload is pending, false when the parent insert yields no Uri, and false after rollback when
	 * a child insert throws. Null Long and String arguments are stored as null columns.
	 */
	private static boolean reserveAlbumUpload(Context context, String operationMode, Long transactionId, Long albumId, String albumToken, String albumName, String message, boolean ownerFlag, String nickname, String mailAddress, List<MediaInfo> medias, List<ContactInfo> accounts) {
		if (isUploadedMedia(context)) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("operation_mode", operationMode);
		values.put("album_name", albumName);
		values.put("message", message);
		values.put("owner_flg", ownerFlag ? 1 : 0);
		values.put("nickname", nickname);
		values.put("mail_address", mailAddress);
		// Insert time is stored in epoch milliseconds.
		values.put("insert_date_time", System.currentTimeMillis());
		values.put("album_id", albumId);
		values.put("album_token", albumToken);
		values.put("transaction_id", transactionId);
		Uri rtnUri = context.getContentResolver().insert(JorlleShareProvider.getUriFor(context, "share_albums"), values);
		if (rtnUri == null) {
			return false;
		} else {
			// -1 marks that no parent id has been parsed yet, so the cleanup below runs only once
			// a real row id is known.
			long shareAlbumId = -1;
			boolean error = false;
			try {
				shareAlbumId = ContentUris.parseId(rtnUri);
				// A null or empty list simply writes no media rows, and the parent row is kept.
				if (medias != null && medias.size() > 0) {
					// The array is sized exactly to the list, and index fills every slot in
					// iteration order.
					ContentValues[] valuesArray = new ContentValues[medias.size()]; 
					int index = 0;
					for (MediaInterface target : medias) {
						ContentValues mediaValues = new ContentValues();
						mediaValues.put("share_album_id", shareAlbumId);
						mediaValues.put("service_type", target.getService());
						mediaValues.put("service_account", target.getAccount());
						mediaValues.put("media_id", target.getMediaId());
						mediaValues.put("media_uri", target.getMediaUri());
						mediaValues.put("thumbnail_data", target.getThumbnailData());
						valuesArray[index++] = mediaValues;
					}
					// One bulk insert per child table keeps the number of provider calls constant
					// regardless of list size.
					context.getContentResolver().bulkInsert(JorlleShareProvider.getUriFor(context, "share_medias"), valuesArray);
				}
				// Recipient rows are written only when accounts are given; the ADD path always
				// passes null here.
				if (accounts != null && accounts.size() > 0) {
					ContentValues[] valuesArray = new ContentValues[accounts.size()]; 
					int index = 0;
					for (ContactInfo target : accounts) {
						ContentValues accountValues = new ContentValues();
						accountValues.put("share_album_id", shareAlbumId);
						accountValues.put("mail_address", target.getEmail());
						accountValues.put("share_account_id", target.getShareAccountId());
						valuesArray[index++] = accountValues;
					}
					context.getContentResolver().bulkInsert(JorlleShareProvider.getUriFor(context, "share_accounts"), valuesArray);
				}
			} catch (Exception e) {
				error = true;
			}
			// Removes the parent and both child tables by the same id. For example, with id 7 it
			// deletes _id = 7 from share_albums and share_album_id = 7 from share_medias and
			// share_accounts.
			if (error && shareAlbumId >= 0) {
				context.getContentResolver().delete(JorlleShareProvider.getUriFor(context, "share_albums"), "_id = ?", new String[] { Long.toString(shareAlbumId) });
				context.getContentResolver().delete(JorlleShareProvider.getUriFor(context, "share_medias"), "share_album_id = ?", new String[] { Long.toString(shareAlbumId) });
				context.getContentResolver().delete(JorlleShareProvider.getUriFor(context, "share_accounts"), "share_album_id = ?", new String[] { Long.toString(shareAlbumId) });
				return false;
			} else {
				return true;
			}
		}
	}
	
	/**
	 * NEW reservation without server identifiers: transaction id, album id and token are null, and
	 * the owner flag is always true.
	 */
	public static boolean reserveNewAlbumUpload(Context context, String albumName, String message, String nickname, String mailAddress, List<MediaInfo> medias, List<ContactInfo> accounts) {
		return reserveAlbumUpload(context, "NEW", null, null, null, albumName, message, true, nickname, mailAddress, medias, accounts);
	}
	
	/**
	 * NEW reservation that carries server identifiers; the mail address column is left null.
	 */
	public static boolean reserveNewAlbumUpload(Context context, Long transactionId , Long albumId, String albumToken, String albumName, String message, String nickname, List<MediaInfo> medias, List<ContactInfo> accounts) {
		return reserveAlbumUpload(context, "NEW", transactionId , albumId, albumToken, albumName, message, true, nickname, null, medias, accounts);
	}
	
	/**
	 * ADD reservation to an existing album: message and recipients are null, and the owner flag
	 * comes from the caller.
	 */
	public static boolean reserveAddAlbumUpload(Context context, Long albumId, String albumToken, String albumName, String nickname, boolean ownerFlag, List<MediaInfo> medias) {
		return reserveAlbumUpload(context, "ADD", null, albumId, albumToken, albumName, null, ownerFlag, nickname, null, medias, null);
	}
	
	/**
	 * Builds one Album per share_albums row. Each album gets up to mediaLimit media ordered by
	 * media_id, plus a full count from a separate query. For example, with mediaLimit 3 and 10
	 * stored media, mediaList has 3 entries and mediaCount is 10.
	 */
	public static List<Album> loadUploadAlbum(Context context, int mediaLimit) {
		List<Album> albums = new ArrayList<Album>();
		Cursor cursor = context.getContentResolver().query(
				JorlleShareProvider.getUriFor(context, "share_albums"),
				new String[] { "_id", "album_name",
						"message" }, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					long shareAlbumId = cursor.getLong(0);
					Cursor cursorMedia = context.getContentResolver().query(
							JorlleShareProvider.getUriFor(context, "share_medias"),
							new String[] { "service_type",
									"service_account",
									"media_id", "media_uri",
									"thumbnail_data" },
							"share_album_id = ?",
							new String[] { Long.toString(shareAlbumId) },
							"media_id");
					// When the media query returns a null cursor, that album is left out of the
					// result.
					if (cursorMedia != null) {
						try {
							List<Media> medias = new ArrayList<Media>();
							while (cursorMedia.moveToNext()) {
								Media media = new Media();
								media.service = cursorMedia.getString(0);
								media.account = cursorMedia
										.getString(1);
								media.mediaId = cursorMedia.getString(2);
								media.mediaUri = cursorMedia.getString(3);
								media.thumbnailData = cursorMedia.getString(4);
								medias.add(media);
								// The limit is checked after each add, so a mediaLimit of 0 or
								// less still keeps one media per album.
								if (medias.size() >= mediaLimit) {
									break;
								}
							}
							Album album = new Album();
							album.albumId = shareAlbumId;
							album.albumName = cursor.getString(1);
							album.message = cursor.getString(2);
							// ownerFlag is set to false here whatever owner_flg was stored.
							album.ownerFlag = false;
							album.mediaList = medias;
							album.mediaCount = getUploadMediaCount(context,
									shareAlbumId);
							// statusFlag 1 tags the album as an upload; the download loader uses
							// 2.
							album.statusFlag = 1;
							albums.add(album);
						} finally {
							cursorMedia.close();
						}
					}
				}
			} finally {
				cursor.close();
			}
		}
		return albums;
	}

	/**
	 * Reads the single COUNT(_id) row for the album and returns 0 if no row comes back. The cursor
	 * is used without a null check, so the provider must return one.
	 */
	public static int getUploadMediaCount(Context context, long shareAlbumId) {
		int rtn = 0;
		Cursor cursor = context
				.getContentResolver()
				.query(JorlleShareProvider.getUriFor(context, "share_medias"),
						new String[] { "COUNT(_id)" },
						"share_album_id = ?",
						new String[] { Long.toString(shareAlbumId) }, null);
		try {
			if (cursor.moveToFirst()) {
				rtn = cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}
		return rtn;
	}

	/**
	 * Returns every stored media row of the upload, ordered by media_id and mapped through
	 * ShareMedia.toValue, with no limit.
	 */
	public static List<ShareMedia> loadUploadMedia(Context context,
			long shareAlbumId) {
		List<ShareMedia> medias = new ArrayList<ShareMedia>();
		Cursor cursor = context
				.getContentResolver()
				.query(JorlleShareProvider.getUriFor(context, "share_medias"),
						ShareMedia.ALL_COLUMNS,
						"share_album_id = ?",
						new String[] { Long.toString(shareAlbumId) },
						"media_id");
		try {
			while (cursor.moveToNext()) {
				medias.add(ShareMedia.toValue(cursor));
			}
		} finally {
			cursor.close();
		}
		return medias;
	}
	
	/**
	 * Download counterpart of isUploadedMedia: true while any download_albums row has
	 * complete_flag 0.
	 */
	public static boolean isDownloadedMedia(Context context) {
		Cursor cursor = context.getContentResolver().query(
				JorlleShareProvider.getUriFor(context, "download_albums"), null,
				"complete_flag = ?", new String[] { Long.toString(0L) }, null);
		if (cursor == null) {
			return false;
		}
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Only sets cancel_flag to 1 on the download_albums row; the id must be non-null.
	 */
	public static void reserveCancelAlbumDownload(Context context, Long downloadAlbumId) {
		ContentValues values = new ContentValues();
		values.put("cancel_flag", 1);
		context.getContentResolver().update(JorlleShareProvider.getUriFor(context, "download_albums"), values, "_id = ?", new String[] { Long.toString(downloadAlbumId) });
	}
	
	/**
	 * Service type and account for the parent row come from the first media only. A null or empty
	 * list, or a first media with an empty service or account, returns false before anything is
	 * written.
	 */
	private static boolean reserveAlbumDownload(Context context, String operationMode, Long albumId, String albumToken, String albumName, List<Media> medias) {
		String serviceType = null;
		String serviceAccount = null;
		if (medias != null && medias.size() > 0) {
			Media media = medias.get(0);
			serviceType = media.service;
			serviceAccount = media.account;
		}
		if (TextUtils.isEmpty(serviceType) || TextUtils.isEmpty(serviceAccount)) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("operation_mode", operationMode);
		values.put("service_type", serviceType);
		values.put("service_account", serviceAccount);
		values.put("album_id", albumId);
		values.put("album_token", albumToken);
		values.put("album_name", albumName);
		values.put("insert_date_time", System.currentTimeMillis());
		// Unlike the upload path, no pending-download check is made before inserting.
		Uri rtnUri = context.getContentResolver().insert(JorlleShareProvider.getUriFor(context, "download_albums"), values);
		if (rtnUri == null) {
			return false;
		} else {
			// Same -1 sentinel as the upload path: rollback needs a parsed id.
			long downloadAlbumId = -1;
			boolean error = false;
			try {
				downloadAlbumId = ContentUris.parseId(rtnUri);
				if (medias != null && medias.size() > 0) {
					ContentValues[] valuesArray = new ContentValues[medias.size()]; 
					int index = 0;
					for (Media target : medias) {
						ContentValues mediaValues = new ContentValues();
						mediaValues.put("download_album_id", downloadAlbumId);
						mediaValues.put("service_type", target.service);
						mediaValues.put("service_account", target.account);
						mediaValues.put("media_id", target.mediaId);
						mediaValues.put("media_uri", target.mediaUri);
						mediaValues.put("thumbnail_data", target.thumbnailData);
						mediaValues.put("file_name", target.fileName);
						mediaValues.put("content_type", target.contentType);
						// The album id is copied into every media row, which is the column
						// loadDownloadMedia filters on.
						mediaValues.put("album_id", albumId);
						valuesArray[index++] = mediaValues;
					}
					context.getContentResolver().bulkInsert(JorlleShareProvider.getUriFor(context, "download_medias"), valuesArray);
				}
			} catch (Exception e) {
				error = true;
			}
			// Deletes the download_albums row and its download_medias rows by the parsed id.
			if (error && downloadAlbumId >= 0) {
				context.getContentResolver().delete(JorlleShareProvider.getUriFor(context, "download_albums"), "_id = ?", new String[] { Long.toString(downloadAlbumId) });
				context.getContentResolver().delete(JorlleShareProvider.getUriFor(context, "download_medias"), "download_album_id = ?", new String[] { Long.toString(downloadAlbumId) });
				return false;
			} else {
				return true;
			}
		}
	}
	
	public static boolean reserveNewAlbumDownload(Context context, Long albumId, String albumToken, String albumName, List<Media> medias) {
		return reserveAlbumDownload(context, "NEW", albumId, albumToken, albumName, medias);
	}
	
	/**
	 * Builds one Album per download_albums row, like loadUploadAlbum. The message is null, and
	 * statusFlag is 2 to mark a download.
	 */
	public static List<Album> loadDownloadAlbum(Context context, int mediaLimit) {
		List<Album> albums = new ArrayList<Album>();
		Cursor cursor = context.getContentResolver().query(
				JorlleShareProvider.getUriFor(context, "download_albums"),
				new String[] { "_id", "album_name"}, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					long downloadAlbumId = cursor.getLong(0);
					Cursor cursorMedia = context.getContentResolver().query(
							JorlleShareProvider.getUriFor(context, "download_medias"),
							new String[] { "service_type",
									"service_account",
									"media_id", "media_uri",
									"thumbnail_data" },
							"download_album_id = ?",
							new String[] { Long.toString(downloadAlbumId) },
							"media_id");
					if (cursorMedia != null) {
						try {
							List<Media> medias = new ArrayList<Media>();
							while (cursorMedia.moveToNext()) {
								Media media = new Media();
								media.service = cursorMedia.getString(0);
								media.account = cursorMedia
										.getString(1);
								media.mediaId = cursorMedia.getString(2);
								media.mediaUri = cursorMedia.getString(3);
								media.thumbnailData = cursorMedia.getString(4);
								medias.add(media);
								// As in the upload loader, checking after the add keeps at least
								// one media even when mediaLimit is 0 or less.
								if (medias.size() >= mediaLimit) {
									break;
								}
							}
							Album album = new Album();
							album.albumId = downloadAlbumId;
							album.albumName = cursor.getString(1);
							album.message = null;
							album.ownerFlag = false;
							album.mediaList = medias;
							album.mediaCount = getDownloadMediaCount(context, downloadAlbumId);
							album.statusFlag = 2;
							albums.add(album);
						} finally {
							cursorMedia.close();
						}
					}
				}
			} finally {
				cursor.close();
			}
		}
		return albums;
	}

	/**
	 * Count of download_medias rows for one download_albums id, or 0 if no row is returned; the
	 * cursor must be non-null.
	 */
	public static int getDownloadMediaCount(Context context, long downloadAlbumId) {
		int rtn = 0;
		Cursor cursor = context
				.getContentResolver()
				.query(JorlleShareProvider.getUriFor(context, "download_medias"),
						new String[] { "COUNT(_id)" },
						"download_album_id = ?",
						new String[] { Long.toString(downloadAlbumId) }, null);
		try {
			if (cursor.moveToFirst()) {
				rtn = cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}
		return rtn;
	}

	/**
	 * Filters on album_id, the album id copied into each media row, not on download_album_id. Rows
	 * from several reservations of the same album are therefore returned together, ordered by
	 * media_id.
	 */
	public static List<DownloadMedia> loadDownloadMedia(Context context,
			long albumId) {
		List<DownloadMedia> medias = new ArrayList<DownloadMedia>();
		Cursor cursor = context
				.getContentResolver()
				.query(JorlleShareProvider.getUriFor(context, "download_medias"),
						DownloadMedia.ALL_COLUMNS,
						"album_id = ?",
						new String[] { Long.toString(albumId) },
						"media_id");
		try {
			while (cursor.moveToNext()) {
				medias.add(DownloadMedia.toValue(cursor));
			}
		} finally {
			cursor.close();
		}
		return medias;
	}

	/**
	 * Runs the same query as loadDownloadMedia and returns the same list.
	 */
	public static List<DownloadMedia> loadDownloadMediaByAlbumId(Context context,
			long albumId) {
		List<DownloadMedia> medias = new ArrayList<DownloadMedia>();
		Cursor cursor = context
				.getContentResolver()
				.query(JorlleShareProvider.getUriFor(context, "download_medias"),
						DownloadMedia.ALL_COLUMNS,
						"album_id = ?",
						new String[] { Long.toString(albumId) },
						"media_id");
		try {
			while (cursor.moveToNext()) {
				medias.add(DownloadMedia.toValue(cursor));
			}
		} finally {
			cursor.close();
		}
		return medias;
	}

}
