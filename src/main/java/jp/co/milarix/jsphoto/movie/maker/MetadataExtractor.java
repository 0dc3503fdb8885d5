/*
 * Reads a saved movie XML back with Simple XML to list its frame images or tell its orientation;
 * the album-id overloads use the regular metadata path, not the tutorial one.
 */
package jp.co.milarix.jsphoto.movie.maker;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsphoto.movie.engine.tags.Frame;
import jp.co.milarix.jsphoto.movie.engine.tags.JsMovie;
import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;

import org.simpleframework.xml.core.Persister;

public class MetadataExtractor {
	
	public static List<String> extractUsedImagesFromAlbumId(Context context, long albumId) throws Exception {
		List<String> result = extractUsedImages(new File(RecolleMovieUtil.
				getMetadataPath(context, albumId)));
		return result;
	}

	public static List<String> extractUsedImages(File metaFile) throws Exception {
		Persister p = new Persister();
		JsMovie movie = p.read(JsMovie.class, metaFile);
		ArrayList<String> result = new ArrayList<String>();
		// Gives one entry per frame in document order, keeping duplicates.
		for (Frame frame: movie.frames) {
			result.add(frame.src);
		}
		return result;
	}

	public static boolean isPortrait(Context context, long albumId) throws Exception {
		return isPortrait(RecolleMovieUtil.getMetadataPath(context, albumId));
	}

	public static boolean isPortrait(String metaPath) throws Exception {
		Persister p = new Persister();
		JsMovie movie = p.read(JsMovie.class, new File(metaPath));
		// Portrait only when height strictly exceeds width; a square movie counts as landscape.
		return movie.meta.width < movie.meta.height;
	}
}
