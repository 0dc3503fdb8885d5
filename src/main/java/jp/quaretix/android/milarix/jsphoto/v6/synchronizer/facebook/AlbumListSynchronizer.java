/*
 * Brings the stored Facebook albums in line with the account's album and video feeds, in a fixed
 * order. synchronize resets the additional metadata, diff merges the stored rows with the feed
 * entries through AlbumListModel, and updateDatabase writes the changes in one batch and then
 * syncs files for each inserted album. suggestCategory then assigns categories from calendar
 * guesses, and last the newest modification time found by diff is saved. setTimingLogger must be
 * called before synchronize, because every step writes splits to mLogger without a null check.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer.facebook;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.util.TimingLogger;

import com.facebook.android.FacebookError;

import java.io.IOException;
import java.util.ArrayList;

import jp.quaretix.android.milarix.jsphoto.v6.client.FacebookClient;
import jp.quaretix.android.milarix.jsphoto.v6.entity.Album;
import jp.quaretix.android.milarix.jsphoto.v6.entity.FacebookAlbumEntry;
import jp.quaretix.android.milarix.jsphoto.v6.logic.SlideshowHelper;
import jp.quaretix.android.milarix.jsphoto.v6.logic.calendar.CalendarLogic;
import jp.quaretix.android.milarix.jsphoto.v6.provider.FacebookProvider;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumListSynchronizer extends ContextWrapper  {
	
	
	private final FacebookClient mClient;
	/**
	 * Incremented for each album whose category is replaced by a calendar guess in
	 * suggestCategory.
	 */
	private int mCategoryNumWithCalendarEvent;
	/**
	 * Null until a feed returns data; after that it holds the newest modification time in
	 * milliseconds seen in either feed.
	 */
	private Long mLatestUpdated;
	private TimingLogger mLogger;

	
	public AlbumListSynchronizer(Context base, FacebookClient client) {
		super(base);
		
		this.mClient = client;
	}
	
	public AlbumListSynchronizer setTimingLogger(TimingLogger logger) {
		this.mLogger = logger;
		return this;
	}
	

	/**
	 * A feed or JSON failure in diff propagates before any album row is written, but after the
	 * metadata reset on the line below.
	 */
	public void synchronize() throws IOException, FacebookError, JSONException {
		
		this.getContentResolver().update(JsPhotoProvider.Album.CONTENT_URI_ADDITIONAL_META, null, null, null);

		AlbumListModel model = this.diff();

		this.updateDatabase(model);

		this.suggestCategory();

		// Saved only when at least one feed returned non-null.
		if(this.mLatestUpdated != null) {
			ContentValues values = new ContentValues(1);
			values.put("latest_updated", mLatestUpdated);
			this.getContentResolver().update(
					FacebookProvider.Parameters.CONTENT_URI,
					values,
					null, null);
		}
	}
	
	
	/**
	 * Feed times are in seconds and are multiplied by 1000 to give milliseconds. JSON getters
	 * throw JSONException on a missing key, which aborts the whole sync.
	 */
	private AlbumListModel diff() throws IOException, FacebookError, JSONException {
		
		getSavedLatestUpdated();
		
		AlbumListModel model = new AlbumListModel(this.getApplicationContext(), this.mLogger);
		
		// アルバムを取得
		JSONObject json = this.mClient.getAlbums();
		if(json != null) {
			long lasttime = 0;
			
			JSONArray accounts = json.getJSONArray("data");
			for(int i=0; i<accounts.length(); i++) {
				FacebookAlbumEntry entry = new FacebookAlbumEntry();
				
				JSONObject j = accounts.getJSONObject(i);
				entry.setCloudId(j.getString("object_id"));
				entry.setTitle(j.getString("name"));
				entry.setDateBase(j.getLong("created") * 1000);
				long t = j.getLong("modified") * 1000;
				entry.setDateAdded(t);
				entry.setDateUpdated(t);
				entry.setPhotoCount(j.getInt("photo_count"));
				
				// Keeps the largest modified time. For example, modified values 100 and 250 give
				// 250000. An empty data array leaves it at 0, and 0 is then stored.
				if(lasttime == 0)
					lasttime = t;
				else if(lasttime < t )
					lasttime = t;
				
				model.put(entry);
			}
			
			this.mLatestUpdated = lasttime;
			mLogger.addSplit("got album feed. #" + accounts.length());
		}
		
		// 動画を取得
		json = this.mClient.getVideos();
		if(json != null) {
			long lasttime = 0;
			long basetime = 0;
			
			JSONArray accounts = json.getJSONArray("data");
			
			// All videos are folded into one pseudo-album. Its fixed cloud id lets put match the
			// same stored row on every sync.
			if(accounts.length() > 0) {
				FacebookAlbumEntry entry = new FacebookAlbumEntry();

				for(int i=0; i<accounts.length(); i++) {
				
					JSONObject j = accounts.getJSONObject(i);
					
					// 基準時刻は小さくて最新のものはでかい
					long createdTime = j.getLong("created_time") * 1000;
					long updatedTime = j.getLong("updated_time") * 1000;
					
					if(lasttime == 0)
						lasttime = updatedTime;
					else if(lasttime < updatedTime )
						lasttime = updatedTime;
					
					// basetime keeps the earliest created time and lasttime the latest updated
					// time. For example, videos created at 50 and 20 and updated at 60 and 90 give
					// a base of 20000 and a last time of 90000.
					if(basetime == 0)
						basetime = createdTime;
					else if(basetime > createdTime )
						basetime = createdTime;
				}
				
				entry.setPhotoCount(accounts.length());
				entry.setDateBase(basetime);
				entry.setDateAdded(lasttime);
				entry.setDateUpdated(lasttime);
				entry.setCloudId("999999999"); // 動画はアルバムごとに作らないので
				entry.setTitle("Facebook動画");
				
				model.put(entry);
			}
			
			// Keeps the later of the album and video times. The comparison is <= so an equal value
			// still replaces.
			if(this.mLatestUpdated == null || this.mLatestUpdated <= lasttime) {
				this.mLatestUpdated = lasttime;
			}

			mLogger.addSplit("got video feed. #" + accounts.length());
		}
		
		return model;
	}
	
	
	/**
	 * Returns 0 when the parameters table has no row. The cursor is used without a null check.
	 */
	private long getSavedLatestUpdated() {
		
		ContentResolver cr = this.getContentResolver();
		Cursor cursor = cr.query(
				FacebookProvider.Parameters.CONTENT_URI,
				new String[] { "latest_updated" },
				null, null, null);
		long latestUpdated = 0;
		if(cursor.moveToFirst()) {
			latestUpdated = cursor.getLong(0);
		}
		cursor.close();
		return latestUpdated;
	}
	
	
	/**
	 * An entry that has a row id came from the database, and one without a row id came from the
	 * feed. Stored rows are deleted or updated according to their own flags, and feed entries are
	 * inserted. All the operations are applied in a single batch.
	 */
	private void updateDatabase(AlbumListModel model) {
		
		int created = 0;
		int moved = 0;
		int updated = 0;
		int deleted = 0;
		
		final ContentResolver cr = this.getContentResolver();
		final FacebookAlbumEntry[] entries = model.build();
		ArrayList<ContentProviderOperation> yProviderOperations = new ArrayList<ContentProviderOperation>();
		
		for(FacebookAlbumEntry entry : entries) {
			final Long entryId = entry.getRowId();

			if(entryId != null) {
				
				// rowIdがあるので、DB内に存在するレコード
				
				if(entry.isNecessaryDelete()) {
					yProviderOperations.add(ContentProviderOperation.newDelete(
							Uri.withAppendedPath(FacebookProvider.Album.CONTENT_URI, String.valueOf(entryId))
								).build());
					deleted++;
					
				} else if(entry.isNecessaryUpdate()) {
					yProviderOperations.add(ContentProviderOperation.newUpdate(
							FacebookProvider.Album.CONTENT_URI
								).withValues(
										entry.toContentValues()
										).build());
					updated++;

				}
				
			} else {
				
				if(entry.isNecessaryMoved()) {

					// 新しくアルバムを登録
					yProviderOperations.add(ContentProviderOperation.newInsert(
							FacebookProvider.Album.CONTENT_URI
								).withValues(
										entry.toContentValues()
										).build());
					moved++;
					// Index of the insert just added. The back reference writes the new album's id
					// into tag_id of the media rows related to this cloud id, so the insert must
					// come directly before this update.
					final int insetrIndex = yProviderOperations.size() - 1;
					
					// メディアを新しいアルバムに移す
					yProviderOperations.add(ContentProviderOperation.newUpdate(
							Uri.withAppendedPath(FacebookProvider.Media.CONTENT_URI_RELATION_ALBUM, entry.getCloudId())
								).withValueBackReference(
										"tag_id",
										insetrIndex
										).build());
				} else {
					
					// 新しいアルバムを登録
					yProviderOperations.add(ContentProviderOperation.newInsert(
							FacebookProvider.Album.CONTENT_URI
								).withValues(
										entry.toContentValues()
										).build());
					created++;
				}
			}
		}

		if(!yProviderOperations.isEmpty()) {
			
			final ArrayList<Long> insertedAlbumId = new ArrayList<Long>();
			ContentProviderClient client = cr.acquireContentProviderClient("jp.quaretix.android.milarix.jsphoto.v6.provider.facebook");
			
			try {
				
				// Only inserts return a uri, so the collected ids are the albums from both created
				// and moved inserts. If applyBatch throws, the exception is logged and no album
				// gets a file sync.
				ContentProviderResult[] yResult = client.applyBatch(yProviderOperations);
				if(yResult != null) {
					for(ContentProviderResult pr : yResult) {
						if(pr.uri != null)
							insertedAlbumId.add(Long.parseLong(pr.uri.getLastPathSegment()));
					}
				}
			} catch (Exception e) {
				Log.e("JSPhoto", "facebook album exception", e);
			} finally {
				client.release();
			}
			
			// 新しい写真集を更新
			for(Long albumId : insertedAlbumId) {

				FileListSynchronizer synchronizer = new FileListSynchronizer(
						this.getApplicationContext(),
						this.mClient,
						albumId);
				
				synchronizer.setTimingLogger(this.mLogger);
				
				try {
					synchronizer.synchronize();
				} catch (Exception e) {
					e.printStackTrace();
				}

				cr.update(Uri.withAppendedPath(JsPhotoProvider.Album.CONTENT_URI_ADDITIONAL_META, String.valueOf(albumId))
						, new ContentValues(), null, null);
				
				SlideshowHelper.getInstance().create(this.getApplicationContext(), albumId);
			}
			
		}
		
		
		this.mLogger.addSplit("created:" + created + ", moved:" + moved + ", updated:" + updated + ", deleted:" + deleted);
	}
	
	
	public int getCategoryNumWithCalendarEvent() {
		return this.mCategoryNumWithCalendarEvent;
	}
	
	
	/**
	 * Selects Facebook albums whose category lies in the half-open range from 10000 up to but not
	 * including 20000, guesses a category from each name, and writes the guesses in one batch.
	 */
	private void suggestCategory() {
		
		final Context context = this.getApplicationContext();
		final ArrayList<AlbumInfo> targets = new ArrayList<AlbumListSynchronizer.AlbumInfo>();

		{
			StringBuilder selection = new StringBuilder();
			selection.append("priority").append("=?");
			selection.append(" AND ");
			selection.append("category").append(">=?");
			selection.append(" AND ");
			selection.append("category").append("<?");

			String[] selectionArgs = new String[] {
					String.valueOf(DBParams.PRIORITY_FACEBOOK),
					String.valueOf(10000),
					String.valueOf(20000),
					};
			Cursor cursor = this.getContentResolver().query(
					FacebookProvider.Album.CONTENT_URI,
					AlbumInfo.PROJECTION,
					selection.toString(),
					selectionArgs,
					null);
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					do {
						AlbumInfo info = AlbumInfo.valueOf(cursor);
						targets.add(info);
					}while(cursor.moveToNext());
				}
				cursor.close();
			}
		}
		
		this.mLogger.addSplit("suggest album #" + targets.size());
		// With no candidates, no provider client is acquired.
		if(targets.isEmpty())
			return;
		

		final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		
		for(AlbumInfo info : targets) {
			
			String name = info.name;

			final Album guessedInfo = CalendarLogic.guessFrom(context, name);
			final Integer event_category = guessedInfo.category;
			
			// Skips names for which no guess was made or the guess is the unedited "other"
			// category. The counter and the batch count only albums that really change.
			if(guessedInfo.category == null || guessedInfo.category == DBParams.CATEGORY_OTHER_UNEDIT)
				continue;
			
			info.category = event_category;
			mCategoryNumWithCalendarEvent++;
			
			// The values carry the row's _id together with the new category.
			operations.add(ContentProviderOperation.newUpdate(FacebookProvider.Album.CONTENT_URI)
								.withValues(info.toContentValues()).build());
		}

		
		if(!operations.isEmpty()) {
			
			// A failure of the batch is logged and not rethrown, so synchronize still goes on to
			// save the latest update time.
			ContentProviderClient client = this.getContentResolver().acquireContentProviderClient("jp.quaretix.android.milarix.jsphoto.v6.provider.facebook");
			
			try {
				client.applyBatch(operations);
			} catch (Exception e) {
				Log.e("JSPhoto", null, e);
			} finally {
				client.release();
			}
		}
	}
	
	
	/**
	 * Holds the fields suggestCategory needs for one album row. valueOf reads the columns by the
	 * position they have in PROJECTION.
	 */
	private static class AlbumInfo {
		
		static final String[] PROJECTION = new String[] {
			"_id",
			"name",
			"category",
		};
		
		long id;
		String name;
		int category;
		
		
		ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put("_id", this.id);
			values.put("category", this.category);
			return values;
		}
		
		static AlbumInfo valueOf(Cursor cursor) {
			AlbumInfo info = new AlbumInfo();
			info.id = cursor.getLong(0);
			info.name = cursor.getString(1);
			info.category = cursor.getInt(2);
			return info;
		}
	}
}
