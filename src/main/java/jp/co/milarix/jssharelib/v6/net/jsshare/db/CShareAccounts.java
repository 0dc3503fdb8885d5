/*
 * Names the share_accounts table, its columns and its complete flag values, which the local
 * ShareAccount class reads by position.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare.db;

public interface CShareAccounts {
	String $TABLE = "share_accounts";
	String _ID = "_id";
	String SHARE_ALBUM_ID = "share_album_id";
	String MAIL_ADDRESS = "mail_address";
	String SHARE_ACCOUNT_ID = "share_account_id";
	String COMPLETE_FLAG = "complete_flag";
	
	int COMPLETE_UNEXECUTED = 0;
	int COMPLETE_NORMAL = 1;
}
