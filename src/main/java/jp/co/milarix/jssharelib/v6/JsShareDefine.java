/*
 * Shared constants: numeric limits, file and directory names, a preference key and an update-check
 * interval. The three storage paths are resolved from Android's public external storage once, when
 * the class is first loaded.
 */
package jp.co.milarix.jssharelib.v6;

import android.os.Environment;

import java.io.File;

public class JsShareDefine {
		
	/** 履歴の最大数 */
	public static final int ACCOUNT_HISTORY_MAX = 1000;
	
	/** アルバムの最大容量 */
	public static final long ALBUM_CAPACITY_MAX = 5000000;
	
	/** アルバムの最大投稿先数 */
	public static final int ALBUM_DESTINATION_MAX = 10;
	
	/** アルバムの写真投稿枚数の基準値 */
	public static final int ALBUM_PICTURE_BASE_COUNT = 40;
	
	/** アバターアイコンの規定サイズ */
	public static final int AVATAR_ICON_SIZE = 240;
	
	public static final String DUMMY_IMAGE_FILENAME = "dummy_jsphoto.jpg";
	
	/** コメントの最大長 */
	public static final int MAX_COMMENT = 200;
	
	/** ニックネームの最大長 */
	public static final int NICKNAME_LENGTH = 13;
	
	/**
	 * Nine characters long, so it fits within NICKNAME_LENGTH of 13.
	 */
	public static final String NICKNAME_NULL = "(no name)";
	
	/** .secret */
	public static final String SECRET = ".secret";
	
	public static final String NO_MEDIA = ".nomedia";
	
	/** 更新チェックの実行間隔 (12時間) */
	public static final long INTERVAL_UPDATE_CHECK = 12*60*60*1000L;
	
	/**
	 * A relative name with no storage root, unlike the three absolute paths below.
	 */
	public static final String PATH_AVATAR_TEMP_DIR = "avatar_temp";
	
	/** 共有アルバムの最大数 */
	public static final int SHARED_ALBUM_MAX = 5;
	
	public static final String FILENAME_SLIDE_META = "meta.xml";
	
	public static final String PATH_MY_AVATAR_ICON = "my_avatar_icon.png";
	
	/**
	 * Computed once at class load from the public Pictures directory, so later changes in storage
	 * state are not picked up.
	 */
	public static final String PATH_ONLINE_PICTURE_TEMP = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_PICTURES).getAbsolutePath();
    
	public static final String PATH_ONLINE_MOVIE_TEMP = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_MOVIES).getAbsolutePath();
	
	/**
	 * Nests a ".jsphoto" folder under the same Pictures directory; the leading dot marks it
	 * hidden, as with SECRET and NO_MEDIA.
	 */
	public static final String PATH_DOWNLOAD_PICTURE_ROOT = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ".jsphoto").getAbsolutePath();
	
    /** *********************** Preference Key *********************** **/
	public final static String PREF_FRIEND_NICKNAME = "friend_nickname";
    /**
     * With ALBUM_CAPACITY_MAX, 5000000 / 125000 = 40, the same figure as ALBUM_PICTURE_BASE_COUNT.
     */
    public final static long PICTURE_ESTIMATION_SIZE = 125000;
	
}
