package jp.co.milarix.jssharelib.v6.model;

/**
 * Width and height are 0 when unset.
 */
public class ThumbnailData {
	/**
	 * サムネイルの URI
	 */
	public String uri;
	/**
	 * サムネイルの幅
	 */
	public int width;
	/**
	 * サムネイルの高さ
	 */
	public int height;
}
