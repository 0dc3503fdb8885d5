/*
 * Static helpers over lists of GroupDto, each holding photo entries in infos. They test whether
 * groups carry coordinates, merge groups with the same POI name, pick a display tag for one group,
 * match recognized text against a skip-word resource, and find the largest group. Only decision
 * reads stored data: it reads the album row first, then queries the auto-tag table using that row
 * and the group's fields.
 */
package jp.co.milarix.jsphoto.poi;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.imagerecognition.dto.GroupDto;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public class PoiHelper implements DBParams {

	/**
	 * 位置情報なし写真があるかチェックする
	 * 
	 * @param arrPhotoList
	 * @return True:あり False:なし
	 */
	public static boolean checkOther(ArrayList<GroupDto> arrPhotoList) {
		// Only the first entry of each group is checked, so the result is true exactly when every
		// group's first entry has a null or empty latitude. An empty list, or a group with no
		// entries, throws inside the try and also yields true.
		try {
			if (arrPhotoList.size() == 1) {
				// 1つのグループのみあった場合
				if (arrPhotoList.get(0).infos.get(0).latitude == null
						|| arrPhotoList.get(0).infos.get(0).latitude.equals("")) {
					// 位置情報なかった場合
					return true;
				}
				return false;
			} else {
				// 位置情報が登録されているDTOを抽出
				GroupDto tmp_dto = arrPhotoList.get(arrPhotoList.size() - 1);
				// A latitude on the last group gives false at once; otherwise any earlier group
				// with one also gives false.
				if (tmp_dto.infos.get(0).latitude == null
						|| tmp_dto.infos.get(0).latitude.equals("")) {
					// 最後のDTOなければ、ほかのDTOにあるかチェック
					for (int i = 0; i < arrPhotoList.size() - 1; i++) {
						if (arrPhotoList.get(i).infos.get(0).latitude != null
								&& !arrPhotoList.get(i).infos.get(0).latitude
								.equals("")) {
							// DTOあった場合
							return false;
						}
					}
				} else {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	/**
	 * 同一POI情報の振り分け処理
	 * 
	 * @param arrPhotoList
	 * @return
	 */
	public static ArrayList<GroupDto> collectGroups(
			ArrayList<GroupDto> arrPhotoList) {

		// added_list holds source indexes already merged, so each index lands in one output group
		// and output order follows each name's first occurrence. Example: names [A, B, A, null]
		// give three groups: A from indexes 0 and 2, B from 1, and null from 3 alone, since null
		// names never match.
		ArrayList<GroupDto> collected_list = new ArrayList<GroupDto>();
		ArrayList<Integer> added_list = new ArrayList<Integer>();
		try {
			for (int i = 0; i < arrPhotoList.size(); i++) {
				if (!added_list.contains(i)) {
					ArrayList<Integer> search_list = new ArrayList<Integer>();
					search_list.add(i);
					for (int j = 0; j < arrPhotoList.size(); j++) {
						if (i != j) {
							if (arrPhotoList.get(i).poi_name != null
									&& arrPhotoList.get(j).poi_name != null) {
								if (arrPhotoList.get(i).poi_name == arrPhotoList
										.get(j).poi_name
										|| arrPhotoList.get(i).poi_name
										.equals(arrPhotoList.get(j).poi_name)) {
									search_list.add(j);
								}
							}
						}
					}
					// とりあえず同じ場所があれば1つのGroupDtoに集約する
					// ( POI名だけで同じ場所か判断していいかわかんねぇ・・・)
					GroupDto group = new GroupDto();
					// Name, category, text and locale come from the earliest index in the match
					// set, while infos gather entries from every matching group.
					group.poi_name = arrPhotoList.get(search_list.get(0)).poi_name;
					group.poi_category = arrPhotoList.get(search_list.get(0)).poi_category;
					group.character_recognition = arrPhotoList
							.get(search_list.get(0)).character_recognition;
					group.locale = arrPhotoList.get(search_list.get(0)).locale;
					for (int k = 0; k < search_list.size(); k++) {
						group.infos.addAll(arrPhotoList.get(search_list.get(k)).infos);
						if (!added_list.contains(search_list.get(k))) {
							added_list.add(search_list.get(k));
						}
					}
					collected_list.add(group);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return collected_list;
	}

	/**
	 * UI用のタグとPOI名を検出
	 * 
	 * @param context
	 * @param poi_tag_name
	 *            タグのカテゴリ
	 * @param poi_dto
	 *            対象グループ
	 * @param album_id
	 *            アルバムID
	 * @return
	 */
	public static ArrayList<String> decision(Context context,
			String poi_tag_name, GroupDto poi_dto, long album_id) {

		ArrayList<String> arrPoiList = null;
		try {

			// album_idから場所と撮影日時を取得
			ContentResolver resolver = context.getContentResolver();
			// Only the album's place and date_photo_min are read; with no row or a null cursor,
			// place stays null and the date stays zero.
			Cursor albumCursor = resolver.query(
					JsPhotoProvider.Album.CONTENT_URI_TABLE,
					null,
					"_id=?",
					new String[] { String.valueOf(album_id) },
					null);
			String place = null;
			long photo_date = 0;
			String seasons = null;
			String dates = null;
			if (albumCursor != null) {
				try {
					if (albumCursor.moveToFirst()) {
						place = albumCursor.getString(albumCursor
								.getColumnIndex("place"));// 場所
						photo_date = albumCursor.getLong(albumCursor
								.getColumnIndex("date_photo_min"));// 撮影日
					}
				} finally {
					// The album cursor is closed whether or not a row was found.
					albumCursor.close();
				}
			}
			// A zero date drops the season and dates filters. Otherwise the millisecond time is
			// formatted in the device time zone into a month-only string and a month/day string,
			// matched against the season and dates columns.
			if (photo_date != 0) {
				// 季節、日付の設定
				seasons = (String) DateFormat.format("M月", photo_date);
				dates = (String) DateFormat.format("M/d", photo_date);
			}
			StringBuilder select = new StringBuilder();
			ArrayList<String> args = new ArrayList<String>();
			// A locale containing ja anywhere, such as ja_JP, selects Japanese rows; any other
			// locale, or null, selects rows with no locale.
			if (poi_dto.locale != null && poi_dto.locale.indexOf("ja") != -1) {
				select.append("locale").append(" = ")
						.append("?");
				args.add("ja");
			} else {
				select.append("locale").append(" IS NULL ");
			}

			// ★★列挙順序重要につき絶対かえるかへんこう★★
			if (poi_dto.poi_category != null
					&& !poi_dto.poi_category.equals("")) {
				// The locale clause is always present, so this length test is always true. Each ?
				// is paired with the args entry added in the same branch, so clauses and args must
				// keep the same order. Each filter accepts an exact match or NULL, so a NULL
				// column acts as a wildcard, while an empty group field requires NULL.
				if (select.length() > 0) {
					select.append(" AND ");
				}
				select.append("(").append("poi_category")
						.append(" = ").append("?").append(" OR ")
						.append("poi_category")
						.append(" IS NULL ").append(")");
				args.add(poi_dto.poi_category);
			} else {
				if (select.length() > 0) {
					select.append(" AND ");
				}
				select.append("(").append("poi_category")
						.append(" IS NULL ").append(")");
			}
			if (poi_dto.character_recognition != null
					&& !poi_dto.character_recognition.equals("")) {
				if (select.length() > 0) {
					select.append(" AND ");
				}
				select.append("(").append("text").append(" = ")
						.append("?").append(" OR ")
						.append("text").append(" IS NULL ")
						.append(")");
				args.add(poi_dto.character_recognition);
			} else {
				if (select.length() > 0) {
					select.append(" AND ");
				}
				select.append("(").append("text")
						.append(" IS NULL ").append(")");
			}
			if (poi_tag_name != null && !poi_tag_name.equals("")) {
				if (select.length() > 0) {
					select.append(" AND ");
				}
				select.append("(").append("category")
						.append(" = ").append("?").append(" OR ")
						.append("category").append(" IS NULL ")
						.append(")");
				args.add(poi_tag_name);
			}
			if (seasons != null && !seasons.equals("")) {
				if (select.length() > 0) {
					select.append(" AND ");
				}
				select.append("(").append("season")
						.append(" = ").append("?").append(" OR ")
						.append("season").append(" IS NULL ")
						.append(")");
				args.add(seasons);
			}
			if (dates != null && !dates.equals("")) {
				if (select.length() > 0) {
					select.append(" AND ");
				}
				select.append("(").append("dates")
						.append(" = ").append("?").append(" OR ")
						.append("dates").append(" IS NULL ")
						.append(")");
				args.add(dates);
			}

			// 振り分け条件をもとにタグを検出
			Cursor tagCursor = resolver.query(
					JsPhotoProvider.AutoTag.CONTENT_URI_TABLE,
					null,
					select.toString(),
					args.size() > 0 ? args.toArray(new String[args.size()])
							: null,
					"priority ASC");
			// Rows come sorted by priority ascending and only the first is used, so the lowest
			// priority value wins. The result is null when no row matches or its display_name is
			// NULL; otherwise it holds the tag name, then the album place, which may be null.
			if (tagCursor != null) {
				if (tagCursor.moveToFirst()) {
					int index = tagCursor.getColumnIndexOrThrow("display_name");
					if (! tagCursor.isNull(index)) {
						arrPoiList = new ArrayList<String>();
						arrPoiList.add(tagCursor.getString(tagCursor.getColumnIndex("display_name")));// タグ名
						arrPoiList.add(place);// 場所
					}
				}
				tagCursor.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception is printed, and whatever arrPoiList holds, usually null, is returned.
		return arrPoiList;
	}

	/**
	 * 文字画像をスルーするか選別する
	 * 
	 * @param character
	 * @return TRUE:スルーする FALSE:スルーしない
	 */
	public static boolean checkCharacter(Context context, String character) {

		// Returns true only for an exact, case-sensitive match with an item of the poi_character
		// string-array resource.
		String[] array_words = context.getResources().getStringArray(R.array.poi_character);
		List<String> list_words = null;

		list_words = Arrays.asList(array_words);
		if (list_words.contains(character)) {
			// スルーワード
			return true;
		} else {
			// スルーワード以外
			return false;
		}
	}

	/**
	 * 写真が多い位置を検出
	 * 
	 * @param arrPhotoList
	 * @return 位置インデクス
	 */
	public static int searchManyPicture(ArrayList<GroupDto> arrPhotoList) {

		// The strict > keeps the first group on ties; an empty list, or one whose groups are all
		// empty, returns 0.
		int photo_cnt = 0;
		int index = 0;
		for (int i = 0; i < arrPhotoList.size(); i++) {
			if (arrPhotoList.get(i).infos.size() > photo_cnt) {
				photo_cnt = arrPhotoList.get(i).infos.size();
				index = i;
			}
		}
		return index;
	}
}
