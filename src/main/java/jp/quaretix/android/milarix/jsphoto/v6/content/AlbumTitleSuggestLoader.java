/*
 * Builds suggested album titles from two sources. The first is the tags image recognition found
 * for the album, turned into titles with the album's photo date range as context. The second is
 * calendar event names for each distinct day on which the album's photos were added.
 * loadInBackground runs the two queries in turn and closes each cursor after reading it. getAlbum
 * supplies the date range beforehand. Titles come before events, and duplicates are kept.
 */
package jp.quaretix.android.milarix.jsphoto.v6.content;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.co.milarix.jsphoto.imagerecognition.ScoreCalculator;
import jp.co.milarix.jsphoto.imagerecognition.TagTranslator;
import jp.co.milarix.jsphoto.imagerecognition.dto.ScoreDto;
import jp.co.milarix.jsphoto.imagerecognition.entity.ImageRecognitionInfo;
import jp.quaretix.android.core.content.v4.ObjectLoader;
import jp.quaretix.android.milarix.jsphoto.v6.entity.AlbumV7;
import jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;
import jp.quaretix.android.milarix.jsphoto.v6.logic.PhotoLogic;
import jp.quaretix.android.milarix.jsphoto.v6.logic.calendar.CalendarLogic;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

/**
 * アルバム名の候補を取得するローダです。
 */
public class AlbumTitleSuggestLoader extends ObjectLoader<String[]> implements
		DBParams {
	private long mAlbumId;

	/**
	 * インスタンスを生成します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param albumId
	 *            アルバムID
	 */
	public AlbumTitleSuggestLoader(Context context, long albumId) {
		super(context);
		mAlbumId = albumId;
	}

	@Override
	public String[] loadInBackground() {
		Context context = getContext();

		//
		// 候補となるテキストをリストに集める
		//
		ArrayList<String> stringList = new ArrayList<String>();
		Cursor c;
		// 画像認識した結果からクエリする
		StringBuilder selection = new StringBuilder();
		// Matches recognition rows whose tag_id equals the album ID and that carry both a tag and
		// a score.
		selection.append("tag_id" + "=?");
		selection.append(" AND ").append("tag" + " IS NOT NULL ");
		selection.append(" AND ").append("score" + " IS NOT NULL ");
		String[] selectionArgs = { String.valueOf(mAlbumId) };
		c = context.getContentResolver().query(JsPhotoProvider.ImageRecognition.CONTENT_URI_VIEW,
				null, selection.toString(), selectionArgs, null);
		// 変換コンテキストを作成
		
		// メディアから取得したアルバムの日付情報から設定を補う
		TagTranslator.TranslateInfo.ConvertCondition condition = new TagTranslator.TranslateInfo.ConvertCondition();
		// If the album is not found, the condition keeps its defaults and tags are translated
		// without a date range.
		AlbumV7 album = getAlbum(context, mAlbumId);
		if (album != null) {
			long datePhotoMin = album.date_photo_min;
			long datePhotoMax = album.date_photo_max;
			condition.setDatePhotoMin(datePhotoMin);
			condition.setDatePhotoMax(datePhotoMax);
		}

		if (c != null && c.moveToFirst()) {
			// Each row is stored at its cursor position, so the array is filled from 0 to count
			// minus one with no gaps.
			ImageRecognitionInfo[] infos = new ImageRecognitionInfo[c.getCount()];
			do {
				infos[c.getPosition()] = new ImageRecognitionInfo(c);
			} while (c.moveToNext());
			c.close();

			// スコアの計算結果からリストに追加
			List<ScoreDto> scoreList = ScoreCalculator.calculate(infos,
					3, true);
			for (ScoreDto score : scoreList) {
				try {
					// A tag the translator rejects with IllegalArgumentException is skipped, so
					// one bad tag does not drop the rest.
					TagTranslator.TranslateInfo tagInfo = TagTranslator.translate(score.tag);
					String tagString = tagInfo.getTitle(context, condition);
					stringList.add(tagString);
				} catch (IllegalArgumentException e) {
					// 変換できないタグは無視
				}
			}
		} else if (c != null) {
			c.close();
		}
		c = PhotoLogic.getPhotoByAlbumId(context, mAlbumId);
		if (c != null && c.moveToFirst()) {
			// The map serves as a set of day start times. HashMap iteration order is unspecified,
			// so event names are not ordered by date.
			HashMap<Long, Void> dateMap = new HashMap<Long, Void>();
			ArrayList<MediaInfo> mediaList = new ArrayList<MediaInfo>();
			// 追加日を日単位で重複なく集める
			int colIndex = c.getColumnIndex("date_added");
			do {
				long date = c.getLong(colIndex);
				// Zero or negative dates are skipped. Time.set takes milliseconds, and zeroing
				// hour, minute and second before toMillis gives local midnight. Photos taken at
				// 09:00 and 18:30 on the same day therefore share one key and cause one calendar
				// lookup.
				if (date > 0) {
					Time t = new Time();
					t.set(date);
					t.hour = 0;
					t.minute = 0;
					t.second = 0;
					dateMap.put(t.toMillis(false), null);
				}
				mediaList.add(MediaInfo.valueOf(c));
			} while (c.moveToNext());
			c.close();

			// カレンダーのイベントの計算結果からリストに追加
			int dateCount = dateMap.size();
			if (dateCount > 0) {
				for (Long date : dateMap.keySet()) {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(date);
					String[] events = CalendarLogic.getEventNames(context, cal);
					if (events != null) {
						for (String event : events) {
							// 空文字列は除外
							if (!TextUtils.isEmpty(event)) {
								stringList.add(event);
							}
						}
					}
				}
			}
		} else {
			// メディアが無い場合は候補なし
			if (c != null) {
				c.close();
			}
			// An album with no photos returns an empty array, even when recognition titles were
			// already collected.
			return new String[0];
		}

		String[] result = stringList.toArray(new String[stringList.size()]);
		return result;
	}

	/**
	 * Returns null when the cursor is null or has no rows, and closes any cursor it receives.
	 */
	private static AlbumV7 getAlbum(Context context, long albumId) {
		AlbumV7 album = null;
		Cursor c = new AlbumLogic(context).getAlbumById(albumId);
		if (c != null) {
			if (!c.moveToFirst()) {
				c.close();
			} else {
				album = AlbumV7.fromCursor(c);
				c.close();
			}
		}
		return album;
	}
}
