/*
 * Constants shared by the app's broadcasts and intents, with no state or methods. It defines
 * integer codes that name the sync stage a progress extra refers to, fixed notify URIs, and action
 * and extra strings built by concatenating private namespace prefixes. Action names form a tree in
 * which each level is built from the private prefix above it.
 */
package jp.quaretix.android.milarix.jsphoto.v6.content;

import android.net.Uri;

/**
 * アプリケーションで使用するIntentのユーティリティです。
 */
public class JsPhotoIntent {
	// 同期画面の進捗バーの表示用定数 ここから *********************************
	public static final int SYNCHRONIZE_PROGRESS_UNKNOWN = Integer.MIN_VALUE;
	/**
	 * The network stages use the small codes 1 to 7. UNKNOWN takes Integer.MIN_VALUE and LOCAL
	 * takes Integer.MAX_VALUE, so the two ends of the int range sit far from the small stage
	 * codes.
	 */
	public static final int SYNCHRONIZE_PROGRESS_GOOGLECALENDAR = 1;
	public static final int SYNCHRONIZE_PROGRESS_PICASAALBUM = 2;
	public static final int SYNCHRONIZE_PROGRESS_PICASAFILE = 3;
	public static final int SYNCHRONIZE_PROGRESS_PICASAACCOUNT = 4;
	public static final int SYNCHRONIZE_PROGRESS_FACEBOOKALBUM = 5;
	public static final int SYNCHRONIZE_PROGRESS_FACEBOOKFILE = 6;
	public static final int SYNCHRONIZE_PROGRESS_FACEBOOKACCOUNT = 7;
	/**
	 * JSPHOTO2LITE is MAX_VALUE minus 2, SLIDESHOW minus 3 and SHARE minus 1, placing all three
	 * just below LOCAL, so every progress code in this class is distinct.
	 */
	public static final int SYNCHRONIZE_PROGRESS_JSPHOTO2LITE = 0x7ffffffd;
	public static final int SYNCHRONIZE_PROGRESS_SLIDESHOW = 0x7ffffffc;
	public static final int SYNCHRONIZE_PROGRESS_SHARE = 0x7ffffffe;
	public static final int SYNCHRONIZE_PROGRESS_LOCAL = Integer.MAX_VALUE;

	// 通知用Uri
	public static final Uri NOTIFY_UPDATE_PHOTO_SHOWN = Uri
			.parse("notify://jp.quaretix.android.milarix.v6.jsphoto.content.NOTIFY_UPDATE_PHOTO_SHOWN");
	/**
	 * Each notify URI is a Uri constant parsed once at class load. The constants differ only in
	 * their final name, which alone tells them apart.
	 */
	public static final Uri NOTIFY_APPEND_PHOTO = Uri
			.parse("notify://jp.quaretix.android.milarix.v6.jsphoto.content.NOTIFY_APPEND_PHOTO");
	public static final Uri NOTIFY_REMOVE_PHOTO = Uri
			.parse("notify://jp.quaretix.android.milarix.v6.jsphoto.content.NOTIFY_REMOVE_PHOTO");
	public static final Uri NOTIFY_APPEND_FAVORITE = Uri
			.parse("notify://jp.quaretix.android.milarix.v6.jsphoto.content.NOTIFY_APPEND_FAVORITE");
	public static final Uri NOTIFY_REMOVE_FAVORITE = Uri
			.parse("notify://jp.quaretix.android.milarix.v6.jsphoto.content.NOTIFY_REMOVE_FAVORITE");

	// 同期用 ここから ==================================
	private static final String ACTION_NAMESPACE = JsPhotoIntent.class
			.getPackage().getName() + ".action";
	// ローカル同期エラー
	public static final String ACTION_SYNCHRONIZE_FAILED = ACTION_NAMESPACE
			+ ".SYNCHRONIZE_FAILED";
	/**
	 * Sits directly under the action namespace, outside the sync hierarchy that follows.
	 */
	public static final String ACTION_SHOW_MEDIALIST = ACTION_NAMESPACE
			+ ".SHOW_MEDIALIST";

	/**
	 * Both namespaces come from this class's package, for example
	 * jp.quaretix.android.milarix.jsphoto.v6.content.action, so moving the class renames every
	 * action and extra. The mediasync extras are joined without a dot, which gives
	 * jp.quaretix.android.milarix.jsphoto.v6.content.extramediasync.progress, so use the constants
	 * rather than retyped strings.
	 */
	private static final String EXTRA_NAMESPACE = JsPhotoIntent.class
			.getPackage().getName() + ".extra";
	// Exception（エラー時に渡す）
	public static final String EXTRA_EXCEPTION = EXTRA_NAMESPACE
			+ ".EXCEPTION";
	//ID（カテゴリなど）
	public static final String EXTRA_ID = EXTRA_NAMESPACE + ".ID";
	//NAME（カテゴリなど）
	public static final String EXTRA_NAME = EXTRA_NAMESPACE + ".NAME";

	/** 設定画面表示 */
	public final static String ACTION_EXTERNAL_SERVICE_PREFERENCE = ACTION_NAMESPACE
			+ ".external_service_preference.SHOW";

	/**
	 * Sync actions nest one level per constant: action, then sync, then albums or files, then a
	 * state. For example, ACTION_SYNCHRONIZE_FILE_PROGRESS ends in action.sync.files.PROGRESS.
	 * Album and file actions share the same state suffixes, so only the middle segment separates
	 * them.
	 */
	private static final String ACTION_NAMESPACE_SYNCHRONIZE = ACTION_NAMESPACE
			+ ".sync";
	//ローカル・外部サービスアルバム同期開始
	private static final String ACTION_NAMESPACE_SYNCHRONIZE_ALBUM = ACTION_NAMESPACE_SYNCHRONIZE
			+ ".albums";
	/**
	 * Static fields initialize in declaration order, so a new action must be declared after the
	 * namespace it extends; declared earlier, it would be built from null.
	 */
	public static final String ACTION_SYNCHRONIZE_ALBUM_STARTED = ACTION_NAMESPACE_SYNCHRONIZE_ALBUM
			+ ".STARTED";
	//ローカル・外部サービスアルバム同期完了
	public static final String ACTION_SYNCHRONIZE_ALBUM_COMPLETED = ACTION_NAMESPACE_SYNCHRONIZE_ALBUM
			+ ".COMPLETED";
	//ローカル・外部サービスアルバム同期継続中
	public static final String ACTION_SYNCHRONIZE_ALBUM_PROGRESS = ACTION_NAMESPACE_SYNCHRONIZE_ALBUM
			+ ".PROGRESS";
	//files
	private static final String ACTION_NAMESPACE_SYNCHRONIZE_FILE = ACTION_NAMESPACE_SYNCHRONIZE
			+ ".files";
	//ローカル・Picasaファイル同期開始
	public static final String ACTION_SYNCHRONIZE_FILE_STARTED = ACTION_NAMESPACE_SYNCHRONIZE_FILE
			+ ".STARTED";
	//ローカル・外部サービスファイル同期完了
	public static final String ACTION_SYNCHRONIZE_FILE_COMPLETED = ACTION_NAMESPACE_SYNCHRONIZE_FILE
			+ ".COMPLETED";
	//ローカル・Picasaファイル同期継続中
	public static final String ACTION_SYNCHRONIZE_FILE_PROGRESS = ACTION_NAMESPACE_SYNCHRONIZE_FILE
			+ ".PROGRESS";
	//同期種別（{@link JsPhotoIntent#SYNCHRONIZE_PROGRESS_UNKNOWN}など）
	public static final String EXTRA_SYNCHRONIZE_PROGRESS = EXTRA_NAMESPACE
			+ "mediasync.progress";
	//ローカル同期が全削除後に再構築された場合にtrueを設定する
	public static final String EXTRA_SYNCHRONIZE_IS_AFTER_REBUILD = EXTRA_NAMESPACE
			+ "mediasync.isAfterRebuild";
	//アカウント更新処理のアカウント情報を取得
	public static final String EXTRA_SYNCHRONIZE_ACCOUNT = EXTRA_NAMESPACE
			+ "mediasync.account";
	
	//カレンダーから更新されたアルバム数
	public static final String EXTRA_SYNCHRONIZE_ALBUM_NUM_WITH_CALENDAR_EVENT = EXTRA_NAMESPACE
			+ "mediasync.albumNumWithCalendarEvent";
	//カレンダーから更新されたカテゴリー数
	public static final String EXTRA_SYNCHRONIZE_CATEGORY_NUM_WITH_CALENDAR_EVENT = EXTRA_NAMESPACE
			+ "mediasync.categoryNumWithCalendarEvent";
	// 同期用 ここまで ==================================
}
