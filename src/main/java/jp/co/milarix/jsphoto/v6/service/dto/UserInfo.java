/*
 * Carries one user's name across process boundaries: writeToParcel writes only name and the Parcel
 * constructor reads it back, so CREATOR can rebuild single users or the typed lists that hold
 * them.
 */
package jp.co.milarix.jsphoto.v6.service.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user of a shared album, known by nickname.
 */
public class UserInfo implements Parcelable {

	public String name;

	public UserInfo() {
	}

	UserInfo(Parcel in) {
		name = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
	}

	public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
		@Override
		public UserInfo createFromParcel(Parcel source) {
			return new UserInfo(source);
		}

		@Override
		public UserInfo[] newArray(int size) {
			return new UserInfo[size];
		}
	};
}
