/*
 * Checks when the movie creation service writes an album's slideshow metadata file, driving the
 * service by hand instead of letting the system start it. setUp syncs five photos into one album,
 * waits for the slideshow that sync creates, deletes its metadata, builds the service and pauses
 * its worker looper. Each test then starts a sync, hands the queued start intents to the service
 * with deliverStarts and idles the worker. A receiver registered in setUp records the created,
 * completed and album-sync-completed broadcasts that the assertions wait on.
 */
package jp.co.milarix.jsphoto.movie.service;

import static jp.co.milarix.jsphoto.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.simpleframework.xml.core.Persister;

import jp.co.milarix.jsphoto.app.BgmSelectActivity;
import jp.co.milarix.jsphoto.movie.engine.tags.JsMovie;
import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.logic.SlideshowHelper;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.ISynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;

@RunWith(RobolectricTestRunner.class)
public class MovieCreationServiceTest {

	private Application app;
	private ISynchronizeManager sync;
	private long albumId;
	private File meta;
	/**
	 * The service is built by hand, so start intents reach it only through deliverStarts.
	 */
	private MovieCreationService service;
	/**
	 * The service's own looper, paused in setUp so that queued work runs only when a test idles
	 * it.
	 */
	private Looper worker;
	/**
	 * Counts slideshow-created broadcasts; setUp waits for the first one.
	 */
	private int created;
	private boolean movieDone;
	private boolean syncDone;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetSingletons();
		AppTestSupport.mountExternalStorage();
		AppTestSupport.installMediaStore();
		// Five photos named m0 to m4, taken one minute apart.
		AppTestSupport.addPhotos("m", 1400000000000L, 60000L, 5);
		app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				created += MovieServiceIntent.ACTION_SLIDESHOW_CREATED.equals(intent.getAction()) ? 1 : 0;
				movieDone |= MovieServiceIntent.ACTION_SLIDESHOW_COMPLETED.equals(intent.getAction());
				syncDone |= JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED.equals(intent.getAction());
			}
		}, filter(MovieServiceIntent.ACTION_SLIDESHOW_CREATED, MovieServiceIntent.ACTION_SLIDESHOW_COMPLETED,
				JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED));
		sync = AppTestSupport.syncLocalMedia();
		// The sync made the album's slideshow at once; the movie service is to make it again.
		waitFor(() -> created == 1);
		// The album read back is the row with priority -1. Its metadata file is deleted so that
		// each test can tell from the file whether the service made the movie again.
		Cursor c = app.getContentResolver().query(JsPhotoProvider.Album.CONTENT_URI_TABLE, null,
				"priority = -1", null, null);
		c.moveToFirst();
		albumId = c.getLong(c.getColumnIndex("_id"));
		c.close();
		assertTrue(RecolleMovieUtil.removeMetadata(app, albumId));
		meta = new File(RecolleMovieUtil.getMetadataPath(app, albumId));
		// Clears the flag the first sync may have set, so each test sees only its own sync ending.
		syncDone = false;
		service = Robolectric.buildService(MovieCreationService.class).create().get();
		// mServiceLooper is read by reflection; pausing it holds the service's work until a test
		// calls idle on it.
		worker = ReflectionHelpers.getField(service, "mServiceLooper");
		shadowOf(worker).pause();
	}

	@After
	public void tearDown() {
		// Ends the service built in setUp.
		service.onDestroy();
	}

	private static IntentFilter filter(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		return filter;
	}

	/** Hands the service the intents the app started it with, as the system would; returns how many. */
	private int deliverStarts() {
		// Drains every queued service start. Only starts for this service are delivered, each with
		// the next start id counting from 1; all other starts are dropped.
		int count = 0;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (intent.getComponent().getClassName().equals(MovieCreationService.class.getName())) {
				service.onStartCommand(intent, 0, ++count);
			}
		}
		return count;
	}

	/** The slideshow sync starts the service, and what the app does meanwhile; then the service runs. */
	private void startAndRun(ActivityController<?> screen, boolean leaveScreen) throws Exception {
		// After the first start arrives, the screen is stopped when leaveScreen is true, so the
		// app is away before the worker runs; screen may be null only when leaveScreen is false.
		// Starts caused meanwhile are then delivered, the worker runs, and the main looper is
		// idled so the service's broadcasts reach the receiver.
		sync.execute(false, new SynchronizeType[] { SynchronizeType.SLIDESHOW });
		waitFor(() -> deliverStarts() == 1);
		if (leaveScreen) {
			screen.stop();
		}
		deliverStarts();
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theSlideshowSyncMakesEachAlbumsMovie() throws Exception {
		startAndRun(null, false);
		waitFor(() -> syncDone);
		assertTrue(movieDone);
		JsMovie movie = new Persister().read(JsMovie.class, meta);
		// There is one frame per photo, in the photos' order.
		assertEquals(5, movie.frames.length);
		for (int i = 0; i < 5; i++) {
			assertTrue(movie.frames[i].src.endsWith("/m" + i + ".jpg"));
		}
		// The chosen music is one of the files in the assets' bgm folder.
		assertTrue(Arrays.asList(app.getAssets().list("bgm")).contains(movie.meta.bgm));
	}

	@Test
	public void theSlideshowSyncLeavesAHandEditedMovieAlone() throws Exception {
		// An album marked as hand edited gets no new metadata from the slideshow sync.
		assertTrue(SlideshowHelper.getInstance().setManualEdited(app, albumId, true));
		startAndRun(null, false);
		waitFor(() -> syncDone);
		assertFalse(meta.exists());
	}

	@Test
	public void aPhotoGoneFromTheDeviceIsTakenOutOfItsAlbumsMovie() throws Exception {
		Cursor c = app.getContentResolver().query(JsPhotoProvider.Media.CONTENT_URI_TABLE, new String[] { "data" },
				"data LIKE ?", new String[] { "%/m4.jpg" }, null);
		c.moveToFirst();
		// Deletes the last photo's file. A LOCAL sync then starts the service, which writes the
		// movie with four frames ending at m3.
		assertTrue(new File(c.getString(0)).delete());
		c.close();
		sync.execute(false, new SynchronizeType[] { SynchronizeType.LOCAL });
		waitFor(() -> deliverStarts() == 1);
		shadowOf(worker).idle();
		JsMovie movie = new Persister().read(JsMovie.class, meta);
		assertEquals(4, movie.frames.length);
		assertTrue(movie.frames[3].src.endsWith("/m3.jpg"));
	}

	@Test
	public void onBatteryItStopsWhileTheAppIsAwayAndGoesOnWhenItIsBack() throws Exception {
		ActivityController<BgmSelectActivity> screen = Robolectric.buildActivity(BgmSelectActivity.class).setup();
		startAndRun(screen, true);
		// With no power-connected broadcast, leaving the screen stops the run: there is no file
		// and none of the completion broadcasts.
		assertFalse(meta.exists());
		assertFalse(movieDone || syncDone);

		screen.start();
		// Starting the screen again queues exactly one start, and running it finishes the movie.
		assertEquals(1, deliverStarts());
		shadowOf(worker).idle();
		waitFor(() -> syncDone);
		assertTrue(meta.exists());
	}

	@Test
	public void onTheChargerItGoesOnWhileTheAppIsAway() throws Exception {
		// The power-connected broadcast starts the service once, before any screen exists; after
		// that, leaving the screen no longer stops the run.
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, deliverStarts());
		ActivityController<BgmSelectActivity> screen = Robolectric.buildActivity(BgmSelectActivity.class).setup();
		startAndRun(screen, true);
		waitFor(() -> syncDone);
		assertTrue(meta.exists());
	}
}
