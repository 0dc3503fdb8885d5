/*
 * Shared constants for the face-detect cache database: a sentinel row ID, SQL operator fragments
 * and the table and column names. The provider's nested cache class implements this interface so
 * it can use names such as TABLE_FACEDETECT_CACHE and INVALID_ID without qualifying them.
 * INVALID_ID matches the -1 that SQLiteDatabase.insert returns on failure.
 */
package jp.co.milarix.jsphoto.facedetect.sql;

/**
 * default DB settings for face-detect<br>
 */
public interface DBParams {

	// Constants
	/** default value if nothing found */
	public static final long INVALID_ID = -1L;

	// SQL COMMANDS
	public static final String SEPARATOR = ",";
	/**
	 * Each operator is padded with spaces so fragments can be joined directly, e.g.
	 * COLUMN_PHOTO_ID + EQ + "?" gives "photo_id = ?".
	 */
	public static final String EQ = " = ";
	public static final String NOT_EQ = " != ";
	public static final String GT = " > ";
	public static final String GT_EQUAL = " >= ";
	public static final String LT = " < ";
	public static final String LT_EQUAL = " <= ";
	public static final String IS_NULL = " IS NULL ";
	public static final String IS_NOT_NULL = " IS NOT NULL ";
	public static final String DESC = " DESC ";
	public static final String ASC = " ASC ";
	public static final String AND = " AND ";
	public static final String OR = " OR ";

	// caches
	/** facedetect_cache */
	public static final String TABLE_FACEDETECT_CACHE = "facedetect_cache";
	/**
	 * COLUMN_ALL below lists every column except this "_id" key.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_PHOTO_ID = "photo_id";
	public static final String COLUMN_WIDTH = "width";
	public static final String COLUMN_HEIGHT = "height";
	public static final String COLUMN_RECT_LEFT = "rect_left";
	public static final String COLUMN_RECT_TOP = "rect_top";
	public static final String COLUMN_RECT_RIGHT = "rect_right";
	public static final String COLUMN_RECT_BOTTOM = "rect_bottom";
	public static final String COLUMN_INSERT_DATE = "insert_date";

	/** all cache columns */
	public static final String[] COLUMN_ALL = { COLUMN_PHOTO_ID, COLUMN_WIDTH,
			COLUMN_HEIGHT, COLUMN_RECT_LEFT, COLUMN_RECT_TOP,
			COLUMN_RECT_RIGHT, COLUMN_RECT_BOTTOM, COLUMN_INSERT_DATE };
}
