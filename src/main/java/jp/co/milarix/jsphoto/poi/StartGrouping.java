/*
 * Splits photos, in input order, into runs that lie within 500 metres of each run's first photo,
 * followed by one group of all photos with no latitude. Empty input gives an empty list.
 */
package jp.co.milarix.jsphoto.poi;

import android.location.Location;

import java.util.ArrayList;

import jp.co.milarix.jsphoto.imagerecognition.dto.GroupDto;
import jp.co.milarix.jsphoto.imagerecognition.entity.ImageRecognitionInfo;

public class StartGrouping {
	
	public static ArrayList<GroupDto> grouping(ImageRecognitionInfo[] photoList) {
		ArrayList<GroupDto> arrPhotoList = new ArrayList<GroupDto>();
		GroupDto group = new GroupDto();
		GroupDto dtoOther = new GroupDto();
		int position = 0;
		boolean isFirst = true;
		for (int i = 0; i < photoList.length; i++) {
			if (photoList[i].latitude == null || photoList[i].latitude.equals("")) {
				dtoOther.infos.add(photoList[i]);
				continue;
			}
			if (isFirst) {
				isFirst = false;
				position = i;
				// 位置情報なしのDTOを除外するのにつき最初に入れる
				group.infos.add(photoList[i]);
				continue;
			}
			// Distance is measured from the run's first photo, not the previous one. With B 300 m
			// from A and C 600 m from A, C starts a new run even if it is near B.
			double moto_latitude = Double.valueOf(photoList[position].latitude);
			double moto_longitude = Double.valueOf(photoList[position].longitude);
			double next_latitude = Double.valueOf(photoList[i].latitude);
			double next_longitude = Double.valueOf(photoList[i].longitude);

			// 緯度経度から距離の割出し
			float[] results = new float[1];
			try {
				Location.distanceBetween(moto_latitude,
						moto_longitude, next_latitude, next_longitude,
						results);
				if (results != null && results.length > 0) {
					if (results[0] <= 500) {
						group.infos.add(photoList[i]);
					} else {
						arrPhotoList.add(group);
						group = new GroupDto();
						group.infos.add(photoList[i]);
						position = i;
					}
				}
			} catch (IllegalArgumentException e) {
				// A photo whose coordinates make distanceBetween throw is left out of every group.
				e.printStackTrace();
			}
		}
		if (group.infos.size() > 0) {
			arrPhotoList.add(group);
		}
		if (dtoOther.infos.size() > 0) {
			arrPhotoList.add(dtoOther);
		}
		return arrPhotoList;
	}
	
}
