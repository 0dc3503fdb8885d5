package jp.co.milarix.jsphoto.v6.service.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo of a shared album: its id on the share server, the local file it was saved to (data)
 * and when it was taken.
 */
public class PhotoInfo implements Parcelable {

	public Long id;
	public String data;
	public Long dateAdded;

	public PhotoInfo() {
	}

	/**
	 * Fields are read in the order writeToParcel writes them.
	 */
	PhotoInfo(Parcel in) {
		id = (Long) in.readValue(Long.class.getClassLoader());
		data = in.readString();
		dateAdded = (Long) in.readValue(Long.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(id);
		dest.writeString(data);
		dest.writeValue(dateAdded);
	}

	public static final Creator<PhotoInfo> CREATOR = new Creator<PhotoInfo>() {
		@Override
		public PhotoInfo createFromParcel(Parcel source) {
			return new PhotoInfo(source);
		}

		@Override
		public PhotoInfo[] newArray(int size) {
			return new PhotoInfo[size];
		}
	};
}
