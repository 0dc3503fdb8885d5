package jp.co.milarix.jsphoto.facedetect.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import jp.quaretix.android.milarix.jsphoto.v6.sql.BaseDatabaseConnection;

/**
 * Singleton helper of the face position cache (facedetect_cache).
 */
public class FaceDetectDatabaseHelper extends BaseDatabaseConnection {

	private static final String DATABASE_NAME = "jsphoto_facedetect.db";
	private static final int DATABASE_VERSION = 1;
	private static FaceDetectDatabaseHelper sInstance = null;

	private FaceDetectDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION);
	}

	/**
	 * The first context passed is kept for the life of the process.
	 */
	public static synchronized FaceDetectDatabaseHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FaceDetectDatabaseHelper(context);
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		execSqlFile(getContext(), db, "sql/onCreate.facedetect.ddl");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
