package jp.co.milarix.jsphoto.kpi.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import jp.quaretix.android.milarix.jsphoto.v6.sql.BaseDatabaseConnection;

/**
 * Singleton helper of the usage statistics database (kpi_log).
 */
public class KPIDatabaseHelper extends BaseDatabaseConnection {

	private static final String DATABASE_NAME = "jsphoto_kpi.db";
	private static final int DATABASE_VERSION = 1;
	private static KPIDatabaseHelper sInstance = null;

	private KPIDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION);
	}

	/**
	 * The first context passed is kept for the life of the process.
	 */
	public static synchronized KPIDatabaseHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new KPIDatabaseHelper(context);
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		execSqlFile(getContext(), db, "sql/onCreate.kpi.ddl");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
