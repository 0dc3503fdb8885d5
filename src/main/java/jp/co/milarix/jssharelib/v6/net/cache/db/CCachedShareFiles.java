/*
 * Table and column names for cached shared item bodies, keyed by media id and content type under a
 * service.
 */
package jp.co.milarix.jssharelib.v6.net.cache.db;

/**
 * 共有アイテム本体キャッシュテーブルレイアウト
 * ＜共有アイテム本体＞
 *
 */
public interface CCachedShareFiles extends CServiceIdentifier {
	String $TABLE = "extsv_cached_share_files";
	/* カラム名 */
	String _ID = "_id";
	String MEDIA_ID = "media_id";
	String CONTENT_TYPE = "content_type";

	/**
	 * アイテム本体キャッシュプロジェクション
	 */
	String[] PROJECTION = { _ID, SERVICE_TYPE, SERVICE_ACCOUNT, MEDIA_ID,
			CONTENT_TYPE };
}
