/*
 * Builds an in-memory view of one remote album's media, grouped into month buckets, which the
 * synchronizer turns into provider writes. The constructor loads local album rows with priority
 * 1001 into albums and local media under tags of that priority into files. diffCreatedUpdated
 * pages the remote feed and merges or adds each entry. diffDeleted marks every file with status 2
 * and sets those still listed remotely back to 0. build then attaches every file to its month
 * album and sets each album's count and newest file. saveLatestUpdated stores the feed time once a
 * sync has finished.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer.picasa;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;
import android.text.format.Time;
import android.util.SparseArray;
import android.util.TimingLogger;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.TextConstruct;
import com.google.gdata.data.photos.AlbumFeed;
import com.google.gdata.data.photos.GphotoEntry;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.client.PicasaClient;
import jp.quaretix.android.milarix.jsphoto.v6.entity.PicasaAlbumEntry;
import jp.quaretix.android.milarix.jsphoto.v6.entity.PicasaMediaEntry;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.provider.PicasaProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

class InstantUploadModel extends ContextWrapper implements PicasaFeedModel {

	
	/**
	 * Keyed by a month-start value from convertMonthlyDateTime; each album is the bucket for the
	 * files whose timestamp falls in that month.
	 */
	private final LongSparseArray<PicasaAlbumEntry> albums;
	/**
	 * Keyed by the String hashCode of the cloud or gphoto id, so a local row and a remote entry
	 * with the same id land in the same slot.
	 */
	private final SparseArray<PicasaMediaEntry> files;
	
	private final TimingLogger mLogger;
	
	private final String mAlbumId;
	
	/**
	 * The feed's total results as read from the last page fetched in diffCreatedUpdated, so it
	 * stays 0 unless diffCreatedUpdated ran on this instance.
	 */
	private int mTotalFiles = 0;
	
	/**
	 * Feed updated time, in local millis, from the last page read; saveLatestUpdated writes it
	 * only when it is above 0.
	 */
	private long mLatestUpdated;
	
	public InstantUploadModel(Context context, TimingLogger timingLogger, String albumId) {
		super(context);
		
		mAlbumId = albumId;
		mLogger = timingLogger;
		albums = new LongSparseArray<PicasaAlbumEntry>();
		files = new SparseArray<PicasaMediaEntry>();
		
		// Loading in the constructor means each instance reflects the provider at the moment it
		// was created.
		initialize();
	}
	
	@Override
	public int getPicasaTotalResults() {
		return mTotalFiles;
	}
	
	private void initialize() {
		ContentResolver cr = getContentResolver();
		
		Cursor ca = cr.query(
				JsPhotoProvider.Album.CONTENT_URI_TABLE,
				new String[] { "_id", "name", "date_base",
						"cloud_id", "date_added", "data",
						"priority", "category", "date_updated" },
				"priority = ?",
				new String[] { String.valueOf(DBParams.PRIORITY_PICASA_INSTANTUPLOAD) },
				null); 
		
		if(ca != null) {
			if(ca.moveToFirst()) {
				do {
					PicasaAlbumEntry mPicasaEntry = 
							new PicasaAlbumEntry(ca.getLong(0));
					
					mPicasaEntry.setTitle(TextConstruct.plainText(ca.getString(1)));
					// The album key is the start of its month, so a date_base of the 17th at 15:30
					// is filed under the 1st at 00:00 of that month, the same key addFile and
					// build compute for files.
					DateTime publishedTime = convertMonthlyDateTime(
							PicasaClient.getPicasaDateTime(ca.getLong(2)));
					DateTime updatedTime = PicasaClient.getPicasaDateTime(ca.getLong(4));
					DateTime dateUpdatedTime = PicasaClient.getPicasaDateTime(ca.getLong(8));
					mPicasaEntry.setPublished(publishedTime);
					mPicasaEntry.setUpdated(updatedTime);
					mPicasaEntry.setDateUpdated(dateUpdatedTime);
					mPicasaEntry.setGphotoId(ca.getString(3));
					mPicasaEntry.setStatus(0);
					mPicasaEntry.setData(ca.getString(5));
					mPicasaEntry.setPriority(ca.getInt(6));
					mPicasaEntry.setCategory(ca.getInt(7));
					
					// With no sort order given, keys may arrive in any order, and append then
					// falls back to a keyed put; a second row with the same month replaces the
					// first.
					albums.append(publishedTime.getValue(), mPicasaEntry);
				} while (ca.moveToNext());
			}
			ca.close(); ca = null;
		}
		mLogger.addSplit("local picasa album ready!");
		
		Cursor cf = cr.query(
				PicasaProvider.Media.CONTENT_URI,
				new String[] {
						"photo_id",
						"cloud_id",
						"data",
						"video_data",
						"readed",
						"media_flag",
						"date_added",
						"summary",
						"longitude",
						"latitude"
				},
				"tag_id IN (SELECT _id FROM tags WHERE priority=?)",
				new String[] {
					String.valueOf(DBParams.PRIORITY_PICASA_INSTANTUPLOAD)
				},
				null); 
				
		if(cf != null) {
			if(cf.moveToFirst()) {
				do {
					long mRowId = cf.getLong(0);
					String mCloudId = cf.getString(1);
					String mData = cf.getString(2);
					String mVideoData = cf.getString(3);
					int mReaded = cf.getInt(4);
					int mMediaFlag = cf.getInt(5);
					long mDateAdded = cf.getLong(6);
					String mDescription = cf.getString(7);
					Double mLongitude = cf.getDouble(8);
					Double mLatitude = cf.getDouble(9);
					
					PicasaMediaEntry mPicasaMedia = new PicasaMediaEntry(
							mRowId , 
							mCloudId,
							mData,
							mVideoData,
							mReaded,
							mMediaFlag,
							mDescription,
							mLongitude,
							mLatitude);
					mPicasaMedia.setTimestamp(new Date(mDateAdded));
					
					// cloud_id must be non-null for every row, since its hashCode is the key.
					files.append(mCloudId.hashCode(), mPicasaMedia);
					
				} while(cf.moveToNext());
			}
			cf.close(); cf = null;
		}
		mLogger.addSplit("local picasa file ready!");
	}
	
	/**
	 * An id already in files is merged into the local entry; any other entry becomes a new file
	 * under its month album.
	 */
	private void put(PicasaMediaEntry file) 
			throws ServiceException {
		// まず登録済か確認
		if (contains(file)) {
			// 登録済の場合はマージ
			mergeFile(file);
		} else {
			// 登録済でないなら
			// 追加
			addFile(file);
		}
	}
	
	private boolean contains(PicasaMediaEntry file) {
		boolean contains = false;
		String id = file.getGphotoId();
		if (id != null) {
			int key = id.hashCode();
			// Matching uses only the id's hashCode, the same key that initialize and addFile store
			// under.
			contains = files.indexOfKey(key) >= 0;
		}
		return contains;
	}
	
	private void mergeFile(PicasaMediaEntry file) {
		int key = file.getGphotoId().hashCode();
		PicasaMediaEntry base = files.get(key);
		// The local entry stays in files and takes in the remote entry's data through merge, so
		// the map still holds one entry per key.
		base.merge(file);
	}
	
	private void addFile(PicasaMediaEntry file) throws ServiceException{
		// FileをPicasaAlbumEntryに割り当てる
		// DateTimeは日付にする（月単位）
		DateTime published = convertMonthlyDateTime(file.getTimestamp());
		long publishedValue = published.getValue();
		PicasaAlbumEntry album = albums.get(publishedValue);
		// Only the first file of a month creates its album; for example, photos from the 3rd and
		// the 20th both map to that month's 1st and share one album.
		if(album == null) {
			album = createAlbumBase(file);
			albums.append(publishedValue, album);
		}
		
		
		int key = createFileMapKey(file);
		files.append(key, file);
	}
	
	/**
	 * Creates an unsaved month album whose title is the month start formatted with
	 * picasa_instantupload_name_format, and whose gphoto id is the month-start value as text,
	 * matching its key in albums.
	 */
	private PicasaAlbumEntry createAlbumBase(PicasaMediaEntry file) 
			throws ServiceException {
		PicasaAlbumEntry album;
		final Date timestamp = file.getTimestamp();
		DateTime published = convertMonthlyDateTime(timestamp);
		
		Time time = new Time();
		time.set(PicasaClient.toLocalTime(published)); 
		
		String albumTitle = time.format(
				getString(R.string.picasa_instantupload_name_format));
		
		album = new PicasaAlbumEntry();
		album.setAlbumName(albumTitle);
		album.appendGphotoId(String.valueOf(published.getValue()), 0);
		album.setPublished(published);
		album.setPriority(DBParams.PRIORITY_PICASA_INSTANTUPLOAD);
		album.setCategory(DBParams.CATEGORY_OTHER_UNEDIT);
		
		return album;
	}
	
	
	@Override
	public int getNewFileCount() {
		int newFileCount = 0;
		for (int i = 0, l = files.size(); i < l; i++) {
			PicasaMediaEntry file = files.valueAt(i);
			if (file.isNecessaryCreated()) newFileCount++;
		}
		
		return newFileCount;
	}
	

	/**
	 * Returns the album map with each album reset and every file attached to its month album;
	 * files whose month has no album are left out.
	 */
	public LongSparseArray<PicasaAlbumEntry> build() throws ServiceException {
		// clone copies the map but not the album objects, so the resets below also change the
		// albums this model holds.
		LongSparseArray<PicasaAlbumEntry> albums = this.albums.clone();
		for (int i = 0, l = albums.size(); i < l; i++) {
			PicasaAlbumEntry album = albums.valueAt(i);
			album.putGphotoId(album.getGphotoId(), 0);
			// Published and updated start at 0, so the first non-deleted file of each month always
			// wins the comparison below.
			album.setPublished(new DateTime(0L, 0));
			album.setUpdated(new DateTime(0L, 0));
			album.setData(null);
			album.setStatus(1);
		}
		
		for (int i = 0, l = files.size(); i < l; i++) {
			
			PicasaMediaEntry file = files.valueAt(i);
			
			// 持ってきたFileのTimestampをアルバムのIDに変換する
			DateTime published = convertMonthlyDateTime(file.getTimestamp());
			long publishedValue = published.getValue();
			PicasaAlbumEntry album = albums.get(publishedValue);
			
			if (album != null) {
				if (!file.isNecessaryDeleted()) {
					album.addNumphotosAt(0, 1);
					DateTime timestamp = PicasaClient.getPicasaDateTime(
							file.getTimestamp().getTime());
					DateTime updated = album.getUpdated();
					// The newest timestamp becomes the album's published and updated time, and the
					// album takes that file's data; files from the 5th and the 12th leave the
					// album dated the 12th, with the 12th's data.
					if (updated.getValue() < timestamp.getValue()) {
						album.setPublished(timestamp);
						album.setUpdated(timestamp);
						album.setData(file.getData());
					}
				}
				// Files marked for deletion are still attached, so updateDatabase can issue their
				// deletes; they just don't add to the count or set the album's time.
				album.getFiles().add(file);
			}
		}
		return albums;
	}
	
	@Override
	public PicasaFeedModel diffCreatedUpdated(PicasaClient client)
			throws IOException, GoogleAuthException,
			ServiceException {
		long latestUpdated = getSavedLatestUpdated();
		
		// まず最新のレコードを取得します
		AlbumFeed feed;
		// Pages start at 1 and advance by 1000, repeating while the start index is within the
		// feed's total results.
		int startIndex = 1;
		int total;
		List<GphotoEntry> entry;
		do {

			feed = client.getMedias(mAlbumId, latestUpdated, startIndex);
			total = feed.getTotalResults();
			mTotalFiles = total;
			// Overwritten on every page, so the last page's updated time is the one saved.
			mLatestUpdated = PicasaClient.toLocalTime(feed.getUpdated());

			try {
				entry = feed.getEntries();
			} catch (Exception e) {
				// Any failure reading the entries is reported as an IOException without its cause.
				throw new IOException();
			}
			
			// 必要なのがなければもう帰る
			if (entry == null) {
				// A page with no entry list ends the walk; whatever was put so far stays in the
				// model.
				return this;
			}
			mLogger.addSplit("got instant upload album feed. #" + entry.size());
			
			
			// PicasaMediaEntryに変換
			for (GphotoEntry mediaEntry : entry) {
				put(new PicasaMediaEntry(mediaEntry));
			}
			

			startIndex += 1000;
		} while(startIndex <= total);
		
		return this;
	}
	
	private long getSavedLatestUpdated() {
		ContentResolver cr = getContentResolver();
		Cursor c = cr.query(
					PicasaProvider.Parameters.CONTENT_URI, 
					new String[]{ "instant_upload_latest_updated" },
					null, 
					null, 
					null);
		long lastupdated = c.moveToFirst() ? c.getLong(0) : 0L;
		c.close();
		return lastupdated;
	}
	
	@Override
	public void saveLatestUpdated() {
		// Stays 0 when no feed page was read, and the stored value is then left unchanged.
		if (mLatestUpdated > 0) {
			ContentResolver cr = getContentResolver();
			ContentValues values = new ContentValues(1);
			values.put("instant_upload_latest_updated", mLatestUpdated);
			cr.update(PicasaProvider.Parameters.CONTENT_URI, values, null, null);
		}
	}
	
	@Override
	public PicasaFeedModel diffDeleted(PicasaClient client) 
			throws IOException, GoogleAuthException, ServiceException {
		
		// Every file starts at status 2, and only ids found in the listing below are reset to 0,
		// so files absent remotely keep 2.
		changeFileStatus(2);
		
		AlbumFeed feed;
		PicasaClient.FieldBuilder fields = new PicasaClient.FieldBuilder();
		fields.setFields(new String[] { "entry" });
		fields.addProjection("gphoto:id");
		
		List<GphotoEntry> entry;
		String projection = fields.build();
		
		// Uses the same 1000-step paging as diffCreatedUpdated, stopping at the first page with
		// no entries.
		for (int startIndex = 1; ; startIndex += 1000) {
			// Passes 0 as the time, unlike diffCreatedUpdated, together with the entry and
			// gphoto:id field projection.
			feed = client.getMedias(mAlbumId, 0L, startIndex, projection);

			try {
				entry = feed.getEntries();
			} catch (Exception e) {
				throw new IOException();
			}
			
			// 必要なのがなければもう帰る
			if (entry == null || entry.isEmpty()) {
				break;
			}
			mLogger.addSplit("got instant upload album feed. #" + entry.size());
			
			
			// PicasaMediaEntryに変換
			for (GphotoEntry e : entry) {
				PicasaMediaEntry media = new PicasaMediaEntry(e);
				changeFileStatus(media, 0);
			}
			

		}
		return this;
	}
	

	/**
	 * Public so the synchronizer can mark every file with one status when it has no album to sync.
	 */
	public void changeFileStatus(int flag) {
		for (int i = 0, size = files.size(); i < size; i++) {
			PicasaMediaEntry file = files.valueAt(i);
			file.setStatus(flag);
		}
	}
	
	private void changeFileStatus(PicasaMediaEntry file, int flag) {
		String id = file.getGphotoId();
		int key = id.hashCode();
		
		PicasaMediaEntry baseFile = files.get(key);
		
		// Remote ids with no local file are ignored.
		if (baseFile != null) {
			baseFile.setStatus(flag);
		}
		
	}
	

	
	private static int createFileMapKey(PicasaMediaEntry file) {
		return file.getGphotoId().hashCode();
	}
	
	private static DateTime convertMonthlyDateTime(Date d) {
		DateTime datetime = PicasaClient.getPicasaDateTime(d.getTime());
		
		return convertMonthlyDateTime(datetime);
	}
	
	/**
	 * Cuts a time to the 1st of its month at 00:00.000 in the default Calendar zone, working on
	 * the value from toLocalTime; the 17th at 15:30 becomes the 1st at 00:00 of the same month.
	 */
	private static DateTime convertMonthlyDateTime(DateTime d) {
		// 日付だけにする
		// そのためのLocalTime
		long time = PicasaClient.toLocalTime(d);

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// 月初めに切り捨てる
		c.set(Calendar.DATE, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return PicasaClient.getPicasaDateTime(c.getTimeInMillis());
	}
	
}
