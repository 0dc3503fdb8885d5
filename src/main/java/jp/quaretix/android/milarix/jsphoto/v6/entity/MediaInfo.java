/*
 * Holds one row of a media or directory listing as plain public fields, filled from a database
 * Cursor by valueOf, with predicates that classify the row by its integer codes. valueOf reads _id
 * without a presence check and reads every other column only when the cursor has it, so a
 * projection may leave any of them out and that field keeps its default of 0, false or null.
 * Divider rows from createDividerInfo carry no cursor data and are recognised only through
 * isDivider.
 */
package jp.quaretix.android.milarix.jsphoto.v6.entity;

import android.database.Cursor;
import android.text.TextUtils;

import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

/**
 * 写真のエンティティ
 *
 */
public class MediaInfo {
	public long id;
	public String data;
	public int mediaFlag;
	public Long dateAdded;
	public String videoData;
	
	// ディレクトリか
	public int directory;
	// お気に入り
	public int favorite;
	// ディレクトリのファイル名
	public String name;
	
	public Long dateExpired;
	// 片方向共有 0:対象外 1:対象
	public boolean isShare;
	public int category;

	// 認識したキーワード
	public String recognized_keyword;
	// 認識したスコア
	public int recognized_score;

	// アイテムID
	public String cloudId;

	/**
	 * Set only by createDividerInfo; valueOf never sets it, so rows read from a cursor are never
	 * dividers.
	 */
	private boolean divider;

	// セクション
	public int section;
	
	public int dateTakenType;

	/**
	 * Reads the cursor's current row, so the cursor must already be positioned on a row. The
	 * projection is expected to include _id because that column is read without the -1 check the
	 * other columns get.
	 */
	public static MediaInfo valueOf(Cursor cur) {
		MediaInfo mImage = new MediaInfo();

		int index = cur.getColumnIndex("_id");
		mImage.id = cur.getLong(index);
		index = cur.getColumnIndex("data");
		if (index != -1) {
			mImage.data = cur.getString(index);
		}
		index = cur.getColumnIndex("media_flag");
		if (index != -1) {
			mImage.mediaFlag = cur.getInt(index);
		}
		
		index = cur.getColumnIndex("is_directory");
		if (index != -1) {
			mImage.directory = cur.getInt(index);
		}
		
		index = cur.getColumnIndex("favorite");
		if (index != -1) {
			mImage.favorite = cur.getInt(index);
		}
		
		index = cur.getColumnIndex("name");
		if (index != -1) {
			mImage.name = cur.getString(index);
		}
		
		index = cur.getColumnIndex("date_expired");
		if (index != -1) {
			mImage.dateExpired = cur.getLong(index);
		}
		
		index = cur.getColumnIndex("is_share");
		if (index != -1) {
			// Any nonzero stored value counts as shared.
			mImage.isShare = (0 == cur.getInt(index)) ? false : true;
		}
		
		index = cur.getColumnIndex("category");
		if (index != -1) {
			mImage.category = cur.getInt(index);
		}
		
		index = cur.getColumnIndex("cloud_id");
		if (index != -1) {
			mImage.cloudId = cur.getString(index);
		}
		
		index = cur.getColumnIndex("date_added");
		if (index != -1) {
			mImage.dateAdded = cur.getLong(index);
		}
		
		index = cur.getColumnIndex("datetaken_type");
		if (index != -1) {
			mImage.dateTakenType = cur.getInt(index);
		}
		
		index = cur.getColumnIndex("video_data");
		if (index != -1) {
			mImage.videoData = cur.getString(index);
		}
		
		return mImage;
	}
	
	/**
	 * A directory value other than 0 or 1 makes both isFile and isDirectory return false.
	 */
	public boolean isFile() {
		return directory == 0;
	}
	
	public boolean isDirectory() {
		return directory == 1;
	}
	
	/**
	 * Codes 1, 10001 and 20001 count as video. isPicasa and isFacebook accept the 1000x and 2000x
	 * pairs, so one row can be both a video and one of those.
	 */
	public boolean isVideo() {
		return mediaFlag == DBParams.MEDIAFLAG_VIDEO
				|| mediaFlag == DBParams.MEDIAFLAG_PICASA_VIDEO
				|| mediaFlag == DBParams.MEDIAFLAG_FACEBOOK_VIDEO;
	}
	
	public boolean isPhoto() {
		return mediaFlag == DBParams.MEDIAFLAG_PHOTO
				|| mediaFlag == DBParams.MEDIAFLAG_PICASA_PHOTO
				|| mediaFlag == DBParams.MEDIAFLAG_FACEBOOK_PHOTO;
	}
	
	public boolean isFavorite() {
		return favorite == 1;
	}
	
	public boolean isPicasa() {
		return mediaFlag == DBParams.MEDIAFLAG_PICASA_PHOTO
				|| mediaFlag == DBParams.MEDIAFLAG_PICASA_VIDEO;
	}
	
	public boolean isFacebook() {
		return mediaFlag == DBParams.MEDIAFLAG_FACEBOOK_PHOTO
				|| mediaFlag == DBParams.MEDIAFLAG_FACEBOOK_VIDEO;
	}

	public boolean isDivider() {
		return divider;
	}

	/**
	 * The placeholder has id -1, the same value as INVALID_PHOTOID, and only dateAdded set; every
	 * other field keeps its default.
	 */
	public static final MediaInfo createDividerInfo(long dateAdded) {
		MediaInfo item = new MediaInfo();
		item.id = -1;
		item.divider = true;
		item.dateAdded = dateAdded;
		return item;
	}
	
	public static final long INVALID_PHOTOID = -1; 
	
	public boolean isDateTaken() {
		return dateTakenType == 0;
	}

	public String getFile() {
		if(!TextUtils.isEmpty(data)) {
			if(data.indexOf("http://") > -1 || data.indexOf("https://") > -1) {
				return data;
			}
			return "file://"+data;
		}
		return "";
	}
}
