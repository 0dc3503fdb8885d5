package jp.co.milarix.jsphoto.v6.service.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The album side of a shared album: its name, message, expiry and cover image path (data).
 */
public class AlbumInfo implements Parcelable {

	public Long id;
	public String name;
	public String message;
	public Long expired;
	public Long dateAdded;
	public String data;

	public AlbumInfo() {
	}

	/**
	 * Fields are read in the order writeToParcel writes them.
	 */
	AlbumInfo(Parcel in) {
		id = (Long) in.readValue(Long.class.getClassLoader());
		name = in.readString();
		message = in.readString();
		expired = (Long) in.readValue(Long.class.getClassLoader());
		dateAdded = (Long) in.readValue(Long.class.getClassLoader());
		data = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(id);
		dest.writeString(name);
		dest.writeString(message);
		dest.writeValue(expired);
		dest.writeValue(dateAdded);
		dest.writeString(data);
	}

	public static final Creator<AlbumInfo> CREATOR = new Creator<AlbumInfo>() {
		@Override
		public AlbumInfo createFromParcel(Parcel source) {
			return new AlbumInfo(source);
		}

		@Override
		public AlbumInfo[] newArray(int size) {
			return new AlbumInfo[size];
		}
	};
}
