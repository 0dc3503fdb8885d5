/*
 * Collects the shared constants of the geo features: intent extra keys, string-valued mode codes
 * "1" to "5", broadcast action names, a language code for reverse geocoding, a map zoom level and
 * timing values in milliseconds. The mode codes are strings, so a receiver must compare them with
 * equals rather than as numbers. The 30-day span uses 1000L because 1000*60*60*24*30 =
 * 2,592,000,000 exceeds the int maximum of 2,147,483,647, while the 3-hour interval, 10,800,000
 * ms, fits in an int.
 */
package jp.co.milarix.jsphoto.geo.define;

public class GeoConstants {

	// インテントの受け渡し用キー
	public static final String EXTRA_GEO_MODE = "jp.co.milarix.jsphoto.EXTRA_GEO_MODE";
	/**
	 * Every extra key carries the same package-style prefix, so it cannot clash with a short key
	 * of the same name put into the same Intent elsewhere.
	 */
	public static final String EXTRA_GEO_POSITIONED_LOCATION = "jp.co.milarix.jsphoto.EXTRA_GEO_POSITIONED_LOCATION";
	public static final String EXTRA_GEO_RESULT_PLACE_NAME = "jp.co.milarix.jsphoto.EXTRA_GEO_RESULT_PLACE_NAME";
	public static final String EXTRA_GEO_LIVE_POSITIONING_RESULT = "jp.co.milarix.jsphoto.EXTRA_GEO_LIVE_POSITIONING";
	public static final String EXTRA_GEO_REVERSE_GEOCODING_RESULT = "jp.co.milarix.jsphoto.EXTRA_GEO_REVERSE_GEOCODING_RESULT";
	public static final String EXTRA_GEO_PICTURE_PATH = "jp.co.milarix.jsphoto.EXTRA_GEO_PICTURE_PATH";

	// 位置解析モード(逆ジオコーディングを実行)
	public static final String GEO_MODE_REVERSE_GEOCODING = "1";
	// 位置解析モード(位置情報の測位を実行)
	public static final String GEO_MODE_LIVE_POSITIONING = "2";
	// 位置解析モード(他アプリケーションから位置情報を取得)
	public static final String GEO_MODE_OTHER_APP_POSITIONING = "3";
	// 位置解析モード(Facebookから位置情報を取得)
	public static final String GEO_MODE_OTHER_APP_POSITIONING_FACEBOOK = "4";
	// 位置解析モード(Exifの位置情報を保存)
	public static final String GEO_MODE_STORE_EXIF_GEOLOCATION = "5";

	// 逆ジオコード時の結果取得言語指定
	public static final String GEO_TARGET_LOCALE = "ja";
	
	// ※各アクション系処理についてはAndroidManifestを参照

	// 測位の予約アラーム用アクション
	public static final String ACTION_GEO_SCHEDULE = "jp.co.milarix.jsphoto.GEO_POSITIONING_SCHEDULE";
	// リマインド表示処理用アクション
	public static final String ACTION_REMIND_ALBUMS_GEO_NOTIFY = "jp.co.milarix.jsphoto.REMIND_ALBUMS_GEO_NOTIFY";
	/**
	 * The notify and recommend actions share the remind prefix and differ only in the last word,
	 * so each needs its own intent filter action to be received.
	 */
	public static final String ACTION_REMIND_ALBUMS_GEO_RECOMMEND = "jp.co.milarix.jsphoto.REMIND_ALBUMS_GEO_RECOMMEND";
	// 逆ジオコード完了時のアクション
	public static final String ACTION_REVERSE_GEOCODING_COMP = "jp.co.milarix.jsphoto.REVERSE_GEOCODING_COMP";

	// ズームレベルの設定
	public static final int ZOOM_LEVEL = 14;
	
	// リマインド処理表示の間隔(ミリ秒)
	public static final int REMIND_NOTICE_INTERBAL = 1000 * 60 * 60 * 3; // 3時間

	// 生活圏計算をする際に参照する期間(ミリ秒)
	public static final long LIVING_AREA_CALC_DAYS = 1000L * 60 * 60 * 24 * 30; // 30日
	
	// 生活圏地域として比較するための比較カウント
	public static final long LIVING_AREA_COUNT_NUM = 60;
	
	// 測位のインターバル(ミリ秒)
	public static final int POSITIONING_INTERBAL = 1000 * 60 * 60; // 1時間

	// 測位の範囲とする時間(ミリ秒)
	public static final int JUST_BEFORE_POSITIONING_TIMES = 1000 * 60 * 3; // 3分

	// 測位時のタイムアウト(ミリ秒)
	public static final int POSITIONING_TIMEOUT = 1000 * 60 * 3; // 3分
}
