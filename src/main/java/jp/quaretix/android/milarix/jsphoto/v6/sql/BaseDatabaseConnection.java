package jp.quaretix.android.milarix.jsphoto.v6.sql;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.Arrays;

import jp.co.milarix.util.Util;

/**
 * SQLite helper whose schema lives in SQL files under assets. A file holds one or more statements,
 * each ended by ";--" (the delimiter of the share library's DDL files), so a statement may itself
 * contain semicolons, as a trigger body does.
 */
public abstract class BaseDatabaseConnection extends SQLiteOpenHelper {

	private static final String DELIMITER = ";--";

	private final Context mContext;

	public BaseDatabaseConnection(Context context, String name, int version) {
		super(context, name, null, version);
		mContext = context;
	}

	/**
	 * The context the connection was made with; the subclasses read their asset files through it.
	 */
	public Context getContext() {
		return mContext;
	}

	/**
	 * Runs every file of an assets folder, in name order.
	 */
	public static void execSql(Context context, SQLiteDatabase db, String assetDir) {
		String[] files;
		try {
			files = context.getAssets().list(assetDir);
		} catch (IOException e) {
			throw new SQLException("Cannot list assets/" + assetDir);
		}
		Arrays.sort(files);
		for (String file : files) {
			execSqlFile(context, db, assetDir + "/" + file);
		}
	}

	/**
	 * Runs the statements of one asset file in their order; blank pieces are skipped.
	 */
	public static void execSqlFile(Context context, SQLiteDatabase db, String assetFile) {
		String text = Util.getAssetFileContents(context.getAssets(), assetFile);
		for (String sql : text.split(DELIMITER)) {
			if (sql.trim().length() > 0) {
				db.execSQL(sql);
			}
		}
	}
}
