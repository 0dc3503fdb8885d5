/*
 * Table and column names for cached share-account history rows; PROJECTION lists all ten columns,
 * but puts SHARE_ACCOUNT_ID and ICON_URI last rather than in declaration order.
 */
package jp.co.milarix.jssharelib.v6.net.cache.db;

/**
 * 拡張サービスアイテムモデルテーブルレイアウト
 * ＜履歴項目＞
 *
 */
public interface CCachedShareAccountsHistories extends CServiceIdentifier {
	String $TABLE = "extsv_cached_share_accounts_histories";
	/* カラム名 */
	String _ID = "_id";
	/**
	 * Cursor column indexes follow PROJECTION, where this column sits at index 8, not at its
	 * declared position.
	 */
	String SHARE_ACCOUNT_ID = "share_account_id";
	String SHARER_ID = "sharer_id";
	String NICKNAME = "nickname";
	String MAIL_ADDRESS = "mail_address";
	String ICON_NUM = "icon_num";
	String ICON_URI = "icon_uri";
	String UPDATE_DATE_TIME = "update_date_time";

	/**
	 * 履歴ユーザ一覧取得時のプロジェクション
	 */
	String[] PROJECTION = { _ID, SERVICE_TYPE, SERVICE_ACCOUNT, SHARER_ID,
			NICKNAME, MAIL_ADDRESS, ICON_NUM, UPDATE_DATE_TIME,
			SHARE_ACCOUNT_ID, ICON_URI };
}
