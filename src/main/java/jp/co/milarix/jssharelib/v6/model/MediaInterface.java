/*
 * Read-only accessors and kind checks implemented by MediaInfo.
 */
package jp.co.milarix.jssharelib.v6.model;

public interface MediaInterface {
	String getService();
	String getAccount();
	String getMediaId();
	String getMediaUri();
	String getThumbnailData();
	String getFilePath();
	
	boolean isLocalMedia();
	boolean isShareMedia();
	boolean isOnlineMedia();
}
