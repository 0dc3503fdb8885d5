/*
 * Keeps the local Facebook media table of one album in step with the remote listing, then copies
 * geodata into the main media table. synchronize builds a FileListModel from the database and
 * applies its created/updated diff. It runs a second deletion pass on a fresh model only when the
 * counts show local rows the remote listing no longer accounts for. Each pass is written as one
 * batch through updateDatabase, and updatePhotoGeo afterwards may set a flag that triggers an
 * album meta refresh. setTimingLogger must be called before synchronize, since every step logs
 * through mLogger.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer.facebook;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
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
import java.util.List;

import jp.quaretix.android.milarix.jsphoto.v6.client.FacebookClient;
import jp.quaretix.android.milarix.jsphoto.v6.entity.FacebookAlbumEntry;
import jp.quaretix.android.milarix.jsphoto.v6.entity.FacebookMediaEntry;
import jp.quaretix.android.milarix.jsphoto.v6.provider.FacebookProvider;
import jp.quaretix.android.milarix.jsphoto.v6.provider.GeoProviderUtil;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

import org.json.JSONException;

public class FileListSynchronizer extends ContextWrapper {

	private final FacebookClient mClient;
	private final long mAlbumId;
	private TimingLogger mLogger;
	/**
	 * Set once updatePhotoGeo queues geo updates and never cleared, so later synchronize calls on
	 * the same instance also refresh album meta.
	 */
	private boolean neccessaryRefleshAlbumMeta = false;

	public FileListSynchronizer(Context context, FacebookClient client, long albumId) {
		super(context);
		mClient = client;
		mAlbumId = albumId;
	}

	/**
	 * Returns this so it can be chained after the constructor.
	 */
	public FileListSynchronizer setTimingLogger(TimingLogger logger) {
		mLogger = logger;
		return this;
	}

	public void synchronize() throws IOException, FacebookError,
			JSONException {

		// Counted before any write, so the figure excludes items added in this run.
		int latestLocalTotalFiles = getLatestLocalTotalResults();
		FileListModel model = instantiateModel();
		model = model.diffCreatedUpdated(mClient);
		int latestFacebookTotalFiles = model.getFacebookTotalResults();
		updateDatabase(model);
		// Read from the model's in-memory entries after they were written, not from the database.
		int newTotalFiles = model.getNewFileCount();
		mLogger.addSplit("DB内に格納されているEntry数: " + latestLocalTotalFiles);
		mLogger.addSplit("Facebook上のEntry数: " + latestFacebookTotalFiles);
		mLogger.addSplit("新しく追加されたEntry数: " + newTotalFiles);

		// Example: 10 local rows, 12 remote items and 3 new ones give 12 - 3 = 9 < 10, so the
		// deletion pass runs; with 2 new ones, 10 is not below 10 and it is skipped.
		if (latestFacebookTotalFiles - newTotalFiles < latestLocalTotalFiles) {
			// もし新しく生成された数を引いてもローカルAPPにあるファイル総数より少ない場合は
			// 削除がおこなわれたことを認識する
			FileListModel deletedModel = instantiateModel();
			deletedModel = deletedModel.diffDeleted(mClient);
			updateDatabase(deletedModel);
		}

		model.saveLatestUpdated();
		
		mLogger.addSplit("[UPDATE PHOTO GEO]----------------------------->");
		updatePhotoGeo();
		
		// An empty update to this URI is what requests the refresh.
		if(neccessaryRefleshAlbumMeta) {
			mLogger.addSplit("[REFLESH ALBUM META--------------------------->");
			getContentResolver().update(
					JsPhotoProvider.Album.CONTENT_URI_ADDITIONAL_META, new ContentValues(), null,
					null);
		}
	}

	/**
	 * ローカルに格納されているアルバム内のファイル総数を取得します。
	 * 
	 * @return ローカルに格納されているファイル総数を返します。
	 */
	private int getLatestLocalTotalResults() {

		String selection = "tag_id=?";
		String[] selectionArgs = { String.valueOf(mAlbumId) };
		Cursor cursor = getContentResolver().query(
				FacebookProvider.Media.CONTENT_URI_COUNT, null, selection,
				selectionArgs, null);
		
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * アルバムのモデルを作成します。
	 * 
	 * @return モデルのインスタンスを返します。
	 */
	private FileListModel instantiateModel() {
		return new FileListModel(getApplicationContext(), mLogger, mAlbumId);
	}

	/**
	 * データベースの更新を行います。
	 * 
	 * @param model
	 *            解析済みのモデルクラス。
	 */
    private void updateDatabase(FileListModel model) throws FacebookError {
        int createCount = 0;
        int updateCount = 0;
        int deleteCount = 0;

        FacebookAlbumEntry albumInfo = model.build();
        ArrayList<ContentProviderOperation> operations =
            new ArrayList<ContentProviderOperation>();
        List<FacebookMediaEntry> fileInfos = albumInfo.getFiles();

        // アルバムを更新
        operations.add(ContentProviderOperation
            .newUpdate(FacebookProvider.Album.CONTENT_URI)
            .withValues(albumInfo.toContentValues())
            .build());

        // ファイルを更新
        for (FacebookMediaEntry fileInfo : fileInfos) {
            // Checks run in the order delete, update, create, so an entry flagged for more than
            // one gets only the first matching operation; inserts are tied to the album by its row
            // ID in tag_id.
            if (fileInfo.isNecessaryDeleted()) {
                // 削除
            	operations.add(ContentProviderOperation
                    .newDelete(Uri.withAppendedPath(FacebookProvider.Media.
                    CONTENT_URI, fileInfo.getRowId().toString()))
                    .build());
                deleteCount++;
            } else if (fileInfo.isNecessaryUpdated()) {
                // 更新
            	operations.add(ContentProviderOperation
                    .newUpdate(FacebookProvider.Media.CONTENT_URI)
                    .withValues(fileInfo.toContentValues())
                    .build());
                updateCount++;
            } else if (fileInfo.isNecessaryCreated()) {
                // 追加
            	operations.add(ContentProviderOperation
                    .newInsert(FacebookProvider.Media.CONTENT_URI)
                    .withValues(fileInfo.toContentValues())
                    .withValue("tag_id", albumInfo.getRowId())
                    .build());
                createCount++;
            }
        }

        if (operations.isEmpty() == false) {
            ContentProviderClient cpClient =
            	getContentResolver().
            		acquireContentProviderClient("jp.quaretix.android.milarix.jsphoto.v6.provider.facebook");
            try {
                // A failed batch is logged and swallowed, so synchronize carries on; the counts
                // logged below reflect queued operations, not applied ones.
                cpClient.applyBatch(operations);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(),
                    "could not update", e);
            } finally {
                // Released in finally, so the provider client is freed even when applyBatch
                // throws.
                cpClient.release();
            }
        }
        mLogger.addSplit("created:" + createCount + ", updated:" + updateCount + ", deleted:" + deleteCount);
    }
    
    private void updatePhotoGeo() {
    	ContentResolver cr = getContentResolver();
    	// Selects Facebook media rows with no place yet, newest first, keeping their photo_id and
    	// data.
    	Cursor cursor = cr.query(FacebookProvider.Media.CONTENT_URI, new String[]{"photo_id", "data"}, "place_id IS NULL", null, "date_added DESC");
    	ArrayList<UpdatePhotoGeoInfo> infos = new ArrayList<UpdatePhotoGeoInfo>();
    	if(cursor != null) {
    		if(cursor.moveToFirst()) {
    			do {
    				infos.add(new UpdatePhotoGeoInfo(cursor.getLong(0), cursor.getString(1)));
    			} while(cursor.moveToNext());
    		}
    		cursor.close();
    	}
    	
    	if(!infos.isEmpty()) {
    		ArrayList<ContentProviderOperation> photoMetaOperation =
    				new ArrayList<ContentProviderOperation>();
    		Uri contentUri = GeoProviderUtil.getPhotoGeoContentURI();
    		for(UpdatePhotoGeoInfo info : infos) {
    			// The geo row is looked up with the entry's data value as photo_id, the same
    			// src_big string that FileListModel passes to the geocoding service as the picture
    			// path.
    			Cursor geoCursor = cr.query(contentUri, null, "photo_id=?", new String[]{info.data}, null);
    			if(geoCursor != null) {
    				if(geoCursor.moveToFirst()) {
    					long placeId = geoCursor.getLong(geoCursor.getColumnIndex("_id"));
    					String country = geoCursor.getString(geoCursor.getColumnIndex("country"));
    					String prefecture = geoCursor.getString(geoCursor.getColumnIndex("prefecture"));
    					String city = geoCursor.getString(geoCursor.getColumnIndex("city"));
    					int tileX = geoCursor.getInt(geoCursor.getColumnIndex("tile_x"));
    					int tileY = geoCursor.getInt(geoCursor.getColumnIndex("tile_y"));
    				
    	    			// Copies the place, region and tile fields onto the main media row whose
    	    			// _id equals the Facebook photo_id.
    	    			photoMetaOperation.add(ContentProviderOperation
    	    					.newUpdate(JsPhotoProvider.Media.CONTENT_URI_TABLE)
    	    					.withValue("place_id", placeId)
    	    					.withValue("country", country)
    	    					.withValue("prefecture", prefecture)
    	    					.withValue("city", city)
    	    					.withValue("tile_x", tileX)
    	    					.withValue("tile_y", tileY)
    	    					.withSelection("_id=?", new String[]{String.valueOf(info.id)})
    	    					.build());
    				}
    				geoCursor.close();
    			}
    		}
    		if (photoMetaOperation.isEmpty() == false) {
    	        ContentProviderClient client = 
    	        	getContentResolver().acquireContentProviderClient("jp.quaretix.android.milarix.jsphoto.v6.provider");
    	        // The flag is set before the batch runs, so it stays true even if applyBatch
    	        // throws.
    	        neccessaryRefleshAlbumMeta = true;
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
 * Pairs a Facebook media row's photo_id with its data string for the geo lookup.
 */
private static class UpdatePhotoGeoInfo {
	private long id;
	private String data;
	UpdatePhotoGeoInfo(long id, String data) {
		this.id = id;
		this.data = data;
	}
}
}
