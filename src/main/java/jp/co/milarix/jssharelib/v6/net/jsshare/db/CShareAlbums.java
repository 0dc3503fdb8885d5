/*
 * Names the share_albums table and its columns, the NEW and ADD operation modes, and the complete
 * flag values; the local ShareAlbum class builds its column list from these.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare.db;

public interface CShareAlbums {
	String $TABLE = "share_albums";
	String _ID = "_id";
	String OPERATION_MODE = "operation_mode";
	String ALBUM_NAME = "album_name";
	String MESSAGE = "message";
	String OWNER_FLG = "owner_flg";
	String NICKNAME = "nickname";
	String MAIL_ADDRESS = "mail_address";
	String INSERT_DATE_TIME = "insert_date_time";
	String TRANSACTION_ID = "transaction_id";
	String ALBUM_ID = "album_id";
	String ALBUM_TOKEN = "album_token";
	String PROCESS_SEQUENCE = "process_sequence";
	String COMPLETE_FLAG = "complete_flag";
	String CANCEL_FLAG = "cancel_flag";
	
	/**
	 * The operation_mode column stores one of these two strings.
	 */
	String OPERATION_NEW = "NEW";
	String OPERATION_ADD = "ADD";
	int COMPLETE_UNEXECUTED = 0;
	int COMPLETE_NORMAL = 1;
}
