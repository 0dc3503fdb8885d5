package jp.co.milarix.jssharelib.v6.model;

/**
 * 公開済みアルバム情報
 */
public class PublicAlbumInfo
{
	/**
	 * アルバム名
	 */
	public String albumName;

	/**
	 * オーナーのニックネーム
	 */
	public String ownerNickname;
	
	/**
	 * オーナーのアイコンNo.
	 */
	public String ownerIconNum;
	
	/**
	 * オーナーのアイコンURI
	 */
	public String ownerIconUri;

	/**
	 * メッセージ
	 */
	public String message;
	
	/**
	 * 写真リスト
	 */
	public NoticeMedia[] noticeMediaList;
	
}
