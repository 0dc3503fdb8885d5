/*
 * Media record for the share service that implements MediaInterface. The JsMedia accessors keep a
 * source service type, account and media id in metadata1 to metadata3, and they reuse updateDate
 * as the timestamp. The service string decides the category. isLocalMedia, isShareMedia and
 * isOnlineMedia together place every service value, null included, in exactly one of the three.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare.model;

import jp.co.milarix.jssharelib.v6.model.MediaInterface;

public class Media implements MediaInterface {

    /**
     * Defaults to the share service, so a new Media counts as share media until service is
     * changed.
     */
    public String service = "net.jsShare";
    public String account = null;

    public Long albumId;
    public String albumToken;

    public String mediaId;
    public String fileName;
    public String contentType;
    public Long updateDate;
    public Long fileSize;
    public Long productionDate;
    public Long mediaVersion;
    public String metadata1;
    public String metadata2;
    public String metadata3;
    public String metadata4;
    public String metadata5;
    public String metadata6;
    public String metadata7;
    public String metadata8;
    public String metadata9;
    public String metadata10;
    public String mediaUri;
    public Boolean deleteFlag;
    public Long insertDatetime;

    public String thumbnailData;
    
    /**
     * These accessors are views on metadata1, so writing through the setter overwrites whatever
     * metadata1 held.
     */
    public String getJsMediaServiceType() {
    	return metadata1;
    }
    
    public void setJsMediaServiceType(String value) {
    	metadata1 = value;
    }
    
    public String getJsMediaServiceAccount() {
    	return metadata2;
    }
    
    public void setJsMediaServiceAccount(String value) {
    	metadata2 = value;
    }
    
    public String getJsMediaMediaId() {
    	return metadata3;
    }
    
    public void setJsMediaMediaId(String value) {
    	metadata3 = value;
    }
    
    /**
     * Alias of updateDate; the getter and setter read and write that same field.
     */
    public Long getJsMediaUpdatedTimestamp() {
    	return updateDate;
    }
    
    public void setJsMediaUpdatedTimestamp(Long value) {
    	updateDate = value;
    }

	@Override
	public String getService() {
		return service;
	}

	@Override
	public String getAccount() {
		return account;
	}

	@Override
	public String getMediaId() {
		return mediaId;
	}

	@Override
	public String getMediaUri() {
		return mediaUri;
	}

	@Override
	public String getThumbnailData() {
		return thumbnailData;
	}
	
	@Override
	public String getFilePath() {
		throw new RuntimeException("Not implemented");
	}
	
	@Override
	public boolean isLocalMedia() {
		return service == null
			? false
			: "jp.co.milarix.jssharelib/local".equals(service);
	}
	
	@Override
	public boolean isShareMedia() {
		// A null service counts as share media, which also keeps isOnlineMedia false when service
		// is null.
		return service == null
				? true
				: "net.jsShare".equals(service);
	}
	
	@Override
	public boolean isOnlineMedia() {
		return !isLocalMedia()
			&& !isShareMedia();
	}
}
