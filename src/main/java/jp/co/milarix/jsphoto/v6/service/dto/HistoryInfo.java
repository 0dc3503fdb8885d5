/*
 * Carries one album history entry (album id, update time, nickname, icon number and URI, insert
 * and delete counts) across Android Parcels. The constructor reads the fields in the same order
 * that writeToParcel writes them. The two nullable counts are written as INVALID_VALUE when null,
 * so a real count equal to Integer.MIN_VALUE would come back as null.
 */
package jp.co.milarix.jsphoto.v6.service.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class HistoryInfo implements Parcelable {
	
	/**
	 * Sentinel written in place of a null count; the reader and the writer must both use it.
	 */
	private static final int INVALID_VALUE = Integer.MIN_VALUE;

	public long albumId;
	public long updateDate;
	
	public String nickname;
	public int iconNum;
	public String iconUri;
	
	public Integer insertCount;
	public Integer deleteCount;

	public HistoryInfo() {
	}

	/**
	 * Each read must match writeToParcel field for field, since a Parcel has no field names and
	 * one shifted read corrupts every later field.
	 */
	HistoryInfo(Parcel in) {
		albumId = in.readLong();
		updateDate = in.readLong();
		
		nickname = in.readString();
		iconNum = in.readInt();
		iconUri = in.readString();
		
		int readedInsertCount = in.readInt();
		if(readedInsertCount != INVALID_VALUE) {
			insertCount = readedInsertCount;
		} else {
			insertCount = null;
		}
		int readedDeleteCount = in.readInt();
		if(readedDeleteCount != INVALID_VALUE) {
			deleteCount = readedDeleteCount;
		} else {
			deleteCount = null;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(albumId);
		dest.writeLong(updateDate);

		dest.writeString(nickname);
		dest.writeInt(iconNum);
		dest.writeString(iconUri);
		
		if(insertCount != null) {
			dest.writeInt(insertCount);
		} else {
			dest.writeInt(INVALID_VALUE);
		}
		if(deleteCount != null) {
			dest.writeInt(deleteCount);
		} else {
			dest.writeInt(INVALID_VALUE);
		}
	}
	
	public static final Creator<HistoryInfo> CREATOR = new Creator<HistoryInfo>() {
		@Override
		public HistoryInfo createFromParcel(Parcel source) {
			return new HistoryInfo(source);
		}

		@Override
		public HistoryInfo[] newArray(int size) {
			return new HistoryInfo[size];
		}
	};
}
