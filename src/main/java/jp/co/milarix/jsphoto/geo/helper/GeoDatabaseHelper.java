package jp.co.milarix.jsphoto.geo.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import jp.quaretix.android.milarix.jsphoto.v6.sql.BaseDatabaseConnection;

/**
 * Singleton helper of the place database: photo positions (photo_geo, v_photo_geo), reverse
 * geocoding results (tile_cache) and the living area (living_area, living_area_fixed).
 */
public class GeoDatabaseHelper extends BaseDatabaseConnection {

	private static final String DATABASE_NAME = "jsphoto_geo.db";
	private static final int DATABASE_VERSION = 1;
	private static GeoDatabaseHelper sInstance = null;

	private GeoDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION);
	}

	/**
	 * The first context passed is kept for the life of the process.
	 */
	public static synchronized GeoDatabaseHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GeoDatabaseHelper(context);
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		execSqlFile(getContext(), db, "sql/onCreate.geo.ddl");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
