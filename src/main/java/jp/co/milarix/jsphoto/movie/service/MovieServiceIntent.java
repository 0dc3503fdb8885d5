/*
 * Holds broadcast action names, each prefixed with this class's full name plus ".action.", and an
 * album-id extra key; MovieCreationService sends the COMPLETED action when a run finishes.
 */
package jp.co.milarix.jsphoto.movie.service;

public class MovieServiceIntent {
	// Actions
	private static final String ACTION_BASE = MovieServiceIntent.class
			.getName() + ".action.";
	public final static String ACTION_SLIDESHOW_COMPLETED = ACTION_BASE
			+ "slideshow.COMPLETED";
	public final static String ACTION_SLIDESHOW_FAILED = ACTION_BASE
			+ "slideshow.FAILED";
	public final static String ACTION_SLIDESHOW_CANCELED = ACTION_BASE
			+ "slideshow.CANCELD";
	public final static String ACTION_SLIDESHOW_CREATED = ACTION_BASE
			+ "slideshow.CREATED";

	// ExtarDatas
	public static final String EXTRA_ALBUM_ID = "extraAlbumId";

}
