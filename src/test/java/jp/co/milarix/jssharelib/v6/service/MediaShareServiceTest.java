/*
 * Tests the share service against the local share server from the app's side. setUp signs the
 * app's device in as "alice", binds the share service, and signs up a second account, "bob", who
 * creates an album. The tests cover three things: how bob's album arrives, grows and is unshared
 * through share syncs; how uploads and album creation respect the server's limits; and the upload
 * alarm set after a boot.
 */
package jp.co.milarix.jssharelib.v6.service;

import static jp.co.milarix.jsphoto.testing.ShareTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.co.milarix.jsphoto.testing.ServiceTestSupport;
import jp.co.milarix.jsphoto.testing.ShareTestSupport.Device;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.model.MediaInfo;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MediaShareServiceTest {

	/**
	 * Bob's client on the local server; it creates and fills the album the app receives.
	 */
	private Device mBob;
	/**
	 * Token of bob's album, needed for uploads and member changes on it.
	 */
	private String mAlbumToken;
	/**
	 * Server id of bob's album; it is also the share_id of the app's local row for it.
	 */
	private String mAlbumId;

	@Before
	public void setUp() throws Exception {
		// The app's device is set up and signed in, and its service bound, before bob signs up.
		setUpDevice();
		signIn("alice");
		bindShareService();
		mBob = Device.signUp("bob", "reg-bob");
		// Creating the album takes a fresh transaction key; the reply supplies the album's token
		// and id.
		Map<String, String> album = json(mBob.call("POST", "share/createAlbum/", "transactionKey", key(), "albumName",
				"Bob's trip", "message", "From the beach"));
		mAlbumToken = album.get("albumToken");
		mAlbumId = album.get("albumId");
	}

	private String key() throws Exception {
		// Fetches a new transaction id from the server for bob on each call.
		return json(mBob.call("GET", "share/transactionKey/")).get("transactionId");
	}

	/**
	 * A friend's album that the app's account was added to comes in with the share sync: its
	 * photos and the friend's upload history; later photos follow, and a deleted album is unshared.
	 */
	@Test
	public void syncsTheAlbumsOfOtherMembersIntoTheAlbumList() throws Exception {
		String key = key();
		mBob.upload(mAlbumToken, key, AppTestSupport.jpeg(64, 48, 0x336699));
		mBob.upload(mAlbumToken, key, AppTestSupport.jpeg(48, 64, 0x993366));
		// Adds alice's share account to bob's album; only after this does a share sync bring the
		// album in.
		mBob.call("POST", "share/sharerAdding/", "transactionKey", key, "albumToken", mAlbumToken, "shareAccountId",
				String.valueOf(share().account("alice").accountId));
		synchronize(SynchronizeType.SHARE);
		ContentValues album = sharedAlbum();
		assertEquals("Bob's trip", album.getAsString("name"));
		// The local row counts both photos, and insert_count also records both as added by bob.
		assertEquals(2, (int) album.getAsInteger("_count"));
		assertEquals("bob", album.getAsString("username"));
		assertEquals(2, (int) album.getAsInteger("insert_count"));

		mBob.upload(mAlbumToken, key(), AppTestSupport.jpeg(64, 48, 0x669933));
		synchronize(SynchronizeType.SHARE);
		// A later photo arrives with the next sync, making three.
		assertEquals(3, (int) sharedAlbum().getAsInteger("_count"));

		mBob.call("POST", "share/albumDelete/", "transactionKey", key(), "albumToken", mAlbumToken, "albumId", mAlbumId);
		synchronize(SynchronizeType.SHARE);
		// After bob deletes the album, the local row stays but is marked as no longer shared.
		assertEquals(0, (int) sharedAlbum().getAsInteger("is_share"));
	}

	/**
	 * The share server's limits as the app meets them: a photo that would overfill an album (413)
	 * is left out and the upload still completes; an account owning five albums may share no more.
	 */
	@Test
	public void keepsToTheShareServerLimits() throws Exception {
		// A client acting with alice's own account token, so albums are created as hers.
		Device alice = Device.as(share().account("alice").accountToken);
		String key = json(alice.call("GET", "share/transactionKey/")).get("transactionId");
		Map<String, String> full = json(alice.call("POST", "share/createAlbum/", "transactionKey", key, "albumName", "Full"));
		// 4,999,900 bytes put the album close enough to the server's size limit that the next
		// photo is refused with 413.
		alice.upload(full.get("albumToken"), key, new byte[4999900]);
		synchronize(SynchronizeType.SHARE);
		// Path of the photo that addPhoto adds under the name big.jpg.
		String photo = new File(app().getExternalFilesDir(null), "DCIM/Camera/big.jpg").getPath();
		AppTestSupport.addPhoto("big.jpg", 1500000000000L, 0, 0, 0x336699);
		assertTrue(JsShareLib.appendAlbumPhoto(app(), Long.valueOf(full.get("albumId")),
				Arrays.asList(new MediaInfo("jp.co.milarix.jssharelib/local", photo))));
		// The upload runs, and its refused photo is skipped.
		runShareServices();
		// The full album is the second album the server holds, and it still has only its first
		// photo.
		assertEquals(1, share().albums().get(1).media.size());
		Notification done = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(13);
		// The notification's custom view is inflated so its text can be read.
		View text = done.contentView.apply(app(), new FrameLayout(app()));
		assertEquals("0 uploaded, 1 failed", ((TextView) text.findViewById(R.id.notify_text)).getText().toString());

		// Alice owns one album here, so creating another is allowed; after four more she owns five
		// and is refused.
		assertEquals(JsShareLib.RESULT.OK, JsShareLib.isPermitCreateAlbum(app()));
		for (int i = 0; i < 4; i++) {
			alice.call("POST", "share/createAlbum/", "transactionKey", key, "albumName", "Album " + i);
		}
		assertEquals(JsShareLib.RESULT.ERROR_ALBUM_OVER, JsShareLib.isPermitCreateAlbum(app()));
	}

	@Test
	public void afterABootUploadsEveryTenMinutesFromTenMinutesOn() {
		// Delivers the boot broadcast straight to the receiver; it schedules the upload alarm
		// asynchronously, so the test then polls for it.
		new MediaShareManager.Receiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitFor("the upload alarm", () -> ServiceTestSupport.scheduledAlarm(MediaShareService.ACTION_UPLOAD_MEDIA) != null);
		ShadowAlarmManager.ScheduledAlarm upload = ServiceTestSupport.scheduledAlarm(MediaShareService.ACTION_UPLOAD_MEDIA);
		// First run about ten minutes from now, with one minute of tolerance; repeat every ten
		// minutes, with one second of tolerance.
		assertEquals(System.currentTimeMillis() + 10 * 60000, upload.getTriggerAtMs(), 60000);
		assertEquals(10 * 60000, upload.getIntervalMs(), 1000);
	}

	/** The album list row of the friend's album. */
	private ContentValues sharedAlbum() {
		// The local album row whose share_id is bob's server album id.
		Cursor c = app().getContentResolver().query(JsPhotoProvider.Album.CONTENT_URI_TABLE, null, "share_id = ?",
				new String[] { mAlbumId }, null);
		// Fails the test when the row is missing, instead of reading an empty cursor.
		assertTrue(c.moveToFirst());
		ContentValues values = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(c, values);
		c.close();
		return values;
	}
}
