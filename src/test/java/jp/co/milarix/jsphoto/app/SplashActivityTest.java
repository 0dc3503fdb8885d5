package jp.co.milarix.jsphoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import java.io.File;
import java.util.concurrent.TimeUnit;

import jp.co.milarix.common.AgreementManager;
import jp.co.milarix.common.ui.activities.OptinActivity;
import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.entity.AlbumInfo;
import jp.co.milarix.jsphoto.kpi.provider.KPIPreference;
import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 1: the start from the launcher through the agreements and the tutorial to the album list. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private Application mApp;

	@Before
	public void setUp() {
		AppTestSupport.resetSingletons();
		AppTestSupport.installMediaStore();
		AppTestSupport.mountStorage();
		AppTestSupport.serveBoundService(SynchronizeManager.class);
		mApp = RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher activity as the launcher does and lets its 2 s wait pass. */
	private SplashActivity launch() {
		Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		return splash;
	}

	private static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(type.getSimpleName() + " started", next);
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	@Test
	public void firstLaunchGoesThroughTermsKpiOptinAndTutorialToTheAlbumList() throws Exception {
		// a trip 300 days ago (5 photos make a dated album): the tutorial makes its sample slideshow
		AppTestSupport.addPhotos("trip", System.currentTimeMillis() - 300L * 86400000L, 60000L, 5);
		SplashActivity splash = launch();

		Dialog terms = ShadowDialog.getLatestDialog();
		assertTrue(terms.isShowing());
		terms.findViewById(R.id.positive).performClick();
		assertTrue(JsPhotoLib.isTopTerms(mApp));

		OptinKpiActivity kpi = follow(splash, OptinKpiActivity.class);
		kpi.findViewById(R.id.btn_ok).performClick();
		assertTrue(kpi.isFinishing());
		assertTrue(AgreementManager.KPI.isAgreed(mApp));
		assertTrue(KPIPreference.getBoolean(mApp.getContentResolver(), "kpiEnabled"));

		// the tutorial's three pages over the splash: the first waits for the photo sync
		for (int page = 0; page < 3; page++) {
			Fragment fragment = splash.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + Integer.MAX_VALUE + ":" + page);
			View next = fragment.getView().findViewById(R.id.button);
			for (int i = 0; i < 200 && !next.isEnabled(); i++) {
				Thread.sleep(50);
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			}
			assertTrue("page " + page + " lets the user go on", next.isEnabled());
			next.performClick();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		assertTrue(JsPhotoLib.isTopTutorial(mApp));
		AlbumInfo trip = new AlbumLogic(mApp).getAlbumForTutorial(java.util.Calendar.getInstance());
		assertTrue(new File(RecolleMovieUtil.getTutorialMetadataPath(mApp, trip.id)).exists());

		assertTrue(splash.isFinishing());
		AlbumListActivity albums = follow(splash, AlbumListActivity.class);
		assertFalse(albums.isFinishing());
		assertNotNull(albums.findViewById(R.id.viewpager));
	}

	@Test
	public void laterLaunchAsksForTheCrashLogOptinThenOpensTheAlbumList() throws Exception {
		JsPhotoLib.saveTopTerms(mApp);
		JsPhotoLib.saveTopTutorial(mApp);
		AgreementManager.KPI.agree(mApp);
		// the tenth launch with the crash-log opt-in unanswered always asks (no coin flip)
		mApp.getSharedPreferences("jsphoto preference", 0).edit().putInt("key.launch.count", 10).commit();
		SplashActivity splash = launch();

		Intent next = shadowOf(splash).getNextStartedActivityForResult().intent;
		assertEquals(OptinActivity.class.getName(), next.getComponent().getClassName());
		OptinActivity optin = Robolectric.buildActivity(OptinActivity.class, next).setup().get();
		optin.findViewById(R.id.btn_ok).performClick();
		assertTrue(AgreementManager.CRASHLOG.isAgreed(mApp));
		shadowOf(splash).receiveResult(next, Activity.RESULT_OK, null);

		assertTrue(splash.isFinishing());
		assertFalse(follow(splash, AlbumListActivity.class).isFinishing());
	}
}
