/*
 * Drives the album-sharing screens under Robolectric against a share server whose state share()
 * exposes, with device set-up, sign-in, waits and service runs taken from ShareTestSupport. setUp
 * gives each test three synced photos and a signed-in owner with the share service bound. Most
 * tests first share the day album through shareDayAlbum, which walks the register, sharer-select
 * and execute screens, keeps the text sent to other apps in mSentText and the execute screen's
 * controller in mExecute, and returns the server's album. Friends are Devices signed up on the
 * same server, whose calls and pushes drive the join, accept and removal flows.
 */
package jp.co.milarix.jsphoto.app;

import static jp.co.milarix.jsphoto.testing.ShareTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.co.milarix.jsphoto.testing.ShareTestSupport.Device;
import jp.co.milarix.jsphoto.v6.service.dto.HistoryInfo;
import jp.co.milarix.jsphoto.view.PhotoGridAdapter;
import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;
import jp.quaretix.android.milarix.jsphoto.v6.logic.ShareLogic;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;
import localserver.ShareService;
import localserver.ShareState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlbumShareTest {

	@Before
	public void setUp() throws Exception {
		setUpDevice();
		// Three photos from a fixed epoch time with a 60,000 ms step, so the albums they fall into
		// do not depend on today's date.
		AppTestSupport.addPhotos("p", 1500000000000L, 60000, 3);
		synchronize(SynchronizeType.LOCAL);
		signIn("alice");
		bindShareService();
	}

	/**
	 * Chooses all photos of the day album, shares them with "other apps", and sends the URL; the
	 * uploader reads the photos' files (the host's native graphics) and sends them.
	 */
	@Test
	public void createsASharedAlbumFromChosenPhotos() throws Exception {
		ShareState.Album album = shareDayAlbum("Trip");
		assertEquals("Trip", album.albumName);
		// the photos themselves (small JPEGs go as they are)
		List<Long> sizes = new ArrayList<Long>();
		List<Long> sent = new ArrayList<Long>();
		for (int i = 0; i < 3; i++) {
			// The source files are p0.jpg to p2.jpg in DCIM/Camera under the external files
			// directory; both size lists are sorted so upload order does not matter.
			sizes.add(new File(app().getExternalFilesDir(null), "DCIM/Camera/p" + i + ".jpg").length());
			sent.add(album.media.get(i).fileSize);
		}
		Collections.sort(sizes);
		Collections.sort(sent);
		assertEquals(sizes, sent);
		// The URL in the sent text must carry the server's album id and the link token it issued.
		assertEquals("http://127.0.0.1:18765/jsshare/share/" + album.albumId + "?albumToken=" + album.linkToken,
				sharedUrl());
	}

	/** Turning the screen while the URL is sent to the other app does not share the photos again. */
	@Test
	public void aRecreatedShareScreenDoesNotShareTheAlbumAgain() throws Exception {
		shareDayAlbum("Trip");
		// The execute screen is recreated, as on a screen turn; waiting for the AsyncTasks begun
		// before lets any repeated share run before the albums are counted.
		mExecute.recreate();
		waitForTasksStartedBefore("the tasks started before");
		assertEquals(1, share().albums().size());
	}

	/** Adds the photos chosen in the all-photos grid (a new one among them) to the shared album. */
	@Test
	public void addsPhotosToASharedAlbum() throws Exception {
		ShareState.Album album = shareDayAlbum("Trip");
		// A fourth photo, synced in, so the all-photos grid offers one not yet shared.
		AppTestSupport.addPhoto("new.jpg", 1500000300000L, 0, 0, 0xCC3366);
		synchronize(SynchronizeType.LOCAL);
		Intent intent = new Intent(app(), PhotoShareActivity.class).putExtra("album_id", 0L)
				.putExtra(AlbumSharedEditActivity.EXTRA_ALBUM_ID, album.albumId);
		final Activity add = Robolectric.buildActivity(PhotoShareActivity.class, intent).setup().get();
		final GridView grid = (GridView) add.findViewById(android.R.id.list);
		// The grid loads asynchronously, so the test waits for rows before choosing all.
		waitFor("photos", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
			}
		});
		add.findViewById(R.id.share_all_check).performClick();
		// The expected count comes from the adapter's selected map, so it follows whatever the
		// share-all check chose.
		int chosen = ((PhotoGridAdapter) grid.getAdapter()).getSelectedMap().size();
		shadowOf(add).clickMenuItem(R.id.action_next);
		waitFor("upload reserved", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return add.isFinishing();
			}
		});
		// The screen only reserves the upload and finishes; runShareServices performs it, after
		// which the album holds the 3 first photos plus the chosen ones.
		runShareServices();
		assertEquals(3 + chosen, album.media.size());
	}

	/** After the share sync, the owner's shared album opens from the album list with its photos. */
	@Test
	public void theOwnersSharedAlbumShowsItsPhotos() throws Exception {
		ShareState.Album album = shareDayAlbum("Trip");
		// The share sync brings the server's album into the local album list.
		synchronize(SynchronizeType.SHARE);
		// as the album list opens a shared album: without a category
		Intent intent = new Intent(app(), SharePhotoGridActivity.class).putExtra("priority", 1).putExtra("name", "Trip")
				.putExtra("album_id", AlbumLogic.getAlbumByShareId(app(), album.albumId));
		Activity grid = Robolectric.buildActivity(SharePhotoGridActivity.class, intent).setup().get();
		final GridView photos = (GridView) grid.findViewById(android.R.id.list);
		waitFor("a date divider and the 3 photos", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// 4 rows: one date divider and the three photos.
				return photos.getAdapter() != null && photos.getAdapter().getCount() == 4;
			}
		});
	}

	/**
	 * A friend's additions show in the shared album's history when the screen comes back, also
	 * when the check ended after the screen was left.
	 */
	@Test
	public void showsTheHistoryOfASharedAlbumAfterTheScreenWasLeft() throws Exception {
		ShareState.Album album = shareDayAlbum("Trip");
		HistoryInfo added = new HistoryInfo();
		added.albumId = album.albumId;
		added.updateDate = 1500000400000L;
		added.nickname = "bob";
		added.insertCount = 2;
		// One history entry with insertCount 2 is stored for the album, as a finished check would
		// store it.
		new ShareLogic(app()).createHistory(album.albumId, new HistoryInfo[] { added });
		// the history check waits behind this task until the screen has saved its state
		final CountDownLatch left = new CountDownLatch(1);
		// Tasks started with AsyncTask.execute run one at a time in start order, so while this one
		// waits on the latch the history check the screen starts cannot run.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					left.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return null;
			}
		}.execute();
		Intent intent = new Intent(app(), SharePhotoGridActivity.class).putExtra("album_id",
				AlbumLogic.getAlbumByShareId(app(), album.albumId));
		ActivityController<SharePhotoGridActivity> grid = Robolectric.buildActivity(SharePhotoGridActivity.class, intent)
				.setup();
		// The screen is left, paused, its state saved and stopped, before the blocked task is
		// released.
		grid.pause().saveInstanceState(new Bundle()).stop();
		left.countDown();
		waitForTasksStartedBefore("the history check");
		// Idling the main looper delivers the check's result while the screen is still stopped.
		shadowOf(Looper.getMainLooper()).idle();
		grid.restart().resume();
		// On return the history dialog must be there under its tag, its title showing the album's
		// name.
		DialogFragment history = (DialogFragment) grid.get().getSupportFragmentManager()
				.findFragmentByTag("share_history_dialog");
		waitFor("the album's name", textIs((TextView) history.getDialog().findViewById(R.id.title), "Trip"));
	}

	@Test
	public void editsTheMessageOfASharedAlbum() throws Exception {
		ShareState.Album album = shareDayAlbum("Trip");
		Intent intent = new Intent(app(), AlbumSharedEditActivity.class).putExtra(AlbumSharedEditActivity.EXTRA_ALBUM_ID,
				album.albumId);
		final Activity edit = Robolectric.buildActivity(AlbumSharedEditActivity.class, intent).setup().get();
		((TextView) edit.findViewById(R.id.txtMessage)).setText("See you there");
		shadowOf(edit).clickMenuItem(R.id.action_execute);
		// The update asks for confirmation first; the positive button sends it.
		clickPositive();
		waitFor("update", finishing(edit));
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// The server's album now holds the new message.
		assertEquals("See you there", album.message);
	}

	/** The owner removes the album from its screen: gone from the server, kept locally unshared. */
	@Test
	public void deletesASharedAlbum() throws Exception {
		ShareState.Album album = shareDayAlbum("Trip");
		long localId = AlbumLogic.getAlbumByShareId(app(), album.albumId);
		Intent intent = new Intent(app(), SharePhotoGridActivity.class).putExtra("album_id", localId);
		final Activity grid = Robolectric.buildActivity(SharePhotoGridActivity.class, intent).setup().get();
		waitFor("menu", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(grid).getOptionsMenu().findItem(R.id.action_remove).isVisible();
			}
		});
		shadowOf(grid).clickMenuItem(R.id.action_remove);
		clickPositive();
		waitFor("removal", finishing(grid));
		assertTrue(share().albums().isEmpty());
		// Locally the Share row is keyed by the server's album id and keeps the album with
		// is_share 0.
		Cursor shares = app().getContentResolver().query(JsPhotoProvider.Share.CONTENT_URI_TABLE,
				new String[] { "is_share" }, "_id = ?", new String[] { String.valueOf(album.albumId) }, null);
		assertTrue(shares.moveToFirst());
		assertEquals(0, shares.getInt(0));
	}

	/**
	 * Opens a friend's share URL, previews the album and asks to join with a comment; the friend
	 * accepts, and the accept push makes the app sync the album in.
	 */
	@Test
	public void joinsAnAlbumByItsUrl() throws Exception {
		// A second device signs up with its own registration id, under which the server queues its
		// pushes.
		Device bob = Device.signUp("bob", "reg-bob");
		// Each server write needs a fresh transaction key, fetched just before it.
		String key = json(bob.call("GET", "share/transactionKey/")).get("transactionId");
		String bobAlbum = json(bob.call("POST", "share/createAlbum/", "transactionKey", key, "albumName", "Bob's trip"))
				.get("albumId");
		// share().albums().get(0) is the friend's album, the only one on the server in this test;
		// its token gives the share URL.
		String url = bob.call("GET", "album/shareUri/", "albumToken", share().albums().get(0).albumToken);
		Activity download = Robolectric.buildActivity(SharedAlbumDownloadActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
		waitFor("preview", startedActivity(download));
		// The intent is peeked, not taken, so next can build the preview from it; it is kept to
		// pair with the preview's result, which is handed back by hand with receiveResult.
		Intent previewIntent = shadowOf(download).peekNextStartedActivity();
		Activity preview = next(download, SharePreviewActivity.class).get();
		waitFor("album info", textIs((TextView) preview.findViewById(R.id.txtTitle),
				preview.getString(R.string.share_preview_title, "Bob's trip")));
		preview.findViewById(R.id.btnOk).performClick();
		shadowOf(download).receiveResult(previewIntent, shadowOf(preview).getResultCode(), null);
		Intent requestIntent = shadowOf(download).peekNextStartedActivity();
		Activity request = next(download, ShareRequestActivity.class).get();
		((TextView) request.findViewById(R.id.txtMessage)).setText("Let me in");
		request.findViewById(R.id.btnOk).performClick();
		waitFor("request", finishing(request));
		shadowOf(download).receiveResult(requestIntent, shadowOf(request).getResultCode(), null);
		// The download screen ends by starting a screen with share_state true.
		assertTrue(shadowOf(download).getNextStartedActivity().getBooleanExtra("share_state", false));
		// The join request reaches the friend's registration as a push carrying the comment.
		assertTrue(share().takePushes("reg-bob").get(0).get("noticeCache").contains("\"comment\":\"Let me in\""));

		String notice = String.valueOf(share().account("bob").notices().get(0).notificationCacheId);
		key = json(bob.call("GET", "share/transactionKey/")).get("transactionId");
		// The friend answers the request by its notification cache id; delivering pushes and
		// running share services then syncs the album in.
		bob.call("POST", "share/requestResult/", "transactionKey", key, "notificationCacheId", notice, "resultType", "0");
		deliverPushes();
		runShareServices();
		assertNotNull(AlbumLogic.getAlbumByShareId(app(), Long.parseLong(bobAlbum)));
	}

	/** Opening the URL again while the owner has not answered ends in "already asked to join". */
	@Test
	public void tellsThatAJoinRequestIsPending() throws Exception {
		Device bob = Device.signUp("bob", "reg-bob");
		String key = json(bob.call("GET", "share/transactionKey/")).get("transactionId");
		bob.call("POST", "share/createAlbum/", "transactionKey", key, "albumName", "Bob's trip");
		String url = bob.call("GET", "album/shareUri/", "albumToken", share().albums().get(0).albumToken);
		// The join request is sent directly through JsShareLib, so the screens meet a request
		// already pending; 200 is the status it returns.
		assertEquals(200, JsShareLib.certifyUrlService(app(), Uri.parse(url).getQueryParameter("albumToken"), "Let me in"));

		Activity download = Robolectric.buildActivity(SharedAlbumDownloadActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
		waitFor("preview", startedActivity(download));
		Intent previewIntent = shadowOf(download).peekNextStartedActivity();
		Activity preview = next(download, SharePreviewActivity.class).get();
		// The preview's OK button shows the second-request text, the sign that a request is
		// pending.
		waitFor("album info", textIs((TextView) preview.findViewById(R.id.btnOk), preview.getString(R.string.share_preview_ok_2nd)));
		preview.findViewById(R.id.btnOk).performClick();
		waitFor("request", finishing(preview));
		// Here the preview's result intent is handed back as well as its code.
		shadowOf(download).receiveResult(previewIntent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
		assertEquals(app().getString(R.string.shared_album_download_already_request),
				shadowOf(download).getNextStartedActivity().getStringExtra("error_message"));
	}

	/** A friend asks to join by the URL; the request push leads the owner to accept it. */
	@Test
	public void acceptsARequestToJoin() throws Exception {
		ShareState.Album album = shareDayAlbum("Trip");
		Device bob = Device.signUp("bob", "reg-bob");
		// join asks to join by the URL with a comment and returns the server's status.
		assertEquals(200, bob.join(sharedUrl(), "Let me in"));
		deliverPushes();
		List<Notification> notifications = shadowOf((NotificationManager) app().getSystemService(
				Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// The newest notification's content intent holds the cache id under
		// SplashActivityExtraNotificationCacheId; the accept screen takes it under its own key.
		Intent shown = shadowOf(notifications.get(notifications.size() - 1).contentIntent).getSavedIntent();
		Intent intent = new Intent(app(), ShareAcceptActivity.class).putExtra(ShareAcceptActivity.EXTRA_NOTIFICATION_CACHE_ID,
				shown.getStringExtra("SplashActivityExtraNotificationCacheId"));
		Activity accept = Robolectric.buildActivity(ShareAcceptActivity.class, intent).setup().get();
		waitFor("request", textIs((TextView) accept.findViewById(R.id.txtMessage), "Let me in"));
		accept.findViewById(R.id.btnOk).performClick();
		waitFor("accept", finishing(accept));
		// The friend's account id is now the album's only sharer.
		assertEquals(Arrays.asList(share().account("bob").accountId), album.sharerIds);
	}

	/** Shows the album's share URL and changes it: the new URL has a new token, the old one is dead. */
	@Test
	public void showsAndChangesTheShareUrl() throws Exception {
		ShareState.Album album = shareDayAlbum("Trip");
		Intent intent = new Intent(app(), AlbumUrlManageActivity.class).putExtra("share_id", album.albumId);
		Activity manage = Robolectric.buildActivity(AlbumUrlManageActivity.class, intent).setup().get();
		TextView url = (TextView) manage.findViewById(R.id.txtAlbumUrl);
		waitFor("share URL", textIs(url, sharedUrl()));
		manage.findViewById(R.id.btnRenew).performClick();
		// sharedUrl still reads the first sent text, so it gives the old URL; the wait ends when
		// the shown URL differs from it.
		waitFor("new share URL", not(textIs(url, sharedUrl())));
		// album.linkToken holds the server's token after the renewal.
		assertEquals(ShareService.BASE + "/share/" + album.albumId + "?albumToken=" + album.linkToken,
				url.getText().toString());
		// A new device without a registration id gets 404 when joining by the old URL.
		assertEquals(404, Device.signUp("bob", null).join(sharedUrl(), "hi"));
	}

	private static Callable<Boolean> not(final Callable<Boolean> condition) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Negates a condition, for waits that end when something changes.
				return !condition.call();
			}
		};
	}

	private static Callable<Boolean> textIs(final TextView view, final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The view's text is read at each call, so later changes are seen.
				return text.equals(view.getText().toString());
			}
		};
	}

	/**
	 * A friend who joined by the URL is removed in the album's friend list, then added back from
	 * the friends shared with before.
	 */
	@Test
	public void removesAndAddsSharers() throws Exception {
		ShareState.Album album = shareDayAlbum("Trip");
		Device bob = Device.signUp("bob", "reg-bob");
		assertEquals(200, bob.join(sharedUrl(), "hi"));
		// The owner accepts the friend's request through JsShareLib with the first notice's id,
		// then starts the update check and runs share services so the friend shows in the local
		// list.
		assertTrue(JsShareLib.acceptSharing(app(), String.valueOf(share().account("alice").notices().get(0).notificationCacheId)));
		JsShareLib.startConfirmUpdate(app(), null);
		runShareServices();

		Intent intent = new Intent(app(), FriendListActivity.class).putExtra(FriendListActivity.EXTRAS_WINDOW_MODE, 1)
				.putExtra(FriendListActivity.EXTRAS_ALBUM_ID, album.albumId);
		final Activity friends = Robolectric.buildActivity(FriendListActivity.class, intent).setup().get();
		final ListView list = (ListView) friends.findViewById(R.id.lstList);
		waitFor("friends", rowShowing(list, "bob"));
		// performItemClick needs the row's position and id, both taken from the list itself.
		int position = list.getPositionForView(row(list, "bob"));
		list.performItemClick(row(list, "bob"), position, list.getItemIdAtPosition(position));
		clickPositive();
		waitFor("removal", finishing(friends));
		// The removal reaches the server at once: no sharers are left.
		assertTrue(album.sharerIds.isEmpty());
		runShareServices();

		intent = new Intent(app(), AlbumSharerAddActivity.class).putExtra(AlbumSharerAddActivity.EXTRA_ALBUM_ID, album.albumId);
		Activity add = Robolectric.buildActivity(AlbumSharerAddActivity.class, intent).setup().get();
		waitFor("friends shared with before", rowShowing((ListView) add.findViewById(R.id.list), "bob"));
		check(add, "bob");
		shadowOf(add).clickMenuItem(R.id.action_sharing);
		clickPositive();
		// Confirming starts the execute screen, built here; it finishes once the sharer is added.
		Activity execute = next(add, AlbumShareExecuteActivity.class).get();
		waitFor("sharer added", finishing(execute));
		assertEquals(Arrays.asList(share().account("bob").accountId), album.sharerIds);
	}

	private static Callable<Boolean> rowShowing(final ListView list, final String name) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return row(list, name) != null;
			}
		};
	}

	private static View row(ListView list, String name) {
		// Only rows currently laid out are children of the list, so a name scrolled out of view is
		// not found; each row needs a txtName TextView, and null is returned when none matches.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.txtName)).getText().toString())) {
				return row;
			}
		}
		return null;
	}

	/** Waits until the AsyncTasks started so far have run: a task started now runs after them. */
	private static void waitForTasksStartedBefore(String what) throws Exception {
		// Tasks started with execute run one at a time in start order, so this empty task finishes
		// only after those started before it.
		final AsyncTask<Void, Void, Void> later = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute();
		waitFor(what, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// FINISHED is set only after onPostExecute has run on the main thread.
				return later.getStatus() == AsyncTask.Status.FINISHED;
			}
		});
	}

	/** Clicks the positive button of the dialog shown last. */
	private static void clickPositive() {
		// Idling first shows the dialog the last tap posted before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positive).performClick();
	}

	private static Callable<Boolean> finishing(final Activity activity) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}

	/**
	 * Both are set by shareDayAlbum, and sharedUrl and the recreate test read them, so it must run
	 * first in a test.
	 */
	private String mSentText;
	private ActivityController<AlbumShareExecuteActivity> mExecute;

	/** The share URL in the text sent to other apps. */
	private String sharedUrl() {
		// The first share-path URL in the sent text, up to whitespace; a text without one fails
		// with the text as its message.
		Matcher url = Pattern.compile("http://127\\.0\\.0\\.1:18765/jsshare/share/\\S+").matcher(mSentText);
		assertTrue(mSentText, url.find());
		return url.group();
	}

	/** Shares all photos of the day album under the name through the app's screens; the server's album. */
	private ShareState.Album shareDayAlbum(String name) {
		Intent intent = new Intent(app(), AlbumSharedRegisterActivity.class).putExtra("album_id", 2L)
				.putExtra("name", "2017.7.14").putExtra("priority", -1).putExtra("categroy", 0);
		final Activity register = Robolectric.buildActivity(AlbumSharedRegisterActivity.class, intent).setup().get();
		// Waits for the photos and a prefilled album name, so the name typed next is set after the
		// screen filled in its own.
		waitFor("photos", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((GridView) register.findViewById(R.id.imageContainer)).getAdapter().getCount() > 0
						&& ((TextView) register.findViewById(R.id.txtAlbum)).length() > 0;
			}
		});
		((TextView) register.findViewById(R.id.txtAlbum)).setText(name);
		register.findViewById(R.id.share_all_check).performClick();
		shadowOf(register).clickMenuItem(R.id.action_share_next);
		waitFor("sharer screen", startedActivity(register));
		Activity select = next(register, AlbumSharerSelectActivity.class).get();
		// The row labelled with the other-apps string is checked, so the URL goes out as text to
		// another app.
		check(select, app().getString(R.string.share_sharer_selector_app_name_other));
		shadowOf(select).clickMenuItem(R.id.action_sharing);
		clickPositive();
		// The controller is kept so a test can recreate the execute screen.
		mExecute = next(select, AlbumShareExecuteActivity.class);
		final Activity execute = mExecute.get();
		waitFor("share URL", startedActivity(execute));
		// The text of the send intent the execute screen started, which holds the share URL.
		mSentText = shadowOf(execute).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
		runShareServices();
		// The owner's album is the only one on the server at this point.
		return share().albums().get(0);
	}

	private static Callable<Boolean> startedActivity(final Activity activity) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Peeks, so the intent stays for next to take.
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		};
	}

	/** Checks the row of the sharer list that shows this name. */
	private static void check(Activity activity, String name) {
		((CheckBox) row((ListView) activity.findViewById(R.id.list), name).findViewById(R.id.chkSelect)).setChecked(true);
	}
}
