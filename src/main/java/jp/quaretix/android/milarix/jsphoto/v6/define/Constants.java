/*
 * Shared constant values: the preference file key and the keys stored under it, two float rates
 * (0.8 and 0.2) and a suppression interval in milliseconds used for reminders, notification
 * parameter names, intent action and extra strings, and integer reminder category codes. Every
 * member is a static final String or primitive, so the class holds no state and needs no instance.
 */
package jp.quaretix.android.milarix.jsphoto.v6.define;

public class Constants {
	/** プリファレンスキー. */
	public static final String PREF_KEY = "jsphoto preference";

	/** 日付ベースでないアルバムを強制的に日付ベースにするタイミング. */
	public static final float ELAPSED_SINCE_PREVIOUS_SHOWN_RATE = 0.8F;

	/** 前回の提案からの経過率. */
	public static final float ELAPSED_SINCE_PREVIOUS_REMINDER_RATE = 0.2F;

	/** 通知抑制間隔(ミリ秒). */
	public static final long REMIND_SUPPRESS_INTERBAL = 1471228928L;

	/**
	 * Key with no Javadoc; its text is its own name in lower case, so renaming the constant leaves
	 * the stored key unchanged.
	 */
	public static final String SLIDE_META_UPLOAD = "slide_meta_upload";

	/** 初回起動日. */
	public static final String KEY_FIRST_LAUNCH_MILLIS = "key.first.launch.millis";

	/** 起動回数. */
	public static final String KEY_LAUNCH_COUNT = "key.launch.count";

	/** V4 -> V6への移行が終わった事を示す. */
	public static final String KEY_MIGRATED_V4_TO_V6 = "key.migrated.v4tov6";

	/** V5 -> V6への移行が終わった事を示す. */
	public static final String KEY_MIGRATED_V5_TO_V6 = "key.migrated.v5tov6";

	/** V4時代のお気に入りを示すMIME_TYPE. */
	public static final String V4_METADATA_TYPE_FAVORITE =
		"vnd.jp.co.milarix/jorlle-favorite";

	/** V4時代のタグを示すMIME_TYPE. */
	public static final String V4_METADATA_TYPE_TAG =
		"vnd.jp.co.milarix/jorlle-tag";

	/** 移行doneフラグ. */
	public static final String KEY_MIGRATE_SECRETS = "key.migrate.secrets";

	/** 移行doneフラグ.  */
	public static final String KEY_HEARD_MIGRATE_SECRETS = "key.heard.migrate.secrets";

	/**
	 * Notification parameter names are short plain names, unlike the action and extra strings
	 * below, which carry a dotted prefix; sender and reader must use the same constant for a value
	 * to be found.
	 */
	public static final String NOTIFY_PARAM_REMIND_CATEGORY = "remind_category";
	public static final String NOTIFY_PARAM_ALBUM_ID = "albumId";
	public static final String NOTIFY_PARAM_IMAGE_PATH = "imagePath";
	public static final String NOTIFY_PARAM_CONTENT_TITLE = "contentTitle";
	public static final String NOTIFY_PARAM_TICKER_TEXT = "tickerText";

	/** Activityからの合図フラグ定義. */
	public static final String NOTIFY_FLAG_FROM_REMINDER_NOTIFY = "fromReminderNotify";

	/**
	 * Intent actions and extra keys are matched by exact text, so changing any of these values
	 * breaks the link between the code that sends an intent and the code that reads it.
	 */
	public static final String ACTION_REMIND_ALBUMS_GEO_RECOMMEND = "jp.co.milarix.jsphoto.REMIND_ALBUMS_GEO_RECOMMEND";
	public static final String ACTION_REMIND_ALBUMS_GEO_NOTIFY = "jp.co.milarix.jsphoto.REMIND_ALBUMS_GEO_NOTIFY";
	public static final String ACTION_REMINDESERVICE_GEO_NOTIFY = "jp.co.milarix.jsphoto.REMINDSERVICE_GEO_NOTIFY";
	/**
	 * An extra key placed among the action strings; it names a value carried inside an intent, not
	 * the intent's action.
	 */
	public static final String EXTRA_REQUEST_TUTORIAL = "jp.co.milarix.jsphoto.EXTRA_REQUEST_TUTORIAL";

	public static final String ACTION_REMINDESERVICE_SAMPLEREMIND_NOTIFY = "jp.co.milarix.jsphoto.REMINDSERVICE_SAMPLEREMIND_NOTIFY";
	public static final String ACTION_REMINDESERVICE_IMAGERECOGNITION_NOTIFY = "jp.co.milarix.jsphoto.REMINDESERVICE_IMAGERECOGNITION_NOTIFY";

	/** 位置情報結果のインテントエクストラ. */
	public static final String EXTRA_GEO_LIVE_POSITIONING_RESULT = "jp.co.milarix.jsphoto.EXTRA_GEO_LIVE_POSITIONING";
	public static final String EXTRA_GEO_RESULT_PLACE_NAME = "jp.co.milarix.jsphoto.EXTRA_GEO_RESULT_PLACE_NAME";

	/** 提案種別. */
	public static final int REMIND_CATEGORY_DATE = 1; // 日付
	/**
	 * Category codes run from 1 to 7 with no gaps or repeats; a new category needs an unused
	 * number because the codes are compared as plain ints.
	 */
	public static final int REMIND_CATEGORY_KEYWORD = 2; // キーワード
	public static final int REMIND_CATEGORY_PLACE = 3; // 地名
	public static final int REMIND_CATEGORY_PREVIOUSDAY = 4; //前日に撮影した写真アルバムの生成
	public static final int REMIND_CATEGORY_IMAMGERECOGNITION = 5; //自動デコレーション機能
	public static final int REMIND_CATEGORY_SAMPLE = 6; //サンプル
	public static final int REMIND_CATEGORY_IMAGERECOGNITION_RELATION = 7; // 関連画像取得
}
