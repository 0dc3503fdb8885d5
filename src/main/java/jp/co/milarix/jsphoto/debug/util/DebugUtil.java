/*
 * Copies the app's SQLite database file, found through the path of DBConnection's readable
 * database, into a "bkdb" folder under the external cache directory, keeping the file's name.
 */
package jp.co.milarix.jsphoto.debug.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;

public class DebugUtil {

	private DebugUtil() {
	}

	public static void exportDatabases(Context context) {
		SQLiteDatabase db = DBConnection.getInstance(context).getReadableDatabase();
		String srPath = db.getPath();
		File sr = new File(srPath);
		File dr = new File(context.getExternalCacheDir()+"/bkdb", sr.getName());
		
			File dir = dr.getParentFile();
			// An older copy is deleted first; the folder is only created when there was no older
			// copy, because an existing copy means its folder already exists.
			if (dr.exists()) {
				dr.delete();
			} else if (!dir.exists()) {
				dir.mkdirs();
			}
		
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(sr);
			os = new FileOutputStream(dr);
			byte[] buffer = new byte[128];
			int i;
			// Copies in 128-byte chunks until read signals end of file; any IOException, including
			// one from closing, is rethrown unchecked.
			while ((i = is.read(buffer, 0, buffer.length)) > 0) {
				os.write(buffer, 0, i);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
