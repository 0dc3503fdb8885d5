/*
 * Synchronises the user's Picasa album list into the local provider in the fixed order set by
 * synchronize. diff pages through the album feed into an AlbumListModel, which merges feed albums
 * with stored ones. updateDatabase turns the merged list into one batch of inserts, updates and
 * deletes, then synchronises the files of each inserted album, and suggestCategory assigns
 * calendar-based categories. The feed's updated time is saved as latest_updated only after these
 * steps return, and the next run passes it to the feed request. Instant-upload album details and a
 * category count stay in fields for callers to read afterwards.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer.picasa;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.util.TimingLogger;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.photos.GphotoEntry;
import com.google.gdata.data.photos.UserFeed;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.quaretix.android.milarix.jsphoto.v6.client.PicasaClient;
import jp.quaretix.android.milarix.jsphoto.v6.entity.Album;
import jp.quaretix.android.milarix.jsphoto.v6.entity.PicasaAlbumEntry;
import jp.quaretix.android.milarix.jsphoto.v6.logic.SlideshowHelper;
import jp.quaretix.android.milarix.jsphoto.v6.logic.calendar.CalendarLogic;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.provider.PicasaProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

/**
 * アルバム全部を同期するやつ。
 */
public class AlbumListSynchronizer extends ContextWrapper {
	private final PicasaClient mClient;
	
	/** データの新しいT */
	private Long mLatestUpdated;
	
	/** 同期のログとる場所*/
	private TimingLogger mLogger;
	
	/** インスタントアップロードのアルバムID */
	private String mInstantUploadAlbumId;
	
	/** インスタントアップロードのアルバムのトータル枚数 */
	private int mInstantUploadTotalFiles;

	/**
	 * Counts albums given a calendar-derived category by suggestCategory. It is never reset, so
	 * repeated synchronize calls on one instance accumulate.
	 */
	private int mCategoryNumWithCalendarEvent;
	
	public AlbumListSynchronizer(Context context, PicasaClient client) {
		super(context);
		this.mClient = client;
	}
	
	/**
	 * Must be called before synchronize, which logs through the logger without a null check.
	 * Returns this for chaining.
	 */
	public AlbumListSynchronizer setTimingLogger(TimingLogger logger) {
		mLogger = logger;
		return this;
	}
	
	/**
	 * The model must exist before the batch, and categories are suggested on the rows just
	 * written. latest_updated is stored last, so an exception from the feed leaves the old value
	 * for the next run.
	 */
	public void synchronize() throws IOException, GoogleAuthException, ServiceException {
		getContentResolver().update(JsPhotoProvider.Album.CONTENT_URI_ADDITIONAL_META, null, null, null);
		AlbumListModel model = diff();
		updateDatabase(model);
		suggestCategory();
		if(mLatestUpdated != null) {
			ContentValues values = new ContentValues(1);
			values.put("latest_updated", mLatestUpdated);
			getContentResolver().update(PicasaProvider.Parameters.CONTENT_URI, values, null, null);
		}
	}
	
	/**
	 * Requests pages starting at index 1 in steps of 1000 until the next index passes the reported
	 * total; a total of 2500 gives requests at 1, 1001 and 2001. At least one page is always
	 * requested, and a null entry list ends the loop early.
	 */
	private AlbumListModel diff() throws IOException, GoogleAuthException, ServiceException {
		long latestUpdated = getSavedLatestUpdated();
		AlbumListModel model = new AlbumListModel(getApplicationContext(), mLogger);
		int feedIndex = 1;
		while(true) {
			UserFeed userFeed = mClient.getAlbums(latestUpdated, feedIndex);
			int totalResults = userFeed.getTotalResults();
			DateTime updated = userFeed.getUpdated();
			// Overwritten on each page, so the value saved later is the updated time of the last
			// page read.
			mLatestUpdated = PicasaClient.toLocalTime(updated);
			List<GphotoEntry> feeds = null;
			try {
				feeds = userFeed.getEntries();
			} catch (Exception e) {
				throw new IOException();
			}
			if(feeds == null) {
				break;
			} else {
				mLogger.addSplit("got album feed. #" + feeds.size());
				for(GphotoEntry entry : feeds) {
					PicasaAlbumEntry album = new PicasaAlbumEntry(entry);
					// The instant-upload album never enters the model, so updateDatabase never
					// writes it. Only its raw ID and photo count are kept, and with several such
					// albums the last one wins.
					if(album.isInstantUploadAlbum()) {
						mInstantUploadAlbumId = PicasaAlbumEntry.getRawGphotoId(album.getGphotoId());
						mInstantUploadTotalFiles = album.getNumphotos();
					} else {
						model.put(album);
					}
				}
				feedIndex += 1000;
				if(feedIndex > totalResults) {
					break;
				}
			}
		}
		return model;
	}
	
	/**
	 * Returns 0 when the parameters table has no row, so a first run requests the feed with 0.
	 */
	private long getSavedLatestUpdated() {
		Cursor c = getContentResolver().query(PicasaProvider.Parameters.CONTENT_URI,
				new String[] { "latest_updated" }, null, null, null);
		long latestUpdated = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		return latestUpdated;
	}

	/**
	 * Stored entries (those with a row ID) are deleted or updated as flagged, and the rest are
	 * inserted. Only inserts return a result URI, so albumIds ends up holding the new album row
	 * IDs. Each new row then has its files synchronised, its meta refreshed and a slideshow
	 * created.
	 */
	private void updateDatabase(AlbumListModel model) {
		int created = 0;
		int moved = 0;
		int updated = 0;
		int deleted = 0;
		PicasaAlbumEntry[] albums = model.build();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for(PicasaAlbumEntry entry : albums) {
			Long rowId = entry.getRowId();
			if(rowId != null) {
				if(entry.isNecessaryDelete()) {
					ops.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(PicasaProvider.Album.CONTENT_URI, String.valueOf(rowId))).build());
					deleted++;
				} else if(entry.isNecessaryUpdate()) {
					ops.add(ContentProviderOperation.newUpdate(PicasaProvider.Album.CONTENT_URI)
							.withValues(entry.toContentValues())
							.build());
					updated++;
				}
			} else {
				if(entry.isNecessaryMoved()) {
					ops.add(ContentProviderOperation.newInsert(PicasaProvider.Album.CONTENT_URI)
							.withValues(entry.toContentValues())
							.build());
					moved++;
					// Index of the insert just added. With three earlier operations, the insert
					// sits at index 3, and the following update takes tag_id from result 3's new
					// row ID. That update relinks media under the album's raw cloud ID to the new
					// row.
					int createdNewAlbumId = ops.size() - 1;
					ops.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(PicasaProvider.Media.CONTENT_URI_RELATION_ALBUM, PicasaAlbumEntry.getRawGphotoId(entry.getGphotoId())))
							.withValueBackReference("tag_id", createdNewAlbumId)
							.build());
				} else {
					ops.add(ContentProviderOperation.newInsert(PicasaProvider.Album.CONTENT_URI)
							.withValues(entry.toContentValues())
							.build());
					created++;
				}
			}
		}
		if(!ops.isEmpty()) {
			ArrayList<Long> albumIds = new ArrayList<Long>();
			ContentProviderClient pc = getContentResolver().acquireContentProviderClient("jp.quaretix.android.milarix.jsphoto.v6.provider.picasa");
			try {
				ContentProviderResult[] results = pc.applyBatch(ops);
				if(results != null) {
					for(ContentProviderResult result : results) {
						if(result.uri != null) {
							albumIds.add(Long.parseLong(result.uri.getLastPathSegment()));
						}
					}
				}
			} catch(Exception e) {
				// If the batch fails, the error is logged and albumIds stays empty, so no file
				// synchronisation follows.
				Log.e("JSPhoto", "picasa album exception", e);
			} finally {
				pc.release();
			}
			for(Long albumId : albumIds) {
				FileListSynchronizer fileListSync = new FileListSynchronizer(getApplicationContext(), mClient, albumId);
				fileListSync.setTimingLogger(mLogger);
				// Errors for one album are printed and skipped, so the remaining albums are still
				// processed.
				try {
					fileListSync.synchronize();
				} catch (Exception e) {
					e.printStackTrace();
				}
				getContentResolver().update(
						Uri.withAppendedPath(JsPhotoProvider.Album.CONTENT_URI_ADDITIONAL_META, String.valueOf(albumId)),
						new ContentValues(),
						null,
						null);
				SlideshowHelper.getInstance().create(getApplicationContext(), albumId);
			}
		}
		mLogger.addSplit(new StringBuilder("created:").append(created).append(", moved:").append(moved).append(", updated:").append(updated).append(", deleted:").append(deleted).toString());
	}
	
	/**
	 * Null until diff has seen an instant-upload album.
	 */
	public String getInstantUploadAlbumId() {
		return mInstantUploadAlbumId;
	}
	
	public int getInstantUploadTotalFiles() {
		return mInstantUploadTotalFiles;
	}

	public int getCategoryNumWithCalendarEvent() {
		return mCategoryNumWithCalendarEvent;
	}
	
	/**
	 * Reads Picasa albums whose category lies in [10000, 20000) and asks CalendarLogic for a
	 * category guessed from each name. A non-null guess other than CATEGORY_OTHER_UNEDIT is
	 * counted and written back in one batch. Rows outside that range are never read.
	 */
	private void suggestCategory() {
		Context context = getApplicationContext();
		ArrayList<AlbumInfo> albums = new ArrayList<AlbumListSynchronizer.AlbumInfo>();
		StringBuilder select = new StringBuilder();
		select.append("priority")
		.append("=?")
		.append(" AND ")
		.append("category")
		.append(">=?")
		.append(" AND ")
		.append("category")
		.append("<?");
		String[] args = {
				String.valueOf(DBParams.PRIORITY_PICASA),
				String.valueOf(10000),
				String.valueOf(20000)};
		Cursor c = getContentResolver().query(PicasaProvider.Album.CONTENT_URI,
				AlbumInfo.PROJECTION,
				select.toString(),
				args,
				null);
		if(c != null) {
			if(c.moveToFirst()) {
				do {
					AlbumInfo a = AlbumInfo.valueOf(c);
					albums.add(a);
				} while(c.moveToNext());
			}
			c.close();
		}
		mLogger.addSplit("suggest album #" + albums.size());
		if(!albums.isEmpty()) {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			for(AlbumInfo a : albums) {
				String name = a.name;
				Album album = CalendarLogic.guessFrom(context, name);
				Integer category = album.category;
				if(album.category != null && album.category.intValue() != DBParams.CATEGORY_OTHER_UNEDIT) {
					a.category = category;
					mCategoryNumWithCalendarEvent++;
					ops.add(ContentProviderOperation.newUpdate(PicasaProvider.Album.CONTENT_URI)
							.withValues(a.toContentValues())
							.build());
				}
			}
			if(!ops.isEmpty()) {
				ContentProviderClient pc = getContentResolver().acquireContentProviderClient("jp.quaretix.android.milarix.jsphoto.v6.provider.picasa");
				try {
					pc.applyBatch(ops);
				} catch (Exception e) {
					Log.e("JSPhoto", null, e);
				} finally {
					pc.release();
				}
			}
		}
	}
	
	/**
	 * valueOf reads columns by index, so PROJECTION order must match it. toContentValues carries
	 * only _id and category, so an update built from it supplies just those two columns.
	 */
	private static class AlbumInfo {
		static final String[] PROJECTION = {
			"_id", "name", "category"};
		long id;
		String name;
		int category;
		ContentValues toContentValues() {
			ContentValues dic = new ContentValues();
			dic.put("_id", id);
			dic.put("category", category);
			return dic;
		}
		static AlbumInfo valueOf(Cursor c) {
			AlbumInfo info = new AlbumInfo();
			info.id = c.getLong(0);
			info.name = c.getString(1);
			info.category = c.getInt(2);
			return info;
		}
	}
}
