/*
 * Holds one album for list display, either filled from a joined cursor row by valueOf or built by
 * createDividerInfo as a divider row that only carries a date. The priority value decides the
 * album's kind: system, user, Picasa or Facebook. Stored integers and nullable columns are kept in
 * private fields and turned into flags by the is/has methods. getFile turns the stored thumbnail
 * path into a URI string.
 */
package jp.co.milarix.jsphoto.entity;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import jp.co.milarix.jsphoto.helper.AlbumHelper;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

/**
 * アルバム情報を格納します．
 *
 */
public class AlbumInfo  {
	
	/**
	 * アルバムIDとして利用できない値
	 */
	public static final long INVALID_ALBUMID = -1;
	/**
	 * IDをもちます．
	 */
	public long id;
	/**
	 * 名前をもちます．
	 */
	public String name;
	/**
	 * 画像数をもちます．
	 */
	public int count;
	/**
	 * カテゴリをもちます．
	 */
	public int category;
	/**
	 * サムネイルのURIをもちます．
	 */
	public String thumbnailUri;
	/**
	 * 優先度を持ちます
	 */
	public int priority;
	/**
	 * このアルバムがほかのユーザと共有されているか
	 */
	public boolean isShare;
	/**
	 * Share情報のId
	 */
	public long shareId;

	/**
	 * Raw value of the "readed" column; isReaded counts only exactly 1 as read.
	 */
	private int readed;

	/**
	 * Raw value of the "has_share_directory" column; any positive number counts as having the
	 * permission.
	 */
	private int hasShareDirectory;
	/**
	 * アルバムの日付（基準日）を表します。
	 */
	public long dateBase;
	/**
	 * 登録日を表します。
	 */
	public long dateAdded;
	/**
	 * アルバムの有効期限を表します。無期限の場合はnullが設定されます。
	 */
	public Long dateExpired;
	/**
	 * 最新のヒストリID
	 */
	private Long latestHistoryId;
	/**
	 * アルバムのセクションID
	 */
	public int section;
	
	/**
	 * 履歴のユーザ名
	 */
	public String historyUserName;
	/**
	 * 履歴のユーザのアイコン
	 */
	public int historyUserIcon;
	/**
	 * 履歴のユーザのアイコンURI
	 */
	public String historyUserUri;
	/**
	 * 履歴の新規追加数
	 */
	public int historyInsertCount;
	/**
	 * 履歴の削除数
	 */
	public int historyDeleteCount;
	
	/**
	 * Set only by createDividerInfo; albums built by valueOf keep false.
	 */
	private boolean divider;

	/**
	 * システムデータか
	 * 
	 * @return システムデータの場合true
	 */
	public boolean isSystemData(){
		return priority == DBParams.PRIORITY_ALL
		|| priority == DBParams.PRIORITY_CATEGORY_ALL
		|| priority == DBParams.PRIORITY_FAVORITE;
	}
	/**
	 * ユーザデータか
	 * 
	 * @return ユーザデータの場合true
	 */
	public boolean isUserData(){
		return priority == DBParams.PRIORITY_UNEDIT
				|| priority == DBParams.PRIORITY_USER
				|| priority == DBParams.PRIORITY_PICASA
				|| priority == DBParams.PRIORITY_PICASA_INSTANTUPLOAD
				|| priority == DBParams.PRIORITY_FACEBOOK;
	}
	/**
	 * パーティションの行か
	 * 
	 * @return パーティションの行の場合true
	 */
	public boolean isDivider() {
		return divider;
	}
	
	public String getFile() {
		if(TextUtils.isEmpty(thumbnailUri)){
			return "";
		}
		if(thumbnailUri.indexOf("http://") > -1
				|| thumbnailUri.indexOf("https://") > -1){
			return thumbnailUri;
		}else{
			return "file://"+thumbnailUri;
		}
	}
	
	public String getName(Context context) {
		return AlbumHelper.getName(context, this);
	}
	
	/**
	 * 既読済みか
	 * @return 既読の場合true
	 */
	public boolean isReaded(){
		return readed == 1;
	}
	/**
	 * ShareDirectory権限をもつか
	 */
	public boolean hasShareDirectory(){
		return hasShareDirectory > 0;
	}
	
	/**
	 * 新しい履歴があるか
	 * @return 新しい履歴がある場合true
	 */
	public boolean hasNewHistory(){
		return latestHistoryId != null;
	}
	
	/**
	 * Cursorから値をセットして新たなAlbumInfoを生成します．
	 * 
	 * @return AlbumInfoクラスのインスタンス
	 */
	public static final AlbumInfo valueOf(android.database.Cursor c) {
		AlbumInfo info = new AlbumInfo();
		// Every column read here must be in the cursor; getColumnIndex gives -1 for a missing
		// name, and the getter then fails.
		info.thumbnailUri = c.getString(c.getColumnIndex("data"));
		info.id = c.getLong(c.getColumnIndex("_id"));
		info.name = c.getString(c.getColumnIndex("name"));
		info.count = c.getInt(c.getColumnIndex("_count"));
		info.category = c.getInt(c.getColumnIndex("category"));
		info.priority = c.getInt(c.getColumnIndex("priority"));
		info.readed = c.getInt(c.getColumnIndex("readed"));
		// A priority of -1 makes the album count as unread whatever the stored value is.
		if(info.priority == -1){
			info.readed = 0;
		}
		info.hasShareDirectory = c.getInt(c.getColumnIndex("has_share_directory"));

		info.dateBase = c.getLong(c.getColumnIndex("date_base"));
		// Only one date is filled: dateAdded when there is no expiry, otherwise dateExpired, which
		// leaves dateAdded at 0. When there is no expiry, dateExpired stays null.
		if(c.isNull(c.getColumnIndex("date_expired"))){
			info.dateAdded = c.getLong(c.getColumnIndex("date_added"));
		} else {
			info.dateExpired = c.getLong(c.getColumnIndex("date_expired"));
		}
		
		// A NULL is_share counts as not shared, and any non-zero value counts as shared.
		info.isShare = !c.isNull(c.getColumnIndex("is_share")) && c.getInt(c.getColumnIndex("is_share")) != 0;
		// The history fields are filled only when history_id is present; otherwise they keep their
		// defaults and hasNewHistory returns false.
		if(!c.isNull(c.getColumnIndex("history_id"))){
			info.latestHistoryId = c.getLong(c.getColumnIndex("history_id"));
			info.historyUserName = c.getString(c.getColumnIndex("username"));
			info.historyUserIcon = c.getInt(c.getColumnIndex("icon"));
			info.historyUserUri = c.getString(c.getColumnIndex("icon_uri"));
			info.historyInsertCount = c.getInt(c.getColumnIndex("insert_count"));
			info.historyDeleteCount = c.getInt(c.getColumnIndex("delete_count"));
		}
		info.shareId = c.getLong(c.getColumnIndex("share_id"));
		return info;
	}
	

	/**
	 * パーティション用のAlbumInfoを生成します．
	 * 
	 * @return AlbumInfoクラスのインスタンス
	 */
	public static final AlbumInfo createDividerInfo(long baseDate) {
		AlbumInfo info = new AlbumInfo();
		// An id of INVALID_ALBUMID (-1) marks the divider as no real album; dateBase is its only
		// data.
		info.id = AlbumInfo.INVALID_ALBUMID;
		info.divider = true;
		info.dateBase = baseDate;
		return info;
	}

	/**
	 * PicasaAlbumか
	 */
	public boolean isPicasaAlbum() {
		return this.priority == DBParams.PRIORITY_PICASA || this.priority == DBParams.PRIORITY_PICASA_INSTANTUPLOAD;
	}
	
	/**
	 * FBAlbumか
	 */
	public boolean isFacebookAlbum() {
		return this.priority == DBParams.PRIORITY_FACEBOOK;
	}
}
