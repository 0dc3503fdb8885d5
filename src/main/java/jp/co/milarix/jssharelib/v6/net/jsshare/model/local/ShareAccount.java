/*
 * Maps one share_accounts row by position, in ALL_COLUMNS order. Mail address and share account id
 * may be null and are kept as null, which is why shareAccountId is a Long.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare.model.local;

import android.database.Cursor;

import jp.co.milarix.jssharelib.v6.net.jsshare.db.CShareAccounts;

public class ShareAccount {
	public static final String[] ALL_COLUMNS = new String[] {
		CShareAccounts._ID,
		CShareAccounts.SHARE_ALBUM_ID,
		CShareAccounts.MAIL_ADDRESS,
		CShareAccounts.SHARE_ACCOUNT_ID,
		CShareAccounts.COMPLETE_FLAG
	};
	
	public long id;
	public long shareAlbumId;
	public String mailAddress;
	public Long shareAccountId;
	public int completeFlag;
	
	public static ShareAccount toValue(Cursor cursor) {
		ShareAccount value = new ShareAccount();
		int index = 0;
		value.id = cursor.getLong(index++);
		value.shareAlbumId = cursor.getLong(index++);
		value.mailAddress = cursor.isNull(index) ? null : cursor.getString(index);
		index++;
		// The value is boxed only when present, so a null column stays null instead of becoming 0.
		value.shareAccountId = cursor.isNull(index) ? null : Long.valueOf(cursor.getLong(index));
		index++;
		value.completeFlag = cursor.getInt(index++);
		return value;
	}
}
