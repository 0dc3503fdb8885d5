/*
 * Maps one download_medias row to a plain object. toValue reads columns by position, so the cursor
 * must be built from ALL_COLUMNS or the same order. No column is null-checked, so each string
 * field takes whatever getString returns for its column.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare.model.local;

import android.database.Cursor;

import jp.co.milarix.jssharelib.v6.net.jsshare.db.CDownloadMedias;

public class DownloadMedia {
	
	public static final String[] ALL_COLUMNS = new String[] {
		CDownloadMedias._ID,
		CDownloadMedias.DOWNLOAD_ALBUM_ID,
		CDownloadMedias.SERVICE_TYPE,
		CDownloadMedias.SERVICE_ACCOUNT,
		CDownloadMedias.MEDIA_ID,
		CDownloadMedias.MEDIA_URI,
		CDownloadMedias.THUMBNAIL_DATA,
		CDownloadMedias.FILE_NAME,
		CDownloadMedias.CONTENT_TYPE,
		CDownloadMedias.ALBUM_ID,
		CDownloadMedias.COMPLETE_FLAG
	};
	
	public long id;
	public long downloadAlbumId;
	public String serviceType;
	public String serviceAccount;
	public String mediaId;
	public String mediaUri;
	public String thumbnailData;
	public String fileName;
	public String contentType;
	public long albumId;
	public int completeFlag;
	
    /**
     * Reads the row the cursor currently points at and does not move the cursor.
     */
    public static DownloadMedia toValue(Cursor cursor) {
    	DownloadMedia value = new DownloadMedia();
		int index = 0;
		value.id = cursor.getLong(index++);
		value.downloadAlbumId = cursor.getLong(index++);
		value.serviceType = cursor.getString(index++);
		value.serviceAccount = cursor.getString(index++);
		value.mediaId = cursor.getString(index++);
		value.mediaUri = cursor.getString(index++);
		value.thumbnailData = cursor.getString(index++);
		value.fileName = cursor.getString(index++);
		value.contentType = cursor.getString(index++);
		// Both id columns land in primitive longs, so neither field can be null.
		value.albumId = cursor.getLong(index++);
		value.completeFlag = cursor.getInt(index++);
		return value;
	}
}
