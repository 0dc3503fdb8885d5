/*
 * Static helpers that build each album's metadata path under a storage root, test for or delete
 * that file, check whether background music exists, and turn local paths into file URIs.
 */
package jp.co.milarix.jsphoto.movie.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;

import java.io.File;

public class RecolleMovieUtil {

	public static final String METADATA_DIR = "slide";
	/**
	 * For root R and album 42 this gives R/slide/42/meta.xml, or R/slide/tutorial/42/meta.xml when
	 * isTutrial is true.
	 */
	public static String getMetadataPath(File rootdir, long albumId, boolean isTutrial){
		String SEP = File.separator;
		return isTutrial?
				rootdir +SEP+METADATA_DIR+ SEP+"tutorial"+SEP + albumId + SEP+"meta.xml"
				:rootdir +SEP+METADATA_DIR+ SEP + albumId + SEP+"meta.xml";
	}
	public static String getMetadataPath(Context context, long albumId) {
		return getMetadataPath(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), albumId, false);
	}

	public static String getTutorialMetadataPath(Context context, long albumId) {
		return getMetadataPath(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), albumId, true);
	}

	public static boolean checkMovieMetaDataExistance(Context context,
			long albumId) {

		File metadataFile = new File(getMetadataPath(context, albumId));
		return metadataFile.exists();
	}
	public static boolean removeMetadata(Context context, long albumId) {
		File metadataFile = new File(getMetadataPath(context, albumId));
		// Returns false when the file is missing or cannot be deleted.
		return metadataFile.delete();
	}

	// Looks for the BGM as a file first, then among the bundled "bgm/" assets.
	public static boolean isExistBgm(Context context, String originalUri) {
		File file = new File(originalUri);
		if (file.exists()) {
			return true;
		}else{
			try {
				// A plain file path is tried first; after that, a missing asset makes openFd
				// throw, which is reported as false.
				AssetFileDescriptor afd = context.getAssets().openFd("bgm/" +originalUri);
				if (afd != null) {
					try { afd.close(); } catch (Exception ignored) { }
				}
				return afd!=null;
			}catch(Exception e){
				return false;
			}
		}
		
		
	}

	public static String getImageUri(String uri){
		if(!uri.startsWith("http"))
			return "file://" + uri;
		else
			return uri;
	}

	public static File getMetadataDir(Context context) {
		return null;
	}
	
}
