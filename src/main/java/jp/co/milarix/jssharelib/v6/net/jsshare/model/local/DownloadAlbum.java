/*
 * Maps one download_albums row to a plain object. ALL_COLUMNS is the projection to query with, and
 * toValue reads a cursor row by position in that same order. Changing the order on one side
 * without the other shifts every field read after the change.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare.model.local;

import android.database.Cursor;

import jp.co.milarix.jssharelib.v6.net.jsshare.db.CDownloadAlbums;

public class DownloadAlbum {
	public static final String[] ALL_COLUMNS = new String[] {
		CDownloadAlbums._ID,
		CDownloadAlbums.OPERATION_MODE,
		CDownloadAlbums.SERVICE_TYPE,
		CDownloadAlbums.SERVICE_ACCOUNT,
		CDownloadAlbums.ALBUM_ID,
		CDownloadAlbums.ALBUM_TOKEN,
		CDownloadAlbums.ALBUM_NAME,
		CDownloadAlbums.INSERT_DATE_TIME,
		CDownloadAlbums.LOCAL_DIRECTORY,
		CDownloadAlbums.PROCESS_SEQUENCE,
		CDownloadAlbums.COMPLETE_FLAG,
		CDownloadAlbums.CANCEL_FLAG
	};
	
	public long id;
	public String operationMode;
	public String serviceType;
	public String serviceAccount;
	public Long albumId;
	public String albumToken;
	public String albumName;
	public long insertDateTime;
	public String localDirectory;
	public int processSequence;
	public int completeFlag;
	public boolean cancelFlag;
	
	/**
	 * Reads the row the cursor currently points at; the caller must have positioned the cursor on
	 * a row first.
	 */
	public static DownloadAlbum toValue(Cursor cursor) {
		DownloadAlbum value = new DownloadAlbum();
		int index = 0;
		value.id = cursor.getLong(index++);
		value.operationMode = cursor.getString(index++);
		value.serviceType = cursor.getString(index++);
		value.serviceAccount = cursor.getString(index++);
		// albumId is boxed from a primitive read, so it is never null here, unlike in ShareAlbum.
		value.albumId = cursor.getLong(index++);
		value.albumToken = cursor.getString(index++);
		value.albumName = cursor.getString(index++);
		// Read with getLong, so a millisecond timestamp beyond the int range is kept whole.
		value.insertDateTime = cursor.getLong(index++);
		// local_directory is the only null-checked column here. The index is advanced on a
		// separate line because the check reads the same column twice.
		value.localDirectory = cursor.isNull(index) ? null : cursor.getString(index);
		index++;
		value.processSequence = cursor.getInt(index++);
		value.completeFlag = cursor.getInt(index++);
		// Any nonzero value, not just 1, reads as canceled.
		value.cancelFlag = cursor.getInt(index++) == 0 ? false : true;
		return value;
	}
}
