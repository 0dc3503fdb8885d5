/*
 * Album entry that merges incoming values into a local copy and records, in a status flag, what
 * database work its row needs. merge, setStatus and removeCloudId set that flag; the isNecessary*
 * methods read it together with the row id and photo count; toContentValues builds the row to
 * write. So merge has to run before the checks for them to reflect the incoming entry.
 */
package jp.quaretix.android.milarix.jsphoto.v6.entity;

import android.content.ContentValues;

import java.util.ArrayList;

import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

/**
 * アルバムエントリ.
 *
 */
public class FacebookAlbumEntry{

	private static final String CLOUDID_SEPARATOR = "__";
	private static final String CLOUDID_COUNT_SEPARATOR = "=";

	public static final int STATUS_UNDEFINED = 0;
	public static final int STATUS_EDITED = 1;
	public static final int STATUS_MOVED = 2;
	public static final int STATUS_DELETED = 3;

	private int status = STATUS_UNDEFINED;
	
	/**
	 * Starts empty and is returned by getFiles as the same mutable list, so callers add to it in
	 * place; no other method here reads it.
	 */
	private final ArrayList<FacebookMediaEntry> mFiles = new ArrayList<FacebookMediaEntry>();
	
	private Long mRowId;
	private Integer mPriority;
	private Integer mCategory;
	private String mTitle;
	private Long mAdded;
	private Long mDateBase;
	private int mPhotoCount;
	private String mCloudId;
	private Long mUpdated;

	/**
	 * コンストラクタ.
	 */
	public FacebookAlbumEntry() {
		
	}

	/**
	 * An entry built with a row id counts as already stored, so isNecessaryCreate returns false
	 * for it.
	 */
	public FacebookAlbumEntry(long rowId) {
		mRowId = rowId;
	}

	public Long getRowId() {
		return mRowId;
	}

	public void setPriority(Integer priority) {
		mPriority = priority;
	}
	
	public Integer getPriority() {
		return mPriority;
	}

	public void setCategory(Integer category) {
		mCategory = category;
	}
	
	public Integer getCategory() {
		return mCategory;
	}

	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getTitle() {
		return mTitle;
	}

	public void setDateBase(Long datebase) {
		mDateBase = datebase;
	}
	
	public Long getDateBase() {
		return mDateBase;
	}

	public void setCloudId(String cloudid) {
		mCloudId = cloudid;
	}
	
	public String getCloudId() {
		return mCloudId;
	}

	public void setDateAdded(Long added) {
		mAdded = added;
	}
	
	public Long getDateAdded() {
		return mAdded;
	}

	public void setDateUpdated(Long updated) {
		mUpdated = updated;
	}
	
	public Long getDateUpdated() {
		return mUpdated;
	}

	public void setPhotoCount(int count) {
		mPhotoCount = count;
	}
	
	public int getPhotoCount() {
		return mPhotoCount;
	}
	
	private String data;

	public String getData() {
		return (data != null ? data : null);
	}

	public void setData(String data) {
		this.data = data;
	}

	private boolean isStatus(int flag) {
		return status == flag;
	}

	public void setStatus(int flag) {
		status = flag;
	}

	/**
	 * Creation depends only on the row id being missing, whatever the status is.
	 */
	public boolean isNecessaryCreate() {
		return getRowId() == null;
	}

	public boolean isNecessaryUpdate() {
		return getRowId() != null && isStatus(FacebookAlbumEntry.STATUS_EDITED);
	}

	/**
	 * Deletion also needs a photo count of 0, so a deleted entry that still reports photos is
	 * kept.
	 */
	public boolean isNecessaryDelete() {
		return getMixingNumPhotos() == 0 && isStatus(FacebookAlbumEntry.STATUS_DELETED);
	}

	public boolean isNecessaryMoved() {
		return isStatus(FacebookAlbumEntry.STATUS_MOVED);
	}

	/**
	 * CloudIDを持つアルバムを更新対象にする.
	 * @param cloudId CloudID
	 * @return CloudIDを持つ場合はtrue
	 */
	public boolean removeCloudId(String cloudId) {
		// The result depends only on this entry's own cloud id: when one is set, the entry is
		// marked edited and true is returned; otherwise nothing changes and false is returned.
		String c = getCloudId();
		boolean hit = true;
		if (c != null) {
			setCloudId(c);
			setStatus(FacebookAlbumEntry.STATUS_EDITED);
			hit = true;
		} else {
			hit = false;
		}
		return hit;
	}

	/**
	 * CloudIDを付加したアルバムか？.
	 * @return 画像サーバとの連携処理で付加されたアルバムならtrue
	 */
	public boolean isMixingAlbum() {
		String c = getCloudId();
		return c != null;
	}

	/**
	 * 当該アルバムに含まれるファイルリスト.
	 * @return ファイルリスト
	 */
	public ArrayList<FacebookMediaEntry> getFiles() {
		return mFiles;
	}

	/**
	 * 写真の枚数を取得する.
	 * @return 枚数
	 */
	public int getMixingNumPhotos() {
		return getPhotoCount();
	}

	/**
	 * マージする.
	 * @param entry エントリ
	 * @return 更新が必要ならtrue
	 */
	public boolean merge(FacebookAlbumEntry entry) {
		// A STATUS_EDITED from an earlier merge survives this reset and is still reported; any
		// other status, such as deleted or moved, is cleared here.
		if (status != FacebookAlbumEntry.STATUS_EDITED)
			setStatus(FacebookAlbumEntry.STATUS_UNDEFINED);

		String newTitle = entry.getTitle();
		String oldTitle = getTitle();
		// Both titles must be non-null and differ, so a null incoming title never clears the local
		// one.
		if (newTitle != null && oldTitle != null) {
			if (!newTitle.equals(oldTitle)) {
				// Titles are only taken over when category is below 20000; an unset category
				// counts as the default 10000.
				if (mCategory == null || mCategory.intValue() < 20000) {
					setTitle(newTitle);
					setStatus(FacebookAlbumEntry.STATUS_EDITED);
				}
			}
		}

		int newPhotocnt = entry.getPhotoCount();
		// Counts are compared only when the local count is non-zero and differs. Example: local 5
		// and incoming 8 gives 8; local 5 and incoming 3 stays 5; a local 0 is never changed here.
		// Both changed cases mark the entry edited.
		if (newPhotocnt != getPhotoCount() && getPhotoCount() != 0) {
			if (newPhotocnt > getPhotoCount()) {
				setPhotoCount(newPhotocnt);
				setStatus(FacebookAlbumEntry.STATUS_EDITED);
			} else {
				setPhotoCount(getPhotoCount());
				setStatus(FacebookAlbumEntry.STATUS_EDITED);
			}
		}

		// An incoming update date replaces a missing or older local one.
		Long newUpdated = entry.getDateUpdated();
		Long oldUpdated = getDateUpdated();
		// The data is replaced together with the date, even by null. Example: local 100 and
		// incoming 150 with null data clears data; an incoming date of 100 or less changes
		// nothing.
		if (newUpdated != null && (oldUpdated == null || newUpdated > oldUpdated)) {
			setData(entry.getData());
			setDateUpdated(entry.getDateUpdated());
			setStatus(FacebookAlbumEntry.STATUS_EDITED);
		}

		// Also true when the entry was already edited before this call, even if nothing changed in
		// this call.
		return (status == FacebookAlbumEntry.STATUS_EDITED);
	}

	public ContentValues toContentValues() {
		// _id is written only once a row id is known; priority and category fall back to DBParams
		// defaults; dates are written only when positive; _count and cloud_id are always written,
		// with cloud_id as NULL when it is unset.
		ContentValues values = new ContentValues();
		if (mRowId != null) {
			values.put("_id", mRowId);
		}
		String name = getTitle();
		if (name != null) {
			values.put("name", name);
		}
		if (mPriority != null) {
			values.put("priority", mPriority);
		} else {
			values.put("priority", DBParams.PRIORITY_FACEBOOK);
		}
		if (mCategory != null) {
			values.put("category", mCategory);
		} else {
			values.put("category", DBParams.CATEGORY_OTHER_UNEDIT);
		}
		Long datebase = getDateBase();
		if (datebase != null && datebase > 0) {
			values.put("date_base", datebase);
		}
		String data = getData();
		if (data != null) {
			values.put("data", data);
		}
		Long dateadded = getDateAdded();
		if (dateadded != null && dateadded > 0) {
			values.put("date_added", dateadded);
		}
		values.put("_count", getPhotoCount());
		values.put("cloud_id", getCloudId());
		Long dateupdated = getDateUpdated();
		if (dateupdated != null && dateupdated > 0) {
			values.put("date_updated", dateupdated);
		}
		return values;
	}


}
