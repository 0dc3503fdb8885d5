/*
 * Loads one album row and its Facebook media rows from the local providers, then reconciles them
 * with the remote listing fetched through FacebookClient. Local entries go into a SparseArray
 * keyed by the hash of each cloud ID. diffCreatedUpdated merges or adds remote items into that
 * map, while diffDeleted marks every local entry with status 2 and resets to 0 those the remote
 * listing still holds. build then copies the map's entries into the loaded album, so the album row
 * with the given ID must exist before build is called.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer.facebook;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.util.SparseArray;
import android.util.TimingLogger;

import com.facebook.android.FacebookError;

import java.io.IOException;
import java.util.ArrayList;

import jp.co.milarix.jsphoto.geo.service.GeocodingService;
import jp.quaretix.android.milarix.jsphoto.v6.client.FacebookClient;
import jp.quaretix.android.milarix.jsphoto.v6.entity.FacebookAlbumEntry;
import jp.quaretix.android.milarix.jsphoto.v6.entity.FacebookMediaEntry;
import jp.quaretix.android.milarix.jsphoto.v6.provider.FacebookProvider;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FacebookAlbumEntry の認識上の差分比較を行うクラスです。
 */
class FileListModel extends ContextWrapper {

    /**
     * Holds at most one entry, the album found by ID in initialize, which is the same object as
     * mAlbum.
     */
    private final ArrayList<FacebookAlbumEntry> albums = new ArrayList<FacebookAlbumEntry>(); // DB上のアルバム一覧

    /**
     * Keys are String.hashCode of each entry's cloud ID, so a local row and a remote item with the
     * same cloud ID land on the same slot; valueAt walks entries in ascending key order, not in
     * query order.
     */
    private final SparseArray<FacebookMediaEntry> files = new SparseArray<FacebookMediaEntry>(); // DB上の写真一覧
                                                                                                 // (クラウドIDのハッシュをキーとするマップ)

    /**
     * アルバム情報に対する唯一無二のID。
     */
    private final long mAlbumId;

    /**
     * Facebook上で取得した写真の総数
     */
    private int mTotalFiles = 0;

    /**
     * ログを取得するためのTimingLogger。
     */
    private final TimingLogger mLogger;

    private FacebookAlbumEntry mAlbum; // 対象のアルバム
    /**
     * Starts as the album's stored date_updated; diffCreatedUpdated replaces it with the latest
     * modified time in the remote listing, or 0 when that listing is empty, and build writes it
     * back onto the album.
     */
    private long mLatestUpdated; // Facebookから取得した最新の更新時刻
    
	/**
	 * コンストラクタ
	 * 
	 * @param context コンテクスト。
	 * @param logger ロギングを行うためのログ出力インターフェース。
	 * @param albumId 対象のアルバムID。
	 */
	public FileListModel(Context context, TimingLogger logger, long albumId) {
		super(context);
		mLogger = logger;
		mAlbumId = albumId;
		// Loading happens in the constructor, so each new instance reflects the database as it
		// stands when the instance is built.
		initialize();
	}

    /**
     * DB内から対象のアルバムとその写真を読み込みます。
     */
    private void initialize() {
        // Selecting by _id yields at most one row; only the first is read, with column indexes
        // following the projection order, so index 8 is date_updated and index 9 is _count.
        Cursor cursor = getContentResolver().query(JsPhotoProvider.Album.CONTENT_URI_TABLE, new String[] {
                "_id", "name", "date_base", "cloud_id",
                "date_added", "data", "priority", "category",
                "date_updated", "_count"
        }, "_id=?", new String[] {
            String.valueOf(mAlbumId)
        }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
            	mAlbum = new FacebookAlbumEntry(mAlbumId);
                mAlbum.setTitle(cursor.getString(1));
                mAlbum.setDateBase(cursor.getLong(2));
                mAlbum.setCloudId(cursor.getString(3));
                mAlbum.setDateAdded(cursor.getLong(4));
                mAlbum.setData(cursor.getString(5));
                mAlbum.setPriority(cursor.getInt(6));
                mAlbum.setCategory(cursor.getInt(7));
                // Status is reset to 0 on load rather than read from the row.
                mAlbum.setStatus(0);
                mAlbum.setDateUpdated(cursor.getLong(8));
                mAlbum.setPhotoCount(cursor.getInt(9));
                albums.add(mAlbum);
                mLatestUpdated = cursor.getLong(8);
            }
            cursor.close();
        }

        // アルバム内の写真検出
        cursor = getContentResolver().query(FacebookProvider.Media.CONTENT_URI, new String[] {
                "photo_id", "cloud_id", "data", "video_data", "readed", "media_flag", "date_added", "summary", "longitude", "latitude"
        }, "tag_id=?", new String[] { String.valueOf(mAlbumId) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Every row must have a non-null cloud_id, because its key is computed by calling
                // hashCode on that value.
                do {
                    long id = cursor.getLong(0);
                    String cloudId = cursor.getString(1);
                    String data = cursor.getString(2);
                    String videoData = cursor.getString(3);
                    int readed = cursor.getInt(4);
                    int mediaFlag = cursor.getInt(5);
                    long dateAdded = cursor.getLong(6);
                    String summary = cursor.getString(7);
                    Double longitude = cursor.getDouble(8);
                    Double latitude = cursor.getDouble(9);
                    FacebookMediaEntry file = new FacebookMediaEntry(
                    		id, cloudId, data, videoData, readed, dateAdded, mediaFlag, summary, longitude, latitude
                    );
                    // append acts like put when keys arrive out of order, and a later row whose
                    // cloud ID has the same hash replaces the earlier one.
                    files.append(createFileMapKey(file), file);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        mLogger.addSplit("local facebook file ready!");
    }

    /**
     * 新規作成されるファイルの数を取得します。
     * 
     * @return 新規作成されるファイル数を返します。
     */
    public int getNewFileCount() {
        // Walks every map value, both loaded rows and items added by a diff, and counts those
        // whose isNecessaryCreated reports true.
        int count = 0;
        int length = files.size();
        for (int i = 0; i < length; i++) {
            FacebookMediaEntry file = files.valueAt(i);
            if (file.isNecessaryCreated()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the length of the remote listing from the last diffCreatedUpdated that got a
     * non-null result, or 0 before that.
     */
    public int getFacebookTotalResults() {
        return mTotalFiles;
    }

    public void saveLatestUpdated() {
    }

    /**
     * 同じクラウドIDのファイルがあればマージし、なければ追加します。
     * 
     * @param file 追加するファイル
     */
    private void put(FacebookMediaEntry file) {
        // A remote item whose cloud ID is already in the map is folded into the existing local
        // entry; otherwise it is stored as a new entry under its own key.
        if (contains(file)) {
            mergeFile(file);
        } else {
            addFile(file);
        }
    }

    /**
     * 指定したファイルがリストに含まれているかどうかを調べます。
     * 
     * @param file 比較対象のファイル情報
     * @return 指定したファイルがリストに含まれている場合は true
     */
    private boolean contains(FacebookMediaEntry file) {
        String cloudId = file.getCloudId();
        // A null cloud ID counts as absent; otherwise the lookup uses the same hash key as
        // createFileMapKey, so this check and the later store agree.
        return cloudId != null && files.indexOfKey(cloudId.hashCode()) >= 0;
    }

    /**
     * 指定したファイルを既存のファイルとマージします。
     * 
     * @param file マージするファイル
     */
    private void mergeFile(FacebookMediaEntry file) {
        int key = createFileMapKey(file);
        FacebookMediaEntry rowFile = files.get(key);
        // The stored local entry stays in the map and receives the remote values, so the object
        // later placed in the album by build is the local one.
        rowFile.merge(file);
    }

    /**
     * 指定したファイルをリストに追加します。
     * 
     * @param file 追加するファイル
     */
    private void addFile(FacebookMediaEntry file) {
        int fileKey = createFileMapKey(file);
        files.append(fileKey, file);
    }

    /**
     * ファイル情報のマップキーをクラウドIDから作成します。
     * 
     * @param file ファイル情報
     * @return マップキー
     */
    private static int createFileMapKey(FacebookMediaEntry file) {
        // For example, an entry with cloud ID "abc" is stored under "abc".hashCode(); the cloud ID
        // must be non-null.
        return file.getCloudId().hashCode();
    }

    /**
     * 実際の登録（同期）を行うアルバム情報を取得します。
     * 
     * @return アルバム情報。
     */
    public FacebookAlbumEntry build() {
    	
    	// Writes the timestamp gathered by the diff back onto the album before returning it.
    	mAlbum.setDateUpdated(mLatestUpdated);
    	
        // albums holds mAlbum itself, so this loop copies the album's own cloud ID back onto it.
        for (FacebookAlbumEntry album : albums) {
        	mAlbum.setCloudId(album.getCloudId());
        }
        
        // The list is cleared first, so calling build twice does not add every entry twice.
        mAlbum.getFiles().clear();
        
        int lengthFile = files.size();
        for (int i = 0; i < lengthFile; i++) {
            FacebookMediaEntry fileInfo = files.valueAt(i);
            mAlbum.getFiles().add(fileInfo);
        }
        // Returns the same mAlbum instance on each call, not a copy.
        return mAlbum;
    }

    /**
     * リモートのファイル一覧と、現在のファイル一覧との変化を分析します。
     * 
     * @param client Facebookへ接続するクライアント。
     * @return このインスタンスの参照を返します。
     * @throws IOException
     * @throws FacebookError
     * @throws JSONException
     */
    public FileListModel diffCreatedUpdated(FacebookClient client) throws IOException, FacebookError, JSONException {
        // Runs at most once, for the album loaded at construction.
        for (FacebookAlbumEntry album : albums) {
            String cloudId = album.getCloudId();
            
            JSONObject result = null;
            
            boolean isVideo = false;
            int totalFiles = 0;
            
            // A cloud ID equal to this fixed value selects the video listing, whose items use
            // different JSON fields, instead of the photo listing for that album.
            if(cloudId.equals("999999999")) {
            	result = client.getVideos();
				isVideo = true;
            } else {
            	result = client.getPhotos(cloudId);
            }
            
            // A null result skips the listing, and the album's photo count is then set to 0 below.
            if(result != null) {
                long lasttime = 0l;
                JSONArray resultArray = result.getJSONArray("data");
                totalFiles = resultArray.length();
                
            	for(int index=0;index<resultArray.length();index++) {
            		 FacebookMediaEntry file = new FacebookMediaEntry();
            		 JSONObject oneObject = resultArray.getJSONObject(index);
            		 long cloudModifiedTime = 0l; 
            		 if(isVideo) {
            		 	file.setCloudId(oneObject.getString("vid"));
     	                file.setName(oneObject.getString("description"));
     	                // Remote times are in seconds and are scaled to milliseconds; for example,
     	                // created_time 1,400,000,000 becomes 1,400,000,000,000.
     	                file.setDateBase(oneObject.getLong("created_time") * 1000);
     	                // The modified time serves as the added time, the updated time and the
     	                // input to the running maximum.
     	                cloudModifiedTime = oneObject.getLong("updated_time") * 1000;
     	                file.setDateAdded(cloudModifiedTime);
     	                file.setDateUpdated(cloudModifiedTime);
     	                file.setData(oneObject.getString("thumbnail_link"));
     	                file.setVideoData(oneObject.getString("src"));
            		 } else {
            			file.setCloudId(oneObject.getString("object_id"));
            			file.setName(oneObject.getString("caption"));
     	                file.setDateBase(oneObject.getLong("created") * 1000);
     	                cloudModifiedTime = oneObject.getLong("modified") * 1000;
     	                file.setDateAdded(cloudModifiedTime);
     	                file.setDateUpdated(cloudModifiedTime);
     	                file.setData(oneObject.getString("src_big"));
     	                
     	                // When a place is given, the coordinates of its first record go onto the
     	                // entry, and a geocoding request is started for the src_big image URL.
     	                String placeId = oneObject.getString("place_id");
     	                if(!placeId.equals("null") && placeId != null) {
     	                	JSONObject place = client.getPlace(placeId)
									 .getJSONArray("data")
									 .getJSONObject(0);
     	                	file.setLatitude(place.getDouble("latitude"));
     	                	file.setLongitude(place.getDouble("longitude"));
     	                	updateGeo(oneObject.getString("src_big"), place.getDouble("latitude"), place.getDouble("longitude"), cloudModifiedTime);
     	                }
            		 }
                    // Keeps the largest modified time; items modified at 1000, 3000 and 2000
                    // seconds leave lasttime at 3,000,000 ms.
                    if (lasttime == 0) {
                        lasttime = cloudModifiedTime;
                    } else {
                        if (lasttime < cloudModifiedTime) {
                            lasttime = cloudModifiedTime;
                        }
                    }
                    put(file);
            	}
            	// Only set when a listing was returned; an empty listing sets it to 0.
            	mLatestUpdated = lasttime;
                mTotalFiles = resultArray.length();
                mLogger.addSplit("got album. #" + resultArray.length());
            }
            album.setPhotoCount(totalFiles);
        }
        return this;
    }

    /**
     * リモートのファイル一覧と、現在のファイル一覧との変化を分析します。 全メンバーの状態を削除リクエスト状態にしてから、リモートに存在するメンバーについては正常状態に戻します。
     * 
     * @param client Facebookへ接続するクライアント。
     * @return このインスタンスの参照を返します。
     * @throws IOException
     * @throws FacebookError
     * @throws JSONException
     */
    public FileListModel diffDeleted(FacebookClient client) throws IOException, FacebookError, JSONException {
        // Every local entry starts at status 2; each one found remotely is reset to 0 below, so
        // only entries missing from the listing keep 2.
        changeFileStatus(2);
        
        for (FacebookAlbumEntry album : albums) {
        	String cloudId = album.getCloudId();        	
        	JSONObject result = null;
            boolean isVideo = false;
            int getTotalFiles = 0;
            // The same fixed value as in diffCreatedUpdated selects the video listing.
            if(cloudId.equals("999999999")) {
            	result = client.getVideos();
				isVideo = true;
            } else {
            	result = client.getPhotos(cloudId);
            }
            
            if(result != null) {
                JSONArray resultArray = result.getJSONArray("data");
                getTotalFiles = resultArray.length();
                // Items are parsed as in diffCreatedUpdated, including place lookups and geocoding
                // requests, but none is added to the map.
                for(int index=0;index<resultArray.length();index++) {
                	 FacebookMediaEntry file = new FacebookMediaEntry();
                	 JSONObject oneObject = resultArray.getJSONObject(index);
                	 long cloudModifiedTime = 0l;    
                	 if(isVideo) {
             		 	file.setCloudId(oneObject.getString("vid"));
      	                file.setName(oneObject.getString("description"));
      	                file.setDateBase(oneObject.getLong("created_time") * 1000);
      	                cloudModifiedTime = oneObject.getLong("updated_time") * 1000;
      	                file.setDateAdded(cloudModifiedTime);
      	                file.setDateUpdated(cloudModifiedTime);
      	                file.setData(oneObject.getString("thumbnail_link"));
      	                file.setVideoData(oneObject.getString("src"));
                	 } else {
                		file.setCloudId(oneObject.getString("object_id"));
                		file.setName(oneObject.getString("caption"));
      	                file.setDateBase(oneObject.getLong("created") * 1000);
      	                cloudModifiedTime = oneObject.getLong("modified") * 1000;
      	                file.setDateAdded(cloudModifiedTime);
      	                file.setDateUpdated(cloudModifiedTime);
      	                file.setData(oneObject.getString("src_big"));
      	                
      	                String placeId = oneObject.getString("place_id");
      	                if(!placeId.equals("null") && placeId != null) {
      	                	JSONObject place = client.getPlace(placeId)
 									 .getJSONArray("data")
 									 .getJSONObject(0);
      	                	file.setLatitude(place.getDouble("latitude"));
      	                	file.setLongitude(place.getDouble("longitude"));
      	                	updateGeo(oneObject.getString("src_big"), place.getDouble("latitude"), place.getDouble("longitude"), cloudModifiedTime);
      	                }
                	 }
                	 // Remote items with no local entry are ignored, because changeFileStatus only
                	 // touches existing keys.
                	 changeFileStatus(file, 0);
                }
                mLogger.addSplit("got album. #" + resultArray.length());
            }
            album.setPhotoCount(getTotalFiles);
        }
        return this;
    }

    /**
     * 全ファイルのステータスを指定したステータスに変更します。
     * 
     * @param status 新しいステータスを指定します。
     */
    public void changeFileStatus(int status) {
        // Applies to every entry in the map, including ones added by an earlier diff.
        int length = files.size();
        for (int i = 0; i < length; i++) {
            FacebookMediaEntry file = files.valueAt(i);
            file.setStatus(status);
        }
    }

    /**
     * ファイルのステータスを指定したステータスに変更します。
     * 
     * @param file ファイル情報を指定します。
     * @param status 新しいステータスを指定します。
     */
    private void changeFileStatus(FacebookMediaEntry file, int status) {
        String filekey = file.getCloudId();
        // Looks up by the same hash key used to store entries; a missing key leaves the map
        // unchanged.
        FacebookMediaEntry rowFile = files.get(filekey.hashCode());
        if (rowFile != null) {
            rowFile.setStatus(status);
        }
    }

	/**
	 * Starts GeocodingService with the coordinates wrapped in a Location, the given picture path
	 * and a fixed mode value; startService returns without waiting for the service.
	 */
	private void updateGeo(String filePath, double latitude,
			double longitude, long takeDate) {

		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		
		// init intent
		final Intent geoService = new Intent(this,
				GeocodingService.class);
		geoService.putExtra(
				"jp.co.milarix.jsphoto.EXTRA_GEO_MODE",
				"4");
		geoService
				.putExtra(
						"jp.co.milarix.jsphoto.EXTRA_GEO_PICTURE_PATH",
						filePath);
		geoService
				.putExtra(
						"jp.co.milarix.jsphoto.EXTRA_GEO_POSITIONED_LOCATION",
						location);
		startService(geoService);
	}
}
