/*
 * Holds one album's server-side fields and its history, media and sharer lists, plus a local
 * status flag that isUploaded and isDownloaded compare against the STATUS constants.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare.model;

import java.util.List;

public class Album {

	public Long albumId;
	public String albumName;
    public Long insertDatetime;
    public String albumToken;
    public String message;
    public Long updateDatetime;
    public Long syncVersion;
    public Long lastShowDate;
    public Integer shareType;
    public Long expired;
    public String ownerNickName;
    public Boolean ownerFlag;
    public Long mediaCapacity;
    public Integer mediaCount;
    public Integer sharerCount;
    
    /**
     * Starts as STATUS_NORMAL, so a new Album reports neither uploaded nor downloaded until a
     * caller sets another status.
     */
    public int statusFlag = STATUS_NORMAL;

    public List<AlbumHistory> historyList;
    public List<Media> mediaList;
    public List<AlbumSharers> sharerList;
    
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_UPLOAD = 1;
    public static final int STATUS_DOWNLOAD = 2;
    
    public boolean isUploaded() {
    	return statusFlag == STATUS_UPLOAD;
    }
    
    public boolean isDownloaded() {
    	return statusFlag == STATUS_DOWNLOAD;
    }
}
