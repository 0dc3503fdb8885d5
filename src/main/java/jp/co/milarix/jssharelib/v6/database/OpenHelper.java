/*
 * Opens and maintains two process-wide SQLite databases, one reached through share and one through
 * cacheShare, each an anonymous subclass that supplies a directory, a name and a schema version.
 * getDatabase lazily runs initialize, which opens the file and, inside a transaction, either
 * builds the schema from an assets DDL script or applies one upgrade script per version step.
 * recreateDatabase deletes the file and rebuilds it through getDatabase. Every instance locks on
 * the one static LOCK, so work on either database blocks the other. DDL splits a script into
 * statements at the marker ";--".
 */
package jp.co.milarix.jssharelib.v6.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQuery;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import jp.co.milarix.jsphoto.helper.DatabaseMigrator;

public abstract class OpenHelper {

	public static final String DB_FILE_NAME_SHARE = "external-share.db";
	public static final String DIR_DATABASE = "database";
	
	private Context mContext = null;
	
	private static OpenHelper _share = null;
	/**
	 * Double-checked creation under the class lock: the first caller's context is kept for the
	 * life of the process, and later contexts are ignored. Migration runs before the helper
	 * exists, and an IOException from it is swallowed, so creation goes ahead.
	 */
	public static final OpenHelper share(final Context context) {
		if (_share == null) {
			synchronized (OpenHelper.class) {
				if (_share == null) {
					try {
						DatabaseMigrator.migrateIfNeed(context);
					} catch (IOException e) {
					}
					_share = new OpenHelper(
							context) {
						@Override
						protected File getDir() {
							return DatabaseMigrator.getDesiredDatabasePath(context);
						}
						@Override
						protected String getName() {
							return "external-share";
						}
						@Override
						protected int getVersion() {
							return 2;
						}
					};
				}
			}
		}
		return _share;
	}
	
	private static OpenHelper _cacheShare = null;
	/**
	 * Locks on the class, so callers with different contexts exclude each other.
	 */
	public static final OpenHelper cacheShare(Context context) {
		if (_cacheShare == null) {
			synchronized (OpenHelper.class) {
				if (_cacheShare == null) {
					// The file lands in <external cache dir>/database/cache-share.db, the path
					// getDatabaseFile builds from getDir and getName.
					_cacheShare = new OpenHelper(context) {
						@Override
						protected File getDir() {
							File cacheDatabaseDir = new File(
									getContext().getExternalCacheDir(), OpenHelper.DIR_DATABASE);
							return cacheDatabaseDir;
						}
						@Override
						protected String getName() {
							return "cache-share";
						}
						@Override
						protected int getVersion() {
							return 2;
						}
					};
				}
			}
		}
		return _cacheShare;
	}

	/**
	 * LOCK is static, so the share and cache helpers serialize against each other, while
	 * initialized and sDb below belong to each instance.
	 */
	private static final Object LOCK = new Object();
	
	private boolean initialized = false;

	private SQLiteDatabase sDb = null;

	private OpenHelper(Context context) {
		mContext = context;
	}
	
	protected Context getContext() {
		return mContext;
	}

	public static final SQLiteDatabase.CursorFactory DEFAULT_FACTORY = new SQLiteDatabase.CursorFactory() {
		public Cursor newCursor(SQLiteDatabase db,
				SQLiteCursorDriver masterQuery, String editTable,
				SQLiteQuery query) {
			return new SQLiteCursor(db, masterQuery, editTable, query) {
				
				final Throwable stackTrace = null;
				
				protected void finalize() {
					super.finalize();
				}
			};
		}
	};

	private static final Charset ENCODING = Charset.forName("UTF-8");

	/**
	 * Builds a database from an assets script without any helper instance. An existing file is
	 * deleted first, then every statement and the version run in one transaction. If opening the
	 * asset throws IOException, the transaction ends without being marked successful and is rolled
	 * back.
	 */
	public static SQLiteDatabase createDatabase(Context context, File dbFile,
			String ddl, int version) throws IOException {

		if (dbFile.exists()) {
			dbFile.delete();
		}

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile,
				DEFAULT_FACTORY);
		db.beginTransaction();
		try {
			InputStream is = context.getResources().getAssets().open(ddl);
			Reader reader = new BufferedReader(new InputStreamReader(is,
					ENCODING), 1024);
			DDL createDDL = new DDL(reader, ";--");
			try {
				String sql;
				while ((sql = createDDL.nextSql()) != null) {
					db.execSQL(sql);
				}
			} finally {
				createDDL.terminate();
			}
			db.setVersion(version);
			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}

		return db;
	}

	/**
	 * Creates the directory on each call, then appends .db to getName; for example,
	 * "external-share" gives external-share.db, matching DB_FILE_NAME_SHARE.
	 */
	public File getDatabaseFile() {
		File dbdir = getDir();
		dbdir.mkdirs();
		return new File(dbdir, String.format("%s.db",
				getName()));
	}
	
	protected File getDir() {
		return new File(new File(Environment
				.getExternalStorageDirectory(), ".jsphoto"), "database");
	}
	
	/**
	 * Does its work once per instance, until recreateDatabase clears the flag. Version 0 means a
	 * new file, so the full create script runs and the version jumps straight to getVersion.
	 * Otherwise each step runs its own script; for example, version 1 to 2 loads
	 * ddl/onUpgrade.external-share.1.2.ddl.
	 */
	public void initialize() {
		synchronized (LOCK) {
			// データベースの作成・更新
			if (!initialized) {
				SQLiteDatabase db = openOrCreateDatabase();
				if (db != null) {
					int oldVersion = db.getVersion();
					int newVersion = getVersion();

					if (oldVersion != newVersion) {
						db.beginTransaction();
						try {
							if (oldVersion == 0) {
								onCreate(db);
							} else {
								for (int ver = oldVersion; ver < newVersion; ver++) {
									onUpgrade(db, ver, ver + 1);
								}
							}
							db.setVersion(newVersion);
							db.setTransactionSuccessful();
						} catch (RuntimeException e) {
							// 作成・更新に失敗した場合はロールバックして続行する
						} finally {
							db.endTransaction();
						}
					}
					// Reached even after a rolled-back RuntimeException, so the helper is marked
					// ready with the schema left as it was. An Error from a missing DDL asset is
					// not caught here and leaves initialized false.
					sDb = db;
					initialized = true;
				}
			}
		}
	}

	/**
	 * Returns null when initialize throws SQLiteException, and reopens the file if the held handle
	 * was closed. In the unmounted case the held handle is null if nothing has been opened yet.
	 */
	public SQLiteDatabase getDatabase() {
		synchronized (LOCK) {
			// SD カードがマウントされていない場合は保持中のデータベースをそのまま返す
			if (!Environment.getExternalStorageState().equalsIgnoreCase("mounted")) {
				return sDb;
			}
			if (!initialized) {
				try {
					initialize();
				} catch (SQLiteException e) {
					return null;
				}
			}
			if (sDb == null || !sDb.isOpen()) {
				sDb = openOrCreateDatabase();
			}
	
			return sDb;
		}
	}
	
	/**
	 * Only the cacheShare instance gets a table name, so only it carries the AUTOINCREMENT counter
	 * of extsv_cached_share_files across the rebuild. Calling cacheShare here creates that
	 * singleton if it does not exist yet. The result tells whether the file was deleted.
	 */
	public boolean recreateDatabase(Context context) {
		synchronized (LOCK) {
			long seq = 0L;
			String tableName = null;
			try {
				if (this == cacheShare(context)) {
					tableName = "extsv_cached_share_files";
				}
				if (!TextUtils.isEmpty(tableName)) {
					SQLiteDatabase db = getDatabase();
					if (db != null) {
						Cursor c = db.query("sqlite_sequence", new String[] {
							"seq",
						}, "name = ?", new String[] {
							tableName,
						}, null, null, null);
						try {
							if (c.moveToFirst()) {
								seq = c.getLong(0);
							}
						} finally {
							c.close();
						}
					}
				}
				
				// Closing the handle and clearing the flag first lets the finally block's
				// getDatabase run initialize on the now empty path. That sees version 0 and runs
				// the create script.
				if (sDb != null) {
					sDb.close();
					sDb = null;
					initialized = false;
				}
				
				File dbFile = getDatabaseFile();
				boolean deleted = dbFile.delete();
				
				return deleted;
				
			} finally {
				// 再作成後のデータベースに採番値を引き継ぐ
				SQLiteDatabase db = getDatabase();
				// Example: a stored seq of 57 is written back, so the next inserted row gets id 58
				// instead of restarting at 1. This finally block also runs when the deletion step
				// threw.
				if (db != null && seq > 0 && !TextUtils.isEmpty(tableName)) {
					ContentValues cv = new ContentValues();
					cv.put("name", tableName);
					cv.put("seq", seq);
					db.replaceOrThrow("sqlite_sequence", null, cv);
				}
			}
		}
	}

	protected abstract String getName();

	protected abstract int getVersion();

	private SQLiteDatabase openOrCreateDatabase() {
		return SQLiteDatabase.openOrCreateDatabase(getDatabaseFile(), DEFAULT_FACTORY);
	}

	private void onCreate(SQLiteDatabase db) {
		DDL ddl = getCreateDDL();
		try {
			String sql;
			while ((sql = ddl.nextSql()) != null) {
				db.execSQL(sql);
			}
		} finally {
			ddl.terminate();
		}
	}

	private void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DDL ddl = getUpgradeDDL(oldVersion, newVersion);
		try {
			String sql;
			while ((sql = ddl.nextSql()) != null) {
				db.execSQL(sql);
			}
		} finally {
			ddl.terminate();
		}
	}

	/**
	 * Loads assets/ddl/onCreate.<name>.ddl as a stream. A missing asset becomes an Error carrying
	 * the asset path.
	 */
	private DDL getCreateDDL() {
		String fileName = String
				.format("ddl/onCreate.%s.ddl", getName());
		InputStream is;
		try {
			is = getContext().getResources().getAssets().open(fileName,
					AssetManager.ACCESS_STREAMING);
		} catch (IOException e) {
			throw new Error(String.format(
					"Cannot open DDL file on create database. - assets/%s",
					fileName), e);
		}
		Reader reader = new BufferedReader(new InputStreamReader(is, ENCODING),
				1024);
		return new DDL(reader, ";--");
	}

	private DDL getUpgradeDDL(int oldVersion, int newVersion) {
		String fileName = String.format("ddl/onUpgrade.%s.%d.%d.ddl",
				getName(), oldVersion, newVersion);
		InputStream is;
		try {
			is = getContext().getResources().getAssets().open(fileName,
					AssetManager.ACCESS_STREAMING);
		} catch (IOException e) {
			throw new Error(
					String.format(
							"Cannot open DDL file on upgrade database(ver.%d -> ver.%d). - assets/%s",
							oldVersion, newVersion, fileName), e);
		}
		Reader reader = new BufferedReader(new InputStreamReader(is, ENCODING),
				1024);
		return new DDL(reader, ";--");
	}

	/**
	 * Streams one statement at a time from a script. The first character of the delimiter on its
	 * own, such as a plain ';' not followed by "--", stays inside the statement.
	 */
	static class DDL {
		final Reader in;
		final String delimiter;

		DDL(Reader in, String delimiter) {
			this.in = in;
			this.delimiter = delimiter;
		}

		public String nextSql() {
			try {
				StringBuffer sql = new StringBuffer();
				char[] buf = new char[delimiter.length()];
				int c;
				// On the delimiter's first character, the following characters are peeked with
				// mark and reset, and they are consumed only on a full match. Example with ";--":
				// the input "CREATE TABLE t(a);--\nDROP ..." yields "CREATE TABLE t(a)", and the
				// next call starts at the newline.
				while ((c = in.read()) != -1) {
					if (delimiter.charAt(0) == c) {
						buf[0] = (char) c;
						in.mark(buf.length - 1);
						in.read(buf, 1, buf.length - 1);
						in.reset();
						String term = new String(buf);
						if (delimiter.equals(term)) {
							in.skip(buf.length - 1);
							break;
						} else {
							sql.append((char) c);
						}
					} else {
						sql.append((char) c);
					}
				}
				// End of input closes the reader and returns null, so text after the last
				// delimiter is never returned; every statement must end with the delimiter.
				if (c == -1) {
					in.close();
					return null;
				}
				return sql.toString();
			} catch (IOException e) {
				throw new Error(e);
			}
		}

		/**
		 * Called from finally blocks so the reader is closed even when execSQL throws; an
		 * IOException on close is ignored.
		 */
		public void terminate() {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
	
	protected File getV4DatabaseDir() {
		return new File(new File(Environment
				.getExternalStorageDirectory(), ".jsphoto"), "database");
	}
	
}
