/*
 * Table and column names for cached album sharer rows; PROJECTION lists all ten columns in
 * declaration order, led by _id and the two service identifier columns inherited from
 * CServiceIdentifier.
 */
package jp.co.milarix.jssharelib.v6.net.cache.db;

/**
 * 共有アルバム共有者情報一覧テーブルレイアウト
 * ＜共有アルバムサービス共有者＞
 *
 */
public interface CCachedShareAlbumSharers extends CServiceIdentifier {
	String $TABLE = "extsv_cached_share_album_sharers";
	/* カラム名 */
	String _ID = "_id";
	String ALBUM_ID = "album_id";
	String ALBUM_SHARER_ID = "album_sharer_id";
	String NICKNAME = "nickname";
	String MAIL_ADDRESS = "mail_address";
	String ICON_NUM = "icon_num";
	String SHARE_ACCOUNT_ID = "share_account_id";
	String ICON_URI = "icon_uri";

	/** アルバム共有者一覧取得時のプロジェクション */
	String[] PROJECTION = { _ID, SERVICE_TYPE, SERVICE_ACCOUNT, ALBUM_ID,
			ALBUM_SHARER_ID, NICKNAME, MAIL_ADDRESS, ICON_NUM,
			SHARE_ACCOUNT_ID, ICON_URI };
}
