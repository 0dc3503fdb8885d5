/*
 * Holds one record of photo-app usage figures as text fields, carries it between Android
 * components as a Parcelable, and flattens it into a positional string array for output. Callers
 * fill the record through the setters; every setter except setId passes its value through
 * checkNull, so null or the text "null" is stored as an empty string. Both constructors read the
 * device's default time zone short name and language code into timeZone and locale. Those two
 * fields are never parcelled, so a copy rebuilt from a Parcel takes them from the receiving
 * process when it is built. toStringArray emits its own fixed column order, which differs from the
 * parcel order and leaves some fields out.
 */
package jp.co.milarix.jsphoto.kpi.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Every value, counts and yes/no flags included, is kept as a String, so no numeric checking or
 * conversion happens here. A field never given a value stays null, while one set to null or "null"
 * through its setter holds "", so readers can tell the two cases apart.
 */
public class KPIResultInfo implements Parcelable{
    /**
     * Set without checkNull and left out of toStringArray, so it reaches other code only through
     * the getter or through a Parcel.
     */
    private String id;
    private String uuid;
    /**
     * Written to and read from the Parcel, but left out of toStringArray, whose time column is
     * insertDate instead.
     */
    private String timeStamp;
    private String actionKind;
    /**
     * Parcelled but left out of toStringArray; the array carries locale, the default language
     * code, in a different column.
     */
    private String countryCode;
    private String recolleVer;
    private String albumId;
    private String deviceName;
    private String deviceId;
    private String osVer;

    // 写真数
    private String totalPhotoNum;
    // アルバム数
    private String totalAlbumNum;
    // 公開シェア枚数
    private String sharePhotoNum;
    // 公開シェアアルバム数
    private String shareAlbumNum;
    // picasaシンク枚数
    private String picasaPhotoNum;
    // picasaシンクアルバム数
    private String picasaAlbumNum;
    /**
     * Parcelled straight after the picasa counts, but in toStringArray these two facebook fields
     * and joinFacebook come after shareIntentKind, so their position differs between the two
     * formats.
     */
    private String facebookPhotoNum;
    private String facebookAlbumNum;
    // picasa参加
    private String joinPicasa;
    // GoogleCal参加
    private String joinGoogleCal;
    // Facebook参加
    private String joinFacebook;
    // アルバムプラン数
    private String autoPlanAlbumNum;
    // カテゴリプラン数
    private String autoPlanCategoryNum;
    // アルバムタイトル変更枚数
    private String changeAlbumTitleNum;
    // カテゴリ変更枚数
    private String changeCategoryNum;
    // アルバムタイトル変更
    private String changeAlbumTitle;
    // アルバムカテゴリ変更
    private String changeAlbumCategory;
    // カレンダー参加イベント
    private String startNotification;
    // リマインダー利用種別
    private String setReminderKind;
    // リマインダー利用
    private String setReminderNum;
    // 推薦情報閲覧数
    private String recommendViewKind;
    // 関連情報閲覧数
    private String relationViewKind;
    // スライドショー再生
    private String playSlideshowKind;
    // スライドショサウンド選択種別
    private String setSlideshowMusic;
    // スライドショサウンド選択
    private String setMusicName;
    // 共有メニュー
    private String shareSlideshowMenu;
    // シェア
    private String shareIntentKind;
    // create_date
    private String insertDate;
    // update_date
    private String uploadDate;
    // 自動画像推薦数
    private String autoRecoImage;
    // 自動ポイント推薦数
    private String autoRecoPoi;
    // 自動文字推薦数
    private String autoRecoChar;

    /**
     * Has no setter and no parcel slot; only getTimeZone assigns it, and both constructors call
     * that method.
     */
    private String timeZone;
    /**
     * Has no setter and no parcel slot; only getLocale assigns it, and both constructors call that
     * method.
     */
    private String locale;

    @Override
    public int describeContents() {
        // 0 marks the parcel as holding no file descriptors; writeToParcel writes only strings.
        return 0;
    }

    /**
     * Writes 42 of the 44 fields, one string each, in declaration order; timeZone and locale are
     * skipped. A Parcel is read back by position only, so the private constructor must read the
     * same fields in exactly this order. Adding, removing or moving a line in one method without
     * the same change in the other shifts every later value into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id is the one field whose setter does not go through checkNull, so it may be written as
        // null. Any field never set is also written as null and comes back as null.
        dest.writeString(this.id);
        dest.writeString(this.uuid);
        dest.writeString(this.timeStamp);
        dest.writeString(this.actionKind);
        dest.writeString(this.countryCode);
        dest.writeString(this.recolleVer);
        dest.writeString(this.albumId);
        dest.writeString(this.deviceName);
        dest.writeString(this.deviceId);
        dest.writeString(this.osVer);
        dest.writeString(this.totalPhotoNum);
        dest.writeString(this.totalAlbumNum);
        dest.writeString(this.sharePhotoNum);
        dest.writeString(this.shareAlbumNum);
        dest.writeString(this.picasaPhotoNum);
        dest.writeString(this.picasaAlbumNum);
        dest.writeString(this.facebookPhotoNum);
        dest.writeString(this.facebookAlbumNum);
        dest.writeString(this.joinPicasa);
        dest.writeString(this.joinGoogleCal);
        dest.writeString(this.joinFacebook);
        dest.writeString(this.autoPlanAlbumNum);
        dest.writeString(this.autoPlanCategoryNum);
        dest.writeString(this.changeAlbumTitleNum);
        dest.writeString(this.changeCategoryNum);
        dest.writeString(this.changeAlbumTitle);
        dest.writeString(this.changeAlbumCategory);
        dest.writeString(this.startNotification);
        dest.writeString(this.setReminderKind);
        dest.writeString(this.setReminderNum);
        dest.writeString(this.recommendViewKind);
        dest.writeString(this.relationViewKind);
        dest.writeString(this.playSlideshowKind);
        dest.writeString(this.setSlideshowMusic);
        dest.writeString(this.setMusicName);
        dest.writeString(this.shareSlideshowMenu);
        dest.writeString(this.shareIntentKind);
        dest.writeString(this.insertDate);
        dest.writeString(this.uploadDate);
        dest.writeString(this.autoRecoImage);
        dest.writeString(this.autoRecoPoi);
        dest.writeString(this.autoRecoChar);
    }

    /**
     * Reads the strings back in the same order writeToParcel wrote them. The values are assigned
     * directly, not through the setters, so checkNull is not applied: whatever was written, null
     * included, is restored as it was.
     */
    private KPIResultInfo(Parcel in) {
        this.id = in.readString();
        this.uuid = in.readString();
        this.timeStamp = in.readString();
        this.actionKind = in.readString();
        this.countryCode = in.readString();
        this.recolleVer = in.readString();
        this.albumId = in.readString();
        this.deviceName = in.readString();
        this.deviceId = in.readString();
        this.osVer = in.readString();
        this.totalPhotoNum = in.readString();
        this.totalAlbumNum = in.readString();
        this.sharePhotoNum = in.readString();
        this.shareAlbumNum = in.readString();
        this.picasaPhotoNum = in.readString();
        this.picasaAlbumNum = in.readString();
        this.facebookPhotoNum = in.readString();
        this.facebookAlbumNum = in.readString();
        this.joinPicasa = in.readString();
        this.joinGoogleCal = in.readString();
        this.joinFacebook = in.readString();
        this.autoPlanAlbumNum = in.readString();
        this.autoPlanCategoryNum = in.readString();
        this.changeAlbumTitleNum = in.readString();
        this.changeCategoryNum = in.readString();
        this.changeAlbumTitle = in.readString();
        this.changeAlbumCategory = in.readString();
        this.startNotification = in.readString();
        this.setReminderKind = in.readString();
        this.setReminderNum = in.readString();
        this.recommendViewKind = in.readString();
        this.relationViewKind = in.readString();
        this.playSlideshowKind = in.readString();
        this.setSlideshowMusic = in.readString();
        this.setMusicName = in.readString();
        this.shareSlideshowMenu = in.readString();
        this.shareIntentKind = in.readString();
        this.insertDate = in.readString();
        this.uploadDate = in.readString();
        this.autoRecoImage = in.readString();
        this.autoRecoPoi = in.readString();
        this.autoRecoChar = in.readString();
        // timeZone and locale were not in the Parcel, so they are recomputed from this process's
        // current defaults. If the sending side ran with other defaults, the copy will not match
        // the original in these two fields.
        getTimeZone();
        getLocale();
    }

    /**
     * Android finds a Parcelable's rebuilding logic through a public static field named CREATOR.
     * createFromParcel hands the Parcel to the private constructor, which depends on
     * writeToParcel's field order.
     */
    public static final Parcelable.Creator<KPIResultInfo> CREATOR = new Parcelable.Creator<KPIResultInfo>() {
        @Override
        public KPIResultInfo createFromParcel(Parcel source) {
            return new KPIResultInfo(source);
        }

        @Override
        public KPIResultInfo[] newArray(int size) {
            // Returns an array of the requested size with every slot null; the framework fills it
            // when it reads typed arrays.
            return new KPIResultInfo[size];
        }
    };

    /**
     * Every data field starts as null until its setter is called. The time zone and language are
     * captured here, once, so a record built before the device defaults change keeps the earlier
     * values when toStringArray runs later.
     */
    public KPIResultInfo() {
        getTimeZone();
        getLocale();
    }

    /**
     * IDの取得
     */
    public String getId() {
        return id;
    }

    /**
     * IDの設定
     */
    public void setId(String id) {
        // Stored as given: null stays null and the text "null" stays "null", unlike the other
        // setters, which apply checkNull.
        this.id = id;
    }

    /**
     * UUIDの取得
     */
    public String getUuid() {
        // Returns null if setUuid was never called, and "" if it was called with null or "null".
        // The getters for the other checkNull-backed fields behave the same way.
        return uuid;
    }

    /**
     * UUIDの設定
     */
    public void setUuid(String uuid) {
        // Example: setUuid(null) and setUuid("null") both store "", while setUuid("abc") stores
        // "abc" unchanged.
        this.uuid = checkNull(uuid);
    }

    /**
     * タイムスタンプの取得
     */
    public String getTimeStamp() {
        return timeStamp;
    }

    /**
     * タイムスタンプの設定
     */
    public void setTimeStamp(String timeStamp) {
        // timeStamp is parcelled but does not appear in toStringArray, so a value set here never
        // reaches the array.
        this.timeStamp = checkNull(timeStamp);
    }

    /**
     * アクションの取得
     */
    public String getActionKind() {
        return actionKind;
    }

    /**
     * アクションの設定
     */
    public void setActionKind(String actionKind) {
        this.actionKind = checkNull(actionKind);
    }

    /**
     * 国コードの取得
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * 国コードの設定
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = checkNull(countryCode);
    }

    /**
     * クライアントバージョンの取得
     */
    public String getRecolleVer() {
        return recolleVer;
    }

    /**
     * クライアントバージョンの設定
     */
    public void setRecolleVer(String recolleVer) {
        this.recolleVer = checkNull(recolleVer);
    }

    /**
     * アルバムIDの取得
     */
    public String getAlbumId() {
        return albumId;
    }

    /**
     * アルバムIDの設定
     */
    public void setAlbumId(String albumId) {
        // albumId goes in the next-to-last column of toStringArray, just before deviceId, far from
        // its parcel position right after recolleVer.
        this.albumId = checkNull(albumId);
    }

    /**
     * デバイス名の取得
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * デバイス名の設定
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = checkNull(deviceName);
    }

    /**
     * デバイスIDの取得
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * デバイスIDの設定
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = checkNull(deviceId);
    }

    /**
     * osバージョンの取得
     */
    public String getOsVer() {
        return osVer;
    }

    /**
     * osバージョンの設定
     */
    public void setOsVer(String osVer) {
        this.osVer = checkNull(osVer);
    }

    /**
     * 写真数の取得
     */
    public String getTotalPhotoNum() {
        return totalPhotoNum;
    }

    /**
     * 写真数の設定
     */
    public void setTotalPhotoNum(String totalPhotoNum) {
        this.totalPhotoNum = checkNull(totalPhotoNum);
    }

    /**
     * アルバム数の取得
     */
    public String getTotalAlbumNum() {
        return totalAlbumNum;
    }

    /**
     * アルバム数の設定
     */
    public void setTotalAlbumNum(String totalAlbumNum) {
        this.totalAlbumNum = checkNull(totalAlbumNum);
    }

    /**
     * 公開シェア枚数の取得
     */
    public String getSharePhotoNum() {
        return sharePhotoNum;
    }

    /**
     * 公開シェア枚数の設定
     */
    public void setSharePhotoNum(String sharePhotoNum) {
        this.sharePhotoNum = checkNull(sharePhotoNum);
    }

    /**
     * 公開シェアアルバム数の取得
     */
    public String getShareAlbumNum() {
        return shareAlbumNum;
    }

    /**
     * 公開シェアアルバム数の設定
     */
    public void setShareAlbumNum(String shareAlbumNum) {
        this.shareAlbumNum = checkNull(shareAlbumNum);
    }

    /**
     * picasaシンク枚数の取得
     */
    public String getPicasaPhotoNum() {
        return picasaPhotoNum;
    }

    /**
     * picasaシンク枚数の設定
     */
    public void setPicasaPhotoNum(String picasaPhotoNum) {
        this.picasaPhotoNum = checkNull(picasaPhotoNum);
    }

    /**
     * picasaアルバム数の取得
     */
    public String getPicasaAlbumNum() {
        return picasaAlbumNum;
    }

    /**
     * picasaアルバム数の設定
     */
    public void setPicasaAlbumNum(String picasaAlbumNum) {
        this.picasaAlbumNum = checkNull(picasaAlbumNum);
    }

    /**
     * facebookシンク枚数の取得
     */
    public String getFacebookPhotoNum() {
        return facebookPhotoNum;
    }

    /**
     * facebookシンク枚数の設定
     */
    public void setFacebookPhotoNum(String facebookPhotoNum) {
        this.facebookPhotoNum = checkNull(facebookPhotoNum);
    }

    /**
     * facebookアルバム数の取得
     */
    public String getFacebookAlbumNum() {
        return facebookAlbumNum;
    }

    /**
     * facebookアルバム数の設定
     */
    public void setFacebookAlbumNum(String facebookAlbumNum) {
        this.facebookAlbumNum = checkNull(facebookAlbumNum);
    }

    /**
     * picasa参加の取得
     */
    public String getJoinPicasa() {
        return joinPicasa;
    }

    /**
     * picasa参加の設定
     */
    public void setJoinPicasa(String joinPicasa) {
        this.joinPicasa = checkNull(joinPicasa);
    }

    /**
     * GoogleCal参加の取得
     */
    public String getJoinGoogleCal() {
        return joinGoogleCal;
    }

    /**
     * GoogleCal参加の設定
     */
    public void setJoinGoogleCal(String joinGoogleCal) {
        this.joinGoogleCal = checkNull(joinGoogleCal);
    }

    /**
     * facebook参加の取得
     */
    public String getJoinFacebook() {
        return joinFacebook;
    }

    /**
     * facebook参加の設定
     */
    public void setJoinFacebook(String joinFacebook) {
        this.joinFacebook = checkNull(joinFacebook);
    }

    /**
     * オートプランアルバム数の取得
     */
    public String getAutoPlanAlbumNum() {
        return autoPlanAlbumNum;
    }

    /**
     * オートプランアルバム数の設定
     */
    public void setAutoPlanAlbumNum(String autoPlanAlbumNum) {
        this.autoPlanAlbumNum = checkNull(autoPlanAlbumNum);
    }

    /**
     * カテゴリ枚数の取得
     */
    public String getAutoPlanCategoryNum() {
        return autoPlanCategoryNum;
    }

    /**
     * カテゴリ枚数の設定
     */
    public void setAutoPlanCategoryNum(String autoPlanCategoryNum) {
        this.autoPlanCategoryNum = checkNull(autoPlanCategoryNum);
    }

    /**
     * アルバムタイトル変更枚数の取得
     */
    public String getChangeAlbumTitleNum() {
        return changeAlbumTitleNum;
    }

    /**
     * アルバムタイトル変更枚数の設定
     */
    public void setChangeAlbumTitleNum(String changeAlbumTitleNum) {
        this.changeAlbumTitleNum = checkNull(changeAlbumTitleNum);
    }

    /**
     * カテゴリの変更枚数の取得
     */
    public String getChangeCategoryNum() {
        return changeCategoryNum;
    }

    /**
     * カテゴリの変更枚数の設定
     */
    public void setChangeCategoryNum(String changeCategoryNum) {
        this.changeCategoryNum = checkNull(changeCategoryNum);
    }

    /**
     * アルバム変更タイトルの取得
     */
    public String getChangeAlbumTitle() {
        return changeAlbumTitle;
    }

    /**
     * アルバム変更タイトルの設定
     */
    public void setChangeAlbumTitle(String changeAlbumTitle) {
        this.changeAlbumTitle = checkNull(changeAlbumTitle);
    }

    /**
     * アルバムカテゴリ変更枚数の取得
     */
    public String getChangeAlbumCategory() {
        return changeAlbumCategory;
    }

    /**
     * アルバムカテゴリ変更枚数の設定
     */
    public void setChangeAlbumCategory(String changeAlbumCategory) {
        this.changeAlbumCategory = checkNull(changeAlbumCategory);
    }

    /**
     * 通知参加枚数の取得
     */
    public String getStartNotification() {
        return startNotification;
    }

    /**
     * 通知参加枚数の設定
     */
    public void setStartNotification(String startNotification) {
        this.startNotification = checkNull(startNotification);
    }

    /**
     * リマインダー利用種別の取得
     */
    public String getSetReminderKind() {
        return setReminderKind;
    }

    /**
     * リマインダー利用種別の設定
     */
    public void setSetReminderKind(String setReminderKind) {
        this.setReminderKind = checkNull(setReminderKind);
    }

    /**
     * リマインダー利用枚数の取得
     */
    public String getSetReminderNum() {
        return setReminderNum;
    }

    /**
     * リマインダー利用枚数の設定
     */
    public void setSetReminderNum(String setReminderNum) {
        this.setReminderNum = checkNull(setReminderNum);
    }

    /**
     * 推薦情報枚数の取得
     */
    public String getRecommendViewKind() {
        return recommendViewKind;
    }

    /**
     * 推薦情報枚数の設定
     */
    public void setRecommendViewKind(String recommendViewKind) {
        this.recommendViewKind = checkNull(recommendViewKind);
    }

    /**
     * 関連情報枚数の取得
     */
    public String getRelationViewKind() {
        return relationViewKind;
    }

    /**
     * 関連情報枚数の設定
     */
    public void setRelationViewKind(String relationViewKind) {
        this.relationViewKind = checkNull(relationViewKind);
    }

    /**
     * 再生スライドショーの取得
     */
    public String getPlaySlideshowKind() {
        return playSlideshowKind;
    }

    /**
     * 再生スライドショーの設定
     */
    public void setPlaySlideshowKind(String playSlideshowKind) {
        this.playSlideshowKind = checkNull(playSlideshowKind);
    }

    /**
     * 選択スライドショーサウンド種別の取得
     */
    public String getSetSlideshowMusic() {
        return setSlideshowMusic;
    }

    /**
     * 選択スライドショーサウンド種別の設定
     */
    public void setSetSlideshowMusic(String setSlideshowMusic) {
        this.setSlideshowMusic = checkNull(setSlideshowMusic);
    }

    /**
     * 選択サウンド名の取得
     */
    public String getSetMusicName() {
        return setMusicName;
    }

    /**
     * 選択サウンド名の設定
     */
    public void setSetMusicName(String setMusicName) {
        this.setMusicName = checkNull(setMusicName);
    }

    /**
     * スライドショー共有種別の取得
     */
    public String getShareSlideshowMenu() {
        return shareSlideshowMenu;
    }

    /**
     * スライドショー共有種別の設定
     */
    public void setShareSlideshowMenu(String shareSlideshowMenu) {
        this.shareSlideshowMenu = checkNull(shareSlideshowMenu);
    }

    /**
     * シェア種別の取得
     */
    public String getShareIntentKind() {
        return shareIntentKind;
    }

    /**
     * シェア種別の設定
     */
    public void setShareIntentKind(String shareIntentKind) {
        this.shareIntentKind = checkNull(shareIntentKind);
    }

    /**
     * クリエイト日時の取得
     */
    public String getInsertDate() {
        return insertDate;
    }

    /**
     * クリエイト日時の設定
     */
    public void setInsertDate(String insertDate) {
        this.insertDate = checkNull(insertDate);
    }

    /**
     * アップデート日時の取得
     */
    public String getUploadDate() {
        return uploadDate;
    }

    /**
     * アップデート日時の設定
     */
    public void setUploadDate(String uploadDate) {
        // uploadDate is parcelled but left out of toStringArray; only insertDate appears there.
        this.uploadDate = checkNull(uploadDate);
    }

    /**
     * 自動画像推薦数の取得
     */
    public String getAutoRecoImage() {
        return autoRecoImage;
    }

    /**
     * 自動画像推薦数の設定
     */
    public void setAutoRecoImage(String autoRecoImage) {
        this.autoRecoImage = checkNull(autoRecoImage);
    }

    /**
     * 自動ポイント推薦数の取得
     */
    public String getAutoRecoPoi() {
        return autoRecoPoi;
    }

    /**
     * 自動ポイント推薦数の設定
     */
    public void setAutoRecoPoi(String autoRecoPoi) {
        this.autoRecoPoi = checkNull(autoRecoPoi);
    }

    /**
     * 自動文字推薦数の取得
     */
    public String getAutoRecoChar() {
        return autoRecoChar;
    }

    /**
     * 自動文字推薦数の設定
     */
    public void setAutoRecoChar(String autoRecoChar) {
        // In toStringArray autoRecoChar comes before autoRecoPoi, the reverse of their declaration
        // and parcel order.
        this.autoRecoChar = checkNull(autoRecoChar);
    }

    // null と文字列 "null" は空文字に置き換える
    private String checkNull(String str) {
        // The null test runs first, so equals is never called on a null reference. The comparison
        // is case-sensitive: "NULL" or " null" is kept as it is.
        return str == null || str.equals("null") ? "" : str;
    }

    /**
     * タイムゾーンの取得
     */
    private void getTimeZone() {
        // Uses the JVM's default zone when the constructor runs, not when the array is built.
        TimeZone tz = TimeZone.getDefault();
        // false asks for the standard-time name even during daylight saving time, and SHORT asks
        // for the abbreviation, for example "JST" for Asia/Tokyo. Zones without an abbreviation
        // give an offset form such as "GMT+09:00". The name is shown in the default locale.
        this.timeZone = tz.getDisplayName(false, TimeZone.SHORT);
    }

    /**
     * ロケールの取得
     */
    private void getLocale() {
        Locale locale = Locale.getDefault();
        // Keeps only the language part of the default locale, for example "ja" from ja_JP; the
        // country and any variant are dropped.
        this.locale = locale.getLanguage();
    }

    /**
     * Builds a 41-element array by fixed position: the literal "1.1" first, then uuid, insertDate,
     * timeZone and so on through albumId and deviceId. id, timeStamp, countryCode and uploadDate
     * are not included. Fields never set appear as null elements, not as "". The column order is
     * independent of the parcel order, so a field moved in writeToParcel does not move here, and
     * the reverse also holds.
     */
    public String[] toStringArray() {
        // Any reader that consumes this array by index depends on this exact order and length.
        // Inserting a value in the middle shifts every later column.
        return new String[] {
                "1.1",
                this.uuid,
                this.insertDate,
                this.timeZone,
                this.actionKind,
                this.recolleVer,
                this.deviceName,
                this.locale,
                this.osVer,
                this.totalPhotoNum,
                this.totalAlbumNum,
                this.sharePhotoNum,
                this.shareAlbumNum,
                this.picasaPhotoNum,
                this.picasaAlbumNum,
                this.joinPicasa,
                this.joinGoogleCal,
                this.autoPlanAlbumNum,
                this.autoPlanCategoryNum,
                this.changeAlbumTitleNum,
                this.changeCategoryNum,
                this.changeAlbumTitle,
                this.changeAlbumCategory,
                this.startNotification,
                this.setReminderKind,
                this.setReminderNum,
                this.recommendViewKind,
                this.relationViewKind,
                this.playSlideshowKind,
                this.setSlideshowMusic,
                this.setMusicName,
                this.shareSlideshowMenu,
                this.shareIntentKind,
                this.facebookPhotoNum,
                this.facebookAlbumNum,
                this.joinFacebook,
                this.autoRecoImage,
                this.autoRecoChar,
                this.autoRecoPoi,
                this.albumId,
                this.deviceId,
        };
    }
}
