/*
 * Table and column names for cached share-album history rows; PROJECTION lists all eleven columns
 * in declaration order, with the service_type and service_account pair from CServiceIdentifier at
 * indexes 1 and 2.
 */
package jp.co.milarix.jssharelib.v6.net.cache.db;

/**
 * 拡張サービスアイテムモデルテーブルレイアウト
 * ＜履歴項目＞
 *
 */
public interface CCachedShareAlbumHistories extends CServiceIdentifier {
	String $TABLE = "extsv_cached_share_album_histories";
	/* カラム名 */
	String _ID = "_id";
	String ALBUM_ID = "album_id";
	String UPDATE_TIMESTAMP = "update_timestamp";
	String NICKNAME = "nickname";
	String ICON_NUM = "icon_num";
	String INSERT_COUNT = "insert_count";
	String DELETE_COUNT = "delete_count";
	String TRANSACTION_ID = "transaction_id";
	String ICON_URI = "icon_uri";

	/**
	 * 履歴一覧取得時のプロジェクション
	 */
	String[] PROJECTION = { _ID, SERVICE_TYPE, SERVICE_ACCOUNT, ALBUM_ID,
			UPDATE_TIMESTAMP, NICKNAME, ICON_NUM, INSERT_COUNT, DELETE_COUNT,
			TRANSACTION_ID, ICON_URI };
}
