/*
 * Maps one share_medias row to a plain object by position, in ALL_COLUMNS order. Service account,
 * media URI and thumbnail data may be null and stay null, while the other columns are read
 * directly.
 */
package jp.co.milarix.jssharelib.v6.net.jsshare.model.local;

import android.database.Cursor;

import jp.co.milarix.jssharelib.v6.net.jsshare.db.CShareMedias;

public class ShareMedia {
	public static final String[] ALL_COLUMNS = new String[] {
		CShareMedias._ID,
		CShareMedias.SHARE_ALBUM_ID,
		CShareMedias.SERVICE_TYPE,
		CShareMedias.SERVICE_ACCOUNT,
		CShareMedias.MEDIA_ID,
		CShareMedias.MEDIA_URI,
		CShareMedias.THUMBNAIL_DATA,
		CShareMedias.COMPLETE_FLAG
	};
	
	public long id;
	public long shareAlbumId;
	public String serviceType;
	public String serviceAccount;
	public String mediaId;
	public String mediaUri;
	public String thumbnailData;
	public int completeFlag;
	
	public static ShareMedia toValue(Cursor cursor) {
		ShareMedia value = new ShareMedia();
		int index = 0;
		value.id = cursor.getLong(index++);
		value.shareAlbumId = cursor.getLong(index++);
		value.serviceType = cursor.getString(index++);
		// The index is advanced on its own line because the check reads the same column twice.
		value.serviceAccount = cursor.isNull(index) ? null : cursor.getString(index);
		index++;
		value.mediaId = cursor.getString(index++);
		value.mediaUri = cursor.isNull(index) ? null : cursor.getString(index);
		index++;
		value.thumbnailData = cursor.isNull(index) ? null : cursor.getString(index);
		index++;
		value.completeFlag = cursor.getInt(index++);
		return value;
	}
}
