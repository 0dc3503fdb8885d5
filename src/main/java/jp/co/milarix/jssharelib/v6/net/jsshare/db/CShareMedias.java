/*
 * Names the share_medias table, its columns and the complete flag values used by the local
 * ShareMedia row class.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare.db;

public interface CShareMedias {
	String $TABLE = "share_medias";
	String _ID = "_id";
	String SHARE_ALBUM_ID = "share_album_id";
	String SERVICE_TYPE = "service_type";
	String SERVICE_ACCOUNT = "service_account";
	String MEDIA_ID = "media_id";
	String MEDIA_URI = "media_uri";
	String THUMBNAIL_DATA = "thumbnail_data";
	String COMPLETE_FLAG = "complete_flag";
	
	int COMPLETE_UNEXECUTED = 0;
	int COMPLETE_NORMAL = 1;
	/**
	 * Abnormal endings are split into unsupported media, 2, and large media, 3, while 0 and 1
	 * match the other tables.
	 */
	int COMPLETE_ABNORMAL_UNSUPPORTED = 2;
	int COMPLETE_ABNORMAL_LARGE = 3;
}
