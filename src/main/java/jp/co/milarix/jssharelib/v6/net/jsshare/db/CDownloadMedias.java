/*
 * Names the download_medias table, its columns and its complete flag values; DownloadMedia builds
 * its column list from these names.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare.db;

public interface CDownloadMedias {
	String $TABLE = "download_medias";
	String _ID = "_id";
	String DOWNLOAD_ALBUM_ID = "download_album_id";
	String SERVICE_TYPE = "service_type";
	String SERVICE_ACCOUNT = "service_account";
	String MEDIA_ID = "media_id";
	String MEDIA_URI = "media_uri";
	String THUMBNAIL_DATA = "thumbnail_data";
	String FILE_NAME = "file_name";
	String CONTENT_TYPE = "content_type";
	String ALBUM_ID = "album_id";
	String COMPLETE_FLAG = "complete_flag";
	
	int COMPLETE_UNEXECUTED = 0;
	int COMPLETE_NORMAL = 1;
	/**
	 * A media row's complete flag can also be 2, an abnormal end for unsupported media.
	 */
	int COMPLETE_ABNORMAL_UNSUPPORTED = 2;
}
