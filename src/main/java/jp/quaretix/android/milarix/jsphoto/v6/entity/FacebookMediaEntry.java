/*
 * Media item entry that merges incoming values into a local copy and records, in a status flag,
 * whether its database row must be created, updated or deleted. merge sets the status, and the
 * isNecessary* methods read it together with the row id. toContentValues builds the row and
 * derives the media flag from the stored flag or from the video data.
 */
package jp.quaretix.android.milarix.jsphoto.v6.entity;

import android.content.ContentValues;
import android.text.TextUtils;

import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

/**
 * マルチメディアエントリ.
 *
 */
public class FacebookMediaEntry{
	public static final int STATUS_UNDEFINED = 0;
	public static final int STATUS_EDITED = 1;
	public static final int STATUS_DELETED = 2;

	private int mStatus = STATUS_UNDEFINED;

	private Long mRowId;
	private String mParentGphotoId;
	private Long mAdded;
	private Long mUpdated;
	private String mName;
	private Long mDateBase;
	private String mCloudId;
	private String mData;
	private String mVideoData;
	private Integer mMediaFlag;
	private String mSummaryText;
	private Double mLongitude;
	private Double mLatitude;
	private int mReaded;

	public FacebookMediaEntry() {

	}

	/**
	 * Leaves name, date base, update date and parent id null; because a row id is given,
	 * isNecessaryCreated is false for this entry.
	 */
	public FacebookMediaEntry(long rowId, String cloudid, String data,
			String videoData, int readed, long added, int mediaFlag,String summaryText,Double longitude,Double latitude) {
		mRowId = rowId;
		mCloudId = cloudid;
		mData = data;
		mVideoData = videoData;
		mReaded = readed;
		mAdded = added;
		mMediaFlag = mediaFlag;
		mSummaryText = summaryText;
		mLongitude = longitude;
		mLatitude = latitude;
	}

	public Long getRowId() {
		return mRowId;
	}

	public void setParentGphotoId(String gphotoId) {
		mParentGphotoId = gphotoId;
	}
	
	public String getParentGphotoId() {
		return mParentGphotoId;
	}

	public void setCloudId(String cloudid) {
		mCloudId = cloudid;
	}
	
	public String getCloudId() {
		return mCloudId;
	}

	public void setName(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}

	public void setDateBase(Long datebase) {
		mDateBase = datebase;
	}
	
	public Long getDateBase() {
		return mDateBase;
	}

	public void setDateAdded(Long added) {
		mAdded = added;
	}
	
	public Long getDateAdded() {
		return mAdded;
	}

	public void setDateUpdated(Long updated) {
		mUpdated = updated;
	}
	
	public Long getDateUpdated() {
		return mUpdated;
	}

	public void setData(String data) {
		mData = data;
	}
	
	public String getData() {
		return (mData != null ? mData : null);
	}

	public void setVideoData(String videodata) {
		mVideoData = videodata;
	}
	
	public String getVideoData() {
		return (mVideoData != null ? mVideoData: null);
	}

	// 20000: 写真, 20001: 動画
	public int getMediaFlag() {
		// A stored flag wins. Without one, only a null video string gives the photo flag; an empty
		// but non-null string gives the video flag, which toContentValues then turns back into the
		// photo flag.
		return (mMediaFlag != null ?
				(int) mMediaFlag :
				(mVideoData == null && TextUtils.isEmpty(mVideoData) ? DBParams.MEDIAFLAG_FACEBOOK_PHOTO : DBParams.MEDIAFLAG_FACEBOOK_VIDEO));
	}
	
	public String getSummaryText() {
		return (mSummaryText != null ? mSummaryText: null);
	}

	public void setLatitude(Double latitude){
		mLatitude = latitude;
	}
	
	public Double getLatitude(){
		return (mLatitude != null ? (Double) mLatitude: null);
	}
	
	public void setLongitude(Double longitude){
		mLongitude = longitude;
	}
	
	public Double getLongitude(){
		return (mLongitude != null ? (Double) mLongitude: null);
	}
	
	public void setStatus(int flag) {
		mStatus = flag;
	}

	public boolean isNecessaryDeleted() {
		return (mRowId != null && mStatus == STATUS_DELETED);
	}

	public boolean isNecessaryUpdated() {
		return (mRowId != null && mStatus == STATUS_EDITED);
	}

	/**
	 * Creation needs both a missing row id and an untouched status; the update and delete checks
	 * above need a row id.
	 */
	public boolean isNecessaryCreated() {
		return (mRowId == null && mStatus == STATUS_UNDEFINED);
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		// cloud_id, data, readed, media_flag and date_added are always written, with NULL where
		// the value is unset; summary, longitude and latitude are written only when non-null.
		values.put("cloud_id", getCloudId());
		values.put("data", getData());
		values.put("readed", mReaded);
		int mediaflag = getMediaFlag();
		// A video flag with no video data is stored as a photo, so no video row is written without
		// video_data.
		if (mediaflag == DBParams.MEDIAFLAG_FACEBOOK_VIDEO) {
			String d = getVideoData();
			if (!TextUtils.isEmpty(d)) {
				values.put("video_data", d);
			} else {
				mediaflag = DBParams.MEDIAFLAG_FACEBOOK_PHOTO;
			}
		}
		values.put("media_flag", mediaflag);
		values.put("date_added", getDateAdded());
		String summaryText = getSummaryText();
		if(summaryText != null) values.put("summary", summaryText);
		Double longitude = getLongitude();
		if(longitude != null) values.put("longitude", longitude);
		Double latitude = getLatitude();
		if(latitude != null) values.put("latitude", latitude);
		return values;
	}

	public void merge(FacebookMediaEntry file) {
		// Any status other than STATUS_EDITED, such as deleted, is cleared first; an edit recorded
		// earlier is kept.
		if (mStatus != STATUS_EDITED)
			mStatus = STATUS_UNDEFINED;

		String newdata = file.getData();
		String olddata = getData();
		// Each field below is replaced only when the incoming value is non-null and differs, so a
		// null never clears local data; cloud id, name, dates, media flag and readed are not
		// merged.
		if (newdata != null && !newdata.equals(olddata)) {
			mData = newdata;
			mStatus = STATUS_EDITED;
		}

		newdata = file.getVideoData();
		olddata = getVideoData();
		if (newdata != null && !newdata.equals(olddata)) {
			mVideoData = newdata;
			mStatus = STATUS_EDITED;
		}
		
		String summaryText = file.getSummaryText();
		String oldSummaryText = getSummaryText();
		if(summaryText != null && !summaryText.equals(oldSummaryText)){
			mSummaryText = summaryText;
			mStatus = STATUS_EDITED;
		}
		
		Double dLongitude = file.getLongitude();
		Double olddLongitude = getLongitude();
		// Double.equals compares exact values, so any coordinate difference, however small, marks
		// the entry edited.
		if(dLongitude != null && !dLongitude.equals(olddLongitude)){
			mLongitude = dLongitude;
			mStatus = STATUS_EDITED;
		}
		
		Double dLatitude = file.getLatitude();
		Double olddLatitude = getLatitude();
		if(dLatitude != null && !dLatitude.equals(olddLatitude)){
			mLatitude = dLatitude;
			mStatus = STATUS_EDITED;
		}
	}
}
