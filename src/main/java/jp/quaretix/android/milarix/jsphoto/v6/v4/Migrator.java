/*
 * Moves secret files, tags and favorites kept in older on-device databases into the app's current
 * photo store and albums. A caller first runs prepareSecret, which reads cache.db for names ending
 * in .secret, strips that suffix from the files on disk, adds media found under .nomedia
 * directories and hands every file to MediaUtil.scanMedia. migrate then takes that list, copies
 * the matching photos rows into the album titled by title_secret_album, and runs
 * migrateTagToV6FromV4. That method reads tag and favorite rows from external.db, resolves each
 * file through MediaStore to a storage-relative path, and groups the paths by tag text. It copies
 * each group into an album whose category is guessed from the text, marks favorites, and stores a
 * migrated flag that isMigrated later reads.
 */
package jp.quaretix.android.milarix.jsphoto.v6.v4;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jssharelib.v6.provider.JsPhotoV5Provider;
import jp.co.milarix.jssharelib.v6.util.MediaUtil;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;
import jp.quaretix.android.milarix.jsphoto.v6.util.Invoker;
import jp.quaretix.android.milarix.jsphoto.v6.util.MethodDef;

/**
 * v4からのシークレット・タグの移行処理を行う。
 *
 */
public class Migrator {
	/**
	 * Set once in the constructor and used for resources, content resolver queries, the
	 * DBConnection singleton and the AlbumLogic calls.
	 */
	private Context mContext;
	
    /**
     * Card path that getExternalDir tries first for the model matched by MODEL_GALAT_SC02D,
     * falling back to getExternalDirSub when it does not exist.
     */
    private static final String EXT_REMOVEBLE_STORAGE = "mnt/sdcard/extStorages/SdCard";
    /**
     * Build.MODEL value compared in getExternalDir to select
     * EXT_SC02E_REMOVABLE_STORAGE_EXTSDCARD.
     */
    private static final String MODEL_SC_02E = "Sailor";
    private static final String EXT_SC02E_REMOVABLE_STORAGE_EXTSDCARD = "/storage/extSdCard";
	
	private static final String EXT_REMOVEBLE_STORAGE_EXTERNAL_SD = "/mnt/sdcard/external_sd";
	
	/**
	 * Environment variable names read by getExternalDir: EXTERNAL_STORAGE2 wins whenever it is
	 * non-empty, and EXTERNAL_STORAGE is returned for the models in the long exclusion check.
	 */
	private static final String ENV_REMOVABLE_STORAGE = "EXTERNAL_STORAGE";
	private static final String ENV_REMOVABLE_STORAGE2 = "EXTERNAL_STORAGE2";

	
	private static final List<String> NO_REMOVABLE_DEVICES =
			Arrays.asList("L-06C",
					"Nexus S",
					"SC-01D",
					"Galaxy Nexus");

	/**
	 * Absolute paths of the file-system roots, filled once at class load; getMediaScanRootPath
	 * compares a parent directory against them. On a Unix-like system this is normally the single
	 * entry "/".
	 */
	private static final String[] FS_ROOT_PATHS;
	static {
		File[] roots = File.listRoots();
		FS_ROOT_PATHS = new String[roots.length];
		for (int i = 0; i < roots.length; i++) {
			FS_ROOT_PATHS[i] = roots[i].getAbsolutePath();
		}
	}
	
	private static final String MODEL_GALAXY_NEXUS = "Galaxy Nexus";
		
	/**
	 * Build.MODEL values compared in getExternalDir. A model named in the long exclusion check
	 * that has no earlier branch of its own gets the EXTERNAL_STORAGE value, unless
	 * EXTERNAL_STORAGE2 is set.
	 */
	private static final String MODEL_GALAT = "SC-01C";
	private static final String MODEL_GALAT_LTE = "SC-01D";
	private static final String MODEL_GALAT_SC02D = "SC-02D";
	private static final String MODEL_GALAS = "SC-02B";
	
	private static final String MODEL_ARRS_F05D = "F-05D";
	private static final String MODEL_ARRS_TAB = "F-01D";
	
	private static final String MODEL_REGZA_T01D = "T-01D";
	
	private static final String MODEL_SO_03D = "SO-03D";
	
	private static final String MODEL_NEC_0611 = "NEC-0611";
	
	private static final String MODEL_L_02D = "L-02D";

	private static final String MODEL_ISW11F = "ISW11F";
	private static final String MODEL_F_08D = "F-08D";
	private static final String MODEL_SC_06D = "SC-06D";
	private static final String MODEL_F_10D = "F-10D";
	private static final String MODEL_L_05D = "L-05D";
	private static final String MODEL_N_07D = "N-07D";
	private static final String MODEL_N_08D = "N-08D";
	private static final String MODEL_SH_09D = "SH-09D";
	private static final String MODEL_SO_04D = "SO-04D";
	private static final String MODEL_SO_05D = "SO-05D";
	private static final String MODEL_T_02D = "T-02D";
	private static final String MODEL_HW_01E = "HW-01E";
	private static final String MODEL_P_08D = "P-08D";
    private static final String MODEL_IS_12S = "IS12S";
    private static final String EXT_REMOVABLE_STORAGE_EXT_CARD = "/mnt/ext_card";
    private static final String EXT_REMOVABLE_STORAGE_EXTSDCARD = "/mnt/extSdCard";
	
	/**
	 * Consulted near the end of getExternalDir, after the removability check has reported false.
	 */
	private static final List<String> EXTERNAL_NO_REMOVABLE_DEVICES =
			Arrays.asList("SC-01C",
					"SC-02B",
					"Nexus S",
					"F-05D",
					"F-01D",
					"T-01D",
					"SC-02D",
					"SO-03D",
					"NEC-0611",
					"L-02D",
					"ISW11F",
					"F-08D",
					"SC-06D",
					"F-10D",
					"L-05D",
					"N-07D",
					"N-08D",
					"SH-09D",
					"SO-04D",
					"SO-05D",
					"T-02D",
					"HW-01E",
					"P-08D");

    private static final String TF101_REMOVABLE_11 = "/Removable";
	private static final String TF101_REMOVABLE_10 = "/data/Removable";
	private static String TF101_REMOVABLE;
	private static final String TF101_MICROSD = "MicroSD";
	
	static {
		// TF101_REMOVABLE depends on the API level: /Removable from HONEYCOMB, /data/Removable
		// from GINGERBREAD_MR1, otherwise null, which makes getExternalDir skip its MicroSD probe.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				TF101_REMOVABLE = TF101_REMOVABLE_11;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
				TF101_REMOVABLE = TF101_REMOVABLE_10;
		} else {
				TF101_REMOVABLE = null;
		}
	}
	
	// アルバム名からカテゴリを推測するための語句リソースとカテゴリ
	private static final ArrayList<Pair<Integer, Integer>> ALBUM_CATEGORY_WORDS = new ArrayList<Pair<Integer,Integer>>();
	/**
	 * Each pair holds a string-array resource of words and the category number passed to
	 * AlbumLogic.copy. expectAlbumCategory scans the pairs in this order, so a name containing
	 * words from two groups takes the earlier one; for example, a travel word plus a meal word
	 * gives 10, not 6.
	 */
	static
	{
		ALBUM_CATEGORY_WORDS.add(new Pair<Integer, Integer>(R.array.category_word_travel, 10));
		ALBUM_CATEGORY_WORDS.add(new Pair<Integer, Integer>(R.array.category_word_birthday, 8));
		ALBUM_CATEGORY_WORDS.add(new Pair<Integer, Integer>(R.array.category_word_wedding, 4));
		ALBUM_CATEGORY_WORDS.add(new Pair<Integer, Integer>(R.array.category_word_anniversary, 3));
		ALBUM_CATEGORY_WORDS.add(new Pair<Integer, Integer>(R.array.category_word_events, 1));
		ALBUM_CATEGORY_WORDS.add(new Pair<Integer, Integer>(R.array.category_word_party, 9));
		ALBUM_CATEGORY_WORDS.add(new Pair<Integer, Integer>(R.array.category_word_goingout, 2));
		ALBUM_CATEGORY_WORDS.add(new Pair<Integer, Integer>(R.array.category_word_meal, 6));
		ALBUM_CATEGORY_WORDS.add(new Pair<Integer, Integer>(R.array.category_word_sports, 7));
		ALBUM_CATEGORY_WORDS.add(new Pair<Integer, Integer>(R.array.category_word_animal, 12));
		ALBUM_CATEGORY_WORDS.add(new Pair<Integer, Integer>(R.array.category_word_business, 5));
		ALBUM_CATEGORY_WORDS.add(new Pair<Integer, Integer>(R.array.category_word_family, 11));
	}
	
	public Migrator(Context context) {
		mContext = context;
	}

	/**
	 * Runs the secret step before the tag step. A null or empty list from prepareSecret skips only
	 * the secret step.
	 */
	public void migrate(ArrayList<File> secretFileList) {
		migrateSecret(secretFileList);
		migrateTagToV6FromV4();
	}
	
	/**
	 * Returns null when cache.db is absent or its query throws. Otherwise it returns the renamed
	 * files plus any media gathered under .nomedia directories, each passed to MediaUtil.scanMedia
	 * before returning.
	 */
	public ArrayList<File> prepareSecret() {
		final ArrayList<File> fileList = new ArrayList<File>();
		// The cache database sits at a fixed path below the primary external storage directory.
		File v4CacheDbFile = new File( Environment.getExternalStorageDirectory() ,"Android/data/jp.co.milarix.jsphoto/cache/database/cache.db");
		
		if(!v4CacheDbFile.exists()) {
			return null;
		}
		
		// The v4 cache is opened read-only and is closed once it has been read.
		SQLiteDatabase v4CacheDb = SQLiteDatabase.openDatabase(v4CacheDbFile.getAbsolutePath(), null , SQLiteDatabase.OPEN_READONLY);	
		Cursor c = null;
		try {
			// Selects rows whose name ends in .secret. SQLite's LIKE ignores ASCII case, but the
			// suffix is later cut by length, so the result is the same either way.
			c = v4CacheDb.query(
					"media_indexes",
					new String[] {
						"dirpath",
						"name",
					}, 
					"name like '%.secret'",
					null,
					null, null, null);
			
			while(c.moveToNext()) {
				final String dirpath = c.getString(c.getColumnIndex("dirpath"));
				String name = c.getString(c.getColumnIndex("name"));
				
				// Only files still on disk are handled. The suffix is removed by length, so
				// a.jpg.secret in /sdcard/DCIM becomes /sdcard/DCIM/a.jpg.
				File file = new File(dirpath + "/" + name);
				if (file.exists()) {
					name = name.substring(0, name.length() - ".secret".length());
					String newFilePath = dirpath + "/" + name;
					file.renameTo(new File(newFilePath));
					fileList.add(new File(newFilePath));
				}
			}
			c.close();
		}catch(Exception e) {
			// A failure on any row returns null, while files renamed before that row keep their
			// new names.
			return null;
		}finally {
			if(c != null) {
				c.close();
			}
			v4CacheDb.close();
		}
		
		// ドットディレクトリばかりのenvironment系はメディアスキャンで拾い上げるため、処理対象にする。
		File scanRoot = getMediaScanRootPath();
		// .nomediaを含むディレクトリのメディアを収集
		scanNomediaDirectory(scanRoot, fileList);
		// 収集したファイルをメディアスキャンする
		for(File file : fileList) {
			// Every collected file, whether renamed or found under .nomedia, is scanned with the
			// flag set to true.
			MediaUtil.scanMedia(mContext, file, true);
		}
		
		return fileList;
	}
	
	/**
	 * シークレットアルバムに移行する
	 * @param fileList
	 */
	private void migrateSecret(ArrayList<File> fileList) {
		// Nothing is copied when the list is null or empty, and no database connection is opened.
		if(fileList == null || fileList.size() == 0) {
			return;
		}
		
		// Connection from the DBConnection singleton; it is not closed here.
		final SQLiteDatabase db = DBConnection.getInstance(mContext).getWritableDatabase();
		
		// シークレットアルバム取得
		String title = mContext.getString(R.string.title_secret_album);
		
		final ArrayList<Long> idList = new ArrayList<Long>();
		// Photos are matched by folder-and-name suffix with LIKE, so the storage prefix may differ
		// (v4 kept /mnt/sdcard paths). '%' or '_' in a name act as
		// wildcards.
		for(File file : fileList) {
			// For /storage/emulated/0/DCIM/a.jpg the argument is /DCIM/a.jpg, so any photos row
			// whose data ends with that folder and name matches.
			Cursor cursor = db.query("photos", 
					new String[] { "_id" }, 
					"data like '%' || ?" ,
					new String[] { "/" + file.getParentFile().getName() + "/" + file.getName() } ,
					null,
					null,
					null
					);
			
			while(cursor.moveToNext()) {
				idList.add(cursor.getLong(0));
			}
			cursor.close();
		}
		// AlbumLogic.copy takes a primitive array. An id matched by more than one file is kept
		// once per match.
		final long[] secretIdList =new long[idList.size()];
		for(int i = 0; i < idList.size(); i++) {
			secretIdList[i] =idList.get(i);
		}
		
			// The secret album is copied with category 0.
			AlbumLogic.copy(mContext,
			        title,
			        0,
			        secretIdList);
	}
	
	
	/**
	 * Returns the parent of the external storage directory, unless that parent is missing or is
	 * itself a file-system root. In those cases it returns the storage directory. For example,
	 * /storage/emulated/0 gives /storage/emulated, while /sdcard gives /sdcard because its parent
	 * / is a root.
	 */
	private static File getMediaScanRootPath() {
		final File extdir = Environment.getExternalStorageDirectory().getAbsoluteFile();
		
		File upperDir = extdir.getParentFile();
		if (upperDir == null) {
			return extdir;
		}
		upperDir = upperDir.getAbsoluteFile();
		
		String udPath = upperDir.getAbsolutePath();
		// 上位ディレクトリがFSRoot(/mnt,/vendorなど)であるかを確認
		for (String s : FS_ROOT_PATHS) {
			if (udPath.equals(s)) {
				return extdir;	//root直下
			}
		}
		
		return upperDir;	//"/"以外
	}
	
	/**
	 * .nomediaを含むディレクトリ以下のメディアファイルを収集する
	 */
	private void scanNomediaDirectory(final File dir, ArrayList<File> fileList) {
		if(dir.isDirectory()) {
			File[] filelist = dir.listFiles();
            File[] filelistWithNoMedia = dir.listFiles(new FilenameFilter(){
    			@Override
    			public boolean accept(File dir, String filename) {
    				// MEDIA_IGNORE_FILENAME is the platform's ".nomedia" name.
    				if(MediaStore.MEDIA_IGNORE_FILENAME.equals(filename)){
    					return true;
    				}
    				return false;
    			}
    		});
            
            // A directory holding a .nomedia entry has its media collected, and the entry is
            // deleted; any other directory is searched further for such directories.
            boolean hasNoMedia = filelistWithNoMedia.length > 0;
            
            for(File file : filelist) {
            	if(hasNoMedia) {
            		if(MediaStore.MEDIA_IGNORE_FILENAME.equals(file.getName())) {
            			file.delete();
            		}
            		// Media directly in this directory are kept here; collectImageFile covers the
            		// subdirectories.
            		if(isMedia(file.getName())) {
            			fileList.add(file);
            		}
            		// Called for every entry; for a plain file listFiles gives null and
            		// collectImageFile returns at once.
            		collectImageFile(file, fileList);
            	}else{
					scanNomediaDirectory(file, fileList);
	            }
		    }
		}
	}
	
	/**
	 * True only when the MIME type guessed from the name starts with image or video. A name with
	 * no known type counts as not media.
	 */
	private static boolean isMedia(String path) {
		String mime_type = MediaUtil.getMimeTypeFromPath(path);
		return mime_type != null && (mime_type.startsWith("image") || mime_type.startsWith("video"));
	}

	
	/***
	 * V4からV6へのタグ移行処理
	 */
	public void migrateTagToV6FromV4(){
		// When external.db is absent nothing is migrated and the migrated flag is not written.
		File externalFile = new File( Environment.getExternalStorageDirectory(),".jsphoto/database/external.db");
		
		if(externalFile.exists()) {
			// Maps each tag text to the storage-relative paths of the files carrying it.
			HashMap<String, ArrayList<String>> tagFileMap = new HashMap<String, ArrayList<String>>();
			
			// V6タグとファイルの関係を生成
			SQLiteDatabase external = SQLiteDatabase.openDatabase(externalFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);	
			
			
			try {
			// お気に入り登録Fileパス取得
			ArrayList<String> favoriteList = new ArrayList<String>();
			
			ContentResolver cr = mContext.getContentResolver();

			// getV4FileNameInTag returns each tagged or favorite name once.
			for ( String fileName :getV4FileNameInTag(external)) {
				String queryNameTag = fileName;
				// Only a trailing ".secret" is stripped, so the MediaStore lookup uses the name
				// the file has after prepareSecret renamed it. A name with no dot is kept as is.
				if ( queryNameTag.endsWith(".secret") )
				{
					queryNameTag = queryNameTag.substring(0, queryNameTag.lastIndexOf("."));
				}
				
				// Every MediaStore image or video row whose path ends with the name is tried, so
				// one name can yield paths in several folders.
				for( String basePath :getImagePath(cr, queryNameTag) ) {
					
					// Paths under neither the primary storage nor getExternalDir give null and are
					// skipped.
					String filePath = cropStoragePath(basePath);
					
					if ( filePath == null) {
						continue;
					}
	
					// The first argument is the cropped path minus the name and its slash. For
					// filePath /DCIM/a.jpg and queryNameTag a.jpg, 11 − 5 − 1 leaves /DCIM,
					// matched as a suffix of dirpath. The name must equal the original name,
					// including any .secret.
					Cursor c = external.query("media_metadata", 
							new String[] {
							 "dirpath", 
							 "name",
							 "metadata",
							 "metadata_type",
							},
							"dirpath" + " like '%' || ?" +
							" and " +
							"name" + "=?"
							,
							new String[]{ filePath.substring(0 , filePath.length() - queryNameTag.length() -1 ),  fileName},
							null, null, null);
					while ( c.moveToNext() ) {
						String metadata_type = c.getString( c.getColumnIndex("metadata_type"));
						String metadata = c.getString( c.getColumnIndex("metadata"));
							
						// お気に入りだったら、パスの配列をためる
						if (metadata_type.equals("vnd.jp.co.milarix/jorlle-favorite"))
						{
							favoriteList.add( filePath );
						}
						// タグだったら、パス配列を追加する。
						else
						{
							ArrayList<String> pathList;
							
							// A new list is created only on the first sighting of a tag. Later
							// rows append to the list already in the map, so a path can appear
							// more than once.
							if ( tagFileMap.containsKey( metadata )) {
								pathList = tagFileMap.get( metadata );
							}
							else {
								pathList = new ArrayList<String>();
							}
							pathList.add(filePath);
							
							if ( !tagFileMap.containsKey( metadata )) {
								tagFileMap.put(metadata, pathList);
							}
						}
					}
					c.close();
				}
			}
			
			
			// タグごとにアルバムに入れる
			for ( Map.Entry<String,ArrayList<String>> e: tagFileMap.entrySet())
			{
				// Each path is turned into photos ids by suffix match, so one path can add several
				// ids.
				ArrayList<Long> fileIdList = new ArrayList<Long>();
				
				for ( String s: e.getValue()) {
					fileIdList.addAll(getFileIds(s));
				}

				long[] idList =new long[fileIdList.size()];
				for(int i = 0; i < fileIdList.size(); i++) {
					idList[i] =fileIdList.get(i);
				}
				
				// カテゴリの判定
				int category = expectAlbumCategory(e.getKey());
					// アルバムに入れる
				AlbumLogic.copy(mContext, 
						e.getKey(),
						category, 
						idList);
			}
				
			// お気に入りも移行しておく
			for ( String s: favoriteList )
			{
				// V6で存在するお気に入り登録を行う
				for ( Long fileId : getFileIds(s) ) {
					// Every photos id matching a favorite path is marked favorite.
					AlbumLogic.appendFavorite(mContext, fileId);
				}
			}
			
			} finally {
				// Closed in the finally block; the flag update below runs only when nothing threw.
				external.close();
			}
			// 移行フラグを建てる
			ContentValues cv =new ContentValues();
			// Stores true under key.migrated.v4tov6. The key is passed as a selection argument
			// with a null selection, the same way isMigrated queries it.
			cv.put("preferences_value_boolean", true);
			
			mContext.getContentResolver().update(
					JsPhotoV5Provider.getUriFor(mContext, "share_boolean"),
					cv,
					null,
					new String[]{"key.migrated.v4tov6"});
		}
	}
	
	/**
	 * アルバムカテゴリを推測する
	 * @param albumName
	 * @return
	 */
	private int expectAlbumCategory(String albumName) {
		// Returns −1 for a null or empty name, 0 when no word matches, and otherwise the number of
		// the first group with a word contained in the name.
		if (albumName == null || albumName.length() <= 0) {
			return -1;
		}
		
		// カテゴリ推測
		for (Pair<Integer, Integer> entry : ALBUM_CATEGORY_WORDS) {
			// The word array is loaded from resources again on every call, for each group until
			// one matches.
			String words[] = mContext.getResources().getStringArray(entry.first);
			for ( String c : words) {
				if ( albumName.contains(c)) {
					return entry.second;
				}
			}
		}
		
		return 0;
	}
	
	/**
	 *  v6にいるファイルと比較して、idを取得する
	 *  タグV4→V6用
	 *  
	 */
	private ArrayList<Long> getFileIds(String filePath) {
		
		// Suffix match on the data column: for /DCIM/a.jpg, a row with data
		// /storage/emulated/0/DCIM/a.jpg matches, as does any other storage root holding the same
		// folder and name.
		final SQLiteDatabase db = DBConnection.getInstance(mContext).getWritableDatabase();
		ArrayList<Long> idList = new ArrayList<Long>();
		
		Cursor cursor = db.query("photos", 
				new String[] { "_id" }, 
				"data" + " like '%' || ?", 
				new String[] { filePath }, 
				null, 
				null,
				null);
			
		while(cursor.moveToNext()) {
			idList.add(cursor.getLong(0));
		}
		cursor.close();

		return idList;
	}

	/**
	 * 外部ストレージ部分以降を切り取る。切り取れるものが無い場合はnull
	 * @param fullPath
	 * @return
	 */
	private String cropStoragePath(String fullPath) {
		// Removes the primary storage path from the front, or else the getExternalDir path. For
		// example, /storage/emulated/0/DCIM/a.jpg becomes /DCIM/a.jpg when the primary storage is
		// /storage/emulated/0.
		String externalDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		String sdDirPath = getExternalDir().getPath();
		
		String filePath = new String(fullPath);
		if(filePath.startsWith(externalDirPath)) {
			filePath = filePath.replaceFirst(externalDirPath, "");
		}else if (filePath.startsWith(sdDirPath)) {
			filePath = filePath.replaceFirst(sdDirPath, "");
		}else{
			// 該当しないので処理しない
			filePath = null;
		}
		return filePath;
		
	}

	
	/**
	 * 対象ディレクトり以下の画像ファイルを返す
	 */
	private void collectImageFile(File dir, ArrayList<File> fileList){
		File[] files = dir.listFiles();
		// listFiles returns null for a plain file or an unreadable directory, which is then
		// skipped.
		if(files == null) {
			return;
		}
		// A directory is descended into and also tested by its own name, so every media-named
		// entry at any depth is added.
		for(File file : files){
			if(file.isDirectory()){
				collectImageFile(file, fileList);
			}
			
			if(isMedia(file.getName())){
				fileList.add(file);
			}
		}
	}
	
	/**
	 * V4タグで使われた画像ファイル名リストを取得する
	 */
	private ArrayList<String> getV4FileNameInTag(SQLiteDatabase db ) {
		// distinct=true returns each file name once, even when it has several tags or is both
		// tagged and a favorite.
		Cursor c = db.query(
						true,
						"media_metadata",
						new String[]{
								"name", 
								},
						"metadata_type" + " in (?,?)",
						new String[]{
								"vnd.jp.co.milarix/jorlle-tag",
								"vnd.jp.co.milarix/jorlle-favorite",
								},
						null, null, null, null);
		
		ArrayList<String> nameList = new ArrayList<String>();
		while ( c.moveToNext() ) {
			nameList.add(c.getString( c.getColumnIndex("name")));		
		}
		c.close();
		return nameList;
	}
	
	/**
	 * V4タグで使われた画像ファイルのパスリストを取得する
	 */
	private ArrayList< String> getImagePath(ContentResolver cr, String fileName) {
		// メモリカードで入れている人もいるようなので、ここでフルパスを取得
		Cursor[] cursors = new Cursor[] {
				cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media.DATA },
						"_data like '%' || ?",
						new String[] { fileName }, 
						null),
				cr.query(
						MediaStore.Images.Media.INTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media.DATA },
						"_data like '%' || ?",
						new String[] { fileName },
						null),
				cr.query(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media.DATA },
						"_data like '%' || ?",
						new String[] { fileName },
						null),
				cr.query(
						MediaStore.Video.Media.INTERNAL_CONTENT_URI,
						new String[] { MediaStore.Images.Media.DATA },
						"_data like '%' || ?",
						new String[] { fileName }, 
						null)};

		ArrayList<String> result = new ArrayList<String>();
		
		// The four queries cover external and internal image and video tables. Their DATA
		// constants all name the _data column, so one projection serves all of them, and a null
		// cursor from any query is skipped.
		for (Cursor c : cursors) {
			if (c == null) {
				continue;
			}
			while( c.moveToNext() ) {
				if ( c.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
					result.add( c.getString( c.getColumnIndex(MediaStore.Images.Media.DATA)));
				}
				else {
					result.add( c.getString( c.getColumnIndex(MediaStore.Images.Media.DATA)));
				}
			}
		}
		// The cursors opened here are closed before returning.
		for (Cursor c : cursors) {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	/**
	 * Picks a removable-card directory. Fixed paths are tried first for specific models, each
	 * falling back to getExternalDirSub when missing. Next comes EXTERNAL_STORAGE2, then
	 * EXTERNAL_STORAGE for the excluded models, and otherwise the MicroSD probe, the removability
	 * check and getExternalDirSub.
	 */
	public File getExternalDir() {
		// SC-02D用
		if(MODEL_GALAT_SC02D.equals(Build.MODEL)) {
			File sdCardDir = new File(EXT_REMOVEBLE_STORAGE);
			if(sdCardDir.exists()){
				return sdCardDir;
			} else {
				return getExternalDirSub();
			}
		}
		
		if(MODEL_SO_03D.equals(Build.MODEL)) {
			File sdCardDir = new File(EXT_REMOVEBLE_STORAGE_EXTERNAL_SD);
			if(sdCardDir.exists()){
				return sdCardDir;
			} else {
				return getExternalDirSub();
			}
		}
		
		if(MODEL_L_02D.equals(Build.MODEL)) {
			File sdCardDir = new File(EXT_REMOVEBLE_STORAGE_EXTERNAL_SD);
			if(sdCardDir.exists()){
				return sdCardDir;
			} else {
				return getExternalDirSub();
			}
		}
		
		if(MODEL_IS_12S.equals(Build.MODEL)) {
			File sdCardDir = new File(EXT_REMOVABLE_STORAGE_EXT_CARD);
	    	if(sdCardDir.exists()){
	    		return sdCardDir;
	    	} else {
	    		return getExternalDirSub();
	    	}
    	} 
    	
    	if(MODEL_SC_06D.equals(Build.MODEL)) {
    		File sdCardDir = new File(EXT_REMOVABLE_STORAGE_EXTSDCARD);
	    	if(sdCardDir.exists()){
	    		return sdCardDir;
	    	} else {
	    		return getExternalDirSub();
	    	}
    	}
    	
    	if(MODEL_SC_02E.equals(Build.MODEL)) {
    		{
    			File sdCardDir = new File(EXT_SC02E_REMOVABLE_STORAGE_EXTSDCARD);
    			if(sdCardDir.exists()){
    				return sdCardDir;
    			} else {
    				return getExternalDirSub();
    			}
    		}
    	}
    	
    	if(MODEL_F_10D.equals(Build.MODEL)
    			|| MODEL_L_05D.equals(Build.MODEL)
    			|| MODEL_N_07D.equals(Build.MODEL)
    			|| MODEL_N_08D.equals(Build.MODEL)
    			|| MODEL_SH_09D.equals(Build.MODEL)
    			|| MODEL_SO_04D.equals(Build.MODEL)
    			|| MODEL_SO_05D.equals(Build.MODEL)
    			|| MODEL_T_02D.equals(Build.MODEL)
    			|| MODEL_HW_01E.equals(Build.MODEL)
    			|| MODEL_P_08D.equals(Build.MODEL)) {
    		File sdCardDir = new File(EXT_REMOVEBLE_STORAGE_EXTERNAL_SD);
    		if(sdCardDir.exists()){
    			return sdCardDir;
    		} else {
    			return getExternalDirSub();
    		}
    	}
    	
    	Invoker<Boolean> isExternalStorageRemovable = null;
    	
    	// isExternalStorageRemovableはAPI 9以降
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// isExternalStorageRemovable is reached through MethodDef and Invoker rather than
			// called directly. Below GINGERBREAD the invoker stays null.
			isExternalStorageRemovable = new MethodDef.Builder<Boolean>(Environment.class)
    	    .setName("isExternalStorageRemovable").create().newInvoker();
		}
    	
    	// EXTERNAL_STORAGE2が設定されていればそれを使う
    	if ( !TextUtils.isEmpty(System.getenv(ENV_REMOVABLE_STORAGE2)) ) {
			return new File(System.getenv(ENV_REMOVABLE_STORAGE2));
		}

			if (!Build.MODEL.equals(MODEL_GALAT)
					&& !Build.MODEL.equals(MODEL_GALAS)
					&& !Build.MODEL.equals(MODEL_ARRS_F05D)
					&& !Build.MODEL.equals(MODEL_ARRS_TAB)
					&& !Build.MODEL.equals(MODEL_REGZA_T01D)
					&& !Build.MODEL.equals(MODEL_GALAT_SC02D)
					&& !Build.MODEL.equals(MODEL_SO_03D)
					&& !Build.MODEL.equals(MODEL_NEC_0611)
					&& !Build.MODEL.equals(MODEL_L_02D)
					&& !Build.MODEL.equals(MODEL_ISW11F)
					&& !Build.MODEL.equals(MODEL_F_08D)
					&& !Build.MODEL.equals(MODEL_SC_06D)
					&& !Build.MODEL.equals(MODEL_F_10D)
					&& !Build.MODEL.equals(MODEL_L_05D)
					&& !Build.MODEL.equals(MODEL_N_07D)
					&& !Build.MODEL.equals(MODEL_N_08D)
					&& !Build.MODEL.equals(MODEL_SH_09D)
					&& !Build.MODEL.equals(MODEL_SO_04D)
					&& !Build.MODEL.equals(MODEL_SO_05D)
					&& !Build.MODEL.equals(MODEL_T_02D)
					&& !Build.MODEL.equals(MODEL_HW_01E)
					&& !Build.MODEL.equals(MODEL_P_08D)) {


				// TF101用
				if (TF101_REMOVABLE != null) {
					File test = new File(TF101_REMOVABLE, TF101_MICROSD);
					if (test.exists()) {
						return test;
					}
				}

				// The removability branch goes to getExternalDirSub when the invoker is null, or
				// when invokeStatic returns true and result is true.
				if (isExternalStorageRemovable == null
						|| (isExternalStorageRemovable.invokeStatic() && isExternalStorageRemovable.result)) {
					return getExternalDirSub();
				}

				if (!EXTERNAL_NO_REMOVABLE_DEVICES.contains(Build.MODEL)) {
					return getExternalDirSub();
				}

			} else {
				// Returns the EXTERNAL_STORAGE value as read from the environment.
				return new File(System.getenv(ENV_REMOVABLE_STORAGE));
			}
		
		// それ以外（正常な端末）
		return getExternalDirSub();
	}

	/**
	 * Returns /mnt/sdcard/external_sd when it exists, otherwise the primary external storage
	 * directory.
	 */
	private File getExternalDirSub(){
		File sdCardDir;
		sdCardDir = new File(EXT_REMOVEBLE_STORAGE_EXTERNAL_SD);
		if(sdCardDir.exists()){
			return sdCardDir;
		}
		return Environment.getExternalStorageDirectory();
	}
	
	/**
	 * v4から移行済みかどうかのチェック
	 * @return
	 */
	public boolean isMigrated() {
		// Reads the key.migrated.v4tov6 flag by parsing the first column of the first row with
		// Boolean.parseBoolean. A missing row, a null cursor, a thrown exception or any text other
		// than "true" in any case all give false.
		Cursor c = null;
		try {
			c = mContext.getContentResolver().query(
					JsPhotoV5Provider.getUriFor(mContext, "share_boolean"),
					null,
					null,
					new String[]{"key.migrated.v4tov6"},
					null);
			if (c != null && c.moveToNext()) {
				return Boolean.parseBoolean(c.getString(0));
			}
		}
		catch (Exception e) {}
		finally {
			if(c != null){
				c.close();
			}
		}
		
		return false;
	}
}
