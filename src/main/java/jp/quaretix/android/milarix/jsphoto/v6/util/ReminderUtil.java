/*
 * Builds reminder texts from string resources and compares category priorities, where a smaller
 * number ranks higher. Each text method formats one resource with its arguments and keeps no
 * state.
 */
package jp.quaretix.android.milarix.jsphoto.v6.util;

import android.content.Context;
import android.text.format.Time;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.helper.CategoryHelper;

public class ReminderUtil {
	/**
	 * 新しいカテゴリーの優先度が古いカテゴリーより高いかを判別します。
	 * 値が小さいほど優先度が高くなります。
	 * @param newCategory
	 * @param oldCategory
	 * @return newCategoryの優先度が高ければtrue
	 */
	public static boolean hasCategoryPriority(final int newCategory, final int oldCategory){
		boolean result;
		// Strictly smaller wins, so equal categories give false: (2, 5) is true, (5, 5) is false.
		if(newCategory < oldCategory){
			result = true;
		}else{
			result = false;
		}
		return result;
	}
	
	/**
	 * 日付リマインダのテキストを生成して取得します。
	 * @param context
	 * @param albumTitle
	 * @param dateBase
	 * @return
	 */
	public static String getDateReminderStr(final Context context, final String albumTitle,
			final long dateBase){
		// One Time object is reused: it reads the current year first, then is reset to dateBase in
		// milliseconds to read that year.
		final Time now = new Time();
		now.setToNow();
		final int nowYear = now.year;
		now.set(dateBase);
		final int pastYear = now.year;
		// Only calendar years are subtracted, so a date in any month of the previous year counts
		// as 1, however few days have passed.
		return String.format(context.getString(R.string.reminder_string_date),
				nowYear - pastYear, albumTitle);
	}
	
	/**
	 * キーワードリマインダのテキストを生成して取得します。
	 * @param context
	 * @param albumCategory
	 * @return
	 */
	public static String getKeywordReminderStr(final Context context, final int albumCategory){
		final CharSequence category = CategoryHelper.getName(context, albumCategory);
		return String.format(context.getString(R.string.reminder_string_keyword), category);
	}
	
	/**
	 * 画像認識リマインダのテキストを生成して取得します。
	 * @param context
	 * @param albumName
	 * @return
	 */
	public static String getImageRecognitionReminderStr(final Context context, final String albumName){
		return context.getString(R.string.reminder_string_imagerecognition, albumName);
	}
	
	/**
	 * 場所リマインダのテキストを生成して取得します。
	 * @param context
	 * @param placeName
	 * @return
	 */
	public static String getPlaceReminderStr(final Context context, final String placeName){
		String result;
		// The text "null" is treated like a missing name, as are null and empty; then the no-place
		// resource is used without formatting.
		if(placeName != null && (!placeName.isEmpty()) &&
				(!placeName.equals("null")) && (!placeName.equals(""))){
			result = String.format(context.getString(R.string.reminder_string_place), placeName);
		}else{
			result = context.getString(R.string.reminder_string_place_null);
		}
		return result;
	}
}
