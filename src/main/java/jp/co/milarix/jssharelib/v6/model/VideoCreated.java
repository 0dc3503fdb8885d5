package jp.co.milarix.jssharelib.v6.model;

/**
 * 動画作成完了情報
 */
public class VideoCreated {
	/**
	 * 動画ID
	 */
	public Long videoId;
	
	/**
	 * 動画選択タイプ
	 */
	public Integer selectType;
	
	/**
	 * 通知タイプ
	 */
	public Integer noticeType;
	
	/**
	 * 動画URL
	 */
	public String videoUri;
}
