/*
 * Tests migration from the older app generation in two ways. Tags and favorites kept in its
 * metadata database on external storage must become albums at the first sync, and only once.
 * Photos it hid behind a .nomedia file must be made visible and handed to the media scanner. setUp
 * points external storage at the app's external files dir, so the migrator's paths and
 * AppTestSupport's photos share one root.
 */
package jp.quaretix.android.milarix.jsphoto.v6.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;

@RunWith(RobolectricTestRunner.class)
public class MigratorTest {

	private Application app;

	@Before
	public void setUp() {
		AppTestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		AppTestSupport.installMediaStore();
		// The photos lie on the external storage, as v4 saw them.
		ShadowEnvironment.setExternalStorageDirectory(app.getExternalFilesDir(null).toPath());
	}

	private String value(String sql) {
		Cursor c = DBConnection.getInstance(app).getReadableDatabase().rawQuery(sql, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void v4TagsAndFavoritesBecomeAlbumsOnceAtTheSync() throws Exception {
		Calendar day = Calendar.getInstance();
		day.set(2012, Calendar.AUGUST, 1, 12, 0);
		AppTestSupport.addPhotos("p", day.getTimeInMillis(), 60000L, 3);
		// v4's metadata database, where v4 kept its tags and favorites.
		File dir = new File(Environment.getExternalStorageDirectory(), ".jsphoto/database");
		dir.mkdirs();
		SQLiteDatabase v4 = SQLiteDatabase.openOrCreateDatabase(new File(dir, "external.db"), null);
		v4.execSQL("CREATE TABLE media_metadata (dirpath TEXT, name TEXT, metadata TEXT, metadata_type TEXT)");
		String tag = "vnd.jp.co.milarix/jorlle-tag";
		// Two rows tag p0 and p1 with one name, and the third row marks p2 with the favorite type
		// and no metadata value.
		v4.execSQL("INSERT INTO media_metadata VALUES ('/mnt/sdcard/DCIM/Camera', 'p0.jpg', 'Trip to Okinawa', ?)", new Object[] { tag });
		v4.execSQL("INSERT INTO media_metadata VALUES ('/mnt/sdcard/DCIM/Camera', 'p1.jpg', 'Trip to Okinawa', ?)", new Object[] { tag });
		v4.execSQL("INSERT INTO media_metadata VALUES ('/mnt/sdcard/DCIM/Camera', 'p2.jpg', NULL, 'vnd.jp.co.milarix/jorlle-favorite')");
		v4.close();

		AppTestSupport.synchronize();
		String album = value("SELECT _id FROM tags WHERE name = 'Trip to Okinawa'");
		// The migrated tag becomes a named album with priority 1 and category 10, holding both
		// tagged photos.
		assertEquals("1", value("SELECT priority FROM tags WHERE _id = " + album));
		assertEquals("10", value("SELECT category FROM tags WHERE _id = " + album));
		assertEquals("2", value("SELECT COUNT(*) FROM photo_tags WHERE tag_id = " + album));
		// Album 1 holds the favorite, p2.
		assertTrue(value("SELECT data FROM photos p JOIN photo_tags pt ON pt.photo_id = p._id WHERE pt.tag_id = 1")
				.endsWith("/p2.jpg"));
		assertTrue(new Migrator(app).isMigrated());

		// A second sync must not create the album again.
		AppTestSupport.synchronize();
		assertEquals("1", value("SELECT COUNT(*) FROM tags WHERE name = 'Trip to Okinawa'"));
	}

	/** Photos that v4 hid in a folder with a .nomedia entry are shown again before the sync. */
	@Test
	public void photosInAFolderHiddenByV4AreShownAgain() throws Exception {
		File cache = new File(Environment.getExternalStorageDirectory(), "Android/data/jp.co.milarix.jsphoto/cache/database");
		cache.mkdirs();
		SQLiteDatabase v4 = SQLiteDatabase.openOrCreateDatabase(new File(cache, "cache.db"), null);
		// The cache database exists with an empty media_indexes table.
		v4.execSQL("CREATE TABLE media_indexes (dirpath TEXT, name TEXT)");
		v4.close();
		File hidden = new File(Environment.getExternalStorageDirectory(), "Pictures/Private");
		hidden.mkdirs();
		File nomedia = new File(hidden, ".nomedia");
		assertTrue(nomedia.createNewFile());
		File photo = new File(hidden, "h.jpg");
		Files.write(photo.toPath(), new byte[] { 1 });

		// prepareSecret must delete the .nomedia file and ask the scanner to scan exactly the one
		// photo in that folder.
		new Migrator(app).prepareSecret();
		assertFalse(nomedia.exists());
		assertEquals(Collections.singleton(photo.getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());
	}
}
