/*
 * Table and column names for the cached shared-album list; PROJECTION lists all twenty columns in
 * declaration order, so code that reads a cursor by index depends on that order.
 */
package jp.co.milarix.jssharelib.v6.net.cache.db;

/**
 * 共有アルバム情報一覧テーブルレイアウト
 * ＜共有アルバムサービス＞
 *
 */
public interface CCachedShareAlbums extends CServiceIdentifier {
	String $TABLE = "extsv_cached_share_albums";
	/* カラム名 */
	String _ID = "_id";
	/**
	 * ALBUM_ID is at index 3 of PROJECTION, after _id, service_type and service_account.
	 */
	String ALBUM_ID = "album_id";
	String ALBUM_TOKEN = "album_token";
	String ALBUM_NAME = "album_name";
	String MESSAGE = "message";
	String OWNER_FLG = "owner_flg";
	String NICKNAME = "nickname";
	String SYNC_VERSION = "sync_version";
	String EXPIRED = "expired";
	String INSERT_DATE_TIME = "insert_date_time";
	String UPDATE_DATE_TIME = "update_date_time";
	String MEDIA_COUNT = "media_count";
	String MEDIA_CAPACITY = "media_capacity";
	String SHARE_COUNT = "share_count";
	String MEDIA_CACHED = "media_cached";
	String MEDIA_DIRTY = "media_dirty";
	String LAST_SHOW_DATE = "last_show_date";
	/**
	 * SHARE_TYPE is the last PROJECTION entry, at index 19, so a column appended before it shifts
	 * its index.
	 */
	String SHARE_TYPE = "share_type";

	/** アルバム一覧取得時のプロジェクション */
	String[] PROJECTION = { _ID, SERVICE_TYPE, SERVICE_ACCOUNT, ALBUM_ID,
			ALBUM_TOKEN, ALBUM_NAME, MESSAGE, OWNER_FLG, NICKNAME,
			SYNC_VERSION, EXPIRED, INSERT_DATE_TIME, UPDATE_DATE_TIME,
			MEDIA_COUNT, MEDIA_CAPACITY, SHARE_COUNT, MEDIA_CACHED,
			MEDIA_DIRTY, LAST_SHOW_DATE, SHARE_TYPE };
}
