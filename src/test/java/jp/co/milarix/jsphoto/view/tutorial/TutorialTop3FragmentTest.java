/*
 * Starts the splash screen with the tutorial request extra and walks the three tutorial pages by
 * tapping each page's button. It then checks that the tutorial manager has closed, that the
 * tutorial is recorded, and that the next activity is the album list, still carrying the tutorial
 * flag.
 */
package jp.co.milarix.jsphoto.view.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import java.util.concurrent.TimeUnit;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.AlbumListActivity;
import jp.co.milarix.jsphoto.app.SplashActivity;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.co.milarix.jsphoto.testing.ServiceTestSupport;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TutorialTop3FragmentTest {

	/** The first page's sync reaches the app's SynchronizeManager, bound as on a phone. */
	@ClassRule
	public static final ExternalResource REAL_SERVICES = ServiceTestSupport.realServices();

	@Test
	public void theLastPageClosesTheTutorialAndLeadsOnToTheAlbumList() throws Exception {
		AppTestSupport.resetSingletons();
		AppTestSupport.installMediaStore();
		JsPhotoApplication app = (JsPhotoApplication) RuntimeEnvironment.getApplication();
		JsPhotoLib.saveTopTerms(app);
		// As the side menu's tutorial setting starts it.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.putExtra("jp.co.milarix.jsphoto.EXTRA_REQUEST_TUTORIAL", true);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		// Advances the main looper's clock 3 s so that the splash's delayed step runs.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the splash's wait
		// The tutorial pager is found by the id Integer.MAX_VALUE.
		ViewPager pages = (ViewPager) splash.getWindow().getDecorView().findViewById(Integer.MAX_VALUE);
		assertTrue(app.getTutorialManager().isOpened());

		// Each pass checks that the pager is on the expected page before tapping that page's
		// button; three taps go through the whole tutorial.
		for (int page = 0; page < 3; page++) {
			assertEquals(page, pages.getCurrentItem());
			// The pager's page fragment, by the tag its FragmentPagerAdapter gives it.
			splash.getSupportFragmentManager().findFragmentByTag("android:switcher:" + Integer.MAX_VALUE + ":" + page)
					.getView().findViewById(R.id.button).performClick();
			// One second of looper time lets the page change or the closing step run before the
			// next check.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		assertFalse("closed", app.getTutorialManager().isOpened());
		assertTrue(JsPhotoLib.isTopTutorial(app));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(AlbumListActivity.class.getName(), next.getComponent().getClassName());
		// The album list is started with the same tutorial request flag set.
		assertTrue(next.getBooleanExtra("jp.co.milarix.jsphoto.EXTRA_REQUEST_TUTORIAL", false));
	}
}
