/*
 * Shared names for SQL on the kpi_log table: its column names, plus space-padded fragments for
 * building WHERE and ORDER BY text by concatenating strings. Interface fields are implicitly
 * public static final, so a class that implements this interface can use them unqualified.
 */
package jp.co.milarix.jsphoto.kpi.sql;

public interface DBParams {

    long INVALID_ID = -1;

    String TABLE_KPI_LOG = "kpi_log";

    String COLUMN_ID = "_id";
    String COLUMN_DEVICE_ID = "device_id";
    String COLUMN_COUNTRY_CODE = "country_code";
    String COLUMN_OS_VER = "os_ver";
    String COLUMN_DEVICE_NAME = "device_name";
    String COLUMN_RECOLLE_VER = "recolle_ver";
    String COLUMN_INSERT_DATE = "insert_date";
    String COLUMN_TOTAL_PHOTO_NUM = "total_photo_num";
    String COLUMN_TOTAL_ALBUM_NUM = "total_album_num";
    String COLUMN_FACEBOOK_ALBUM_NUM = "facebook_album_num";
    String COLUMN_FACEBOOK_PHOTO_NUM = "facebook_photo_num";
    String COLUMN_PICASA_ALBUM_NUM = "picasa_album_num";
    String COLUMN_PICASA_PHOTO_NUM = "picasa_photo_num";
    String COLUMN_JOIN_FACEBOOK = "join_facebook";
    String COLUMN_JOIN_GOOGLE_CAL = "join_google_cal";
    String COLUMN_JOIN_PICASA = "join_picasa";
    String COLUMN_START_NOTIFICATION = "start_notification";
    String COLUMN_TIME_STAMP = "time_stamp";
    String COLUMN_UPLOAD_DATE = "upload_date";
    String COLUMN_SHARE_ALBUM_NUM = "share_album_num";
    String COLUMN_SHARE_PHOTO_NUM = "share_photo_num";
    String COLUMN_AUTO_RECO_IMAGE = "auto_reco_image";
    String COLUMN_AUTO_RECO_POI = "auto_reco_poi";
    String COLUMN_AUTO_RECO_CHAR = "auto_reco_char";
    String COLUMN_AUTO_PLAN_CATEGORY_NUM = "auto_plan_category_num";
    String COLUMN_AUTO_PLAN_ALBUM_NUM = "auto_plan_album_num";
    String COLUMN_RECOMMEND_VIEW_KIND = "recommend_view_kind";
    String COLUMN_RELATION_VIEW_KIND = "relation_view_kind";
    String COLUMN_SET_REMINDER_NUM = "set_reminder_num";
    String COLUMN_SET_REMINDER_KIND = "set_reminder_kind";
    String COLUMN_PLAY_SLIDESHOW_KIND = "play_slideshow_kind";
    String COLUMN_SET_SLIDESHOW_MUSIC = "set_slideshow_music";
    String COLUMN_SET_MUSIC_NAME = "set_music_name";
    String COLUMN_SHARE_SLIDESHOW_MENU = "share_slideshow_menu";
    String COLUMN_ALBUM_ID = "album_id";
    String COLUMN_CHANGE_ALBUM_TITLE = "change_album_title";
    String COLUMN_CHANGE_CATEGORY_NUM = "change_category_num";
    String COLUMN_CHANGE_ALBUM_CATEGORY = "change_album_category";
    String COLUMN_CHANGE_ALBUM_TITLE_NUM = "change_album_title_num";
    String COLUMN_ACTION_KIND = "action_kind";
    String COLUMN_SHARE_INTENT_KIND = "share_intent_kind";
    String COLUMN_UUID = "uuid";

    /**
     * A plain comma with no padding, so COLUMN_ID + SEPARATOR + COLUMN_UUID gives "_id,uuid".
     */
    String SEPARATOR = ",";

    /**
     * Each operator has a space on both sides, so fragments join without extra spaces: COLUMN_ID +
     * EQ + "5" + AND + COLUMN_UUID + IS_NOT_NULL gives "_id = 5 AND uuid IS NOT NULL ".
     */
    String AND = " AND ";
    String OR = " OR ";

    String EQ = " = ";
    String NOT_EQ = " != ";
    String GT = " > ";
    String GT_EQUAL = " >= ";
    String LT = " < ";
    String LT_EQUAL = " <= ";

    /**
     * The null tests take no right operand and go straight after a column name.
     */
    String IS_NULL = " IS NULL ";
    String IS_NOT_NULL = " IS NOT NULL ";

    /**
     * These go after a column name, so COLUMN_INSERT_DATE + DESC gives "insert_date DESC ", and
     * the trailing space lets more text follow directly.
     */
    String DESC = " DESC ";
    String ASC = " ASC ";

}
