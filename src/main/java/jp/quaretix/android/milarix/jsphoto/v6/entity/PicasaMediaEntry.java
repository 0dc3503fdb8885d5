/*
 * Wraps a photo entry from the gdata feed with locally stored values, so one type serves both rows
 * read from the database and entries fetched from the server. Each getter returns the local field
 * when it is set and otherwise derives the value from the feed entry. merge copies every non-null
 * value that differs from a fetched entry and marks this entry edited. The isNecessary* checks
 * combine that status with whether a row id exists, and toContentValues builds the row to write.
 */
package jp.quaretix.android.milarix.jsphoto.v6.entity;

import android.content.ContentValues;
import android.text.TextUtils;

import com.google.gdata.data.TextConstruct;
import com.google.gdata.data.geo.impl.GeoRssWhere;
import com.google.gdata.data.media.mediarss.MediaContent;
import com.google.gdata.data.photos.GphotoEntry;
import com.google.gdata.data.photos.PhotoEntry;
import com.google.gdata.util.ServiceException;

import java.util.List;

import jp.quaretix.android.milarix.jsphoto.v6.client.PicasaClient;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public class PicasaMediaEntry extends PhotoEntry {

	private Long mRowId; 
	private String mParentGphotoId;
	private String mData;
	private Integer mMediaFlag;
	private String mVideoData;
	private Long mDateAdded;
	private String mSummaryText;
	private Double mLatitude;
	private Double mLongitude;
	/**
	 * Stored as given and written to the readed column; entries built from the feed leave it at 0.
	 */
	private int mReaded;
	
	/**
	 * Once set to STATUS_EDITED it stays that way across merges; see merge.
	 */
	private int mStatus = STATUS_UNDEFINED;
	public static final int STATUS_UNDEFINED = 0;
	public static final int STATUS_EDITED = 1;
	public static final int STATUS_DELETED = 2;

	/**
	 * Builds an entry from a database row. The row id is always set, so isNecessaryCreated is
	 * false for these entries.
	 */
	public PicasaMediaEntry(long rowId, String gphotoId, String data, String videoData, int readed, int mediaFlag, 
			String summary, Double longitude, Double latitude) {
		mRowId = rowId;
		setGphotoId(gphotoId);
		mData = data;
		mVideoData = videoData;
		mReaded = readed;
		mMediaFlag = mediaFlag;
		mSummaryText = summary;
		mLongitude = longitude;
		mLatitude = latitude;
	}

	/**
	 * Builds an entry from a fetched feed entry with no local values, so the getters fall back to
	 * the feed and the row id stays null.
	 */
	public PicasaMediaEntry(GphotoEntry<?> entry) {
		super(entry);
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

	public String getCloudId() {
		return getGphotoId();
	}

	/**
	 * Falls back to the URL of the first media content, so the feed entry must have at least one.
	 */
	public String getData() {
		return mData != null? mData : 
			getMediaContents().get(0).getUrl();
	}

	/**
	 * Scans the media contents from last to first and returns the URL of the last one typed
	 * video/mpeg4, or null if there is none.
	 */
	public String getVideoData() {
		if (mVideoData == null) {
			List<MediaContent> contentList = getMediaContents();
			for (int i = contentList.size() - 1; i >= 0; i--) {
				MediaContent content = contentList.get(i);
				if (content.getType().equals("video/mpeg4")) {
					return content.getUrl();
				}
			}
		} else {
			return mVideoData;
		}
		return null;
	}

	/**
	 * Without a stored flag, any content whose medium is video gives 10001; otherwise the result
	 * is 10000.
	 */
	public int getMediaFlag() {
		if (mMediaFlag == null) {
			List<MediaContent> contentList = getMediaContents();
			for (int i = contentList.size() - 1; i >= 0; i--) {
				MediaContent content = contentList.get(i);
				if (content.getMedium().equals("video")) {
					return DBParams.MEDIAFLAG_PICASA_VIDEO;
				}
			}
			return DBParams.MEDIAFLAG_PICASA_PHOTO;
		} else {
			return mMediaFlag;
		}
	}

	public String getName() {
		return getTitle().getPlainText();
	}

	/**
	 * Returns 0 when no value is stored and the timestamp cannot be read.
	 */
	public long getDateAdded() {
		long timestamp = 0;
		if (mDateAdded != null) {
			timestamp = mDateAdded;
		} else {
			try {
				timestamp = getTimestamp().getTime();
			} catch (ServiceException e) {
			}
		}
		return timestamp;
	}

	public String getSummaryText() {
		String summaryText = null;
		if (mSummaryText != null) {
			summaryText = mSummaryText;
		} else {
			TextConstruct mTextSummary = getSummary();
			if (mTextSummary != null) {
				summaryText = mTextSummary.getPlainText();
			}
		}
		return summaryText;
	}

	/**
	 * Latitude and longitude come from the stored value, then from the GeoRSS location, then null.
	 */
	public Double getLatitude() {
		Double ret = null;
		if (mLatitude != null) {
			ret = mLatitude;
		} else {
			GeoRssWhere where = getGeoRssWhere();
			if (where != null) {
				ret = where.getLatitude();
			}
		}
		return ret;
	}

	public Double getLongitude() {
		Double ret = null;
		if (mLongitude != null) {
			ret = mLongitude;
		} else {
			GeoRssWhere where = getGeoRssWhere();
			if (where != null) {
				ret = where.getLongitude();
			}
		}
		return ret;
	}

	public void setStatus(int status) {
		mStatus = status;
	}

	/**
	 * Deletion and update apply only to entries that have a row. Creation needs no row and an
	 * untouched status.
	 */
	public boolean isNecessaryDeleted() {
		return mRowId != null && mStatus == STATUS_DELETED;
	}

	public boolean isNecessaryUpdated() {
		return mRowId != null && mStatus == STATUS_EDITED;
	}

	public boolean isNecessaryCreated() {
		return mRowId == null && mStatus == STATUS_UNDEFINED;
	}

	public ContentValues toContentValues() throws ServiceException {
		ContentValues values = new ContentValues();
		values.put("cloud_id", getCloudId());
		values.put("data", getData());
		values.put("readed", mReaded);
		// Example: a flag of 10001 with no video/mpeg4 content writes media_flag 10000 and no
		// video_data.
		int mediaFlag = getMediaFlag();
		// 動画のURLが無い場合は写真として扱う
		if(mediaFlag == DBParams.MEDIAFLAG_PICASA_VIDEO) {
			String videoData = getVideoData();
			if(!TextUtils.isEmpty(videoData)) {
				values.put("video_data", videoData);
			} else {
				mediaFlag = DBParams.MEDIAFLAG_PICASA_PHOTO;
			}
		}
		values.put("media_flag", mediaFlag);
		// The feed timestamp goes through PicasaClient.getPicasaDateTime and then toLocalTime. A
		// ServiceException from getTimestamp propagates to the caller.
		long date = PicasaClient.toLocalTime(PicasaClient.getPicasaDateTime(getTimestamp().getTime()));
		values.put("date_added", date);
		String summaryText = getSummaryText();
		if (summaryText != null) {
			values.put("summary", summaryText);
		}
		Double longitude = getLongitude();
		if (longitude != null) {
			values.put("longitude", longitude);
		}
		Double latitude = getLatitude();
		if (latitude != null) {
			values.put("latitude", latitude);
		}
		return values;
	}

	public void merge(PicasaMediaEntry target) {
		// An earlier edit mark is kept. Otherwise status resets and becomes edited only if some
		// value changes. A null value in the target never clears a local one.
		if (mStatus != STATUS_EDITED) {
			mStatus = STATUS_UNDEFINED;
		}

		String targetData = target.getData();
		// The comparison goes through this entry's getter, so a target value equal to the
		// feed-derived one counts as unchanged.
		if (targetData != null && !targetData.equals(getData())) {
			mData = targetData;
			mStatus = STATUS_EDITED;
		}
		String targetVideoData = target.getVideoData();
		if (targetVideoData != null && !targetVideoData.equals(getVideoData())) {
			mVideoData = targetVideoData;
			mStatus = STATUS_EDITED;
		}
		String targetSummaryText = target.getSummaryText();
		if (targetSummaryText != null && !targetSummaryText.equals(getSummaryText())) {
			mSummaryText = targetSummaryText;
			mStatus = STATUS_EDITED;
		}
		Double targetLongitude = target.getLongitude();
		if (targetLongitude != null && !targetLongitude.equals(getLongitude())) {
			mLongitude = targetLongitude;
			mStatus = STATUS_EDITED;
		}
		Double targetLatitude = target.getLatitude();
		if (targetLatitude != null && !targetLatitude.equals(getLatitude())) {
			mLatitude = targetLatitude;
			mStatus = STATUS_EDITED;
		}
	}
}
