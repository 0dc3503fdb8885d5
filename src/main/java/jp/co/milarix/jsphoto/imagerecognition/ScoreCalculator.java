/*
 * Ranks recognition tags for a set of photos from per-photo recognition rows. Both methods group
 * rows by photoId, sort each photo's tag scores from highest down and keep only each photo's top
 * score. They then split the photos at 0.9 into confident and low-confidence ones. calculate sums
 * the top scores of confident photos per tag and returns the best tags, unless too many photos are
 * low-confidence; isOthers only reports whether the low-confidence share reaches a threshold.
 */
package jp.co.milarix.jsphoto.imagerecognition;

import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.co.milarix.jsphoto.imagerecognition.dto.ScoreDto;
import jp.co.milarix.jsphoto.imagerecognition.entity.ImageRecognitionInfo;

public class ScoreCalculator {

	public static List<ScoreDto> calculate(ImageRecognitionInfo[] target, int topLimit, boolean checkPercentage) {
		List<ScoreDto> result = new ArrayList<ScoreDto>();
		
		if (target.length == 0) return result;
		
		LongSparseArray<ArrayList<ScoreDto>> mediaMap = new LongSparseArray<ArrayList<ScoreDto>>();
		
		for (ImageRecognitionInfo i : target) {
			// Rows with a null or empty tag never count, so a photo with only such rows is absent
			// from mediaCount.
			if (TextUtils.isEmpty(i.tag)) continue;
			
			ArrayList<ScoreDto> scores = mediaMap.get(i.photoId);
			if (scores == null) {
				scores = new ArrayList<ScoreDto>();
				mediaMap.append(i.photoId, scores);
			}
			scores.add(ScoreDto.valueOf(i));
		}
		
		final int mediaCount = mediaMap.size(); 
		if (mediaCount == 0) return result;
		
		// highest score first
		for (int i = 0 ; i < mediaCount ; i ++) {
			ArrayList<ScoreDto> scores = mediaMap.valueAt(i);
			Collections.sort(scores, new Comparator<ScoreDto>() {
				@Override
				public int compare(ScoreDto lhs, ScoreDto rhs) {
					return Double.compare(rhs.score, lhs.score);
				}
			});
		}
		
		ArrayList<ScoreDto> targetFiles = new ArrayList<ScoreDto>();
		ArrayList<ScoreDto> othersFiles = new ArrayList<ScoreDto>();
		for (int i = 0 ; i < mediaCount ; i ++) {
			ArrayList<ScoreDto> scores = mediaMap.valueAt(i);
			ScoreDto topScore = scores.get(0);
			// A top score of exactly 0.9 counts as confident.
			if (topScore.score < 0.9d) {
				othersFiles.add(topScore);
			} else {
				targetFiles.add(topScore);
			}
		}

		final int othersFileCount = othersFiles.size();
		double othersFilePercentage = (double) othersFileCount / (double) mediaCount;
		// With checkPercentage false the share is forced to 0, so the 0.8 cut below never applies
		// and results are always built from the confident photos.
		if (!checkPercentage) {
			othersFilePercentage = 0;
		}
		// Example: 5 photos, 4 with a top score below 0.9, give 0.8, which is not below 0.8, so an
		// empty list is returned.
		if (othersFilePercentage < 0.8d) {
			HashMap<String, ScoreDto> scoreMap = new HashMap<String, ScoreDto>();
			for (ScoreDto info : targetFiles) {
				ScoreDto scoreInfo = scoreMap.get(info.tag);
				if (scoreInfo == null) {
					scoreInfo = new ScoreDto();
					scoreInfo.tag = info.tag;
				}
				// A new scoreInfo starts at 0, so each tag ends with the sum of its confident
				// photos' top scores; e.g. meal 0.95 and 0.92 plus park 0.97 give meal 1.87 and
				// park 0.97.
				scoreInfo.score += info.score;
				scoreMap.put(info.tag, scoreInfo);
			}
			
			result = new ArrayList<ScoreDto>(scoreMap.values());
			Collections.sort(result, new Comparator<ScoreDto>() {
				@Override
				public int compare(ScoreDto lhs, ScoreDto rhs) {
					return Double.compare(lhs.score, rhs.score);
				}
			});
			// Ascending sort followed by reverse puts the highest sum first.
			Collections.reverse(result);
			// Caps the list at topLimit and keeps every entry when topLimit is larger; with
			// topLimit 1 the example above returns only meal 1.87. The result is a subList view of
			// the sorted list.
			result = result.subList(0, ((topLimit > result.size())?result.size():topLimit));
		}
		
		return result;
	}

	public static boolean isOthers(ImageRecognitionInfo[] target,
			double othersThreshold) {
		// An empty input, or one where every tag is empty (checked below), counts as entirely
		// low-confidence.
		if (target.length == 0) return true;
		
		LongSparseArray<ArrayList<ScoreDto>> mediaMap = new LongSparseArray<ArrayList<ScoreDto>>();
		
		for (ImageRecognitionInfo i : target) {
			if (TextUtils.isEmpty(i.tag)) continue;
			
			ArrayList<ScoreDto> scores = mediaMap.get(i.photoId);
			if (scores == null) {
				scores = new ArrayList<ScoreDto>();
				mediaMap.append(i.photoId, scores);
			}
			scores.add(ScoreDto.valueOf(i));
		}
		
		final int mediaCount = mediaMap.size(); 
		if (mediaCount == 0) return true;
		
		// highest score first
		for (int i = 0 ; i < mediaCount ; i ++) {
			ArrayList<ScoreDto> scores = mediaMap.valueAt(i);
			Collections.sort(scores, new Comparator<ScoreDto>() {
				@Override
				public int compare(ScoreDto lhs, ScoreDto rhs) {
					return Double.compare(rhs.score, lhs.score);
				}
			});
		}
		
		ArrayList<ScoreDto> targetFiles = new ArrayList<ScoreDto>();
		ArrayList<ScoreDto> othersFiles = new ArrayList<ScoreDto>();
		for (int i = 0 ; i < mediaCount ; i ++) {
			ArrayList<ScoreDto> scores = mediaMap.valueAt(i);
			ScoreDto topScore = scores.get(0);
			if (topScore.score < 0.9d) {
				othersFiles.add(topScore);
			} else {
				targetFiles.add(topScore);
			}
		}

		final int othersFileCount = othersFiles.size();
		double othersFilePercentage = (double) othersFileCount / (double) mediaCount;
		
		// Same split as calculate; e.g. 4 of 5 low-confidence photos with threshold 0.8 returns
		// true.
		return (othersFilePercentage >= othersThreshold);
	}

}
