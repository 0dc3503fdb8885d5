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
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;

import java.io.File;
import java.util.concurrent.TimeUnit;

import jp.co.milarix.common.AgreementManager;
import jp.co.milarix.common.ui.activities.OptinActivity;
import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.kpi.provider.KPIPreference;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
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

/** The start from the launcher through the agreements and the tutorial to the album list. */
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
		// a trip a month ago (5 photos make a dated album). Albums 8 to 12 months old would give the
		// tutorial a sample slideshow, whose one-shot receiver can be handed the album's and the
		// sample's "created" broadcasts at once here: Android drops the second after the receiver
		// unregisters itself, the host does not.
		AppTestSupport.addPhotos("trip", System.currentTimeMillis() - 30L * 86400000L, 60000L, 5);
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

	@Test
	public void routesOnlyTheIntentsItKnowsAndEndsWhenTheTermsAreRefused() throws Exception {
		// a share link without its album token, a sync trigger with a request's notice, another action
		Intent[] illegal = {
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18765/jsshare/album/12")),
				new Intent(Intent.ACTION_MAIN).putExtra(SplashActivity.EXTRA_TRIGGER_SYNC, true)
						.putExtra(SplashActivity.EXTRA_NOTIFICATION_CACHE_ID, "n1"),
				new Intent(Intent.ACTION_SEND) };
		for (Intent intent : illegal) {
			assertTrue(intent.toString(), Robolectric.buildActivity(SplashActivity.class, intent).create().get().isFinishing());
		}

		SplashActivity splash = launch();
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(splash.isFinishing());
		assertFalse(JsPhotoLib.isTopTerms(mApp));

		// with the agreements done, a share link goes to the shared album download
		JsPhotoLib.saveTopTerms(mApp);
		JsPhotoLib.saveTopTutorial(mApp);
		AgreementManager.KPI.agree(mApp);
		AgreementManager.CRASHLOG.agree(mApp);
		Uri link = Uri.parse("http://127.0.0.1:18765/jsshare/album/12?albumToken=t0k");
		splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(SharedAlbumDownloadActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(link, next.getData());

		// a tapped "accepted" notice (a sync trigger without a request) opens the album list
		Intent notice = new Intent(Intent.ACTION_MAIN).putExtra(SplashActivity.EXTRA_TRIGGER_SYNC, true);
		splash = Robolectric.buildActivity(SplashActivity.class, notice).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertFalse(follow(splash, AlbumListActivity.class).isFinishing());
	}

	@Test
	public void aLeftoverSlideshowCacheWithNoAlbumsStillOpensTheAlbumList() throws Exception {
		JsPhotoLib.saveTopTerms(mApp);
		JsPhotoLib.saveTopTutorial(mApp);
		AgreementManager.KPI.agree(mApp);
		AgreementManager.CRASHLOG.agree(mApp);
		mApp.getContentResolver().delete(JsPhotoProvider.Database.CONTENT_URI, null, null);
		assertTrue(new File(mApp.getExternalCacheDir(), "slide/1").mkdirs());
		SplashActivity splash = launch();

		assertFalse(follow(splash, AlbumListActivity.class).isFinishing());
	}
}
