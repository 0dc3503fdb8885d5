/*
 * Holds a contact's email address with an int type and a custom label, passed as a Parcelable or
 * Serializable value.
 */
package jp.co.milarix.jssharelib.v6.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class EmailInfo implements Parcelable, Serializable {
	private static final long serialVersionUID = -2638986796249660465L;
	public static final Creator<EmailInfo> CREATOR = new Creator<EmailInfo>() {
		@Override
		public EmailInfo createFromParcel(Parcel p) {
			return new EmailInfo(p);
		}
		@Override
		public EmailInfo[] newArray(int s) {
			return new EmailInfo[s];
		}
	};
	
	public String address;
	public int type;
	public String custom;
	
	public EmailInfo(String address, int type, String custom) {
		this.address = address;
		this.type = type;
		this.custom = custom;
	}
	
	/**
	 * Shorthand for type 0 and no custom label.
	 */
	public EmailInfo(String address) {
		this(address, 0, null);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes address, type and custom in the order the Parcel constructor reads them back.
	 */
	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(address);
		p.writeInt(type);
		p.writeString(custom);
	}
	
	private EmailInfo(Parcel p) {
		address = p.readString();
		type = p.readInt();
		custom = p.readString();
	}
}
