/*
 * Extends the album entry model with local database state and a packed cloud id, so one local
 * album can stand for several remote albums. The gphotoId string has the form id=count joined by
 * __, e.g. a=3__b=5. putGphotoId, removeGphotoId and addNumphotosAt rewrite that string, and
 * getMixingNumPhotos adds up its counts to get the album's total. merge folds a freshly fetched
 * entry into a stored one and sets status. The isNecessary* methods read that status to choose
 * between create, update, delete or move, and toContentValues then builds the row.
 */
package jp.quaretix.android.milarix.jsphoto.v6.entity;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Pair;

import com.google.common.base.Joiner;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.TextConstruct;
import com.google.gdata.data.media.mediarss.MediaContent;
import com.google.gdata.data.photos.GphotoEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.quaretix.android.google.photo.model.AlbumEntryCompat;
import jp.quaretix.android.milarix.jsphoto.v6.client.PicasaClient;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public class PicasaAlbumEntry extends AlbumEntryCompat {

	/**
	 * Null until the album has a local row. isNecessaryCreate treats null as needing an insert,
	 * and toContentValues writes _id only when this is set.
	 */
	private Long mRowId; 

	private String data;
	private Integer mPriority;
	private Integer mCategory;

	//差分取得用
	private DateTime mDateUpdated = new DateTime(0, 0);
	/**
	 * Holds the sync decision. merge resets it to STATUS_UNDEFINED unless it is already
	 * STATUS_EDITED, so an edit mark survives later merges.
	 */
	private int status = STATUS_UNDEFINED;
	public static final int STATUS_UNDEFINED = 0;
	public static final int STATUS_EDITED = 1;
	public static final int STATUS_MOVED = 2;
	public static final int STATUS_DELETED = 3;


	public PicasaAlbumEntry(long rowId) {
		mRowId = rowId;
	}

	public PicasaAlbumEntry() {

	}

	/**
	 * Rewrites the inherited plain id into packed form with the entry's photo count, e.g. id abc
	 * with 12 photos becomes abc=12. The id is cleared first so that appendGphotoId starts a fresh
	 * list instead of appending to the raw id.
	 */
	public PicasaAlbumEntry(GphotoEntry<?> entry) {
		super(entry);
		String gphotoId = getGphotoId();
		int numPhotos = super.getNumphotos();
		setGphotoId("");
		appendGphotoId(gphotoId, numPhotos);
	}

	public Long getRowId() {
		return mRowId;
	}

	public void setPriority(Integer priority) {
		this.mPriority = priority;
	}

	public void setCategory(Integer category) {
		this.mCategory = category;
	}

	public String getAlbumName() {
		return getTitle() != null? getTitle().getPlainText(): null;
	}

	public void setAlbumName(String albumName) {
		setTitle(TextConstruct.plainText(albumName));
	}

	/**
	 * Prefers an explicitly set value, then the first media content URL, then null.
	 */
	public String getData() {
		return data != null? data: 
			(getMediaContents() != null && !getMediaContents().isEmpty()?
				getMediaContents().get(0).getUrl():
				null);
	}

	public void setData(String data) {
		this.data = data;
	}

	public boolean isInstantUploadAlbum() {
		String albumType = getAlbumType();
		return albumType != null && albumType.equals(PicasaAlbumEntry.INSTANTUPLOAD);
	}

	public static final String INSTANTUPLOAD = "InstantUpload";

	/*
	 **********************************************
	 * 差分取得用
	 **********************************************
	 */
	private boolean isStatus(int targetStatus) {
		return status == targetStatus;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isNecessaryCreate() {
		return getRowId() == null;
	}

	public boolean isNecessaryUpdate() {
		return getRowId() != null && isStatus(STATUS_EDITED);
	}

	public boolean isNecessaryDelete() {
		// True when the counts across all packed ids add up to 0, or when the entry is marked
		// deleted, whether or not it has a row id.
		return getMixingNumPhotos() == 0 || isStatus(STATUS_DELETED);
	}

	public boolean isNecessaryMoved() {
		return isStatus(STATUS_MOVED);
	}

	/**
	 * gphotoId=枚数 の形式の場合は gphotoId の部分を返す
	 * @param gphotoId
	 * @return
	 */
	public static String getRawGphotoId(String gphotoId) {
		// A packed value such as a=3 returns a, and a bare id comes back unchanged. Only the part
		// before the first = is kept.
		String[] strArray = gphotoId.split(CLOUDID_COUNT_SEPARATOR);
		if (strArray.length != 1) {
			return strArray[0];
		}
		return gphotoId;
	}

	private static final String CLOUDID_COUNT_SEPARATOR = "=";

	public void appendGphotoId(String gphotoId, int numphotos) {
		String originGgphotoId = getGphotoId();
		// Example: a stored a=3 plus b with 5 gives a=3__b=5, and a null or empty stored value
		// gives b=5. No duplicate check is made here; putGphotoId does that.
		String append = gphotoId + CLOUDID_COUNT_SEPARATOR + numphotos;  //gphotoId=枚数
		if (!TextUtils.isEmpty(originGgphotoId)) {
			append = originGgphotoId + CLOUDID_SEPARATOR + append;
		}
		setGphotoId(append);
	}

	private static final String CLOUDID_SEPARATOR = "__";
	/**
	 * 存在している場合、そのIDに対応したnumberphotosとの値と比較して等しい場合にfalseを、異なる場合はgphotoIdとnumberphotosを上書きさせる
	 * 登録するIDがない場合は__をつけて追加する
	 * @param gphotoId
	 * @param numphotos
	 * @return 状態が変わってgphotoIdに変更があった場合にtrue
	 */
	public boolean putGphotoId(String gphotoId, int numphotos) {
		// Only the raw id is compared, so a packed argument such as b=5 matches the stored entry
		// b.
		gphotoId = getRawGphotoId(gphotoId);
		String originGphotoId = getGphotoId();
		if (originGphotoId != null) {
			//アルバムGphotoIdのリスト
			String[] gphotoIdOriginArray = originGphotoId.split(CLOUDID_SEPARATOR);
			for (int i = 0, length = gphotoIdOriginArray.length; i < length; i++) {
				String str = gphotoIdOriginArray[i];
				String[] strSplit = str.split(CLOUDID_COUNT_SEPARATOR);
				String id = strSplit[0];
				// Every stored entry must carry a numeric count after the =.
				int count = Integer.valueOf(strSplit[1]);
				//アルバムのgphotoIdと引数(gphotoId)が一致する場合
				if (id.equals(gphotoId)) {
					// Example: with a=3__b=5 stored, calling with b and 7 rewrites the value to
					// a=3__b=7 and returns true; calling with b and 5 returns false and changes
					// nothing.
					if (numphotos == count) {
						//引数(gphotoId)のアルバムに対する枚数が等しい場合は何もしない
						return false;
					} else {
						//引数(gphotoId)のアルバムに対する枚数が異なる場合は、引数(gphotoId)と枚数(numphotos)を置き換え
						gphotoIdOriginArray[i] = gphotoId + CLOUDID_COUNT_SEPARATOR + numphotos;
						String originCloudId = Joiner.on(CLOUDID_SEPARATOR).join(gphotoIdOriginArray);
						setGphotoId(originCloudId);
						return true;
					}
				}
			}
		}
		//引数(gphotoId)のアルバムがない場合は末尾に追加
		appendGphotoId(gphotoId, numphotos);
		// Reached when no stored id matches or nothing is stored, so the id is appended and the
		// call counts as a change. Status is left to the caller here, unlike in removeGphotoId.
		return true;
	}

	/**
	 * 指定のgphotoIdを削除する
	 * @param gphotoId
	 * @return 存在してgphotoIdを削除した場合はtrueを返す
	 */
	public boolean removeGphotoId(String gphotoId) {
		gphotoId = getRawGphotoId(gphotoId);
		String originGgphotoId = getGphotoId();
		if (originGgphotoId != null) {
			String[] gphotoIdOriginArray = originGgphotoId.split(CLOUDID_SEPARATOR);
			//Arrays.asListではリストの変更が出来ない為ArrayListにする
			ArrayList<String> gphotoIdOriginList = new ArrayList<String>(Arrays.asList(gphotoIdOriginArray));
			for (int i = 0, length = gphotoIdOriginArray.length; i < length; i++) {
				String strSpray[] = gphotoIdOriginArray[i].split(CLOUDID_COUNT_SEPARATOR);

				String id = strSpray[0];
				if (id.equals(gphotoId)) {
					// The list was copied from the same array, so index i still points at the
					// match. Only the first match is removed, and the entry is marked edited.
					gphotoIdOriginList.remove(i);
					originGgphotoId = Joiner.on(CLOUDID_SEPARATOR).join(gphotoIdOriginList);
					setGphotoId(originGgphotoId);
					setStatus(STATUS_EDITED);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns only the raw ids from a packed string, e.g. a=3__b=5 gives [a, b]. Null or empty
	 * input gives null, not an empty array.
	 */
	public static String[] getGphotoIds(String cloudIds) {
		String[] ids;
		if (TextUtils.isEmpty(cloudIds)) {
			ids = null;
		} else {
			ids = cloudIds.split(CLOUDID_SEPARATOR);
			for (int i = 0, length = ids.length; i < length; i++) {
				ids[i] = ids[i].split(CLOUDID_COUNT_SEPARATOR)[0];
			}
		}
		return ids;
	}

	/**
	 * Parses the same way as getGphotoIds but keeps the counts, e.g. a=3__b=5 gives (a,3) and
	 * (b,5). Each entry needs a numeric count, or Integer.valueOf throws NumberFormatException.
	 */
	public static List<Pair<String, Integer>> getGphotoPair(String cloudIds) {
		List<Pair<String, Integer>> ret;
		if (TextUtils.isEmpty(cloudIds)) {
			ret = null;
		} else {
			ret = new ArrayList<Pair<String, Integer>>();
			String[] allPairs = cloudIds.split(CLOUDID_SEPARATOR);

			for (String pairString : allPairs) {
				String[] pairs = pairString.split(CLOUDID_COUNT_SEPARATOR);
				ret.add(new Pair<String, Integer>(pairs[0], Integer.valueOf(pairs[1])));
			}
		}

		return ret;
	}

	private static final String DATE_PATTERN = "^\\d{4}-\\d{2}-\\d{2}$";

	/**
	 * SimpleDateFormat.parse succeeds when the name begins with a parsable yyyy-MM-dd date and
	 * ignores any text after it, so this test is looser than the exact DATE_PATTERN match used in
	 * equals.
	 */
	public boolean isDateformatAlbum() {
		String albumName = getAlbumName();
		if (!TextUtils.isEmpty(albumName)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				sdf.parse(albumName);
				return true;
			} catch (ParseException e) {
			}
		}
		return false;
	}

	/**
	 * 混成アルバムの場合はtrue
	 * そうでない場合はfalse
	 * @return 混成の場合はtrue,そうでない場合はfalse
	 */
	public boolean isMixingAlbum() {
		// Mixed means more than one packed id, that is, at least one __ separator.
		String originGgphotoId = getGphotoId();
		if (originGgphotoId != null) {
			String[] gphotoIdOriginArray = originGgphotoId.split(CLOUDID_SEPARATOR);
			if (gphotoIdOriginArray.length > 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * getFiles returns this list itself, so changes made through the returned list change this
	 * entry.
	 */
	private final ArrayList<PicasaMediaEntry> mFiles = new ArrayList<PicasaMediaEntry>();

	public ArrayList<PicasaMediaEntry> getFiles() {
		return mFiles;
	}

	/**
	 * Adds numphotos to the count at the given position, e.g. index 1 with 2 turns a=3__b=5 into
	 * a=3__b=7. An index beyond the list leaves the value unchanged, and status is not touched.
	 */
	public void addNumphotosAt(int albumIndex, int numphotos) {
		String originGgphotoId = getGphotoId();
		if (originGgphotoId != null) {
			String[] gphotoIdOriginArray = originGgphotoId.split(CLOUDID_SEPARATOR);
			if (gphotoIdOriginArray.length > albumIndex) {
				String strSpray[] = gphotoIdOriginArray[albumIndex].split(CLOUDID_COUNT_SEPARATOR);

				String id = strSpray[0];
				int count = Integer.valueOf(strSpray[1]);
				gphotoIdOriginArray[albumIndex] = id + CLOUDID_COUNT_SEPARATOR + (count + numphotos);
				originGgphotoId = Joiner.on(CLOUDID_SEPARATOR).join(gphotoIdOriginArray);
				setGphotoId(originGgphotoId);
			}
		}
	}

	/**
	 * Adds up the counts of all packed ids, e.g. a=3__b=5 gives 8. gphotoId must be set before
	 * this is called.
	 */
	public int getMixingNumPhotos() {
		int numphotos = 0;
		String[] gphotoIdOriginArray = getGphotoId().split(CLOUDID_SEPARATOR);
		for (String str : gphotoIdOriginArray) {
			if (str.isEmpty()) {
				continue;
			}
			String[] strSplit = str.split(CLOUDID_COUNT_SEPARATOR);
			numphotos += Integer.valueOf(strSplit[1]);
		}
		return numphotos;
	}

	public void setDateUpdated(DateTime dateUpdated) {
		mDateUpdated = dateUpdated;
	}

	/**
	 * Starts as DateTime(0, 0); toContentValues writes date_updated only when this value is above
	 * 0.
	 */
	public DateTime getDateUpdated() {
		return mDateUpdated;
	}

	/**
	 * ターゲットのEntryでPrimaryを上書きする(status = STATUS_EDITEDの場合 編集されている状態なのでstatusはそのまま)
	 * @param target
	 * @return statusがSTATUS_EDITEDの場合はtrue
	 */
	public boolean merge(PicasaAlbumEntry target) {
		// The name, the packed id and the update time are each compared in turn, and any
		// difference marks the entry edited. The return value reflects the final status, including
		// an edit mark carried in from before the call.
		if (status != STATUS_EDITED) {
			setStatus(STATUS_UNDEFINED);
		}
		/*--------------- AlbumName -----------------*/
		//targetのAlbumNameが日付形式ではない場合
		if (!target.isDateformatAlbum()) {
			String targetName = target.getAlbumName();
			String primaryName = getAlbumName();
			// The name is copied only when both names exist and differ and mCategory is unset or
			// below 20000.
			if (targetName != null && primaryName != null
					&& !targetName.equals(primaryName)
					&& (mCategory == null || mCategory < 20000)) { //facebook以外の場合
				//targetのAlbumNameをprimaryに適用させる
				setAlbumName(targetName);
				setStatus(STATUS_EDITED);
			}
		}


		/*--------------- Photo_Count -----------------*/

		String targetGphotoId = target.getGphotoId();
		// putGphotoId reduces the target's packed string to its first raw id and pairs it with the
		// target's total count. For example, a target of x=4__y=2 updates or adds x=6 here.
		int numPhotos = target.getMixingNumPhotos();
		//primaryのgphotoIdを上書きする、この時gphotoIdに変更があった場合はstatus = STATUS_EDITED
		if(putGphotoId(targetGphotoId, numPhotos)) {
			setStatus(STATUS_EDITED);
		}

		/*--------------- Updated -----------------*/
		DateTime targetUpdated = target.getUpdated();
		// Only a strictly newer target time replaces data and the update time; equal times change
		// nothing.
		DateTime primaryUpdated = getUpdated();
		//targetのupdatedがprimaryより新しい場合
		if (targetUpdated.getValue() > primaryUpdated.getValue()) {
			//targetのdataを上書き
			setData(target.getData());
			//targetのupdatedをprimary上書き
			setUpdated(target.getUpdated());
			setStatus(STATUS_EDITED);
		}

		// statusが編集された場合はtagetの情報をprimaryEntryが持って置き換える
		if (status == STATUS_EDITED) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Moves the published time to midnight of the same local day in the default Calendar time
	 * zone, converting in and out through PicasaClient.
	 */
	public void shiftZeroTime() {
		DateTime published = getPublished();
		long publishedLong = PicasaClient.toLocalTime(published);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(publishedLong);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		published = PicasaClient.getPicasaDateTime(calendar.getTimeInMillis());
		setPublished(published);
	}

	/**
	 * DB保存用のContentValuesを返す
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		// Optional values are written only when present. priority falls back to 1000 and category
		// to 10000, and each date is written only when above 0, as a local time from
		// PicasaClient.toLocalTime.
		if (mRowId != null) {
			values.put("_id", mRowId);
		}
		String albumName = getAlbumName();
		if (albumName != null) {
			values.put("name", albumName);
		}

		if (mPriority != null) {
			values.put("priority", mPriority);
		} else {
			values.put("priority", DBParams.PRIORITY_PICASA);
		}
		if (mCategory != null) {
			values.put("category", mCategory);
		} else {
			values.put("category", DBParams.CATEGORY_OTHER_UNEDIT);
		}

		DateTime dateTime = getPublished();
		if (dateTime != null && dateTime.getValue() > 0) {
			long date = PicasaClient.toLocalTime(dateTime);
			values.put("date_base", date);
		}

		String data = getData();
		if (data != null) {
			values.put("data", data);
		}

		dateTime = getUpdated();
		if (dateTime != null && dateTime.getValue() > 0) {
			long date = PicasaClient.toLocalTime(dateTime);
			values.put("date_added", date);
		}

		// _count is the total across all packed ids, and cloud_id stores the packed string itself.
		values.put("_count", getMixingNumPhotos());
		values.put("cloud_id", getGphotoId());
		dateTime = getDateUpdated();
		if (dateTime != null && dateTime.getValue() > 0) {
			long date = PicasaClient.toLocalTime(dateTime);
			values.put("date_updated", date);
		}

		return values;
	}

	/**
	 * Published、が一意的な項目なので これが等しい場合にtrue
	 * ・PublishedとAlbumName
	 */
	@Override
	public int hashCode() {
		// Hashes only the published time. Entries that are equal must have equal published values,
		// so they share a hash.
		return Long.valueOf(getPublished().getValue()).hashCode();
	}

	@Override
	public boolean equals(Object o) {
		// Two albums can be equal only when the argument's name exactly matches yyyy-MM-dd, and
		// then both the published time and the name must match; every other pair is unequal.
		if (o instanceof PicasaAlbumEntry) {
			PicasaAlbumEntry entry = (PicasaAlbumEntry) o;
			if (entry.getAlbumName().matches(DATE_PATTERN)) {
				return getPublished().getValue() == entry.getPublished().getValue()
						&& getAlbumName().equals(entry.getAlbumName());
			}
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("published:").append(getPublished().toUiString());
		sb.append(", ").append("updated:").append(getUpdated().toUiString());
		sb.append(", ").append("gphotoId:").append(getGphotoId());
		sb.append(", ").append("name:").append(getAlbumName());
		sb.append(", ").append("numphotos:").append(getMixingNumPhotos());
		sb.append(", ").append("rowid:" + mRowId);
		sb.append("}");
		return sb.toString();
	}
}
