/*
 * Pairs a tag with a score; score defaults to 0, which lets ScoreCalculator sum scores into fresh
 * instances.
 */
package jp.co.milarix.jsphoto.imagerecognition.dto;

import jp.co.milarix.jsphoto.imagerecognition.entity.ImageRecognitionInfo;

public class ScoreDto {
	public String tag;
	public double score;

	public static ScoreDto valueOf(ImageRecognitionInfo i) {
		ScoreDto result = new ScoreDto();
		result.tag = i.tag;
		result.score = i.score != null ? i.score : 0d;
		return result;
	}
	
}
