/*
 * Table and column names for cached shared thumbnails, one row per media id and size hint, with
 * the image in THUMBNAIL.
 */
package jp.co.milarix.jssharelib.v6.net.cache.db;

/**
 * 共有アイテムサムネイルキャッシュテーブルレイアウト
 * ＜共有アイテムサムネイル＞
 *
 */
public interface CCachedShareThumbs extends CServiceIdentifier {
	String $TABLE = "extsv_cached_share_thumbs";
	/* カラム名 */
	String _ID = "_id";
	String MEDIA_ID = "media_id";
	/**
	 * Part of each thumbnail's identity together with MEDIA_ID.
	 */
	String SIZE_HINT = "size_hint";
	String THUMB_LENGTH = "thumb_length";
	String THUMBNAIL = "thumbnail";

	/** サムネイルキャッシュ用プロジェクション */
	String[] PROJECTION = { _ID, SERVICE_TYPE, SERVICE_ACCOUNT, MEDIA_ID,
			SIZE_HINT, THUMB_LENGTH, THUMBNAIL };
}
