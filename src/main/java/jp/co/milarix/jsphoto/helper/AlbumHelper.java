/*
 * Chooses the display name of an album from its priority code. "All" and favorites get fixed
 * localized strings, unedited albums without a name get their date_base formatted as a date, and
 * user and online-service albums keep their stored name. Any other priority gets an "unknown"
 * string. The Cursor and AlbumInfo overloads only gather name, priority and date_base and delegate
 * to the three-argument version.
 */
package jp.co.milarix.jsphoto.helper;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Calendar;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.entity.AlbumInfo;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

/**
 * アルバムのポリシーデータを扱うヘルパ。
 * 
 */
public class AlbumHelper {

	/** 
	 * アルバム名を取得する。
	 * priority別に着せかえを行う。
	 */
	public static String getName(Context context, Cursor cursor) {
		// The cursor must sit on a row that has priority, date_base and name columns;
		// getColumnIndex yields -1 for a missing column.
		int priority = cursor.getInt(cursor.getColumnIndex("priority"));
		long dateBase = cursor.getLong(cursor.getColumnIndex("date_base"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		return getName(context, name, priority, dateBase);
	}
	
	/** 
	 * アルバム名を取得する。
	 * priority別に着せかえを行う。
	 */
	public static String getName(Context context, AlbumInfo info) {
		return getName(context, info.name, info.priority, info.dateBase);
	}
	
	/** 
	 * アルバム名を取得する。
	 * priority別に着せかえを行う。
	 */
	public static String getName(Context context, String name, int priority, long dateBase) {
		String albumName = name;
		switch (priority) {
		// すべて
		case DBParams.PRIORITY_CATEGORY_ALL:
		case DBParams.PRIORITY_ALL:
			albumName = context.getString(R.string.album_all);
			break;
		// お気に入り
		case DBParams.PRIORITY_FAVORITE:
			albumName = context.getString(R.string.album_favorite);
			break;
		// 名前が無ければ日付から生成
		case DBParams.PRIORITY_UNEDIT:
			// An unedited album that already has a non-empty name keeps it.
			if( TextUtils.isEmpty(name) ){
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(dateBase);
				// Month and day are not zero-padded, and the date is taken in the device's default
				// time zone.
				albumName = DateFormat.format("yyyy.M.d", calendar).toString();
			}
			break;
		// 名前をそのまま使う
		case DBParams.PRIORITY_USER:
		case DBParams.PRIORITY_PICASA:
		case DBParams.PRIORITY_PICASA_INSTANTUPLOAD:
		case DBParams.PRIORITY_FACEBOOK:
			break;
		default:
			albumName = context.getString(R.string.album_unknown);
			break;
		}
		return albumName;
	}
}
