/*
 * Table and column names for cached shared media items, with ten numbered metadata columns and an
 * album photo column; PROJECTION lists all twenty-five columns in declaration order.
 */
package jp.co.milarix.jssharelib.v6.net.cache.db;

/**
 * 共有アルバムスペシャル項目付きモデルテーブルレイアウト
 * ＜共有アルバムサービス＞
 *
 */
public interface CCachedShareMedias extends CServiceIdentifier {
	String $TABLE = "extsv_cached_share_medias";
	/* カラム名 */
	String _ID = "_id";
	String MEDIA_ID = "media_id";
	String ALBUM_ID = "album_id";
	String MEDIA_URI = "media_uri";
	String FILE_NAME = "file_name";
	String FILE_SIZE = "file_size";
	String THUMBNAIL_DATA = "thumbnail_data";
	String CONTENT_TYPE = "content_type";
	String PRODUCTION_DATE = "production_date";
	String UPDATE_DATE = "update_date";
	String INSERT_DATE = "insert_date";
	/**
	 * Has the same column string as VERSION in CCachedShareVersions.
	 */
	String MEDIA_VERSION = "media_version";
	/**
	 * In PROJECTION, METADATA_01 to METADATA_10 take indexes 14 to 23, after MEDIA_VERSION at 13,
	 * and ALBUM_PHOTO follows at 24.
	 */
	String METADATA_01 = "metadata_01";
	String METADATA_02 = "metadata_02";
	String METADATA_03 = "metadata_03";
	String METADATA_04 = "metadata_04";
	String METADATA_05 = "metadata_05";
	String METADATA_06 = "metadata_06";
	String METADATA_07 = "metadata_07";
	String METADATA_08 = "metadata_08";
	String METADATA_09 = "metadata_09";
	String METADATA_10 = "metadata_10";
	String ALBUM_PHOTO = "album_photo";

	/**
	 * スペシャル項目付きアイテムモデル一覧取得時のプロジェクション
	 */
	String[] PROJECTION = { _ID, SERVICE_TYPE, SERVICE_ACCOUNT, MEDIA_ID,
			ALBUM_ID, MEDIA_URI, FILE_NAME, FILE_SIZE, THUMBNAIL_DATA,
			CONTENT_TYPE, PRODUCTION_DATE, UPDATE_DATE, INSERT_DATE,
			MEDIA_VERSION, METADATA_01, METADATA_02, METADATA_03, METADATA_04,
			METADATA_05, METADATA_06, METADATA_07, METADATA_08, METADATA_09,
			METADATA_10, ALBUM_PHOTO };
}
