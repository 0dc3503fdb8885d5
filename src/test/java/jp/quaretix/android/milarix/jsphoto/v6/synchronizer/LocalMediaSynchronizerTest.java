/*
 * Tests how synchronization builds day albums in the app database from the media store. It covers
 * photo counts, hiding of small albums, following later adds and deletes, calendar event names and
 * categories, missing files, and place labels taken from the geocoder's tile cache. Each test adds
 * photos at noon of fixed days through AppTestSupport and calls synchronize. It then checks the
 * tags, photos, photo_tags and album_places tables through value(), and the visible album list
 * through AlbumLoader.
 */
package jp.quaretix.android.milarix.jsphoto.v6.synchronizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.os.Bundle;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.milarix.jsphoto.geo.helper.GeoDatabaseHelper;
import jp.co.milarix.jsphoto.geo.provider.GeoPreference;
import jp.co.milarix.jsphoto.geo.service.GeocodingService;
import jp.co.milarix.jsphoto.geo.util.GeoUtil;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.co.milarix.jsphoto.testing.FakeCalendarProvider;
import jp.co.milarix.jsphoto.testing.FakeMediaStore;
import jp.quaretix.android.milarix.jsphoto.v6.content.AlbumLoader;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaSynchronizerTest {

	private Application app;

	@Before
	public void setUp() {
		AppTestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		AppTestSupport.installMediaStore();
	}

	/** Noon of a day of May 2014, local time. */
	private static long day(int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds, so day(n) returns the same value on every
		// call and dayAlbum can match it exactly.
		cal.clear();
		cal.set(2014, Calendar.MAY, dayOfMonth, 12, 0);
		return cal.getTimeInMillis();
	}

	/** The album list as AlbumListFragment loads it: _id to _count. */
	private Map<Long, Integer> albumList(Integer category) {
		Bundle args = new Bundle();
		// With no category given, the bundle holds no category extra at all; the kind is always 0.
		if (category != null) {
			args.putInt(AlbumLoader.EXTRA_CATEGORY, category);
		}
		args.putInt(AlbumLoader.EXTRA_KIND, 0);
		Map<Long, Integer> albums = new HashMap<Long, Integer>();
		Cursor c = new AlbumLoader(app, args).loadInBackground();
		while (c.moveToNext()) {
			albums.put(c.getLong(c.getColumnIndex("_id")), c.getInt(c.getColumnIndex("_count")));
		}
		c.close();
		return albums;
	}

	private String value(String sql, Object... args) {
		// Every argument is bound as text through String.valueOf, e.g. a long 42 becomes "42".
		String[] strings = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			strings[i] = String.valueOf(args[i]);
		}
		Cursor c = DBConnection.getInstance(app).getReadableDatabase().rawQuery(sql, strings);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Only the hour is reset. This finds the midnight date_base because day() already has zero
	 * minutes, seconds and milliseconds. Long.parseLong throws when no album exists, which fails
	 * the test.
	 */
	private long dayAlbum(long dayMs) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dayMs);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		return Long.parseLong(value("SELECT _id FROM tags WHERE priority = -1 AND date_base = ?", cal.getTimeInMillis()));
	}

	@Test
	public void syncMakesDayAlbumsFromTheMediaStoreAndFollowsItsChanges() throws Exception {
		List<Long> first = AppTestSupport.addPhotos("a", day(10), 60000L, 5);
		AppTestSupport.addPhotos("b", day(13), 60000L, 4);
		AppTestSupport.synchronize();

		long albumA = dayAlbum(day(10));
		long albumB = dayAlbum(day(13));
		Map<Long, Integer> list = albumList(null);
		assertEquals(Integer.valueOf(5), list.get(albumA));
		assertFalse("a day album of 4 photos is hidden", list.containsKey(albumB));
		// Tag 0 counts every photo: 5 + 4 = 9.
		assertEquals("9", value("SELECT _count FROM tags WHERE _id = 0"));

		// The camera adds a photo to the second day (added now), and one of the first day's goes.
		long added = AppTestSupport.addPhoto("b4.jpg", day(13) + 3600000L, 0, 0, 0x808080);
		ContentValues now = new ContentValues();
		// The media store keeps date_added in seconds, hence the division by 1000.
		now.put("date_added", System.currentTimeMillis() / 1000L);
		app.getContentResolver().update(ContentUris.withAppendedId(FakeMediaStore.images(), added), now, null, null);
		String path = value("SELECT data FROM photos WHERE _id = ?", first.get(0));
		// The file is deleted and its media store row removed, as a real deletion does.
		assertTrue(new File(path).delete());
		app.getContentResolver().delete(ContentUris.withAppendedId(FakeMediaStore.images(), first.get(0)), null, null);
		AppTestSupport.synchronize();

		list = albumList(null);
		// The second day now has 4 + 1 = 5 photos and is listed. The first drops to 4 and is
		// hidden, though its stored _count still reads 4. The total stays 9 − 1 + 1 = 9.
		assertEquals(Integer.valueOf(5), list.get(albumB));
		assertFalse(list.containsKey(albumA));
		assertEquals("4", value("SELECT _count FROM tags WHERE _id = ?", albumA));
		assertEquals(null, value("SELECT _id FROM photos WHERE _id = ?", first.get(0)));
		assertEquals("9", value("SELECT _count FROM tags WHERE _id = 0"));
	}

	@Test
	public void aCalendarEventNamesAndCategorisesTheAlbumOfAllItsDays() throws Exception {
		// The event runs from an hour before noon of the first day to an hour after noon of the
		// next. It covers both days, so their 3 + 3 photos form one album of 6.
		FakeCalendarProvider.install().addEvent("Trip to Kyoto", day(20) - 3600000L, day(21) + 3600000L);
		AppTestSupport.addPhotos("t", day(20), 60000L, 3);
		AppTestSupport.addPhotos("u", day(21), 60000L, 3);
		AppTestSupport.synchronize();

		long album = dayAlbum(day(20));
		assertEquals("Trip to Kyoto", value("SELECT name FROM tags WHERE _id = ?", album));
		assertEquals("6", value("SELECT _count FROM tags WHERE _id = ?", album));
		assertEquals("1", value("SELECT COUNT(*) FROM tags WHERE priority = -1"));
		// The side menu's travel category (10) lists it.
		assertEquals(Integer.valueOf(6), albumList(10).get(album));
		// The same album must not appear under category 5.
		assertTrue(albumList(5).isEmpty());
	}

	@Test
	public void aPhotoWhoseFileIsGoneIsLeftOutOfItsDayAlbum() throws Exception {
		List<Long> ids = AppTestSupport.addPhotos("m", day(15), 60000L, 6);
		// the MediaStore lists the oldest id first
		assertTrue(new File(app.getExternalFilesDir(null), "DCIM/Camera/m0.jpg").delete());
		AppTestSupport.synchronize();

		assertEquals(null, value("SELECT _id FROM photos WHERE _id = ?", ids.get(0)));
		assertEquals("5", value("SELECT _count FROM tags WHERE _id = ?", dayAlbum(day(15))));
	}

	@Test
	public void aOneDayEventNamesItsDayAlbumWithoutTakingTheNextDaysPhotos() throws Exception {
		// The event is added after the first sync, so the second sync must rename an album that
		// already exists. The event covers only the first day, so the next day's photos stay out
		// of it.
		FakeCalendarProvider calendar = FakeCalendarProvider.install();
		AppTestSupport.addPhotos("p", day(10), 60000L, 5);
		AppTestSupport.addPhotos("q", day(11), 60000L, 5);
		AppTestSupport.synchronize();
		calendar.addEvent("Birthday party", day(10) - 3600000L, day(10) + 3600000L);
		AppTestSupport.synchronize();

		long album = dayAlbum(day(10));
		assertEquals("Birthday party", value("SELECT name FROM tags WHERE _id = ?", album));
		assertEquals("5", value("SELECT COUNT(*) FROM photo_tags WHERE tag_id = ?", album));
	}

	@Test
	public void theCachedPlaceOfGeotaggedPhotosLabelsTheirAlbum() throws Exception {
		double lat = 35.6812, lon = 139.7671;
		GeoPreference.putBoolean(app.getContentResolver(), "positioningEnabled", true);
		SQLiteDatabase geo = GeoDatabaseHelper.getInstance(app).getWritableDatabase();
		ContentValues tile = new ContentValues();
		// The tile_cache row is keyed by the tile of the photos' coordinates, computed with
		// GeoUtil at 14.
		tile.put("tile_x", GeoUtil.calculateTileX(lon, 14));
		tile.put("tile_y", GeoUtil.calculateTileY(lat, 14));
		tile.put("country", "Japan");
		tile.put("prefecture", "Tokyo");
		tile.put("city", "Chiyoda");
		geo.insert("tile_cache", null, tile);
		for (int i = 0; i < 5; i++) {
			AppTestSupport.addPhoto("g" + i + ".jpg", day(5) + i * 60000L, lat, lon, 0x40A040);
		}
		for (File f : new File(app.getExternalFilesDir(null), "DCIM/Camera").listFiles()) {
			ExifInterface exif = new ExifInterface(f.getPath());
			exif.setAttribute(ExifInterface.TAG_DATETIME, "2014:05:05 12:00:00");
			// Degree, minute and second rationals for the same point: 35 + 40/60 + 52.32/3600 ≈
			// 35.6812, and 139 + 46/60 + 1.56/3600 ≈ 139.7671.
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "35/1,40/1,5232/100");
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "139/1,46/1,156/100");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
			exif.saveAttributes();
		}
		AppTestSupport.synchronize();

		// The first sync hands each geotagged photo to the geocoder (mode 5), which finds its tile.
		int geocoded = 0;
		Intent started;
		// Drains every service the sync started. Only the geocoding starts are run, each with the
		// next start id, so the five photos give ids 1 to 5.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent().getClassName().equals(GeocodingService.class.getName())) {
				assertEquals("5", started.getStringExtra("jp.co.milarix.jsphoto.EXTRA_GEO_MODE"));
				Robolectric.buildService(GeocodingService.class, started).create().startCommand(0, ++geocoded);
			}
		}
		assertEquals(5, geocoded);
		// Polls at most 100 times, 50 ms apart, which is about 5 seconds, for the five geocoded
		// rows to appear.
		for (int i = 0; i < 100 && !"5".equals(geoCount(geo)); i++) {
			Thread.sleep(50);
		}
		assertEquals("5", geoCount(geo));
		Cursor taken = geo.rawQuery("SELECT take_date FROM photo_geo", null);
		taken.moveToFirst();
		// The taking time written into EXIF above must reach photo_geo.
		assertTrue(taken.getString(0), taken.getString(0).startsWith("2014-05-05T12:00"));
		taken.close();
		// A second sync reads the geocoded places back into the photos and their album.
		AppTestSupport.synchronize();

		long album = dayAlbum(day(5));
		assertEquals("Chiyoda", value("SELECT city FROM photos WHERE data LIKE '%g0.jpg'"));
		assertTrue(value("SELECT place FROM tags WHERE _id = ?", album).contains("Chiyoda"));
		assertEquals("Tokyo", value("SELECT prefecture FROM album_places WHERE album_id = ?", album));
	}

	/**
	 * Returns the count as text so it can be compared with "5".
	 */
	private static String geoCount(SQLiteDatabase geo) {
		Cursor c = geo.rawQuery("SELECT COUNT(*) FROM v_photo_geo WHERE city = 'Chiyoda'", null);
		try {
			c.moveToFirst();
			return c.getString(0);
		} finally {
			c.close();
		}
	}
}
