package jp.co.milarix.jsphoto.geo.sql;

/**
 * データベースで使用するテーブル・カラム等の定数を定義するインタフェースです。
 */
public interface DBParams {
	
	/** INVALID_ID. */
	public static final long INVALID_ID = -1;
	
	/** TABLE_PHOTO_GEO. */
	public static final String TABLE_PHOTO_GEO = "photo_geo";
	
	/** VIEW_PHOTO_GEO. */
	public static final String VIEW_PHOTO_GEO = "v_photo_geo";

	
	/** COLUMN_ID. */
	public static final String COLUMN_ID = "_id";
	
	/** COLUMN_DATE. */
	public static final String COLUMN_DATE = "date";
	
	/** COLUMN_TAKE_DATE. */
	public static final String COLUMN_TAKE_DATE = "take_date";
	
	/** COLUMN_LAT. */
	public static final String COLUMN_LAT = "lat";
	
	/** COLUMN_LON. */
	public static final String COLUMN_LON = "lon";
	
	/** COLUMN_PHOTO_ID. */
	public static final String COLUMN_PHOTO_ID = "photo_id";
	
	/** COLUMN_ZOOM_LEVEL. */
	public static final String COLUMN_ZOOM_LEVEL = "zoom_level";
	
	/** COLUMN_TITLE_X. */
	public static final String COLUMN_TITLE_X = "tile_x";
	
	/** COLUMN_TITLE_Y. */
	public static final String COLUMN_TITLE_Y = "tile_y";
	
	/** COLUMN_RESULT. */
	public static final String COLUMN_RESULT = "result";
	
	/** COLUMN_PREFECTURE. */
	public static final String COLUMN_PREFECTURE = "prefecture";
	
	/** COLUMN_COUNTRY. */
	public static final String COLUMN_COUNTRY = "country";
	
	/** COLUMN_CITY. */
	public static final String COLUMN_CITY = "city";
	
	/** COLUMN_YYYYMMDD. */
	public static final String COLUMN_YYYYMMDD = "yyyymmdd";
	
	/** COLUMN_TAKE_YYYYMMDD. */
	public static final String COLUMN_TAKE_YYYYMMDD = "take_yyyymmdd";
	
	
	/** SEPARATOR. */
	public static final String SEPARATOR = ",";
	
	/** AND. */
	public static final String AND = " AND ";
	
	/** OR. */
	public static final String OR = " OR ";
	
	/** EQ. */
	public static final String EQ = " = ";
	
	/** NOT_EQ. */
	public static final String NOT_EQ = " != ";
	
	/** GT. */
	public static final String GT = " > ";
	
	/** GT_EQUAL. */
	public static final String GT_EQUAL = " >= ";
	
	/** LT. */
	public static final String LT = " < ";
	
	/** LT_EQUAL. */
	public static final String LT_EQUAL = " <= ";
	
	/** IS_NULL. */
	public static final String IS_NULL = " IS NULL ";
	
	/** IS_NOT_NULL. */
	public static final String IS_NOT_NULL = " IS NOT NULL ";
	
	/** ASC. */
	public static final String ASC = " ASC ";
	
	/** DESC. */
	public static final String DESC = " DESC ";

}
