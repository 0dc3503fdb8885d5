/*
 * Defines the Intent action and extra names that the share service uses to report results as
 * broadcasts. Most names get the package namespace as a prefix, so they do not clash with other
 * apps' actions; the slide-metadata action and its two extras are plain literals instead. In
 * JsShareService, each result broadcast pairs an action with EXTRA_RESULT as a boolean or
 * EXTRA_COUNT as an int, except the nickname result, which carries EXTRA_NICKNAME.
 */
package jp.co.milarix.jssharelib.v6;

public class JsShareIntent {
	
	/**
	 * Private, so only the derived strings are public; changing it renames every action and extra
	 * built from it, and receivers matching the old strings stop firing.
	 */
	private static final String NAMESPACE = "jp.co.milarix.jssharelib.v6";
	private static final String ACTION_NAMESPACE = NAMESPACE + ".action";
	private static final String EXTRA_NAMESPACE = NAMESPACE + ".extra";
	
	/**
	 * Resolves to "jp.co.milarix.jssharelib.v6.action.RESULT_GET_NICKNAME"; a receiver's
	 * IntentFilter must use this full string.
	 */
	public static final String ACTION_RESULT_GET_NICKNAME = ACTION_NAMESPACE + ".RESULT_GET_NICKNAME";
	/**
	 * Carries the nickname String returned by JsShareLib, which may be whatever that call yields,
	 * null included.
	 */
	public static final String EXTRA_NICKNAME = EXTRA_NAMESPACE + ".NICKNAME";
	
	public static final String ACTION_RESULT_CONFIRM_CERTIFY = ACTION_NAMESPACE + ".RESULT_CONFIRM_CERTIFY";
	
	public static final String ACTION_RESULT_CERTIFY_SERVICE = ACTION_NAMESPACE + ".RESULT_CERTIFY_SERVICE";
	
	public static final String ACTION_RESULT_CERTIFY_SERVICE_ADD_ALBUM = ACTION_NAMESPACE + ".RESULT_CERTIFY_SERVICE_ADD_ALBUM";
	
	public static final String ACTION_RESULT_APPEND_ALBUM_PHOTO = ACTION_NAMESPACE + ".RESULT_APPEND_ALBUM_PHOTO";
	
	public static final String ACTION_RESULT_DELETE_ALBUM_PHOTO = ACTION_NAMESPACE + ".RESULT_DELETE_ALBUM_PHOTO";
	
	public static final String ACTION_RESULT_DELETE_ALBUM = ACTION_NAMESPACE + ".RESULT_DELETE_ALBUM";
	
	public static final String ACTION_RESULT_PERMIT_CREATE_ALBUM = ACTION_NAMESPACE + ".RESULT_PERMIT_CREATE_ALBUM";
	
	public static final String ACTION_RESULT_PERMIT_APPEND_ALBUM = ACTION_NAMESPACE + ".RESULT_PERMIT_APPEND_ALBUM";
	
	public static final String ACTION_RESULT_POST_PICTURE_NEW = ACTION_NAMESPACE + ".RESULT_POST_PICTURE_NEW";
	
	public static final String ACTION_RESULT_POST_PICTURE_EXIST = ACTION_NAMESPACE + ".RESULT_POST_PICTURE_EXIST";
	
	public static final String ACTION_RESULT_CONFIRM_UPDATE = ACTION_NAMESPACE + ".RESULT_CONFIRM_UPDATE";
	
	public static final String ACTION_RESULT_CHANGE_NICKNAME = ACTION_NAMESPACE + ".RESULT_CHANGE_NICKNAME";
	
	public static final String ACTION_RESULT_UPDATE_MEDIA = ACTION_NAMESPACE + ".RESULT_UPDATE_MEDIA";

    // スライドのメタデータのアップロード指示
    public static final String ACTION_UPLOAD_SLIDE_META = "jp.co.milarix.jsphoto.slide_metadata_upload";
    /**
     * Unprefixed keys, so the sending and receiving sides must use these exact literals.
     */
    public static final String EXTRA_META_UPLOAD_FROM = "meta_upload_from";
    public static final String EXTRA_META_UPLOAD_TO = "meta_upload_to";

	/**
	 * Read with getIntExtra, since JsShareService puts an int count here for both picture-count
	 * actions.
	 */
	public static final String EXTRA_COUNT = EXTRA_NAMESPACE + ".COUNT";
	
	/**
	 * A boolean in every JsShareService broadcast that uses it; for the album-token certify
	 * result, it is the int code reduced to code == 200.
	 */
	public static final String EXTRA_RESULT = EXTRA_NAMESPACE + ".RESULT";
	
}
