/*
 * Wraps ExifInterface for one image file. The constructor reads the EXIF block and, when both GPS
 * latitude and longitude tags are present, copies the decoded degrees into latlong, which the two
 * getters return. Without GPS tags latlong keeps its initial 0 and 0, so callers should check
 * hasLatLon before trusting the getters.
 */
package jp.co.milarix.jsphoto.geo.util;

import android.media.ExifInterface;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 画像に付属されるEXIFから日時/位置情報等の取得をするユーティリティです。
 */
public class ExifUtil {

	/**
	 * コンストラクタ
	 *
	 * @param fileName 写真ファイル名
	 * @throws Exception 
	 */
	public ExifUtil(String fileName) throws Exception {

		// EXIFリーダを初期化
		mExif = new ExifInterface(fileName);

		// EXIF情報が存在しない、または位置情報が存在しない場合は以降の作業を無視
		if (!exist() || !hasLatLon()) {
			return;
		}

		// EXIF経度緯度取得
		getLatLon();
	}

	/**
	 * Exifが取得できたか確認
	 *
	 * @return true=EXIF取得済み、false=EXIF未取得
	 */
	public boolean exist() {
		// mExif is assigned first in the constructor, and a failing ExifInterface throws out of
		// it, so every constructed instance returns true here.
		return (mExif != null);
	}

	/**
	 * EXIFに日時が存在するか確認
	 */
	public boolean hasDateTime() throws Exception {

		// 日時を取得
		String date = mExif.getAttribute(ExifInterface.TAG_DATETIME);

		if (date != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * EXIFの日時取得
	 *
	 * @throws ParseException データ不正
	 */
	public long getDateTime() throws Exception {

		// 日付のフォーマットを作成
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

		// 日時を取得
		String date = mExif.getAttribute(ExifInterface.TAG_DATETIME);

		// 日時を変換
		Date dt = sdf.parse(date);
		
		// The pattern matches EXIF's colon-separated date and space-separated time and parses in
		// the default time zone; a missing tag should be ruled out first with hasDateTime.
		return dt.getTime();
	}

	/**
	 * EXIFに経度緯度が存在するか確認
	 *
	 */
	public boolean hasLatLon() {
		// 経度緯度を取得
		String latitude = mExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
		String longitude = mExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);

		if (latitude != null && longitude != null) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * EXIFから位置情報取得
	 *
	 */
	private boolean getLatLon() {
		if (mExif != null) {
			// getLatLong fills latlong in place, latitude first and then longitude, in degrees.
			mExif.getLatLong(latlong);
			return true;
		}
		return false;
	}

	/**
	 * 緯度の取得
	 */
	public float getGpsLatitude() throws Exception {
		return latlong[0];
	}

	/**
	 * 経度の取得
	 */
	public float getGpsLongtidue() throws Exception {
		return latlong[1];
	}

	/** ファイルから抽出した緯度経度の単位はdegreeの組(緯度,経度) */
	private float latlong[] = new float[2];

	/** Exif Interface */
	private ExifInterface mExif;

}
