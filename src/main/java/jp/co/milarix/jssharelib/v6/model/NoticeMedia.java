package jp.co.milarix.jssharelib.v6.model;

/**
 * 写真情報
 */
public class NoticeMedia
{
	/**
	 * 外部共有共通メディアURL
	 */
	public String mediaUri;
	
	/**
	 * サムネイルデータ
	 */
	public String thumbnailData;
	
}
