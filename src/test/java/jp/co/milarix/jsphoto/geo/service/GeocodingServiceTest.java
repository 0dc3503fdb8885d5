package jp.co.milarix.jsphoto.geo.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.milarix.jsphoto.geo.provider.GeoPreference;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.co.milarix.jsphoto.testing.ServiceTestSupport;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.provider.GeoProviderUtil;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;
import localserver.GeocoderService;
import localserver.LocalServer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeocodingServiceTest {

	/**
	 * Real service binding is used for every test in the class, so the sync runs in its own
	 * services.
	 */
	@ClassRule
	public static final ExternalResource REAL_SERVICES = ServiceTestSupport.realServices();

	private JsPhotoApplication mApp;

	@Before
	public void setUp() {
		AppTestSupport.resetSingletons();
		LocalServer.reset();
		AppTestSupport.installMediaStore();
		mApp = (JsPhotoApplication) RuntimeEnvironment.getApplication();
		// SplashActivity switches positioning on at the first start.
		GeoPreference.putBoolean(mApp.getContentResolver(), GeoPreference.PREF_KEY_POSITIONING_ENABLED, true);
	}

	/** A camera shot with its position in the MediaStore and in its EXIF data. */
	private String addGpsPhoto(String name, double latitude, double longitude) throws Exception {
		// The EXIF tags below are written into the file that addPhoto created at this path.
		AppTestSupport.addPhoto(name, 1430600000000L, latitude, longitude, 0x44AA44);
		String path = new File(mApp.getExternalFilesDir(null), "DCIM/Camera/" + name).getAbsolutePath();
		ExifInterface exif = new ExifInterface(path);
		exif.setAttribute(ExifInterface.TAG_DATETIME, "2015:05:03 06:13:20");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, rational(latitude));
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, rational(longitude));
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		exif.saveAttributes();
		return path;
	}

	/**
	 * Turns decimal degrees into EXIF's degrees, minutes and seconds rationals, with the seconds
	 * in thousandths. For 35.6812 it gives 35, then 40 (0.6812 × 60 = 40.872), then 52320/1000
	 * (0.872 × 60 = 52.32). The references above are fixed at N and E, so callers pass positive
	 * values.
	 */
	private static String rational(double degrees) {
		int d = (int) degrees;
		int m = (int) ((degrees - d) * 60);
		return d + "/1," + m + "/1," + Math.round(((degrees - d) * 60 - m) * 60000) + "/1000";
	}

	/**
	 * Returns the row count, or 0 when the resolver gives no cursor, and closes the cursor either
	 * way.
	 */
	private int count(Uri uri, String selection, String... args) {
		Cursor c = mApp.getContentResolver().query(uri, null, selection, args, null);
		try {
			return c == null ? 0 : c.getCount();
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Takes a fresh sync counter, drains the main looper, starts one LOCAL sync, and waits until
	 * the counter reads exactly one and the check holds. If a second sync is counted before the
	 * check passes, the wait cannot end.
	 */
	private void sync(String what, Callable<Boolean> done) throws Exception {
		AtomicInteger syncs = ServiceTestSupport.countSyncs();
		shadowOf(Looper.getMainLooper()).idle();
		mApp.executeSynchronize(new SynchronizeType[] { SynchronizeType.LOCAL });
		ServiceTestSupport.waitFor(what, () -> syncs.get() == 1 && done.call());
	}

	@Test
	public void photosWithGpsGetThePlaceNamesOfTheirTile() throws Exception {
		// The region's box, 35.63 to 35.73 north and 139.71 to 139.82 east, holds the first
		// photo's position; the second photo lies outside it.
		LocalServer.get(GeocoderService.class).addRegion(35.63, 139.71, 35.73, 139.82, "日本", "東京都", "千代田区",
				"東京都千代田区丸の内");
		final String path = addGpsPhoto("station.jpg", 35.6812, 139.7671);
		final String sea = addGpsPhoto("sea.jpg", 10.5, 150.5);

		sync("the places of the photos",
				() -> count(GeoProviderUtil.getPhotoGeoContentURI(), "photo_id=? AND city=?", path, "千代田区") == 1
						&& count(GeoProviderUtil.getPhotoGeoContentURI(), "photo_id=?", sea) == 1);
		// A second sync carries the places from the geo table into the media rows, and both photos
		// must end with a place_id.
		sync("the place in the app's media", () -> count(JsPhotoProvider.Media.CONTENT_URI_TABLE, "place_id IS NOT NULL") == 2);
		assertEquals(1, count(JsPhotoProvider.Media.CONTENT_URI_TABLE,
				"country=? AND prefecture=? AND city=?", "日本", "東京都", "千代田区"));
		// The photo outside the region ends with an empty country and city, not null ones.
		assertEquals(1, count(JsPhotoProvider.Media.CONTENT_URI_TABLE, "country='' AND city=''"));
	}
}
