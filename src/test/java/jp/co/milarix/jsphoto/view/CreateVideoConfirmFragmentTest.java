/*
 * Tests the server-made slideshow video from request to saved file. Setup gives a fresh device
 * with three local photos synced into albums and signs it in to the share server. The test opens
 * the save condition screen for one album, picks the third row and confirms the dialog, then keeps
 * delivering the server's queued pushes until two notifications are posted. The notification that
 * carries a content intent must open VideoDownloadActivity, and the file it writes under the
 * public Movies folder must match the bytes the server serves at the video URI.
 */
package jp.co.milarix.jsphoto.view;

import static jp.co.milarix.jsphoto.testing.ShareTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.SlideshowSaveConditionActivity;
import jp.co.milarix.jsphoto.app.VideoDownloadActivity;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CreateVideoConfirmFragmentTest {

	@Before
	public void setUp() throws Exception {
		// The device is reset before photos are added, and the LOCAL sync turns them into albums
		// before sign-in, so the album exists when the screen opens.
		setUpDevice();
		AppTestSupport.addPhotos("p", 1500000000000L, 60000, 3);
		synchronize(SynchronizeType.LOCAL);
		signIn("alice");
		JsPhotoLib.saveAgreed(app());
	}

	/**
	 * Asks the server to make a video of the day album's slideshow; the push that says it is ready
	 * leads to the download into the public Movies folder.
	 */
	@Test
	public void requestsAVideoAndDownloadsItWhenReady() throws Exception {
		Intent intent = new Intent(app(), SlideshowSaveConditionActivity.class).putExtra("album_id", 2L);
		final Activity condition = Robolectric.buildActivity(SlideshowSaveConditionActivity.class, intent).setup().get();
		ListView list = (ListView) condition.findViewById(R.id.list);
		// Passes the row's view and the id at position 2, as a real tap on the third row would.
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		// Idling the main looper lets the click's dialog appear before it is fetched as the latest
		// one.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positive).performClick();
		final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Each poll first hands the server's queued pushes to the app as broadcasts, then counts
		// exactly two notifications.
		waitFor("video ready", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				deliverPushes();
				return shadowOf(notifications).getAllNotifications().size() == 2;
			}
		});
		Intent ready = null;
		// Keeps the saved intent of the last notification that has a content intent; ones without
		// leave it unchanged, and if none has one the next line fails on null.
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			ready = notification.contentIntent == null ? ready : shadowOf(notification.contentIntent).getSavedIntent();
		}
		assertEquals(VideoDownloadActivity.class.getName(), ready.getComponent().getClassName());
		Robolectric.buildActivity(VideoDownloadActivity.class, ready).setup();
		String videoUri = ready.getStringExtra("videoUri");
		// The file name is the last path segment of the URI: a URI ending in /v/abc.mp4 gives
		// jsphoto/abc.mp4 under Movies.
		final File video = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
				"jsphoto/" + videoUri.substring(videoUri.lastIndexOf('/') + 1));
		// length() is 0 while the file does not exist yet, so this waits for the download to write
		// something.
		waitFor("download", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return video.length() > 0;
			}
		});
		// Downloads the URI again to compare the saved file byte for byte.
		assertArrayEquals(download(videoUri), Files.readAllBytes(video.toPath()));
	}
}
