/*
 * Holds one selectable sharing contact, tagged by contactType with a CONTACTS_ constant, with an
 * optional email and share account id. It is passed between components as a Parcelable or
 * Serializable value, and isPhone, isHistory and isDirect just compare contactType with the
 * constants.
 */
package jp.co.milarix.jssharelib.v6.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ContactInfo implements Parcelable, Serializable {
	private static final long serialVersionUID = 7956736994539255802L;
	public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
		@Override
		public ContactInfo createFromParcel(Parcel p) {
			return new ContactInfo(p);
		}
		@Override
		public ContactInfo[] newArray(int s) {
			return new ContactInfo[s];
		}
	};
	
	public static final String CONTACTS_PHONE = "phone";
	public static final String CONTACTS_HISTORY = "history";
	public static final String CONTACTS_DIRECT = "direct";
	public static final String CONTACTS_SHARER = "sharer";
	
	public String contactType;
	
	public long id;
	/**
	 * -1 is what the shorter constructors pass when no icon is given.
	 */
	public long iconId = -1;
	public String name;
	public EmailInfo email;
	
	/**
	 * Boxed so it can be null, which is what the constructors without this parameter set.
	 */
	public Long shareAccountId;
	
	public boolean selected;
	
	public ContactInfo(String contactType,
			long id, long iconId, String name,
			EmailInfo email, Long shareAccountId, boolean selected) {
		this.contactType = contactType;
		this.id = id;
		this.iconId = iconId;
		this.name = name;		
		this.email = email;
		this.shareAccountId = shareAccountId;
		this.selected = selected;
	}
	
	public ContactInfo(String contactType,
			long id, long iconId, String name,
			EmailInfo email, boolean selected) {
		this(contactType, id, iconId, name, email, null, selected);
	}
	
	public ContactInfo(String contactType,
			long id, EmailInfo email, boolean selected) {
		this(contactType, id, -1, null, email, null, selected);
	}
	
	/**
	 * History entries built this way carry an EmailInfo with an empty address rather than null, so
	 * getEmail returns "" for them.
	 */
	public ContactInfo(long id, Long shareAccountId, boolean selected) {
		this(CONTACTS_HISTORY, id, -1, null, new EmailInfo(""), shareAccountId, selected);
	}
	
	public boolean isPhone() {
		return CONTACTS_PHONE.equals(contactType);
	}

	public boolean isHistory() {
		return CONTACTS_HISTORY.equals(contactType);
	}

	public boolean isDirect() {
		return CONTACTS_DIRECT.equals(contactType);
	}
	
	public long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Returns null only when email itself is null.
	 */
	public String getEmail() {
		return email == null ? null : email.address;
	}

	public Long getShareAccountId() {
		return shareAccountId;
	}

	public long getIconId() {
		return iconId;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here must match the order the private Parcel constructor reads the fields
	 * back.
	 */
	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(contactType);
		p.writeLong(id);
		p.writeLong(iconId);
		p.writeString(name);
		p.writeParcelable(email, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		p.writeInt(selected ? 1 : 0);
	}
	
	private ContactInfo(Parcel p) {
		contactType = p.readString();
		id = p.readLong();
		iconId = p.readLong();
		name = p.readString();
		// The class loader lets the nested EmailInfo be rebuilt through its own CREATOR.
		email = p.readParcelable(EmailInfo.class.getClassLoader());
		selected = p.readInt() != 0;
	}
}
