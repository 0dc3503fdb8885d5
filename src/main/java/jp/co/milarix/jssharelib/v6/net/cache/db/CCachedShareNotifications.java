/*
 * Table and column names for cached share notifications, plus int codes 0 to 4 that name the
 * notice kinds: request, accept, invalid, and release toward user or owner; PROJECTION lists all
 * twelve columns in declaration order.
 */
package jp.co.milarix.jssharelib.v6.net.cache.db;

/**
 * 共有通知メッセージ情報一覧テーブルレイアウト
 * ＜共有アルバムサービス　共有通知＞
 *
 */
public interface CCachedShareNotifications extends CServiceIdentifier {
	String $TABLE = "extsv_cached_share_notifications";
	/* カラム名 */
	String _ID = "_id";
	/**
	 * Notifications have their own cache id column besides _id; the two are distinct.
	 */
	String NOTIFICATION_CACHE_ID = "notification_cache_id";
	String ALBUM_NAME = "album_name";
	String MESSAGE = "message";
	String NOTICE_MEDIAS = "notice_medias";
	/**
	 * The three FROM_ columns describe the notice's sender, matching NICKNAME, ICON_NUM and
	 * ICON_URI in the other tables.
	 */
	String FROM_NICKNAME = "from_nickname";
	String FROM_ICON_NUM = "from_icon_num";
	String FROM_ICON_URI = "from_icon_uri";
	String COMMENT = "comment";
	String NOTICE_TYPE = "notice_type";

	// 通知種別定数定義群
	/** 招待依頼通知 */
	public static final int NOTICE_TYPE_REQUEST = 0;

	/** 招待承諾通知 */
	public static final int NOTICE_TYPE_ACCEPT = 1;

	/** 招待無効通知 */
	public static final int NOTICE_TYPE_INVALID = 2;

	/** 共有解除通知（対ユーザ用） */
	public static final int NOTICE_TYPE_TO_USER = 3;

	/** 共有解除通知（対オーナ用） */
	public static final int NOTICE_TYPE_TO_OWNER = 4;

	/**
	 * 通知一覧取得時のプロジェクション
	 */
	String[] PROJECTION = { _ID, SERVICE_TYPE, SERVICE_ACCOUNT,
			NOTIFICATION_CACHE_ID, ALBUM_NAME, MESSAGE, NOTICE_MEDIAS,
			FROM_NICKNAME, FROM_ICON_NUM, FROM_ICON_URI, COMMENT, NOTICE_TYPE };
}
