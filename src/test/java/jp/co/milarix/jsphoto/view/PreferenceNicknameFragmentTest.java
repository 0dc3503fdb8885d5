/*
 * Drives the share sign-in screens against a local server that is started once for the class, with
 * Robolectric binding the application's real services. Before each test, singletons and server
 * state are reset, so every test begins with no account. The `until` helper polls a check while
 * draining the main looper, and `decide` submits a nickname and waits for the screen to close with
 * RESULT_OK. The tests cover four cases: registering from the terms screen, changing the nickname,
 * refusing an empty name, and passing the GCM id of a later start to the signed-in account.
 */
package jp.co.milarix.jsphoto.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.PreferenceNicknameActivity2;
import jp.co.milarix.jsphoto.app.SplashActivity;
import jp.co.milarix.jsphoto.app.TermsAndConditionsActivity;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.co.milarix.jssharelib.v6.IJsShareService;
import jp.co.milarix.jssharelib.v6.net.jsmedia.JsMediaAuth;
import jp.co.milarix.jssharelib.v6.net.jsmedia.JsMediaClient;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import localserver.LocalServer;
import localserver.ShareService;
import localserver.ShareState;

/**
 * Share sign-in: the nickname screen creates the device and share accounts on the
 * local server, the service the application binds answers for them, and the GCM id follows.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferenceNicknameFragmentTest {

	/**
	 * System property set for the whole class and cleared after it, so other test classes in the
	 * same JVM bind services as usual.
	 */
	private static final String BIND_REAL_SERVICES = "robolectric.bindRealServices";

	@BeforeClass
	public static void startServer() {
		// Robolectric then creates the bound services and hands their binders over, as the system does.
		System.setProperty(BIND_REAL_SERVICES, "true");
		// The server is started once here; setUp only resets its data between tests.
		LocalServer.start();
	}

	@AfterClass
	public static void plainBinding() {
		System.clearProperty(BIND_REAL_SERVICES);
	}

	@Before
	public void setUp() {
		// Both resets run before each test, so no account or bound service carries over from an
		// earlier test.
		AppTestSupport.resetSingletons();
		LocalServer.reset();
	}

	/**
	 * Polls every 20 ms for up to 20 s, idling the main looper before each check. It returns the
	 * first result that is neither null nor Boolean.FALSE, so one helper can wait both for a
	 * condition and for an object such as the bound service. Otherwise it throws AssertionError.
	 */
	private static <T> T until(Callable<T> check) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = check.call();
			// Boolean.TRUE and any non-null non-Boolean value end the wait; null and FALSE keep
			// polling.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
		}
		throw new AssertionError("timed out");
	}

	private static List<ShareState.Account> accounts() {
		// The account list the local share service holds; the test reads it and also edits entries
		// in it directly.
		return LocalServer.get(ShareService.class).accounts();
	}

	/** Types the nickname, presses the button and waits until the screen closes. */
	private static void decide(final Activity activity, String nickname) throws Exception {
		((EditText) activity.findViewById(R.id.nickname_edittext)).setText(nickname);
		activity.findViewById(R.id.nickname_decision).performClick();
		// The click's work finishes off the main thread, so the closing is polled for rather than
		// checked once.
		until(() -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void registersAfterTheTermsThenChangesTheNickname() throws Exception {
		final JsPhotoApplication app = (JsPhotoApplication) RuntimeEnvironment.getApplication();
		// The service binding arrives asynchronously, so the test waits until the application
		// exposes it.
		IJsShareService service = until(() -> app.getJsShareService());
		// Nothing is certified before anyone has signed in.
		assertFalse(service.confirmCertifyService());

		Activity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get();
		terms.findViewById(R.id.agreement_checkbox).performClick();
		terms.findViewById(R.id.agree).performClick();
		// Lets the agree click take effect, so that `decide` finds the nickname field on this same
		// terms screen.
		shadowOf(Looper.getMainLooper()).idle();
		decide(terms, "Hanako");
		// Sign-up creates exactly one share account with the typed nickname.
		assertEquals(1, accounts().size());
		assertEquals("Hanako", accounts().get(0).nickname);
		assertTrue(service.confirmCertifyService());
		assertEquals("Hanako", service.getNickname());

		final Activity change = Robolectric.buildActivity(PreferenceNicknameActivity2.class).setup().get();
		// Waits until the screen has filled in the stored nickname before typing over it.
		until(() -> "Hanako".equals(((EditText) change.findViewById(R.id.nickname_edittext)).getText().toString()));
		decide(change, "Taro");
		// Still one account: the change renames the existing account instead of creating another.
		assertEquals(1, accounts().size());
		assertEquals("Taro", accounts().get(0).nickname);
		assertEquals("Taro", service.getNickname());

		// After a restart the stored device account fetches the share credential again, and the
		// app takes the nickname the server holds.
		Field cache = JsMediaClient.class.getDeclaredField("mCredentials");
		// The credential cache is a private static map, so reflection is needed to empty it, much
		// as a restart would.
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		// The nickname is changed on the server side only; the next certification must read it
		// back from there.
		accounts().get(0).nickname = "Jiro";
		assertTrue(service.confirmCertifyService());
		assertEquals("Jiro", service.getNickname());
	}

	@Test
	public void refusesAnEmptyNicknameBeforeAnyRequest() throws Exception {
		final JsPhotoApplication app = (JsPhotoApplication) RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(PreferenceNicknameActivity2.class).setup().get();
		activity.findViewById(R.id.nickname_decision).performClick();
		// Drains the looper so the error toast is posted before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.setting_nickname_error), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// Certifying with an empty nickname fails directly through the service as well.
		assertFalse(until(() -> app.getJsShareService()).certifyService("", null, null));
		assertNull(new JsMediaAuth(app).loadCredential());
		assertTrue(accounts().isEmpty());
	}

	@Test
	public void sendsTheGcmIdOfTheNextStartToTheSignedInAccount() throws Exception {
		final JsPhotoApplication app = (JsPhotoApplication) RuntimeEnvironment.getApplication();
		decide(Robolectric.buildActivity(PreferenceNicknameActivity2.class).setup().get(), "Hanako");
		// Sign-up alone stores no registration id on the account.
		assertNull(accounts().get(0).registrationId);

		Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		// The id GCM gives this app, used as the value expected on the server account.
		String regId = GoogleCloudMessaging.getInstance(app).register();
		// The id reaches the server after the splash start, so the test polls for it.
		until(() -> regId.equals(accounts().get(0).registrationId));
	}
}
