/*
 * Defines the broadcast action strings and the extra key that synchronizer tasks and
 * SynchronizeManager use to report how each sync step ended, plus int codes for the kind of
 * exception. Every action is the class-name prefix followed by a sync kind and an outcome:
 * COMPLETED, CANCELED and, for the network-backed kinds, FAILED. A FAILED broadcast carries
 * EXTRA_EXCEPTION holding one of the EXCEPTION_ codes, and SynchronizeManager chooses its reaction
 * from that code. SynchronizeManager advances its queue only on the actions it registers in
 * onCreate. The local, share and jsphoto2lite CANCELED actions and all the picasa.file and
 * facebook.file actions are not among them, so adding a new action here also means adding it to
 * that filter.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer;

/**
 * SynchronizeManager 関連のIntent アクセス文字列を定義します。
 */
class SynchronizeIntent {

	/** 種類の特定できない例外が発生したことを意味します。 */
	static final int EXCEPTION_UNKNOWN = 0;
	
	/** IOException が発生したことを意味します。 */
	static final int EXCEPTION_IOEXCEPTION = 1;
	
	/** AuthorizationException が発生したことを意味します。 */
	static final int EXCEPTION_AUTHORIZATION = 2;
	
	/** JSONException が発生したことを意味します。 */
	static final int EXCEPTION_JSONEXCEPTION = 3;
	
	/**
	 * The prefix is the fully qualified class name, so ACTION_LOCAL_COMPLETED resolves to the
	 * package path plus "SynchronizeIntent.action.local.COMPLETED". Renaming or moving this class
	 * changes every action string at once. Senders and receivers stay in step only because both
	 * sides read these constants instead of literal strings.
	 */
	private static final String ACTION_BASE = SynchronizeIntent.class.getName() + ".action.";
	/**
	 * Built the same way as the action prefix, so EXTRA_EXCEPTION ends in ".extra.exception". The
	 * receiver reads it with getIntExtra and a default of EXCEPTION_UNKNOWN (0), so a FAILED
	 * broadcast without this extra is handled as an unknown error.
	 */
	private static final String EXTRA_BASE = SynchronizeIntent.class.getName() + ".extra.";
	
	/** LocalMediaSynchronizer による同期が終了したことを意味します。 */
	static final String ACTION_LOCAL_COMPLETED = ACTION_BASE + "local.COMPLETED";
	/** LocalMediaSynchronizer による同期がキャンセルされたことを意味します。 */
	static final String ACTION_LOCAL_CANCELED = ACTION_BASE + "local.CANCELED";
	
	/** ShareSynchronizer による同期が終了したことを意味します。 */
	static final String ACTION_SHARE_COMPLETED = ACTION_BASE + "share.COMPLETED";
	/** ShareSynchronizer による同期がキャンセルされたことを意味します。 */
	static final String ACTION_SHARE_CANCELED = ACTION_BASE + "share.CANCELED";
	
	/** JsPhoto2LiteSynchronizer による同期が終了したことを意味します。 */
	static final String ACTION_JSPHOTO2LITE_COMPLETED = ACTION_BASE + "jsphoto2lite.COMPLETED";
	/** JsPhoto2LiteSynchronizer による同期がキャンセルされたことを意味します。 */
	static final String ACTION_JSPHOTO2LITE_CANCELED = ACTION_BASE + "jsphoto2lite.CANCELED";
	
	/** GoogleCalendarSynchronizer による同期が終了したことを意味します。 */
	static final String ACTION_GOOLECALENDAR_COMPLETED = ACTION_BASE + "googlecalendar.COMPLETED";
	/** GoogleCalendarSynchronizer による同期がキャンセルされたことを意味します。 */
	static final String ACTION_GOOLECALENDAR_CANCELED = ACTION_BASE + "googlecalendar.CANCELED";
	/** GoogleCalendarSynchronizer による同期が失敗したことを意味します。 */
	static final String ACTION_GOOLECALENDAR_FAILED = ACTION_BASE + "googlecalendar.FAILED";
	
	/** PicasaAlbumSynchronizer による同期が終了したことを意味します。 */
	static final String ACTION_PICASAALBUM_COMPLETED = ACTION_BASE + "picasa.album.COMPLETED";
	/** PicasaAlbumSynchronizer による同期がキャンセルされたことを意味します。 */
	static final String ACTION_PICASAALBUM_CANCELED = ACTION_BASE + "picasa.album.CANCELED";
	/** PicasaAlbumSynchronizer による同期が失敗したことを意味します。 */
	static final String ACTION_PICASAALBUM_FAILED = ACTION_BASE + "picasa.album.FAILED";
	
	/** Picasa のファイル同期が終了したことを意味します。 */
	static final String ACTION_PICASAFILE_COMPLETED = ACTION_BASE + "picasa.file.COMPLETED";
	/** Picasa のファイル同期がキャンセルされたことを意味します。 */
	static final String ACTION_PICASAFILE_CANCELED = ACTION_BASE + "picasa.file.CANCELED";
	/** Picasa のファイル同期が失敗したことを意味します。 */
	static final String ACTION_PICASAFILE_FAILED = ACTION_BASE + "picasa.file.FAILED";
	
	/** Picasa のアカウント同期が終了したことを意味します。 */
	static final String ACTION_PICASAACCOUNT_COMPLETED = ACTION_BASE + "picasa.account.COMPLETED";
	/** Picasa のアカウント同期が失敗したことを意味します。 */
	static final String ACTION_PICASAACCOUNT_FAILED = ACTION_BASE + "picasa.account.FAILED";
	/** Picasa のアカウント同期がキャンセルされたことを意味します。 */
	static final String ACTION_PICASAACCOUNT_CANCELED = ACTION_BASE + "picasa.account.CANCELD";
	
	/** FacebookAlbumSynchronizer による同期が終了したことを意味します。 */
	static final String ACTION_FACEBOOKALBUM_COMPLETED = ACTION_BASE + "facebook.album.COMPLETED";
	/** FacebookAlbumSynchronizer による同期がキャンセルされたことを意味します。 */
	static final String ACTION_FACEBOOKALBUM_CANCELED = ACTION_BASE + "facebook.album.CANCELED";
	/** FacebookAlbumSynchronizer による同期が失敗したことを意味します。 */
	static final String ACTION_FACEBOOKALBUM_FAILED = ACTION_BASE + "facebook.album.FAILED";
	
	/** Facebook のファイル同期が終了したことを意味します。 */
	static final String ACTION_FACEBOOKFILE_COMPLETED = ACTION_BASE + "facebook.file.COMPLETED";
	/** Facebook のファイル同期がキャンセルされたことを意味します。 */
	static final String ACTION_FACEBOOKFILE_CANCELED = ACTION_BASE + "facebook.file.CANCELED";
	/** Facebook のファイル同期が失敗したことを意味します。 */
	static final String ACTION_FACEBOOKFILE_FAILED = ACTION_BASE + "facebook.file.FAILED";
	
	/** Facebook のアカウント同期が終了したことを意味します。 */
	static final String ACTION_FACEBOOKACCOUNT_COMPLETED = ACTION_BASE + "facebook.account.COMPLETED";
	/** Facebook のアカウント同期が失敗したことを意味します。 */
	static final String ACTION_FACEBOOKACCOUNT_FAILED = ACTION_BASE + "facebook.account.FAILED";
	/** Facebook のアカウント同期がキャンセルされたことを意味します。 */
	static final String ACTION_FACEBOOKACCOUNT_CANCELED = ACTION_BASE + "facebook.account.CANCELD";
	
	/** Sync 実行時に発生した例外の種類を意味します。 */
	static final String EXTRA_EXCEPTION = EXTRA_BASE + "exception";
	
}
