/*
 * Shared string keys for intent extras and fragment arguments passed between screens, plus
 * INVALID_ID as a value meaning no id and one action string.
 */
package jp.co.milarix.jsphoto.view;

public interface ViewParams {
	public static final String EXTRA_DATA = "data";
	public static final String EXTRA_VIDEODATA = "video_data";
	public static final String EXTRA_ALBUMID = "album_id";
	public static final String EXTRA_PHOTOID = "photo_id";
	public static final String EXTRA_POSITION = "position";
	public static final String EXTRA_METADATA = "metadata";
	public static final String EXTRA_SLIDE = "slide";
	public static final String EXTRA_BGM = "bgm";
	public static final String EXTRA_MEDIAFLAG = "media_flag";
	public static final String EXTRA_SHARE_METADATA = "share_metadata";
	public static final String EXTRA_ERRORMESSAGE = "error_message";
	public static final String EXTRA_FAVORITE = "favorite";
	public static final String EXTRA_PRIORITY = "priority";
	public static final String EXTRA_CLOUDID = "cloud_id";
	public static final String EXTRA_SHARESTATE = "share_state";
	public static final String EXTRA_NAME = "name";
	/**
	 * Sender and reader must both use this constant, because the stored key is exactly this
	 * string.
	 */
	public static final String EXTRA_CATEGORY = "categroy";
	public static final String EXTRA_KIND = "kind";

	/**
	 * Long sentinel -1 for an id that is not set.
	 */
	public static final long INVALID_ID = -1;
	
	public static final String ACTION_FORCE_RELOAD = "action.force_reload";
	public static final String EXTRA_ONEPHOTO = "one_photo";
	public static final String EXTRA_ONEALBUM = "one_album";
	public static final String EXTRA_SHAREID = "share_id";

	public static final String EXTRA_VIDEO_NOTICE_TYPE = "noticeType";
	public static final String EXTRA_VIDEO_SELECT_TYPE = "selectType";
	public static final String EXTRA_VIDEO_ID = "videoId";
	/**
	 * VideoShareListFragment reads the video URI string under this key and finishes its activity
	 * when the key is absent.
	 */
	public static final String EXTRA_VIDEO_URI = "videoUri";
	public static final String EXTRA_SHARE_VIDEO = "share_video";

}
