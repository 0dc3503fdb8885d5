/*
 * Opens one shared SQLite database and builds or migrates its schema from bundled SQL scripts
 * named by path, which execSql and execSqlFile from the base class run with the Context. A fresh
 * database gets its tables, views, seed data and indexes, in that order. An older one gets the
 * sql/drop scripts, then each version-gated step from its old version up, then the view scripts
 * again, all inside one transaction. dumpTable reads a table back as INSERT statements, and the
 * category ids used in the upgrade come from DBParams.
 */
package jp.quaretix.android.milarix.jsphoto.v6.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

public class DBConnection extends BaseDatabaseConnection {
	
	private static final String DATABASE_NAME = "jsphoto_v6.db";
	/**
	 * The version handed to the base class. The last step in onUpgrade is gated on oldVersion <=
	 * 16, one below this value, so moving to 18 needs a new step gated on oldVersion <= 17.
	 */
	private static final int DATABASE_VERSION = 17; 
	/**
	 * Holds the single instance and stays null until the first getInstance call. dumpTable reads
	 * the database through this field.
	 */
	private static DBConnection dbConnection = null;
	
	private DBConnection(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION);
	}
	
	/**
	 * Builds the instance on the first call only. Every later call returns that same object and
	 * ignores its argument, so the Context passed first is the one kept.
	 */
	public static DBConnection getInstance(Context context){
		if(dbConnection == null){
			dbConnection = new DBConnection(context);
		}
		return dbConnection;
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		
		Context context = getContext();
		
		// All scripts share one transaction. If any statement throws, setTransactionSuccessful is
		// skipped and endTransaction rolls the whole creation back, so no half-built schema is
		// left.
		db.beginTransaction();
        try {
        	// The order matters: tables, then views, then data, then indexes. None of the upgrade
        	// steps run for a fresh database, so these scripts alone must give the version 17
        	// schema.
        	execSql(context, db, "sql/create");
        	execSql(context, db, "sql/viewcreate");
			execSql(context, db, "sql/datas");
			// This is the same index file that onUpgrade runs for databases older than version 17.
			execSqlFile(context, db, "sql/create/index.sql");
    		Log.i("DBConnection", "onCreated");
            db.setTransactionSuccessful();
        }finally{
            db.endTransaction();
        }
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		Context context = getContext();
		
        // One transaction spans the drop scripts, every gated step and the view rebuild. A failure
        // in any step rolls the database back to its old schema.
        db.beginTransaction();
        try {

        	// This runs first on every upgrade, before any gated step.
        	execSql(context, db, "sql/drop");

        	//////////////////////////////////////////////////
        	//アップデート情報を記載して下さい
        	//////////////////////////////////////////////////
        	if(oldVersion==1)
        	{
        		db.execSQL("ALTER TABLE photos ADD COLUMN media_flag INTEGER DEFAULT 0");
        	}
        	if(oldVersion<=2)
        	{
        		db.execSQL("ALTER TABLE tags ADD COLUMN date_added INTEGER");
        		db.execSQL("ALTER TABLE tags ADD COLUMN media_flag INTEGER");
        		db.execSQL("ALTER TABLE tags ADD COLUMN _count INTEGER");
        		db.execSQL("ALTER TABLE tags ADD COLUMN readed INTEGER");
        		// The name map is emptied so that category.sql refills it from scratch instead of
        		// adding to the old rows.
        		db.execSQL("DELETE FROM autoalbum_name_maps");
        		execSqlFile(context, db, "sql/datas/category.sql");
        		//メディアフラグの修正
        		db.execSQL("UPDATE photos SET media_flag = 0 WHERE media_flag = -1");
        		db.execSQL("UPDATE tags SET media_flag = 0 WHERE media_flag = -1");
        	}
        	if(oldVersion<=3)
        	{
        		db.execSQL("ALTER TABLE tags ADD COLUMN cloud_id TEXT");
        		db.execSQL("ALTER TABLE tags ADD COLUMN date_updated INTEGER");
        		db.execSQL("ALTER TABLE photos ADD COLUMN cloud_id TEXT");
        		db.execSQL("ALTER TABLE photos ADD COLUMN latitude TEXT");
        		db.execSQL("ALTER TABLE photos ADD COLUMN longitude TEXT");
        		db.execSQL("ALTER TABLE photos ADD COLUMN summary TEXT");
        		db.execSQL("ALTER TABLE photos ADD COLUMN video_data TEXT");
        		db.execSQL("ALTER TABLE photos ADD COLUMN album_cloud_id TEXT");
        		
        		db.execSQL("CREATE TABLE IF NOT EXISTS 'photo_sequence' ('_id' INTEGER PRIMARY KEY AUTOINCREMENT)");
        	}
        	if(oldVersion<=4)
        	{
        		db.execSQL("ALTER TABLE tags ADD COLUMN child_count INTEGER");
        		db.execSQL("UPDATE tags SET date_base = 92233720368540" +
        				" WHERE name = 'SYSTEM FAVORITE'");
        	}
        	if(oldVersion<=5)
        	{
        		db.execSQL("CREATE TABLE reminder_albums (" +
    					"_id INTEGER PRIMARY KEY" +
    					", album_id INTEGER NOT NULL" +
    					", remind_category INTEGER NOT NULL" +
    					", reminded_date INTEGER NOT NULL" +
    					")");
        		//タグ削除時に紐付くリマインダーアルバムの情報を削除
        		db.execSQL("CREATE TRIGGER trg_on_delete_tags AFTER delete ON tags FOR EACH ROW BEGIN DELETE FROM reminder_albums WHERE album_id = OLD._id; END");
        		
        		db.execSQL("CREATE TABLE reminder_ignore_albums (" +
    					"_id INTEGER PRIMARY KEY" +
    					", album_id INTEGER NOT NULL" +
    					", reminded_date INTEGER NOT NULL" +
    					")");
        		
        		db.execSQL("CREATE TABLE IF NOT EXISTS photo_memos (" +
    					"_id INTEGER PRIMARY KEY" +
    					", photo_id INTEGER NOT NULL" +
    					", memo TEXT NOT NULL" +
    					")");
        		
        		db.execSQL("ALTER TABLE share_histories ADD COLUMN icon_uri TEXT");
        		db.execSQL("ALTER TABLE shares ADD COLUMN is_share INTEGER NOT NULL DEFAULT 1");
        		
        	}
        	if(oldVersion<=6)
        	{
        		// Each name is inserted twice, once with locale 'ja' and once with a NULL locale.
        		// This is done for category 2 at priority 10 and category 11 at priority 12.
        		db.execSQL("INSERT INTO autoalbum_name_maps (category_id, name, priority, locale) VALUES"
        				+ "(2, 'おでかけ', 10, 'ja')");
        		db.execSQL("INSERT INTO autoalbum_name_maps (category_id, name, priority, locale) VALUES"
        				+ "(2, 'Going out', 10, NULL)");
        		db.execSQL("INSERT INTO autoalbum_name_maps (category_id, name, priority, locale) VALUES"
        				+ "(11, '家族', 12, 'ja')");
        		db.execSQL("INSERT INTO autoalbum_name_maps (category_id, name, priority, locale) VALUES"
        				+ "(11, 'family', 12, NULL)");

        		// The event names move from category 2 to category 1. The old rows are deleted and
        		// reinserted with category_id 1 and priority 5.
        		db.execSQL("DELETE FROM autoalbum_name_maps WHERE category_id=2 AND name in ('イベント', 'Event')");
        		
        		db.execSQL("INSERT INTO autoalbum_name_maps (category_id, name, priority, locale) VALUES"
        				+ "(1, 'イベント', 5, 'ja')");
        		db.execSQL("INSERT INTO autoalbum_name_maps (category_id, name, priority, locale) VALUES"
        				+ "(1, 'Event', 5, NULL)");
        	}
        	if(oldVersion<=7)
        	{
        		db.execSQL("CREATE TABLE IF NOT EXISTS calendar_ignore (" +
    					"_id INTEGER PRIMARY KEY" +
    					", name TEXT" +
    					", account_name TEXT" +
    					", account_type TEXT" +
    					", calendar_displayName TEXT" +
    					", owner_account TEXT" +
    					", ignore_flag INTEGER" +
    					", calendar_check INTEGER" +
    					")");
        		db.execSQL("ALTER TABLE tags ADD COLUMN date_photo_min INTEGER");
        		db.execSQL("ALTER TABLE tags ADD COLUMN date_photo_max INTEGER");
        		db.execSQL("ALTER TABLE tags ADD COLUMN place TEXT");
        		db.execSQL("ALTER TABLE tags ADD COLUMN date_shown INTEGER");
        		db.execSQL("ALTER TABLE tags ADD COLUMN date_reminded TEXT");
        	}
        	if(oldVersion<=8){
        		db.execSQL("ALTER TABLE photos ADD COLUMN place_id INTEGER");
        		db.execSQL("ALTER TABLE photos ADD COLUMN country TEXT");
        		db.execSQL("ALTER TABLE photos ADD COLUMN prefecture TEXT");
        		db.execSQL("ALTER TABLE photos ADD COLUMN city TEXT");
        		db.execSQL("ALTER TABLE photos ADD COLUMN tile_x INTEGER");
        		db.execSQL("ALTER TABLE photos ADD COLUMN tile_y INTEGER");
        	}
        	
        	if(oldVersion<=9){
        		// UNIQUE (album_id, tile_x, tile_y) allows only one row per album and tile pair.
        		// Inserting the same album at the same tile twice fails.
        		db.execSQL("CREATE TABLE IF NOT EXISTS album_places (" +
        				"_id INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL " +
        				", album_id INTEGER NOT NULL" +
        				", tile_x INTEGER NOT NULL" +
        				", tile_y INTEGER NOT NULL" +
        				",country TEXT" +
        				",prefecture TEXT" +
        				", city TEXT"+
        				",UNIQUE (album_id, tile_x, tile_y)"+
        				
        				")");
        	}
        	
        	//>> タグの手動スライドショーフラグ
        	if(oldVersion <= 10){
        		db.execSQL("ALTER TABLE tags ADD COLUMN manual_slideshow INTEGER");
        	}
        	//<< タグの手動スライドショーフラグ
        	
        	//>> 写真登録日時の種別カラムの追加
        	if(oldVersion <= 11){
        		db.execSQL("ALTER TABLE photos ADD COLUMN datetaken_type INTEGER");
        	}
        	//<< 写真登録日時の種別カラムの追加
        	
        	//>> タグのみ存在する動画専用フラグ
        	if(oldVersion <= 12){
        		db.execSQL("ALTER TABLE tags ADD COLUMN movie_only INTEGER");
        	}
        	//<< タグのみ存在する動画専用フラグ
        	
        	//>> image recognition
        	if(oldVersion <= 13){
        		db.execSQL("ALTER TABLE tags ADD COLUMN date_created INTEGER");
        		// in_process defaults to 1 for new rows. The two indexes below serve lookups by
        		// tag_id and by photo_id.
        		db.execSQL("CREATE TABLE IF NOT EXISTS image_recognitions (" +
        				"_id INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL" +
        				", cloud_id INTEGER NOT NULL" +
        				", tag_id INTEGER NOT NULL" +
        				", photo_id INTEGER NOT NULL" +
        				", tag TEXT" +
        				", score REAL" +
        				", in_process INTEGER NOT NULL DEFAULT 1" +
        				")");
        		db.execSQL("CREATE INDEX idx_image_recognition_tag ON image_recognitions (tag_id)");
        		db.execSQL("CREATE INDEX idx_image_recognition_photo ON image_recognitions (photo_id)");

        		// These rows are inserted by position, so categories must have exactly three
        		// columns in this order. The ids come from DBParams; for example CATEGORY_SCHOOL
        		// is 24, which gives VALUES (24, 'school', 16).
        		db.execSQL(String.format("INSERT INTO categories VALUES (%d, 'school', 16)", DBParams.CATEGORY_SCHOOL));
        		db.execSQL(String.format("INSERT INTO categories VALUES (%d, 'building', 17)", DBParams.CATEGORY_BUILDING));
        		db.execSQL(String.format("INSERT INTO categories VALUES (%d, 'scenery', 18)", DBParams.CATEGORY_SCENE));
        		db.execSQL(String.format("INSERT INTO categories VALUES (%d, 'art', 19)", DBParams.CATEGORY_ART));
        		db.execSQL(String.format("INSERT INTO categories VALUES (%d, 'music', 20)", DBParams.CATEGORY_MUSIC));
        		// Row 0 is DBParams.CATEGORY_OTHER. Giving it 999 puts its order_id above the 16
        		// to 20 just given to the new rows.
        		db.execSQL("UPDATE categories SET order_id=999 WHERE _id=0");

        		// Two name rows for category 8 are removed before category_v9.sql loads its rows.
        		db.execSQL("DELETE FROM autoalbum_name_maps WHERE category_id=8 AND name='Photo'");
        		db.execSQL("DELETE FROM autoalbum_name_maps WHERE category_id=8 AND name='Photos'");
        		execSqlFile(context, db, "sql/datas/category_v9.sql");
        	}
        	
			// This step is not gated and runs on every upgrade, whatever oldVersion is. IF NOT
			// EXISTS keeps it from failing when the table already exists.
			db.execSQL("CREATE TABLE IF NOT EXISTS autotag_maps (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
					", priority INTEGER NOT NULL" +
					", display_name TEXT" +
					", estimation_name TEXT" +
					", category TEXT" +
					", poi_category TEXT" +
					", location INTEGER" +
					", dates TEXT" +
					", season TEXT" +
					", text TEXT" +
					", plan TEXT" +
					", twitter INTEGER NOT NULL DEFAULT 0" +
					", locale TEXT" +
					")");


        	if (oldVersion <= 14) {
        		// These ALTERs need image_recognitions, which the <= 13 block creates. A database
        		// already at version 14 or 15 has the table.
        		db.execSQL("ALTER TABLE image_recognitions ADD COLUMN character_recognition TEXT");
        		db.execSQL("ALTER TABLE image_recognitions ADD COLUMN poi_name TEXT");
        		db.execSQL("ALTER TABLE image_recognitions ADD COLUMN distance REAL");
        		db.execSQL("ALTER TABLE image_recognitions ADD COLUMN category_name TEXT");
        		db.execSQL("ALTER TABLE image_recognitions ADD COLUMN checkin_count INTEGER");
        		db.execSQL("ALTER TABLE image_recognitions ADD COLUMN locale TEXT");
        		execSqlFile(context, db, "sql/datas/tag.sql");
        	}
        	if (oldVersion <= 15) {
        		db.execSQL("ALTER TABLE image_recognitions ADD COLUMN character_recognition_fixed INTEGER");
        		execSqlFile(context, db, "sql/datas/tag_v11.sql");
        	}

        	if (oldVersion <= 16) {
        		// This is the same file onCreate runs, so an upgraded database ends up with the
        		// indexes a fresh one has.
        		execSqlFile(context, db, "sql/create/index.sql");
        	}

        	// The view scripts run last, after every table change above, just as onCreate runs
        	// them after sql/create.
        	execSql(context, db, "sql/viewcreate");

        	//////////////////////////////////////////////////
        	//アップデート情報を記載して下さい
        	//////////////////////////////////////////////////
        	
        	
            db.setTransactionSuccessful();
        }finally{
            db.endTransaction();
        }
	}
	
	
	/**
	 * Returns every row of the table as one line of the form INSERT INTO name VALUES(...);. Each
	 * value is read through getString and single-quoted, and null is written as a bare NULL. For
	 * example, the row (5, O'Neil, null) becomes INSERT INTO t VALUES('5','O''Neil',NULL);. An
	 * empty table gives an empty string, and the table name is inserted as given, without quotes.
	 */
	public String dumpTable(String tableName) {
		SQLiteDatabase db = dbConnection.getReadableDatabase();
		// No column list, selection or ordering is passed, so the query returns all columns of all
		// rows in whatever order SQLite gives them.
		Cursor cursor = db.query(tableName, null, null, null, null, null, null);
		try {
			StringBuilder sb = new StringBuilder();
			
			int columns = cursor.getColumnCount();
			int rows = cursor.getCount();
			for (int i = 0; i < rows; i++) {
				cursor.moveToPosition(i);
				sb.append("INSERT INTO ").append(tableName).append(" VALUES(");
				for (int j = 0; j < columns; j++) {
					if (j != 0) {
						sb.append(",");
					}
					String data = cursor.getString(j);
					if (data == null) {
						sb.append("NULL");
					}else {
						// シングルクォートをエスケープ
						sb.append("'").append(data.replace("'", "''")).append("'");
					}
				}
				sb.append(");\n");
			}
			
			return sb.toString();
		} finally {
			// The cursor is closed in finally so it is released even when building the string
			// throws.
			cursor.close();
		}
	}

}
