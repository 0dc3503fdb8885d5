/*
 * Distinct int codes from 0 to 7, one per notification kind, running from REQUEST through
 * VIDEO_CREATE_FAILED.
 */
package jp.co.milarix.jssharelib.v6.model;

public class NotificationCacheType {

	public static final int REQUEST = 0;

	public static final int ACCEPT = 1;
	
	public static final int INVALID = 2;
	
	public static final int TO_SHARER = 3;

	public static final int TO_OWNER = 4;
	
	public static final int VIDEO_CREATE_START = 5;
	
	public static final int VIDEO_CREATE_END = 6;

	public static final int VIDEO_CREATE_FAILED = 7;
}
