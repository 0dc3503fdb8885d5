/*
 * Rewrites a JsMovie XML so each frame's src, a local path, becomes the media id the share
 * provider lists for that path, then writes the result to a new file. The lookup map is built once
 * from a provider query before any frame is touched.
 */
package jp.co.milarix.jsphoto.movie.maker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import jp.co.milarix.jsphoto.movie.engine.tags.Frame;
import jp.co.milarix.jsphoto.movie.engine.tags.JsMovie;
import jp.co.milarix.jssharelib.v6.provider.JorlleShareProvider;

import org.simpleframework.xml.core.Persister;

public class ShareMovieRenamer {
	
	public static void renameAndWrite(Context cxt, String fromMovie, String toMetaFile) throws Exception {
		Persister persister = new Persister();
		JsMovie movie = persister.read(JsMovie.class, new File(fromMovie));
		Map<String, String> localToMediaId = getLocal2MediaId(cxt);
		for (Frame frame : movie.frames) {
			// A path with no matching row becomes null in the written XML.
			frame.src = localToMediaId.get(frame.src);
		}
		File meta = new File(toMetaFile);
		// Creates missing parent directories so the write does not fail on a new folder.
		meta.getParentFile().mkdirs();
		persister.write(movie, meta);
	}
	
	private static Map<String, String> getLocal2MediaId(Context cxt) {
		ContentResolver cr = cxt.getContentResolver();
		// Fetches every row of the cached share media table, reading its metadata_03 and media_id
		// columns.
		Cursor c = cr.query(JorlleShareProvider.getUriFor(cxt, "extsv_cached_share_medias"), new String[] {
			
				"media_id",
				"metadata_03",
				
		}, null, null, null);
		Map<String, String> ret = new HashMap<String, String>();
		// A null cursor leaves the map empty, so every frame src becomes null.
		if(c != null) try {
			if(c.moveToFirst()) {
				int pathidx = c.getColumnIndex("metadata_03");
				int ididx = c.getColumnIndex("media_id");
				do {
					String path = c.getString(pathidx);
					String id = c.getString(ididx);
					// Keyed by metadata_03; when two rows share a path, the later row's id wins.
					ret.put(path, id);
					
				} while(c.moveToNext());
			}
		} finally {
			// Closed in finally so the cursor is released even if reading a row throws.
			c.close();
		}
		return ret;
	}
}
