/*
 * Exercises the image recognition batches against the local recognition server, with real services
 * bound. Each test resets the singletons and the server, installs a media store and adds five
 * photos. `consent` accepts the terms screen, optionally limited to Wi-Fi, and `nightlyBatchPosts`
 * fires the nightly alarm, waits for the service to stop itself, and counts the photos the server
 * has received. The tests cover several paths: the early batch naming an album from the returned
 * tags, an edited title going back to the server, a morning with no results re-arming its alarm, a
 * rejected consent, and the Wi-Fi-only condition.
 */
package jp.quaretix.android.milarix.jsphoto.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Window;
import android.widget.EditText;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.AlbumEditActivity;
import jp.co.milarix.jsphoto.app.TutorialImageRecognitionActivity;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.co.milarix.jsphoto.testing.ServiceTestSupport;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;
import localserver.ImageRecognitionService;
import localserver.LocalServer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ImageRecognitionBatchTest {

	@ClassRule
	public static final ExternalResource REAL_SERVICES = ServiceTestSupport.realServices();

	private Application mApp;

	/**
	 * Taken from the local server when the test instance is created, before setUp runs.
	 */
	private final ImageRecognitionService mReco = LocalServer.get(ImageRecognitionService.class);

	@Before
	public void setUp() {
		AppTestSupport.resetSingletons();
		LocalServer.reset();
		AppTestSupport.installMediaStore();
		// Five photos 600000 ms (ten minutes) apart.
		AppTestSupport.addPhotos("dog", 1430600000000L, 600000L, 5);
		mApp = RuntimeEnvironment.getApplication();
	}

	/**
	 * Raw album rows matching the given selection; the caller closes the cursor.
	 */
	private Cursor albums(String selection) {
		return mApp.getContentResolver().query(JsPhotoProvider.Album.CONTENT_URI_TABLE, null, selection, null, null);
	}

	private void consent(boolean wifiOnly) {
		TutorialImageRecognitionActivity consent = Robolectric.buildActivity(TutorialImageRecognitionActivity.class)
				.setup().get();
		// The terms box is ticked before the resolve button is pressed.
		consent.findViewById(R.id.chk_read_tos).performClick();
		if (wifiOnly) {
			consent.findViewById(R.id.chk_limit_WiFi).performClick();
		}
		consent.findViewById(R.id.btn_resolve).performClick();
	}

	/**
	 * Stopping itself marks the batch's end; the count is then read from what the server has
	 * received.
	 */
	private void nightlyBatchPosts(final int count) throws Exception {
		ServiceTestSupport.fireAlarm(NightlyBatch.class);
		ServiceTestSupport.waitFor("the nightly batch", () -> ServiceTestSupport.stoppedSelf(NightlyBatch.class));
		assertEquals(count, mReco.media().size());
	}

	@Test
	public void nightlyBatchPostsThePhotosAndEarlyBatchNamesTheAlbum() throws Exception {
		consent(false);
		nightlyBatchPosts(5);
		for (ImageRecognitionService.Media media : mReco.media()) {
			// Tags with confidences for every posted photo; "animal" has the highest score at
			// 0.95.
			mReco.setTags(media.photoId, new String[] { "animal", "park", "flower", "car", "face" },
					new double[] { 0.95, 0.5, 0.3, 0.2, 0.1 });
			mReco.setWords(media.photoId, new String[] { "Welcome", "City Zoo" }, new String[] { "Sign", "Place" });
		}

		ServiceTestSupport.fireAlarm(EarlyBatch.class);
		// Album rows of category 20012, which the early batch is expected to create with the
		// animal name.
		Cursor c = albums("category=20012");
		// requery refreshes the cursor on each poll, and moveToFirst succeeds once the row exists.
		ServiceTestSupport.waitFor("an animal album", () -> c.requery() && c.moveToFirst());
		assertEquals(mApp.getString(R.string.imagerecognition_key_animal), c.getString(c.getColumnIndex("name")));

		// The user renames it, as from the album's grid; the new title goes to the server.
		Intent edit = new Intent(mApp, AlbumEditActivity.class).putExtra("album_id", c.getLong(c.getColumnIndex("_id")))
				.putExtra("priority", c.getInt(c.getColumnIndex("priority"))).putExtra("name", c.getString(c.getColumnIndex("name")))
				.putExtra("categroy", 20012).putExtra("photo_id", new long[0]);
		c.close();
		Activity screen = Robolectric.buildActivity(AlbumEditActivity.class, edit).setup().get();
		((EditText) screen.findViewById(R.id.merge_title)).setText("Zoo day");
		// Runs the execute item through the activity's menu handling, as a tap on it would.
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(screen).getOptionsMenu().findItem(R.id.execute));
		// The new title is recorded on the fifth posted media entry on the server.
		ServiceTestSupport.waitFor("the edited title", () -> "Zoo day".equals(mReco.media().get(4).editTitle));
	}

	/** A morning whose answer holds nothing (the server knows none of the posted photos) ends and re-arms. */
	@Test
	public void aMorningWithoutResultsEndsTheBatchAndArmsTheNextMorning() throws Exception {
		consent(false);
		nightlyBatchPosts(5);
		// Clearing the server leaves the early batch an empty answer.
		LocalServer.reset();
		ServiceTestSupport.fireAlarm(EarlyBatch.class);
		// The next morning's alarm is scheduled before the batch stops itself, and both are waited
		// for.
		ServiceTestSupport.waitFor("the next morning's alarm",
				() -> ServiceTestSupport.scheduledAlarm(EarlyBatch.class.getName()) != null);
		ServiceTestSupport.waitFor("the batch's end", () -> ServiceTestSupport.stoppedSelf(EarlyBatch.class));
	}

	/** Reading the terms and going back is no consent: recognition stays off after a reject. */
	@Test
	public void readingTheTermsAndGoingBackLeavesRecognitionOff() throws Exception {
		// A first screen is rejected outright.
		Robolectric.buildActivity(TutorialImageRecognitionActivity.class).setup().get()
				.findViewById(R.id.btn_reject).performClick();
		TutorialImageRecognitionActivity screen = Robolectric.buildActivity(TutorialImageRecognitionActivity.class)
				.setup().get();
		screen.findViewById(R.id.btn_tos).performClick();
		ShadowLooper.idleMainLooper();
		// The terms dialog's positive button is pressed before going back from the second screen.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positive).performClick();
		screen.onBackPressed();
		assertFalse(JsPhotoLib.isUseImageRecognition(mApp));
	}

	@Test
	public void withTheWifiOnlyConsentPostsOnlyOnWifi() throws Exception {
		consent(true);
		// With the Wi-Fi-only consent and no Wi-Fi connection, the nightly batch posts nothing.
		nightlyBatchPosts(0);

		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Once Wi-Fi is connected, the next nightly batch posts all five photos.
		nightlyBatchPosts(5);
	}
}
