/*
 * Mutable album record whose public fields are filled in directly by callers; toContentValues
 * copies a subset of those fields into ContentValues for database writes.
 */
package jp.quaretix.android.milarix.jsphoto.v6.entity;

import android.content.ContentValues;
import android.text.TextUtils;

import jp.quaretix.android.milarix.jsphoto.v6.logic.calendar.CalendarLogic;

/**
 * アルバムエンティティ. 
 */
public class Album {
	/** ID. */
	public Long id;
	/** アルバム名. */
	public String name;
	/** 優先度. */
	public Integer priority = -1;
	/** カテゴリ. */
	public Integer category;
	/** データ. */
	public String data;
	/** 日付ベース. */
	public Long dateBase;
	/** 日付ベース終了. */
	public long dateBaseEnd;
	/** 追加日付. */
	public long dateAdded;
	/** 地名. */
	public String place;
	/** 共有ID. */
	public Long shareId;

	/** カレンダー情報. */
	public CalendarLogic.CalendarInfo eventInfo;

	/**
	 * ContentValuesへ.
	 * @return ContentValues
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		// Only name, priority, category and date_base are ever written; a null or empty name is
		// left out rather than stored as empty.
		if (!TextUtils.isEmpty(name)) {
			values.put("name", name);
		}
		// priority starts at -1, so it is written unless a caller sets it to null.
		if (priority != null) {
			values.put("priority", priority);
		}
		if (category != null) {
			values.put("category", category);
		}
		if (dateBase != null) {
			values.put("date_base", dateBase);
		}
		return values;
	}

}
