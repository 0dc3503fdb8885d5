/*
 * Table and column names for cached per-service media version records, with a directory-cached
 * flag and last-update column.
 */
package jp.co.milarix.jssharelib.v6.net.cache.db;

/**
 * 共有アイテムバージョンテーブルレイアウト
 * ＜共有アルバムサービス＞
 *
 */
public interface CCachedShareVersions extends CServiceIdentifier {
	String $TABLE = "extsv_cached_share_versions";
	/* カラム名 */
	String _ID = "_id";
	/**
	 * The constant is VERSION, but the column string is media_version.
	 */
	String VERSION = "media_version";
	String DIR_CACHED = "dir_cached";
	String LAST_UPDATED = "last_updated";

	/**
	 * バージョン取得時のプロジェクション
	 */
	String[] PROJECTION = { _ID, SERVICE_TYPE, SERVICE_ACCOUNT, VERSION,
			DIR_CACHED, LAST_UPDATED };
}
