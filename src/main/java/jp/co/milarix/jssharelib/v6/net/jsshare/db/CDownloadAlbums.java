/*
 * Names the download_albums table and its columns, plus the values stored in its operation mode
 * and complete flag columns; DownloadAlbum builds its column list from these names.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare.db;

public interface CDownloadAlbums {
	String $TABLE = "download_albums";
	String _ID = "_id";
	String OPERATION_MODE = "operation_mode";
	String SERVICE_TYPE = "service_type";
	String SERVICE_ACCOUNT = "service_account";
	String ALBUM_ID = "album_id";
	String ALBUM_TOKEN = "album_token";
	String ALBUM_NAME = "album_name";
	String INSERT_DATE_TIME = "insert_date_time";
	String LOCAL_DIRECTORY = "local_directory";
	String PROCESS_SEQUENCE = "process_sequence";
	String COMPLETE_FLAG = "complete_flag";
	String CANCEL_FLAG = "cancel_flag";
	
	String OPERATION_NEW = "NEW";
	/**
	 * The complete_flag column holds 0 while a row has not yet run and 1 once it has finished
	 * normally.
	 */
	int COMPLETE_UNEXECUTED = 0;
	int COMPLETE_NORMAL = 1;
}
