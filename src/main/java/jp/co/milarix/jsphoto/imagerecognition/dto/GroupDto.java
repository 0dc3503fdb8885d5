/*
 * Gathers several ImageRecognitionInfo rows with shared text recognition, place, category and
 * locale values; infos starts as an empty list.
 */
package jp.co.milarix.jsphoto.imagerecognition.dto;

import java.util.ArrayList;

import jp.co.milarix.jsphoto.imagerecognition.entity.ImageRecognitionInfo;

public class GroupDto {
	public ArrayList<ImageRecognitionInfo> infos = new ArrayList<ImageRecognitionInfo>();
	public String character_recognition;
	public Integer character_recognition_fixed;
	public String poi_name;
	public String poi_category;
	public String locale;
}
