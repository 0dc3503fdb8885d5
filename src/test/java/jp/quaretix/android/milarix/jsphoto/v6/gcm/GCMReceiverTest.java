/*
 * Checks that starting the splash screen ends with a registration id stored on the application,
 * and that this id equals the one the Play Services messaging client returns for the same sender.
 * The receiver's static id, task and init guard are reset by reflection first, because statics
 * outlive a single test in one JVM. The main looper is then idled until the application reports an
 * id.
 */
package jp.quaretix.android.milarix.jsphoto.v6.gcm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import jp.co.milarix.jsphoto.app.SplashActivity;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMReceiverTest {

	@Test
	public void theSplashRegistersWithPlayServicesAndTheApplicationHandsTheStoredIdOn() throws Exception {
		AppTestSupport.resetSingletons();
		// A registration that an earlier test in this JVM left behind is forgotten.
		for (String name : new String[] { "regId", "mRegTask" }) {
			// Passing null as the target works because these fields are static.
			Field field = GCMReceiver.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		Field guard = GCMReceiver.class.getDeclaredField("mInitGuard");
		guard.setAccessible(true);
		guard.setBoolean(null, false);
		final JsPhotoApplication app = (JsPhotoApplication) RuntimeEnvironment.getApplication();

		Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).create();
		// idleUntil gets 10000 as its limit and stops once the application holds a non-null id.
		AppTestSupport.idleUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return app.getGCMRegistrationId() != null;
			}
		});
		String id = app.getGCMRegistrationId();
		// The test relies on a second registration for the same sender string returning the id
		// that was stored.
		assertEquals(GoogleCloudMessaging.getInstance(app).register("000000000000"), id);
	}
}
