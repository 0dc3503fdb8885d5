/*
 * Checks that, with positioning switched on and a network fix at hand, a boot broadcast followed
 * by the positioning alarm ends with a row in the living_area table for the fix's tile. The boot
 * broadcast is handled on the main looper before the alarm fires, and the test then polls the
 * database until the row appears.
 */
package jp.co.milarix.jsphoto.geo.receiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import jp.co.milarix.jsphoto.geo.helper.GeoDatabaseHelper;
import jp.co.milarix.jsphoto.geo.provider.GeoPreference;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.co.milarix.jsphoto.testing.ServiceTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GpsStartupReceiverTest {

	@Test
	public void thePositioningAlarmLogsWhereTheDeviceIs() throws Exception {
		AppTestSupport.resetSingletons();
		Application app = RuntimeEnvironment.getApplication();
		GeoPreference.putBoolean(app.getContentResolver(), GeoPreference.PREF_KEY_POSITIONING_ENABLED, true);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The network provider is switched on because the fix below comes from it.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(35.6812);
		here.setLongitude(139.7671);
		here.setTime(System.currentTimeMillis());

		// The broadcast is scoped to the app's package, so only its own receivers get it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		// Runs the boot receiver before the alarm fires.
		shadowOf(Looper.getMainLooper()).idle();
		ServiceTestSupport.fireAlarm("jp.co.milarix.jsphoto.GEO_POSITIONING_SCHEDULE");
		ServiceTestSupport.waitFor("the location log", () -> {
			// The fix is sent again on every poll, so a listener that registers only after the
			// alarm still receives it. The query then looks for the tile the test expects for
			// these coordinates.
			shadowOf(locations).simulateLocation(here);
			return GeoDatabaseHelper.getInstance(app).getReadableDatabase()
					.rawQuery("SELECT * FROM living_area WHERE tile_x=14552 AND tile_y=6451", null).moveToFirst();
		});
	}
}
