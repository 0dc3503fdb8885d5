/*
 * Records app usage events as rows in a KPI log. A caller creates a Builder with a Context and an
 * Action, and the constructor fixes the event time. The caller then chains append methods, some
 * storing caller values and others reading the device, package info, shared preferences, account
 * state or counts from the photo provider. build turns each field that was set into ContentValues
 * keyed by log column, writing enums as their integer codes, and stamp inserts the result through
 * the KPI provider. The smaller enums map app values, such as reminder categories, relation kinds
 * or a share Intent's target package, to those codes.
 */
package jp.co.milarix.jsphoto.kpi.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.co.milarix.jsphoto.kpi.provider.KPIDBProvider;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.define.Constants;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;

public class KpiHelper {
    
    /** アクション */
    public enum Action {
        /** アプリ起動 */
        LAUNCH(1),
        /** 自動プラン作成完了*/
        CREATE_AUTO_ALBUM(2),
        /** アルバム作成完了 */
        CREATE_ALBUM(3),
        /** アルバム編集完了 */
        EDIT_ALBUM(4),
        /** 通知押下による起動 */
        LAUNCH_FROM_NOTIFICATION(5),
        /** リマインド通知 */
        REMIND_NOTIFICATION(6),
        /** おすすめ */
        SHOW_RECOMMEND_ALBUM(7),
        /** 関連アルバム */
        SHOW_RELATED_ALBUM(8),
        /** アルバムメモ編集完了 */
        EDIT_MEMO(9),
        /** アルバムお気に入り登録完了 */
        REGIST_FAVORITE(10),
        /** スライドショー再生 */
        PLAY_SLIDESHOW(11),
        /** スライドショー編集完了 */
        EDIT_SLIDESHOW(12),
        /** スライドショー共有からの保存・共有完了 */
        SAVE_SHARE_SLIDESHOW(13),
        /** アルバム以外からの共有実行完了 */
        SHARE(14)
                ;
        /**
         * Explicit code written to action_kind instead of the ordinal, so constants can be
         * reordered without changing stored values as long as each code is kept; the codes run 1
         * to 14 with no duplicates.
         */
        private int code;
        private Action(int code) {
            this.code = code;
        }
        /**
         * コード値を取得します
         * @return コード値
         */
        public int getCode() {
            return code;
        }
    }
    
    /** ビルダー */
    public static class Builder {
        
        /** コンテキスト */
        private Context context;
        
        /** タイムスタンプ */
        private long timestamp;
        
        /** アクション */
        private Action action;
        
        /** 国コード */
        private Locale countryCode;
        
        /** レコーレのバージョン */
        private String recolleVersion;
        
        /** デバイス名 */
        private String deviceName;
        
        /** OSバージョン */
        private Integer osVersion;
        
        /** 総写真数 */
        private Integer totalPhotoNum;
        
        /** 総アルバム数 */
        private Integer totalAlbumNum;
        
        /** 共有された写真枚数 */
        private Integer sharePhotoNum;
        
        /** 共有されたアルバム数 */
        private Integer shareAlbumNum;
        
        /** Picasaの写真枚数 */
        private Integer picasaPhotoNum;
        
        /** Picasaのアルバム数 */
        private Integer picasaAlbumNum;
        
        /** Picasaに参加しているか？ */
        private Integer joinPicasa;
        
        /** Googleカレンダーに参加しているか？ */
        private Integer joinGoogleCalendar;
        
        /** 自動プランのアルバム数 */
        private Integer autoPlanAlbumNum;
        
        /** 自動プランのカテゴリ数 */
        private Integer autoPlanCategoryNum;
        
        /** 手修正のアルバムタイトル数 */
        private Integer changeAlbumTitleNum;
        
        /** 手修正のカテゴリ数 */
        private Integer changeCategoryNum;
        
        /** アルバムタイトル */
        private String changeAlbumTitle;
        
        /** アルバムカテゴリ */
        private Integer changeAlbumCategory;
        
        /** 通知の種類 */
        private Remind startNotification;
        
        /** 設定したリマインダー */
        private Remind reminderKind;
        
        /** 設定したリマインダー数 */
        private Integer reminderNum;
        
        /** おすすめの種類 */
        private Remind recommendViewKind;

        /** 関連アルバム */
        private Related relationViewKind;
        
        /** スライドショーの再生種別 */
        private PlaySlideshow playSlideshowKind;
        
        /** スライドショーのBGMを設定したか */
        private SetSlideshowMusic slideshowMusicKind;
        
        /** 設定したBGMの名称 */
        private String slideshowMusicName;
        
        /** スライドショーを共有するメニュー */
        private ShareSlideshowMenu shareSlideshowMenu;
        
        /** インテント種類 */
        private ShareIntent shareIntent;
        
        /** Facebookの写真枚数 */
        private Integer facebookPhotoNum;
        
        /** Facebookのアルバム数 */
        private Integer facebookAlbumNum;
        
        /** Facebookに参加しているか? */
        private Integer joinFacebook;
        
        /** 画像認識による自動推薦の検出物体のカテゴリ数 */
        private Integer autoRecoImageNum;
        
        /** POIによる自動推薦のカテゴリ数 */
        private Integer autoRecoPoiNum;
        
        /** 文字認識による自動推薦のカテゴリ数 */
        private Integer autoRecoCharNum;
        
        private String deviceId;
        
        private String albumId;
        
        /**
         * The context is kept for every append that reads the device or provider and for build.
         * The time is taken here, so time_stamp records when the builder was made while
         * insert_date records when build ran. Slow provider queries in between can make the two
         * differ.
         */
        public Builder(Context context, Action action) {
            this.context = context;
            this.action = action;
            this.timestamp = System.currentTimeMillis();
        }
        
        /**
         * Keeps the whole default Locale; build writes only its country part. A locale without a
         * region gives an empty string, which is still written because this field is checked only
         * for null.
         */
        public Builder appendCountryCode() {
            countryCode = Locale.getDefault();
            return this;
        }
        
        /**
         * Reads versionName of the app's own package with no flags. If the lookup fails, or
         * versionName is null or empty, build leaves recolle_ver out.
         */
        public Builder appendRecolleVersion() {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
                this.recolleVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                this.recolleVersion = null;
            }
            return this;
        }
        
        public Builder appendDeviceName() {
            this.deviceName = Build.MODEL;
            return this;
        }
        
        /**
         * SDK_INT is the API level number, for example 19, not the release name string.
         */
        public Builder appendOSVersion() {
            this.osVersion = Build.VERSION.SDK_INT;
            return this;
        }
        
        /**
         * A COUNT aggregate with no selection counts every row of the media table. Such a query
         * yields exactly one row, so moveToFirst lands on the count, and column 0 holds it.
         */
        public Builder appendTotalPhotoNum() {
            Cursor cursor = context.getContentResolver().query(
                    JsPhotoProvider.Media.CONTENT_URI_TABLE, 
                    new String[] {
                            "COUNT(_id)"
                    }, 
                    null, 
                    null, 
                    null);
            cursor.moveToFirst();
            this.totalPhotoNum = cursor.getInt(0);
            cursor.close();
            return this;
        }
        
        public Builder appendTotalAlbumNum() {
            // Counts an album when its priority is above -1, or when it is exactly -1 and its
            // _count is at least 5. For example, priority 0 with _count 1 counts, priority -1 with
            // _count 3 does not, priority -1 with _count 5 does, and priority -2 never does
            // because of the last clause.
            String selection = 
                    "(priority != ? OR (priority = ? AND _count >= ?)) "
                    + "AND (priority >= ?)";
            // Bound in order to the four placeholders as -1, -1, 5 and -1, matching the trace
            // above.
            String[] selectionArgs = new String[] {
                    String.valueOf(-1), 
                    String.valueOf(-1), 
                    String.valueOf(5), 
                    String.valueOf(-1)
            };
            Cursor cursor = context.getContentResolver().query(
                    JsPhotoProvider.Album.CONTENT_URI_TABLE,
                    new String[] {
                            "COUNT(_id)"
                    },
                    selection,
                    selectionArgs,
                    null);
            cursor.moveToFirst();
            this.totalAlbumNum = cursor.getInt(0);
            cursor.close();
            return this;
        }
        
        public Builder appendSharePhotoNum() {
            Cursor cursor = context.getContentResolver().query(
                    JsPhotoProvider.Share.CONTENT_URI_PHOTO, 
                    new String[] {
                            "COUNT(_id)"
                    }, 
                    null, 
                    null, 
                    null);
            cursor.moveToFirst();
            this.sharePhotoNum = cursor.getInt(0);
            cursor.close();
            return this;
        }
        
        public Builder appendShareAlbumNum() {
            Cursor cursor = context.getContentResolver().query(
                    JsPhotoProvider.Share.CONTENT_URI_TABLE, 
                    new String[] {
                            "COUNT(_id)"
                    }, 
                    null, 
                    null, 
                    null);
            cursor.moveToFirst();
            this.shareAlbumNum = cursor.getInt(0);
            cursor.close();
            return this;
        }
        
        /**
         * Sums the _count column over album rows whose media_flag is 10000 or 10001, so it counts
         * photos rather than albums. For example, two matching albums with _count 12 and 3 give
         * 15.
         */
        public Builder appendPicasaPhotoNum() {
            Cursor cursor = context.getContentResolver().query(
                    JsPhotoProvider.Album.CONTENT_URI_TABLE, 
                    new String[] {
                            "_count"
                    }, 
                    "media_flag = 10000"
                    + " OR "
                    + "media_flag = 10001", 
                    null, 
                    null);
            // Starts at 0, so a null cursor or no matching rows still leave a non-null value that
            // build writes as 0.
            this.picasaPhotoNum = 0;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        this.picasaPhotoNum += cursor.getInt(0);
                    } while(cursor.moveToNext());
                }
                cursor.close();
            }
            return this;
        }

        /**
         * Same media_flag filter as appendPicasaPhotoNum, but COUNT(_id) counts matching album
         * rows, not the photos in them.
         */
        public Builder appendPicasaAlbumNum() {
            Cursor cursor = context.getContentResolver().query(
                    JsPhotoProvider.Album.CONTENT_URI_TABLE, 
                    new String[] {
                            "COUNT(_id)"
                    }, 
                    "media_flag = 10000"
                    + " OR "
                    + "media_flag = 10001", 
                    null, 
                    null);
            cursor.moveToFirst();
            this.picasaAlbumNum = cursor.getInt(0);
            cursor.close();
            return this;
        }
        
        /**
         * Same summing scheme as appendPicasaPhotoNum, over rows whose media_flag is 20000 or
         * 20001.
         */
        public Builder appendFacebookPhotoNum() {
            Cursor cursor = context.getContentResolver().query(
                    JsPhotoProvider.Album.CONTENT_URI_TABLE, 
                    new String[] {
                            "_count"
                    }, 
                    "media_flag = 20000"
                    + " OR "
                    + "media_flag = 20001", 
                    null, 
                    null);
            this.facebookPhotoNum = 0;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        this.facebookPhotoNum += cursor.getInt(0);
                    } while(cursor.moveToNext());
                }
                cursor.close();
            }
            return this;
        }

        /**
         * Counts album rows with the same two media_flag values used by appendFacebookPhotoNum.
         */
        public Builder appendFacebookAlbumNum() {
            Cursor cursor = context.getContentResolver().query(
                    JsPhotoProvider.Album.CONTENT_URI_TABLE, 
                    new String[] {
                            "COUNT(_id)"
                    }, 
                    "media_flag = 20000"
                    + " OR "
                    + "media_flag = 20001", 
                    null, 
                    null);
            cursor.moveToFirst();
            this.facebookAlbumNum = cursor.getInt(0);
            cursor.close();
            return this;
        }
        
        /**
         * Stored as 1 or 0 so it fits an integer column. After this call the field is never null,
         * so build always writes it. The two methods below do the same.
         */
        public Builder appendJoinPicasa() {
            this.joinPicasa = AccountAccessor.isPicasaEnabled(context) ? 1 : 0;
            return this;
        }
        
        public Builder appendJoinGoogleCalendar() {
            this.joinGoogleCalendar = AccountAccessor.isCalendarEnabled(context) ? 1 : 0;
            return this;
        }
        
        public Builder appendJoinFacebook() {
            this.joinFacebook = AccountAccessor.isFacebookEnabled(context) ? 1 : 0;
            return this;
        }

        /**
         * This setter and the count setters after it store their argument unchecked; build writes
         * any value set, including 0 or a negative number.
         */
        public Builder appendAutoPlanAlbumNum(int num) {
            this.autoPlanAlbumNum = num;
            return this;
        }
        
        public Builder appendAutoPlanCategoryNum(int num) {
            this.autoPlanCategoryNum = num;
            return this;
        }
        
        public Builder appendChangeAlbumTitleNum(int num) {
            this.changeAlbumTitleNum = num;
            return this;
        }
        
        public Builder appendChangeCategoryNum(int num) {
            this.changeCategoryNum = num;
            return this;
        }

        /**
         * A null title leaves the column out. An empty string is still written, because build
         * checks this field only for null.
         */
        public Builder appendChangeAlbumTitle(String changeAlbumTitle) {
            this.changeAlbumTitle = changeAlbumTitle;
            return this;
        }
        
        /**
         * Keeps the last four decimal digits and drops the sign. For example, 20003 becomes 3, and
         * -10003 gives -3 from Java's sign-keeping remainder, then 3 after abs.
         */
        public Builder appendChangeAlbumCategory(int code) {
            this.changeAlbumCategory = Math.abs(code % 10000);
            return this;
        }
        
        /**
         * Remind is used for three fields here and below: start notification, reminder kind and
         * recommend view kind. Each is written as its code, and a null kind leaves its column out.
         */
        public Builder appendStartNotification(Remind kind) {
            this.startNotification = kind;
            return this;
        }
        
        public Builder appendReminderKind(Remind kind) {
            this.reminderKind = kind;
            return this;
        }
        
        public Builder appendReminderNum(int num) {
            this.reminderNum = num;
            return this;
        }
        
        public Builder appendRecommendViewKind(Remind kind) {
            this.recommendViewKind = kind;
            return this;
        }
        
        public Builder appendRelationViewKind(Related kind) {
            this.relationViewKind = kind;
            return this;
        }
        
        public Builder appendPlaySlideshowKind(PlaySlideshow kind) {
            this.playSlideshowKind = kind;
            return this;
        }
        
        public Builder appendSlideshowMusicKind(SetSlideshowMusic kind) {
            this.slideshowMusicKind = kind;
            return this;
        }
        
        /**
         * A null name is skipped by build, but an empty one is written.
         * SetSlideshowMusic.valueByBgm derives the matching kind from the same string.
         */
        public Builder appendSlideshowMusicName(String name) {
            this.slideshowMusicName = name;
            return this;
        }
        
        public Builder appendShareSlideshowMenu(ShareSlideshowMenu kind) {
            this.shareSlideshowMenu = kind;
            return this;
        }
        
        public Builder appendShareIntent(ShareIntent kind) {
            this.shareIntent = kind;
            return this;
        }
        
        /**
         * Each count from here down is stored as given and written under auto_reco_image,
         * auto_reco_poi and auto_reco_char respectively.
         */
        public Builder appendAutoRecoImage(int num) {
            this.autoRecoImageNum = num;
            return this;
        }
        
        public Builder appendAutoRecoPoi(int num) {
            this.autoRecoPoiNum = num;
            return this;
        }
        
        public Builder appendAutoRecoChar(int num) {
            this.autoRecoCharNum = num;
            return this;
        }
        
        /**
         * Reads the deviceId entry from the private shared preferences file imagerecognition. An
         * absent entry gives null, and build skips null or empty ids.
         */
        public Builder appendDeviceId() {
            this.deviceId = context.getSharedPreferences("imagerecognition", Context.MODE_PRIVATE).getString("deviceId", null);
            return this;
        }

        /**
         * A null or empty id is not written.
         */
        public Builder appendAlbumId(String albumId) {
            this.albumId = albumId;
            return this;
        }
        
        /**
         * Each optional column is written only when its field was set. uuid, time_stamp,
         * action_kind and insert_date are always present, so the result is never empty and always
         * passes the check in stamp. action must be non-null, since getCode is called on it. Each
         * call reads ANDROID_ID and the clock again.
         */
        public ContentValues build() {
            ContentValues values = new ContentValues();
            // Reads ANDROID_ID from secure settings. It is put with no check, so a null result is
            // stored as a null column value rather than being omitted.
            values.put("uuid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            
            // The Calendar only turns the stored milliseconds into a Date. The formatter's default
            // time zone decides the wall-clock time shown.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timestamp);
            // "HH" is the 0 to 23 hour field, so a moment just after midnight formats as
            // 00:00:05.000. The pattern uses the default locale, so the
            // digits follow the device locale.
            values.put("time_stamp", 
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                    .format(cal.getTime()));

            // Writes the enum's code, not its ordinal; for example, LAUNCH writes 1.
            values.put("action_kind", action.getCode());
            // Epoch milliseconds at build time, unlike the formatted time_stamp taken from the
            // constructor.
            values.put("insert_date", System.currentTimeMillis());
            
            // The country of the default locale is stored under country_code.
            if(countryCode != null)
                values.put("country_code", countryCode.getCountry());
            
            // String fields are tested with isEmpty, so both null and empty are skipped. Integer
            // fields below are tested only for null, so a count of 0 is still written.
            if(!TextUtils.isEmpty(recolleVersion)) 
                values.put("recolle_ver", recolleVersion);
            
            if(!TextUtils.isEmpty(deviceName)) 
                values.put("device_name", deviceName);
            
            if(osVersion != null) 
                values.put("os_ver", osVersion);
            
            if(totalPhotoNum != null) 
                values.put("total_photo_num", totalPhotoNum);
            
            if(totalAlbumNum != null) 
                values.put("total_album_num", totalAlbumNum);
            
            if(sharePhotoNum != null) 
                values.put("share_photo_num", sharePhotoNum);
            
            if(shareAlbumNum != null) 
                values.put("share_album_num", shareAlbumNum);
            
            if(picasaPhotoNum != null) 
                values.put("picasa_photo_num", picasaPhotoNum);
            
            if(picasaAlbumNum != null) 
                values.put("picasa_album_num", picasaAlbumNum);
            
            if(joinPicasa != null) 
                values.put("join_picasa", joinPicasa);
            
            if(joinGoogleCalendar != null) 
                values.put("join_google_cal", joinGoogleCalendar);
            
            if(autoPlanAlbumNum != null) 
                values.put("auto_plan_album_num", autoPlanAlbumNum);
            
            if(autoPlanCategoryNum != null) 
                values.put("auto_plan_category_num", autoPlanCategoryNum);
            
            if(changeAlbumTitleNum != null) 
                values.put("change_album_title_num", changeAlbumTitleNum);
            
            if(changeCategoryNum != null) 
                values.put("change_category_num", changeCategoryNum);
            
            // Checked only for null, unlike the other string fields, so an empty title is written.
            if(changeAlbumTitle != null) 
                values.put("change_album_title", changeAlbumTitle);

            if(changeAlbumCategory != null) 
                values.put("change_album_category", changeAlbumCategory);
            
            // Enum fields are written as their code; for example, Remind.PLACE writes 2 and
            // ShareIntent.OTHER writes 9.
            if(startNotification != null) 
                values.put("start_notification", startNotification.getCode());
            
            if(reminderKind != null) 
                values.put("set_reminder_kind", reminderKind.getCode());
            
            if(reminderNum != null) 
                values.put("set_reminder_num", reminderNum);
            
            if(recommendViewKind != null) 
                values.put("recommend_view_kind", recommendViewKind.getCode());

            if(relationViewKind != null)
                values.put("relation_view_kind", relationViewKind.getCode());
            
            if(playSlideshowKind != null) 
                values.put("play_slideshow_kind", playSlideshowKind.getCode());
            
            if(slideshowMusicKind != null) 
                values.put("set_slideshow_music", slideshowMusicKind.getCode());
            
            // Checked only for null, so an empty music name is written while set_slideshow_music
            // may be DISABLE for the same string.
            if(slideshowMusicName != null) 
                values.put("set_music_name", slideshowMusicName);
            
            if(shareSlideshowMenu != null) 
                values.put("share_slideshow_menu", shareSlideshowMenu.getCode());
            
            if(shareIntent != null) 
                values.put("share_intent_kind", shareIntent.getCode());
            
            if(facebookPhotoNum != null) 
                values.put("facebook_photo_num", facebookPhotoNum);
            
            if(facebookAlbumNum != null) 
                values.put("facebook_album_num", facebookAlbumNum);
            
            if(joinFacebook != null) 
                values.put("join_facebook", joinFacebook);
            
            if(autoRecoImageNum != null) 
                values.put("auto_reco_image", autoRecoImageNum);
            
            if(autoRecoCharNum != null) 
                values.put("auto_reco_char", autoRecoCharNum);
            
            if(autoRecoPoiNum != null) 
                values.put("auto_reco_poi", autoRecoPoiNum);
            
            // albumId and deviceId use isEmpty, so both null and empty values are omitted.
            if(!TextUtils.isEmpty(albumId)) 
                values.put("album_id", albumId);
            
            if(!TextUtils.isEmpty(deviceId))
                values.put("device_id", deviceId);
            
            return values;
        }
        
    }
    
    /** アルバムレコメンドの種類 */
    public enum Remind {
        /** 日付に関して */
        DATE(1),
        /** 場所に関して */
        PLACE(2),
        /** イベントに関して */
        EVENT(3)
                ;
        /**
         * Codes 1 to 3 are written for the three Remind fields; they are independent of the
         * category constants that valueOf accepts.
         */
        private int code;
        private Remind(int code) {
            this.code = code;
        }
        /**
         * コード値を取得します
         * @return コード値
         */
        public int getCode() {
            return code;
        }
        /**
         * コード値からKPIの列挙型を取得します
         * @param kind リマインドのカテゴリ値
         * @return 列挙型
         */
        public static Remind valueOf(int kind) {
            // Stays null when no case matches, and build then treats the field as unset and omits
            // its column.
            Remind result = null;
            // The case labels must be compile-time int constants. Note the order: the keyword
            // category maps to EVENT, not to a constant of the same name.
            switch(kind) {
            case Constants.REMIND_CATEGORY_DATE:
                result = DATE;
                break;
            case Constants.REMIND_CATEGORY_KEYWORD:
                result = EVENT;
                break;
            case Constants.REMIND_CATEGORY_PLACE:
                result = PLACE;
                break;
            }
            return result;
        }
    }
    
    /** アルバム関連の種類 */
    public enum Related {
        /** 日付に関して */
        DATE(1),
        /** 場所に関して */
        PLACE(2),
        /** イベントに関して */
        EVENT(3),
                ;
        /**
         * Codes mirror Remind's, with DATE 1, PLACE 2 and EVENT 3, but they are written only to
         * relation_view_kind.
         */
        private int code;
        private Related(int code) {
            this.code = code;
        }
        /**
         * コード値を取得します
         * @return コード値
         */
        public int getCode() {
            return code;
        }
        /**
         * コード値からKPIの列挙型を取得します
         * @param kind 関連理由の種類の値
         * @return 列挙型
         */
        public static Related valueOf(int kind) {
            // Two input values, 1 and 2, both collapse to DATE. 3 gives EVENT and 4 gives PLACE,
            // so the mapping is not the identity on codes. Any other value, such as 0 or 5, gives
            // null, which build omits.
            Related result = null;
            switch(kind) {
            case 1:
            case 2:
                result = DATE;
                break;
            case 3:
                result = EVENT;
                break;
            case 4:
                result = PLACE;
                break;
            }
            return result;
        }
    }
    
    /** スライドショー再生場所 */
    public enum PlaySlideshow {
        /** フルスクリーン */
        FULLSCREEN(1),
        /** アルバム詳細 */
        TOP(2),
        ;
        /**
         * Written to play_slideshow_kind; 1 and 2 are the only values.
         */
        private int code;
        private PlaySlideshow(int code) {
            this.code = code;
        }
        /**
         * コード値を取得します
         * @return コード値
         */
        public int getCode() {
            return code;
        }
    }
    
    /** スライドショーのBGM設定 */
    public enum SetSlideshowMusic {
        /** 無効 */
        DISABLE(0),
        /** 有効 */
        ENABLE(1),
        ;
        /**
         * DISABLE is 0 and ENABLE is 1, so the set_slideshow_music column reads as a flag.
         */
        private int code;
        private SetSlideshowMusic(int code) {
            this.code = code;
        }
        /**
         * コード値を取得します
         * @return コード値
         */
        public int getCode() {
            return code;
        }
        
        /** BGMから種類を取得します */
        public static SetSlideshowMusic valueByBgm(String music) {
            // Null and empty strings both give DISABLE; any other string, even whitespace, gives
            // ENABLE.
            return (!TextUtils.isEmpty(music) ? ENABLE : DISABLE);
        }
    }
    
    /** アルバムを共有するメニュー */
    public enum ShareSlideshowMenu {
        /** スライドショー作成&シェア */
        CREATE_AND_SHARE(1),
        /** スライドショー作成&ローカル保存 */
        CREATE_AND_SAVE(2),
        /** Re:colleにシェア */
        SHARE_RECOLLE(3),
        ;
        /**
         * Written to share_slideshow_menu; the codes run 1 to 3.
         */
        private int code;
        private ShareSlideshowMenu(int code) {
            this.code = code;
        }
        /**
         * コード値を取得します
         * @return コード値
         */
        public int getCode() {
            return code;
        }
    }
    
    /** Intentのパッケージ */
    public enum ShareIntent {
        /** Re:colle */
        RECOLLE(1),
        /** メール */
        MAIL(2),
        /** LINE */
        LINE(3),
        /** Twitter */
        TWITTER(4),
        /** facebook */
        FACEBOOK(5),
        /** その他 */
        OTHER(9),
        ;
        /**
         * OTHER uses 9 instead of 6, so its code is not the next in sequence after the specific
         * targets.
         */
        private int code;
        private ShareIntent(int code) {
            this.code = code;
        }
        /**
         * コード値を取得します
         * @return コード値
         */
        public int getCode() {
            return code;
        }
        /**
         * パッケージ名からKPIの列挙型を取得します
         * @param intent インテント
         * @return 列挙型
         */
        public static ShareIntent valueOf(Intent intent) {
            // Only an explicit component yields a package name. An implicit Intent without one
            // gives null here. The intent itself must be non-null.
            String packageName = (intent.getComponent() != null 
                    ? intent.getComponent().getPackageName() 
                            : null);
            // Each comparison calls equals on the constant, so a null packageName fails every test
            // and falls through to OTHER. Only exact package names match, so any other app, or an
            // Intent with no component, becomes OTHER.
            return ("jp.co.milarix.jsphoto".equals(packageName) ? RECOLLE 
                    : "com.google.android.gm".equals(packageName) ? MAIL
                            : "jp.naver.line.android".equals(packageName) ? LINE
                                    : "com.twitter.android".equals(packageName) ? TWITTER
                                            : "com.facebook.katana".equals(packageName) ? FACEBOOK
                                                    : OTHER);
        }
    }

    /**
     * KPIログを挿入します
     * @param context
     * @param values
     */
    public static void stamp(Context context, ContentValues values) {
        // Null or empty values are dropped without an insert. Values from build always carry at
        // least four columns, so this check only filters values assembled elsewhere.
        if(values == null || (values != null && values.size() == 0)) {
            return;
        }
        // Inserts one row into the KPI log table through the content resolver on the caller's
        // thread. The returned row Uri is not used.
        context.getContentResolver().insert(KPIDBProvider.KpiLog.CONTENT_URI_TABLE, values);
    }

}
