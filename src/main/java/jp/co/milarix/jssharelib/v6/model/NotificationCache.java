/*
 * Plain holder for one cached notification: an Integer notice type, album name, comment and
 * message, the sender's nickname and icon, and the album's photos as NoticeMedia entries.
 */
package jp.co.milarix.jssharelib.v6.model;

public class NotificationCache
{
	/**
	 * notification_cache_id
	 */
	public Long notificationCacheId;
	
	/**
	 * notice_type
	 */
	public Integer noticeType;
	
	/**
	 * アルバム名
	 */
	public String albumName;
	
	/**
	 * コメント
	 */
	public String comment;
	
	/**
	 * メッセージ
	 */
	public String message;
	
	/**
	 * アルバムを共有した人のニックネーム
	 */
	public String fromNickname;

	/**
	 * アルバム共有者のアイコンのID
	 */
	public Integer fromIconNum;

	/**
	 * アルバム共有者のアイコンのURL
	 */
	public String fromIconUri;
	
	/**
	 * アルバムに含まれる写真
	 */
	public NoticeMedia[] noticeMediaList;
}
