/*
 * Holds the names and fixed values that the database code shares: table, view and column names,
 * codes for source kind, sharing state, media flag, priority and category, and SQL fragments for
 * building clauses by concatenation. DBConnection's upgrade reads the category ids here when it
 * seeds the categories table, so changing a value here changes what that upgrade inserts. Because
 * this is an interface, every field is implicitly public static final, and any class that
 * implements it can use the names unqualified.
 */
package jp.quaretix.android.milarix.jsphoto.v6.sql;

public interface DBParams {

	String SEPARATOR = ",";
	
	String TABLE_TAG_DIRECTORY = "tag_directories";
	String TABLE_PHOTO_TAG = "photo_tags";
	String TABLE_TAG = "tags";
	String TABLE_SHARE_HISTORY = "share_histories";
	String TABLE_SHARED_USER = "shared_users";
	String TABLE_PHOTO_SHARE = "photo_shares";
	String TABLE_SHARE = "shares";

	/**
	 * This group and the next name tables that DBConnection's upgrade creates or changes. For
	 * example, reminder_albums is created at version 5 and album_places at version 9.
	 */
	String TABLE_PHOTO = "photos";
	String TABLE_AUTOALBUM_NAME_MAP = "autoalbum_name_maps";
	String TABLE_CATEGORY = "categories";
	String TABLE_PHOTO_SEQUENCE = "photo_sequence";
	String TABLE_REMINDER_ALBUMS = "reminder_albums";
	String TABLE_REMINDER_IGNORE_ALBUMS = "reminder_ignore_albums";
	String TABLE_PHOTO_MEMOS = "photo_memos";
	String TABLE_CALENDAR_IGNORE = "calendar_ignore";
	String TABLE_ALBUMPLACE = "album_places";
	String TABLE_IMAGERECOGNITION = "image_recognitions";
	String TABLE_AUTOTAG_MAP = "autotag_maps";
	
	// View
	String VIEW_TAG_ADDITIONAL_META = "additional_tags_meta";
	String VIEW_RECOMMEND_ALBUMS = "v_recommend_albums";
	String VIEW_PHOTO = "v_photos";
	String VIEW_PHOTO_WITH_IMAGERECOGNITION = "v_photos_with_imagerecognitions";
	String VIEW_PHOTO_WITH_DIRECTORY = "v_photos_with_directories";
	String VIEW_SHARE = "v_shares";
	String VIEW_SHARE_PHOTO = "v_share_photos";
	String VIEW_SHARE_HISTORY = "v_share_histories";
	String VIEW_TAG = "v_tags";
	String VIEW_TAG_WITH_DIVIDER = "v_tags_with_divider";
	String VIEW_CATEGORY = "v_categories";
	String VIEW_ALBUMPLACE = "v_album_place";
	
	// Columns for common
	String COLUMN_ID = "_id";
	String COLUMN_SERVER_PHOTOID = "server_photo_id";
	String COLUMN_PHOTOID = "photo_id";
	String COLUMN_TAGID = "tag_id";
	String COLUMN_CALENDAR_ID = "calendar_id";
	String COLUMN_MESSAGE = "message";
	/**
	 * The _count column is added to tags by the version 2 upgrade step.
	 */
	String COLUMN_COUNT = "_count";
	String COLUMN_INSERT_COUNT = "insert_count";
	String COLUMN_DELETE_COUNT = "delete_count";
	String COLUMN_DATA = "data";
	String COLUMN_ALBUM_ID = "album_id";
	String COLUMN_SHAREID = "share_id";
	String COLUMN_HISTORYID = "history_id";
	String COLUMN_ICON = "icon";
	String COLUMN_ICON_URI = "icon_uri";
	String COLUMN_ISCHILD = "is_child";
	
	// Column for categories
	String COLUMN_CATEGORY = "category";
	String COLUMN_NAME = "name";
	String COLUMN_ORDERID = "order_id";
	
	// Columns for photos
	String COLUMN_FAVORITE = "favorite";
	/**
	 * cloud_id is a TEXT column in both tags and photos, added at version 3. It is also an INTEGER
	 * NOT NULL column in image_recognitions.
	 */
	String COLUMN_CLOUDID = "cloud_id";
	String COLUMN_LATITUDE = "latitude";
	String COLUMN_LONGITUDE = "longitude";
	String COLUMN_SUMMARY = "summary";
	String COLUMN_VIDEODATA = "video_data";
	String COLUMN_PLACEID = "place_id";
	String COLUMN_COUNTRY = "country";
	String COLUMN_PREFECTURE = "prefecture";
	String COLUMN_CITY = "city";
	String COLUMN_TILEX = "tile_x";
	String COLUMN_TILEY = "tile_y";
	String COLUMN_DATETAKENTYPE = "datetaken_type";
	String COLUMN_PLACE = "place";
	
	// Columns for tags
	String COLUMN_PARENTID = "parent_id";
	String COLUMN_HASSHAREDIRECTORY = "has_share_directory";
	String COLUMN_ISDIRECTORY = "is_directory";
	String COLUMN_ISSHARE = "is_share";
	String COLUMN_ISSELF = "is_self";
	String COLUMN_DATEADDED = "date_added";
	String COLUMN_DATEBASE = "date_base";
	String COLUMN_MEDIAFLAG = "media_flag";
	String COLUMN_READED = "readed";
	String COLUMN_USERCOUNT = "usercount";
	String COLUMN_CHILDCOUNT = "child_count";
	/**
	 * This column is added to tags by the version 13 step.
	 */
	String COLUMN_DATECREATED = "date_created";
	String COLUMN_REASON_TYPE = "reason_type";
	String COLUMN_PARENT_USERNAME = "parent_username";
	
	String COLUMN_DATEUPDATED = "date_updated";
	String COLUMN_MANUAL_SLIDESHOW = "manual_slideshow";
	String COLUMN_MOVIE_ONLY = "movie_only";
	
	// Columns for shares
	String COLUMN_USERNAME = "username";
	String COLUMN_ACCOUNT_NAME = "account_name";
	
	String COLUMN_DATEEXPIRED = "date_expired";
	
	// Photo Tags
	String COLUMN_DIVIDER = "divider";
	
	/**
	 * date_reminded is a TEXT column on tags, while date_shown is an INTEGER column; both are
	 * added at version 7.
	 */
	String COLUMN_DATE_REMINDED = "date_reminded";
	String COLUMN_DATE_SHOWN = "date_shown";
	
	// Columns for tags
	String COLUMN_DATEPHOTOMIN = "date_photo_min";
	String COLUMN_DATEPHOTOMAX = "date_photo_max";
	
	// Columns for autoalbum
	String COLUMN_PRIORITY = "priority";
	
	// Columns for shares
	String COLUMN_REASON = "reason";
	
	// Columns for Calendar Ignore Table
	String COLUMN_IGNORE_FLAG = "ignore_flag";
	
	// Columns for reminder albums
	String COLUMN_REMIND_CATEGORY = "remind_category";
	String COLUMN_REMINDED_DATE = "reminded_date";
	
	// Columns for photo memos
	String COLUMN_MEMO = "memo";
	
	// Columns for image recognitions
	String COLUMN_IMAGERECOGNITION_TAG = "tag";
	String COLUMN_IMAGERECOGNITION_SCORE = "score";
	String COLUMN_IMAGERECOGNITION_CHARACTER = "character_recognition";
	String COLUMN_IMAGERECOGNITION_CHARACTER_FIXED = "character_recognition_fixed";
	String COLUMN_IMAGERECOGNITION_POINAME = "poi_name";
	String COLUMN_IMAGERECOGNITION_DISTANCE = "distance";
	String COLUMN_IMAGERECOGNITION_CATEGORYNAME = "category_name";
	String COLUMN_IMAGERECOGNITION_CHECKIN = "checkin_count";
	String COLUMN_IMAGERECOGNITION_LOCALE = "locale";
	
	// Columns for autotag maps
	String COLUMN_AUTOTAG_DISPLAY_NAME = "display_name";
	String COLUMN_AUTOTAG_ESTIMATION_NAME = "estimation_name";
	/**
	 * This is the same string as COLUMN_CATEGORY. Here it names the TEXT category column of
	 * autotag_maps.
	 */
	String COLUMN_AUTOTAG_CATEGORY = "category";
	String COLUMN_AUTOTAG_POI_CATEGORY = "poi_category";
	String COLUMN_AUTOTAG_LOCATION = "location";
	String COLUMN_AUTOTAG_DATES = "dates";
	String COLUMN_AUTOTAG_SEASON = "season";
	String COLUMN_AUTOTAG_TEXT = "text";
	String COLUMN_AUTOTAG_PLAN = "plan";
	String COLUMN_AUTOTAG_TWITTER = "twitter";
	/**
	 * This is the same string as COLUMN_IMAGERECOGNITION_LOCALE, because both autotag_maps and
	 * image_recognitions have a locale column.
	 */
	String COLUMN_AUTOTAG_LOCALE = "locale";
	
	// Values
	int KIND_ALL = 0; // すべて
	int KIND_LOCAL = 1; // 本体
	int KIND_PICASA = 2; // Picasa
	int KIND_RECOLLE = 3; // Recolle
	int KIND_FACEBOOK = 4; // Facebook
	
	/**
	 * SHARED_NONE is declared long while the other two are int, so comparing an int against it
	 * widens the int to long.
	 */
	long SHARED_NONE = 0;
	int SHARED_SELF = 1;
	int SHARED_FRIEND = 2;
	
	/**
	 * The media flags follow a pattern: the last digit is 0 for an image and 1 for a video, and
	 * the bases are 0 for local, 10000 for Picasa and 20000 for Facebook. So 20001 is a Facebook
	 * video. The value 2, used for slideshow metadata, falls outside that pattern.
	 */
	int MEDIAFLAG_PHOTO = 0; // ローカル画像
	/**
	 * The version 2 upgrade rewrites stored -1 values in photos and tags to 0.
	 */
	int MEDIAFLAG_NONE = -1; // 未設定(0と同じ)
	int MEDIAFLAG_VIDEO = 1; // ローカル動画
	int MEDIAFLAG_PICASA_PHOTO = 10000; // Picassa画像
	int MEDIAFLAG_PICASA_VIDEO = 10001; // Picassa動画
	int MEDIAFLAG_SLIDE_META = 2; // スライドショー用メタデータ
	int MEDIAFLAG_FACEBOOK_PHOTO = 20000; // Facebook画像
	int MEDIAFLAG_FACEBOOK_VIDEO = 20001; // Facebook動画
	
	/**
	 * PRIORITY_ALL and PRIORITY_FAVORITE use the same numbers as CATEGORY_ALL and
	 * CATEGORY_FAVORITE, -90000 and -90001.
	 */
	int PRIORITY_ALL = -90000; // すべて
	int PRIORITY_FAVORITE = -90001; // お気に入り
	int PRIORITY_CATEGORY_ALL = -90002; // すべて
	int PRIORITY_UNEDIT = -1; // 未設定
	int PRIORITY_USER = 1; // ユーザータグ
	int PRIORITY_PICASA = 1000;
	/**
	 * This works out to 1001, one above PRIORITY_PICASA.
	 */
	int PRIORITY_PICASA_INSTANTUPLOAD = PRIORITY_PICASA + 1;
	int PRIORITY_FACEBOOK = 2000;
	
	// カテゴリのID 0未設定とマイナス値は固定
	int CATEGORY_ALL = -90000; // すべて
	int CATEGORY_FAVORITE = -90001; // お気に入り
	int CATEGORY_OTHER = 0;
	int CATEGORY_EVENTS = 1; // イベント
	int CATEGORY_GOINGOUT = 2; // おでかけ
	int CATEGORY_ANNIVERSARY = 3; // 記念日
	int CATEGORY_WEDDING = 4; // 結婚式
	int CATEGORY_BUSINESS_WORK = 5; //お仕事
	int CATEGORY_MEAL = 6; //グルメ
	int CATEGORY_SPORTS = 7; //スポーツ
	int CATEGORY_BIRTHDAY = 8; // 誕生日
	int CATEGORY_PARTY = 9;	// パーティ
	int CATEGORY_TRAVEL = 10; // 旅行
	int CATEGORY_FAMILY = 11; // 家族
	int CATEGORY_ANIMAL = 12; // 動物
	int CATEGORY_HOBBY = 13;	//趣味
	int CATEGORY_FRIEND = 14; // 友達
	int CATEGORY_LOVER = 15; // 恋人
	int CATEGORY_MEMO = 16; //メモ
	/**
	 * Ids 17 to 19 are not used here. Ids 20 to 24 are the categories added by the version 13
	 * upgrade, and they do not follow their order values: school is 24 but ordered 16, and art is
	 * 20 but ordered 19.
	 */
	int CATEGORY_SCHOOL = 24;
	int CATEGORY_BUILDING = 21;
	int CATEGORY_SCENE = 23;
	int CATEGORY_ART = 20;
	int CATEGORY_MUSIC = 22;

	// DBカテゴリーのID
	int CATEGORY_OTHER_UNEDIT = 10000 + 0;
	int CATEGORY_EVENTS_UNEDIT = 10000 + 1; // イベント
	int CATEGORY_GOINGOUT_UNEDIT = 10000 + 2; // おでかけ
	int CATEGORY_ANNIVERSARY_UNEDIT = 10000 + 3; // 記念日
	int CATEGORY_WEDDING_UNEDIT = 10000 + 4; // 結婚式
	int CATEGORY_BUSINESS_WORK_UNEDIT = 10000 + 5; //お仕事
	int CATEGORY_MEAL_UNEDIT = 10000 + 6; //グルメ
	int CATEGORY_SPORTS_UNEDIT = 10000 + 7; //スポーツ
	int CATEGORY_BIRTHDAY_UNEDIT = 10000 + 8; // 誕生日
	int CATEGORY_PARTY_UNEDIT = 10000 + 9;	// パーティ
	int CATEGORY_TRAVEL_UNEDIT = 10000 + 10; // 旅行
	int CATEGORY_FAMILY_UNEDIT = 10000 + 11; // 家族
	int CATEGORY_ANIMAL_UNEDIT = 10000 + 12; // 動物
	int CATEGORY_HOBBY_UNEDIT = 10000 + 13;	//趣味
	int CATEGORY_FRIEND_UNEDIT = 10000 + 14; // 友達
	int CATEGORY_LOVER_UNEDIT = 10000 + 15; // 恋人
	int CATEGORY_MEMO_UNEDIT = 10000 + 16; //メモ
	int CATEGORY_SCHOOL_UNEDIT = 10000 + 24;
	int CATEGORY_BUILDING_UNEDIT = 10000 + 21;
	int CATEGORY_SCENE_UNEDIT = 10000 + 23;
	int CATEGORY_ART_UNEDIT = 10000 + 20;
	int CATEGORY_MUSIC_UNEDIT = 10000 + 22;

	
	// ORDER BY 句などで使う定数
	String ASC = " ASC ";
	String DESC = " DESC ";
	
	// WHERE句などで使う定数
	String OR = " OR ";
	String AND = " AND ";
	String EQ = " = ";
	String NOT_EQ = " != ";
	String GT = " > ";
	String LT = " < ";
	String LT_EQUAL = " <= ";
	String GT_EQUAL = " >= ";
	String IS_NULL = " IS NULL ";
	String IS_NOT_NULL = " IS NOT NULL ";
	long INVALID_ID = -1L;
	
	/**
	 * These are the values stored in photos.datetaken_type, the column added by the version 11
	 * upgrade step.
	 */
	int DATETAKEN_ORIGINAL = 0; // EXIFの日付
	int DATETAKEN_MODIFIED = 1; // 内部保存用の日付
}
