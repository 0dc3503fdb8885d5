/*
 * Runs one camera-shot scenario under Robolectric. Positioning is on, with a recent fixed location
 * and a cached place for its map tile. A boot broadcast with storage mounted must start the file
 * observer. A new JPEG in DCIM/Camera, plus its media-store row, must make the observer start
 * geocoding for that path, and the cached city must reach both the geo view and the synced photos
 * table. Storage is then removed, and a second boot broadcast must stop the observer. nextStarted
 * polls the app's queue of started services, and count reads one integer from a query.
 */
package jp.co.milarix.jsphoto.fileobserver.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import jp.co.milarix.jsphoto.fileobserver.service.FileObserverService;
import jp.co.milarix.jsphoto.geo.helper.GeoDatabaseHelper;
import jp.co.milarix.jsphoto.geo.provider.GeoPreference;
import jp.co.milarix.jsphoto.geo.service.GeocodingService;
import jp.co.milarix.jsphoto.geo.util.GeoUtil;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.co.milarix.jsphoto.testing.FakeMediaStore;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;

@RunWith(RobolectricTestRunner.class)
public class FileObserveStarterReceiverTest {

	private Application app;

	@Before
	public void setUp() {
		AppTestSupport.resetSingletons();
		app = RuntimeEnvironment.getApplication();
		AppTestSupport.installMediaStore();
	}

	/** The next service the app started of the given class, waiting for it up to five seconds. */
	private Intent nextStarted(Class<?> type) throws InterruptedException {
		// Each of up to 100 rounds idles the main looper and drains the queue of started services,
		// then sleeps 50 ms; 100 × 50 ms gives the five seconds. Null means no matching service
		// appeared.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started;
			// Services of other classes drained on the way are discarded, so a later call cannot
			// find them again.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				if (started.getComponent().getClassName().equals(type.getName())) {
					return started;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void aNewCameraShotIsGeotaggedWithTheCurrentPlaceAndSynced() throws Exception {
		double lat = 34.6937, lon = 135.5023;
		// Positioning is on and the GPS monitor fixed the device here a moment ago.
		GeoPreference.putBoolean(app.getContentResolver(), "positioningEnabled", true);
		GeoPreference.putDouble(app.getContentResolver(), "lastLocationFixedLatitude", lat);
		GeoPreference.putDouble(app.getContentResolver(), "lastLocationFixedLongitude", lon);
		GeoPreference.putLong(app.getContentResolver(), "lastLocationFixedDate", System.currentTimeMillis());
		SQLiteDatabase geo = GeoDatabaseHelper.getInstance(app).getWritableDatabase();
		ContentValues tile = new ContentValues();
		// The tile key is computed at zoom 14 from the same coordinates as the fixed location, so
		// geocoding can take country, prefecture and city from this cached row.
		tile.put("tile_x", GeoUtil.calculateTileX(lon, 14));
		tile.put("tile_y", GeoUtil.calculateTileY(lat, 14));
		tile.put("country", "Japan");
		tile.put("prefecture", "Osaka");
		tile.put("city", "Osaka-shi");
		geo.insert("tile_cache", null, tile);
		// The device's layout: the public folders lie in the external storage's root.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		camera.mkdirs();

		// Storage must read as mounted when the boot broadcast arrives for the receiver to start
		// the observer; later it is set to removed to get the stop.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// (Robolectric registers the manifest's receivers by their actions only, so the storage
		// broadcasts, which carry a file: URI, would not reach it here; boot does the same.)
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent service = nextStarted(FileObserverService.class);
		assertNotNull(service);
		// The started intent is only recorded, so the service is built and created by hand; the
		// sleep leaves the observer time to begin watching before the shot is written.
		Robolectric.buildService(FileObserverService.class, service).create();
		Thread.sleep(500);

		// The camera writes a shot with its EXIF date and the media scanner adds it.
		File shot = new File(camera, "IMG_0001.jpg");
		FileOutputStream out = new FileOutputStream(shot);
		out.write(AppTestSupport.jpeg(64, 48, 0xC04040));
		out.close();
		ExifInterface exif = new ExifInterface(shot.getPath());
		// Stamps the shot with the current time in the EXIF date layout.
		exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new Date()));
		exif.saveAttributes();
		ContentValues row = new ContentValues();
		row.put(MediaStore.MediaColumns.DATA, shot.getPath());
		// DATE_TAKEN is in milliseconds, while DATE_ADDED and DATE_MODIFIED are in seconds, as the
		// MediaStore columns use them.
		row.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);
		row.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000L);
		app.getContentResolver().insert(FakeMediaStore.images(), row);

		Intent geocode = nextStarted(GeocodingService.class);
		assertNotNull("the observer saw no new shot", geocode);
		// The request must carry mode "1" and the new shot's path.
		assertEquals("1", geocode.getStringExtra("jp.co.milarix.jsphoto.EXTRA_GEO_MODE"));
		assertEquals(shot.getPath(), geocode.getStringExtra("jp.co.milarix.jsphoto.EXTRA_GEO_PICTURE_PATH"));
		Robolectric.buildService(GeocodingService.class, geocode).create().startCommand(0, 1);
		// The geo row may be written after startCommand returns, so this polls up to 100 × 50 ms
		// for the first photo_geo row.
		for (int i = 0; i < 100 && count(geo, "SELECT COUNT(*) FROM photo_geo") == 0; i++) {
			Thread.sleep(50);
		}

		assertEquals(1, count(geo, "SELECT COUNT(*) FROM v_photo_geo WHERE city = 'Osaka-shi'"));
		// After a sync, the app's photos table must hold the same city for the shot's path.
		AppTestSupport.synchronize();
		Cursor c = DBConnection.getInstance(app).getReadableDatabase().rawQuery(
				"SELECT city FROM photos WHERE data = ?", new String[] { shot.getPath() });
		c.moveToFirst();
		assertEquals("Osaka-shi", c.getString(0));
		c.close();

		// Storage goes away: the next storage broadcast stops the observer.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage now removed, the same broadcast must lead the receiver to stop the observer
		// instead of starting it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FileObserverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	/**
	 * Returns the first column of the first row, and the cursor is closed even when the read
	 * throws.
	 */
	private static int count(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		try {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}
}
