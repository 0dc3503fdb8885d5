/*
 * Maps one share_albums row to a plain object. toValue reads the columns by position in the order
 * of ALL_COLUMNS, so the query must use that array. The nullable columns (message, mail address,
 * transaction id, album id and album token) are checked with isNull and come back as null. The
 * other columns are read directly.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare.model.local;

import android.database.Cursor;

import jp.co.milarix.jssharelib.v6.net.jsshare.db.CShareAlbums;

public class ShareAlbum {
	public static final String[] ALL_COLUMNS = new String[] {
		CShareAlbums._ID,
		CShareAlbums.OPERATION_MODE,
		CShareAlbums.ALBUM_NAME,
		CShareAlbums.MESSAGE,
		CShareAlbums.OWNER_FLG,
		CShareAlbums.NICKNAME,
		CShareAlbums.MAIL_ADDRESS,
		CShareAlbums.INSERT_DATE_TIME,
		CShareAlbums.TRANSACTION_ID,
		CShareAlbums.ALBUM_ID,
		CShareAlbums.ALBUM_TOKEN,
		CShareAlbums.PROCESS_SEQUENCE,
		CShareAlbums.COMPLETE_FLAG,
		CShareAlbums.CANCEL_FLAG
	};
	
	public long id;
	public String operationMode;
	public String albumName;
	public String message;
	public boolean ownerFlg;
	public String nickname;
	public String mailAddress;
	public long insertDateTime;
	public Long transactionId;
	public Long albumId;
	public String albumToken;
	public int processSequence;
	public int completeFlag;
	public boolean cancelFlag;
	
	public static ShareAlbum toValue(Cursor cursor) {
		ShareAlbum value = new ShareAlbum();
		int index = 0;
		value.id = cursor.getLong(index++);
		value.operationMode = cursor.getString(index++);
		value.albumName = cursor.getString(index++);
		value.message = cursor.isNull(index) ? null : cursor.getString(index);
		index++;
		// owner_flg and cancel_flag are stored as integers, and any nonzero value reads as true.
		value.ownerFlg = cursor.getInt(index++) == 0 ? false : true;
		value.nickname = cursor.getString(index++);
		value.mailAddress = cursor.isNull(index) ? null : cursor.getString(index);
		index++;
		// Read with getLong, so a stored value beyond the int range is kept whole.
		value.insertDateTime = cursor.getLong(index++);
		// The Long fields are boxed only when the column has a value, so a null transaction id or
		// album id stays null.
		value.transactionId = cursor.isNull(index) ? null : Long.valueOf(cursor.getLong(index));
		index++;
		value.albumId = cursor.isNull(index) ? null : Long.valueOf(cursor.getLong(index));
		index++;
		value.albumToken = cursor.isNull(index) ? null : cursor.getString(index);
		index++;
		value.processSequence = cursor.getInt(index++);
		value.completeFlag = cursor.getInt(index++);
		value.cancelFlag = cursor.getInt(index++) == 0 ? false : true;
		return value;
	}
}
