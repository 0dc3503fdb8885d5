package jp.co.milarix.jsphoto.v6.service.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A shared album as the share server knows it: its id there, when it was made, its owner and the
 * users it is shared with (null when there are none).
 */
public class ShareInfo implements Parcelable {

	public Long id;
	public Long dateAdded;

	public UserInfo parentUser;
	public ArrayList<UserInfo> sharedUsers;

	public ShareInfo() {
	}

	/**
	 * Fields are read in the order writeToParcel writes them.
	 */
	ShareInfo(Parcel in) {
		id = (Long) in.readValue(Long.class.getClassLoader());
		dateAdded = (Long) in.readValue(Long.class.getClassLoader());
		parentUser = in.readParcelable(UserInfo.class.getClassLoader());
		sharedUsers = in.createTypedArrayList(UserInfo.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(id);
		dest.writeValue(dateAdded);
		dest.writeParcelable(parentUser, flags);
		dest.writeTypedList(sharedUsers);
	}

	public static final Creator<ShareInfo> CREATOR = new Creator<ShareInfo>() {
		@Override
		public ShareInfo createFromParcel(Parcel source) {
			return new ShareInfo(source);
		}

		@Override
		public ShareInfo[] newArray(int size) {
			return new ShareInfo[size];
		}
	};
}
