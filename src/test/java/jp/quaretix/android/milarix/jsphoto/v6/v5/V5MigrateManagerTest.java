/*
 * Tests migration from the previous app generation. The older package is installed and its
 * providers are faked; the splash shows a dialog, the user ticks migrate, and the next sync must
 * copy albums, photo links, shares, share folders, share history and settings, and copy the share
 * database file. V5Provider answers queries from an in-memory SQLite database with one table per
 * path, and V5Settings answers with a one-row cursor per key. Results are checked in the app's
 * tables and views and through JsPhotoV5Provider.
 */
package jp.quaretix.android.milarix.jsphoto.v6.v5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import jp.co.milarix.common.AgreementManager;
import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.AlbumListActivity;
import jp.co.milarix.jsphoto.app.SplashActivity;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.co.milarix.jsphoto.view.MigrateV5DialogFragment;
import jp.co.milarix.jssharelib.v6.provider.JsPhotoV5Provider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

@RunWith(RobolectricTestRunner.class)
public class V5MigrateManagerTest {

	/** The v5 app's album provider: one table per path, as v5 answered its queries. */
	public static class V5Provider extends ContentProvider {
		/**
		 * An in-memory database; the test fills it through the instance that setupContentProvider
		 * returns.
		 */
		SQLiteDatabase db = SQLiteDatabase.create(null);

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The path becomes a table name by dropping the leading slash and turning each
			// remaining slash into an underscore, e.g. "/album/tags" → "album_tags". Grouping and
			// having are not supported.
			return db.query(uri.getPath().substring(1).replace('/', '_'), projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/** The v5 share library's settings provider: a value per key. */
	public static class V5Settings extends V5Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Ignores the uri, projection and selection and echoes the first argument with a "v5-"
			// prefix, e.g. "friend_nickname" → "v5-friend_nickname". args must hold at least one
			// element.
			MatrixCursor c = new MatrixCursor(new String[] { JsPhotoV5Provider.PREFERENCES_VALUE_STRING });
			c.addRow(new Object[] { "v5-" + args[0] });
			return c;
		}
	}

	private Application app;

	@Before
	public void setUp() {
		AppTestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		AppTestSupport.installMediaStore();
	}

	private String value(String sql) {
		Cursor c = DBConnection.getInstance(app).getReadableDatabase().rawQuery(sql, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private String setting(String path, String key, String column) {
		// The key is passed only as a selection argument, with a null selection.
		Cursor c = app.getContentResolver().query(JsPhotoV5Provider.getUriFor(app, path), null, null,
				new String[] { key }, null);
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void afterTheSplashDialogTheSyncMovesV5AlbumsSharesAndSettings() throws Exception {
		// The v5 app is installed, with its albums, its share settings and its share databases.
		PackageInfo v5 = new PackageInfo();
		// The package name and version code come from the app's own resources, so the installed
		// package matches what the migration check reads.
		v5.packageName = app.getString(R.string.migrate_v5_packageName);
		v5.versionCode = Integer.parseInt(app.getString(R.string.migrate_v5_versionCode));
		v5.applicationInfo = new ApplicationInfo();
		v5.applicationInfo.packageName = v5.packageName;
		shadowOf(app.getPackageManager()).installPackage(v5);
		Calendar day = Calendar.getInstance();
		day.set(2013, Calendar.JULY, 20, 12, 0);
		List<Long> ids = AppTestSupport.addPhotos("v", day.getTimeInMillis(), 60000L, 5);
		// Truncated to midnight; this value serves as date_added in media_base and as the
		// date_base of day album 11.
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		SQLiteDatabase old = Robolectric.setupContentProvider(V5Provider.class,
				"jp.quaretix.android.milarix.jsphoto.provider").db;
		old.execSQL("CREATE TABLE media_base (_id INTEGER, data TEXT, date_added INTEGER, readed INTEGER, media_flag INTEGER)");
		old.execSQL("CREATE TABLE album_tags (_id INTEGER, name TEXT, priority INTEGER, category INTEGER, date_base INTEGER,"
				+ " share_id INTEGER, _count INTEGER, is_child INTEGER, has_share_directory INTEGER, date_expired INTEGER,"
				+ " history_id INTEGER, username TEXT, icon INTEGER, icon_uri TEXT, insert_count INTEGER, delete_count INTEGER)");
		old.execSQL("CREATE TABLE media_relation_tag (_id INTEGER, tag_id INTEGER, photo_id INTEGER)");
		old.execSQL("CREATE TABLE share_base (_id INTEGER, date_added INTEGER, parent_username TEXT, date_expired INTEGER,"
				+ " message TEXT, usercount INTEGER, is_self INTEGER)");
		old.execSQL("CREATE TABLE share_photo (_id INTEGER, photo_id INTEGER, share_id INTEGER, server_photo_id INTEGER)");
		old.execSQL("CREATE TABLE album_directory (_id INTEGER, parent_id INTEGER)");
		old.execSQL("CREATE TABLE share_history (_id INTEGER, share_id INTEGER, date_updated INTEGER, username TEXT,"
				+ " icon INTEGER, icon_uri TEXT, insert_count INTEGER, delete_count INTEGER, readed INTEGER)");
		Cursor photos = app.getContentResolver().query(
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id", "_data" }, null, null, null);
		// Every media store photo gets a media_base row and links to tag 0 and to day album 11.
		while (photos.moveToNext()) {
			old.execSQL("INSERT INTO media_base VALUES (?, ?, ?, 1, 0)",
					new Object[] { photos.getLong(0), photos.getString(1), day.getTimeInMillis() });
			old.execSQL("INSERT INTO media_relation_tag (tag_id, photo_id) VALUES (0, ?), (11, ?)",
					new Object[] { photos.getLong(0), photos.getLong(0) });
		}
		photos.close();
		// Tag 0 is the all-photos album, 1 the favorites, 11 the day album and 12 a named album.
		// Tag 13 has priority -90002 and must not survive, as checked below.
		old.execSQL("INSERT INTO album_tags (_id, name, priority, category, date_base) VALUES (0, 'SYSTEM ALL', -90000, -90000, 92233720368541),"
				+ " (1, 'SYSTEM FAVORITE', -90001, -90001, 92233720368540), (11, NULL, -1, NULL, " + day.getTimeInMillis() + "),"
				+ " (12, 'Summer camp', 1, 10013, " + day.getTimeInMillis() + "), (13, 'temporary', -90002, NULL, 0)");
		old.execSQL("UPDATE album_tags SET is_child = 0, has_share_directory = 1, username = 'Taro' WHERE _id = 12");
		// Album 14 belongs to share 5 and is placed under album 12 through album_directory.
		old.execSQL("INSERT INTO album_tags (_id, name, priority, category, date_base, share_id) VALUES (14, 'From Taro', 1, 10013, 0, 5)");
		// Links the first photo to favorites, the second and third to album 12, and the fourth to
		// share album 14.
		old.execSQL("INSERT INTO media_relation_tag (tag_id, photo_id) VALUES (1, ?), (12, ?), (12, ?), (14, ?)",
				new Object[] { ids.get(0), ids.get(1), ids.get(2), ids.get(3) });
		old.execSQL("INSERT INTO share_base VALUES (5, 0, 'Taro', 4102444800000, 'camp photos', 2, 0)");
		old.execSQL("INSERT INTO share_photo VALUES (1, ?, 5, 900)", new Object[] { ids.get(3) });
		old.execSQL("INSERT INTO album_directory VALUES (14, 12)");
		old.execSQL("INSERT INTO share_history VALUES (1, 5, 1000, 'Taro', 2, 'http://icon', 1, 0, 0)");
		Robolectric.setupContentProvider(V5Settings.class, "jp.co.milarix.jssharelib.provider.JsPhotoV5Provider");
		File v5Dir = new File(Environment.getExternalStorageDirectory(), "Android/data/jp.co.milarix.jsphoto2/cache/database");
		v5Dir.mkdirs();
		// Placeholder bytes; only the copied file's existence is checked at the end.
		FileOutputStream out = new FileOutputStream(new File(v5Dir, "external-share.db"));
		out.write("v5 share queue".getBytes("UTF-8"));
		out.close();

		// A returning user's third launch: the splash asks about v5, and the user ticks "migrate".
		JsPhotoLib.saveTopTerms(app);
		JsPhotoLib.saveTopTutorial(app);
		AgreementManager.KPI.agree(app);
		AgreementManager.CRASHLOG.agree(app);
		app.getSharedPreferences("jsphoto preference", 0).edit().putInt("key.launch.count", 3).commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Runs the main looper through 3 seconds of simulated time so the dialog fragment is
		// shown.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		MigrateV5DialogFragment dialog = (MigrateV5DialogFragment) splash.getSupportFragmentManager()
				.findFragmentByTag("migrateDialog");
		((CheckBox) dialog.getDialog().findViewById(R.id.migrateV5)).performClick();
		dialog.getDialog().findViewById(R.id.positive).performClick();
		ShadowLooper.idleMainLooper();
		// Migration is allowed after the dialog and no longer allowed after the sync, so it runs
		// once.
		assertTrue(V5MigrateManager.canMigrate(app));

		// the start goes on to the album list, whose sync migrates
		assertTrue(splash.isFinishing());
		assertEquals(AlbumListActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		AppTestSupport.synchronize();
		assertFalse(V5MigrateManager.canMigrate(app));
		assertEquals("5", value("SELECT COUNT(*) FROM photos"));
		assertEquals("Summer camp", value("SELECT name FROM tags WHERE _id = 12"));
		assertEquals("2", value("SELECT COUNT(*) FROM photo_tags WHERE tag_id = 12"));
		assertEquals(String.valueOf(ids.get(0)), value("SELECT photo_id FROM photo_tags WHERE tag_id = 1"));
		// All five photos stay linked to day album 11, and the temporary album is gone.
		assertEquals("5", value("SELECT COUNT(*) FROM photo_tags WHERE tag_id = 11"));
		assertNull(value("SELECT _id FROM tags WHERE priority = -90002"));
		assertEquals("1", value("SELECT COUNT(*) FROM tags WHERE priority = -1"));
		// The share's message, parent folder, server photo id and user name reach the app's views
		// for album 14.
		assertEquals("camp photos", value("SELECT message FROM v_shares WHERE tag_id = 14"));
		assertEquals("12", value("SELECT parent_id FROM tag_directories WHERE tag_id = 14"));
		assertEquals("900", value("SELECT server_photo_id FROM v_share_photos WHERE tag_id = 14"));
		assertEquals("Taro", value("SELECT username FROM v_tags WHERE _id = 14"));
		// Each setting is read back under its own path and key and carries the older provider's
		// echoed value.
		assertEquals("v5-friend_nickname", setting("share_string", "friend_nickname", JsPhotoV5Provider.PREFERENCES_VALUE_STRING));
		assertEquals("v5-devid", setting("share_secure_string", "obfuscated_devid",
				JsPhotoV5Provider.PREFERENCES_VALUE_SECURE_STRING));
		assertTrue(new File(Environment.getExternalStorageDirectory(),
				"Android/data/jp.co.milarix.jsphoto/cache/database/external-share.db").exists());
	}
}
