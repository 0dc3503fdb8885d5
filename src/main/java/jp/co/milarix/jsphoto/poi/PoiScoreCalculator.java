/*
 * Fills each group's own POI name, category, text and locale from its photo entries, in place, and
 * returns the same list. A one-entry group copies that entry's fields directly. Larger groups take
 * the POI of the entry with the best check-in-count-to-distance score, the text of the first entry
 * that has recognized text, and the most frequent locale. Each group runs in its own try, so a
 * failure leaves that group partly filled and moves on to the next.
 */
package jp.co.milarix.jsphoto.poi;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

import jp.co.milarix.jsphoto.imagerecognition.dto.GroupDto;
import jp.co.milarix.jsphoto.imagerecognition.entity.ImageRecognitionInfo;

public class PoiScoreCalculator {
	
	/**
	 * POI情報のチェックインカウント、距離からコストを算出して候補の優劣を決める
	 * 
	 * @param arrPhotoList
	 * @return
	 */
	public static ArrayList<GroupDto> calculate(ArrayList<GroupDto> arrPhotoList) {
		for(GroupDto gd : arrPhotoList) {
			try {
				if (gd.infos.size() == 1) {
					gd.poi_name = gd.infos.get(0).poi_name;
					gd.poi_category = gd.infos.get(0).category_name;
					gd.character_recognition = gd.infos.get(0).character_recognition;
					gd.character_recognition_fixed = gd.infos.get(0).character_recognition_fixed;
					gd.locale = gd.infos.get(0).locale;
					continue;
				}
				HashMap<Integer, Double> hm_result = new HashMap<Integer, Double>();
				for(int i = 0; i < gd.infos.size(); i++) {
					long checkin_count = gd.infos.get(i).checkin_count;
					double distance = gd.infos.get(i).distance;
					// Entries with a zero check-in count or zero distance get no score, which also
					// avoids dividing by zero; if none scores, the group's POI fields keep their
					// previous values. Example: 100 check-ins at distance 50 scores 2.0 and beats
					// 30 at 20, which scores 1.5.
					if (checkin_count == 0 || distance == 0) {
						continue;
					}
					double score = checkin_count / distance; // コスト計算
					hm_result.put(i, score);
				}
				
				if (hm_result.size() != 0) {
				    List<Entry<Integer, Double>> entries = new ArrayList<Entry<Integer, Double>>(hm_result.entrySet());
				    Collections.sort(entries, new Comparator<Entry<Integer, Double>>(){
				        @Override
				        public int compare(Entry<Integer, Double> entry1, Entry<Integer, Double> entry2) {
				            return entry2.getValue().compareTo(entry1.getValue());
				        }
					});
					hm_result.clear();
					double score = entries.get(0).getValue();
					for(Entry<Integer, Double> entry : entries){
						// Only entries equal to the top score survive; the Double unboxes, so this
						// is an exact numeric comparison.
						if (entry.getValue() == score) {
							hm_result.put(entry.getKey(), entry.getValue());
						}
					}
					// 同算出がいる場合とりあえず、その中で同じPOINAMEを選択する
					if (hm_result.size() > 1) {
						HashMap<Integer, String> hm_dupplicate = new HashMap<Integer, String>();
						for(int i : hm_result.keySet()) {
							hm_dupplicate.put(i, gd.infos.get(i).poi_name);
						}
						HashMap<Integer, Integer> hm_dup = new HashMap<Integer, Integer>();
						for(int i : hm_dupplicate.keySet()) {
							int tmp_cnt = 0;
							for(int j : hm_dupplicate.keySet()) {
								if (hm_dupplicate.get(i) == hm_dupplicate.get(j) ||
										TextUtils.equals(hm_dupplicate.get(i), hm_dupplicate.get(j))) {
									tmp_cnt++;
								}
							}
							hm_dup.put(i, tmp_cnt);
						}
						int target = 0;
						for(int i : hm_dup.keySet()) {
							if (hm_dup.get(i) > target) {
								target = hm_dup.get(i);
								gd.poi_name = gd.infos.get(i).poi_name;
								gd.poi_category = gd.infos.get(i).category_name;
								gd.locale = gd.infos.get(i).locale;
							}
						}
					} else {
						for(int i : hm_result.keySet()) {
							gd.poi_name = gd.infos.get(i).poi_name;
							gd.poi_category = gd.infos.get(i).category_name;
							gd.locale = gd.infos.get(i).locale;
						}
					}
				}
				for(int i = 0; i < gd.infos.size(); i++) {
					if (gd.infos.get(i).character_recognition == null || gd.infos.get(i).character_recognition.equals("")) {
						continue;
					} else {
						// 認識文字が1つでもあれば文字情報登録
						gd.character_recognition = gd.infos.get(i).character_recognition;
						gd.character_recognition_fixed = gd.infos.get(i).character_recognition_fixed;
						// Locale is taken here only if the POI step left it empty, and the vote
						// below overrides it when any entry has a locale.
						if (TextUtils.isEmpty(gd.locale)) {
							gd.locale = gd.infos.get(i).locale;
						}
						break;
					}
				}
				HashMap<String, Integer> load = new HashMap<String, Integer>();
				for (ImageRecognitionInfo iri : gd.infos) {
					if (TextUtils.isEmpty(iri.locale) == false) {
						Integer trial = load.get(iri.locale);
						trial = (trial != null) ? trial + 1 : 1;
						load.put(iri.locale, trial);
					}
				}
				Entry<String, Integer> top = null;
				// Strict < keeps the first entry met on equal counts, so ties depend on HashMap
				// order.
				for (Entry<String, Integer> entry : load.entrySet()) {
					if (top == null) {
						top = entry;
					} else if (top.getValue() < entry.getValue()) {
						top = entry;
					}
				}
				if (top != null) {
					gd.locale = top.getKey();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return arrPhotoList;
	}
}
