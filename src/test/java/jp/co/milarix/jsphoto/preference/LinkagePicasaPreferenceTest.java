/*
 * Robolectric tests that link the external-service preference screen to Picasa for a Google
 * account and check what the app's syncs do with data served by the local PicasaService. setUp
 * gives each test fresh app singletons, an empty server, a MediaStore and a registered Google
 * account. link() switches Picasa on as the user would and waits for the first sync's completion
 * broadcast. Each test then changes the server or starts more sync work and checks the app's
 * providers or notifications. A class rule makes bindService reach the manifest's real services,
 * and waitFor also runs the services the app starts.
 */
package jp.co.milarix.jsphoto.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.concurrent.atomic.AtomicInteger;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.PreferenceExternalServiceActivity;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.co.milarix.jsphoto.testing.ServiceTestSupport;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.AccountAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.provider.PicasaProvider;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.FileSynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;
import localserver.LocalServer;
import localserver.PicasaService;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LinkagePicasaPreferenceTest {

	/**
	 * The property is set before the first test and cleared after the last, so every test in this
	 * class binds real services.
	 */
	@ClassRule
	public static final ExternalResource REAL_SERVICES = ServiceTestSupport.realServices();

	private static final String USER = "hanako@gmail.com";

	@Before
	public void setUp() {
		// Singletons are cleared first, so that the app's static databases and contexts are opened
		// again on this test's sandbox rather than on an earlier test's files.
		AppTestSupport.resetSingletons();
		LocalServer.reset();
		AppTestSupport.installMediaStore();
		// The account type is com.google, so the name that link() hands back from the picker
		// matches an account the AccountManager knows.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(USER, "com.google"));
	}

	/**
	 * The projection and sort order are null, so all columns come back in the provider's order;
	 * with a null selection and no args the whole table is returned.
	 */
	private Cursor query(android.net.Uri uri, String selection, String... args) {
		return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
	}

	private void addAlbum() {
		PicasaService picasa = LocalServer.get(PicasaService.class);
		// Album 5001 holds two photos: 6001 with the caption "Kinkaku-ji" and coordinates, and
		// 6002 with an empty caption and no location.
		picasa.addAlbum(USER, "5001", "Kyoto trip", 1430600000000L, null);
		picasa.addPhoto(USER, "5001", "6001", "temple.jpg", "Kinkaku-ji", 1430600000000L, 35.0394, 135.7292,
				AppTestSupport.jpeg(64, 48, 0xCC9933));
		picasa.addPhoto(USER, "5001", "6002", "garden.jpg", "", 1430603600000L, null, null,
				AppTestSupport.jpeg(64, 48, 0x33CC66));
	}

	/** Switches the Picasa link on and picks the Google account, as the user does. */
	private Activity link() throws Exception {
		Activity screen = Robolectric.buildActivity(PreferenceExternalServiceActivity.class).setup().get();
		// The counter is registered before the click, so the first sync's completion broadcast
		// cannot arrive unseen.
		AtomicInteger syncs = ServiceTestSupport.countSyncs();
		screen.findViewById(R.id.picasaalbum).performClick();
		// The click starts an account picker for a result, and receiveResult answers it with
		// RESULT_OK and the account name, as if the user had picked USER.
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, USER));
		ServiceTestSupport.waitFor("the Picasa sync", () -> syncs.get() > 0);
		return screen;
	}

	@Test
	public void aSyncThatPicasaRefusesSwitchesTheLinkOffWithANotice() throws Exception {
		addAlbum();
		link();
		// The server is emptied after linking, and the test expects the sync that follows to
		// switch the Picasa link off.
		LocalServer.reset();
		// A new counter is taken so that only the second sync's broadcast ends the wait, not the
		// one from linking.
		AtomicInteger syncs = ServiceTestSupport.countSyncs();
		JsPhotoApplication app = (JsPhotoApplication) RuntimeEnvironment.getApplication();
		app.executeSynchronize(new SynchronizeType[] { SynchronizeType.PICASAALBUM });
		ServiceTestSupport.waitFor("the refused sync", () -> syncs.get() > 0);
		assertFalse(AccountAccessor.isPicasaEnabled(app));
		NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 2 must carry a content intent that resolves to the preference screen, so
		// a tap leads back to the Picasa switch.
		assertEquals(PreferenceExternalServiceActivity.class.getName(), shadowOf(shadowOf(notices).getNotification(2)
				.contentIntent).getSavedIntent().resolveActivity(app.getPackageManager()).getClassName());
	}

	@Test
	public void aPhotoDeletedFromTheInstantUploadAlbumIsTheOnlyOneRemovedOnTheNextSync() throws Exception {
		PicasaService picasa = LocalServer.get(PicasaService.class);
		// The last argument marks the album "InstantUpload", which the count URI below is expected
		// to reflect.
		picasa.addAlbum(USER, "5002", "Instant Upload", 1430600000000L, "InstantUpload");
		picasa.addPhoto(USER, "5002", "6101", "a.jpg", "", 1430600000000L, null, null,
				AppTestSupport.jpeg(64, 48, 0xCC9933));
		picasa.addPhoto(USER, "5002", "6102", "b.jpg", "", 1430603600000L, null, null,
				AppTestSupport.jpeg(64, 48, 0x33CC66));
		link();
		// Both photos were imported by the first sync. Only 6102 is removed on the server, so
		// after the next sync the count should drop from 2 to 1.
		picasa.removePhoto(USER, "5002", "6102");
		AtomicInteger syncs = ServiceTestSupport.countSyncs();
		((JsPhotoApplication) RuntimeEnvironment.getApplication())
				.executeSynchronize(new SynchronizeType[] { SynchronizeType.PICASAALBUM });
		ServiceTestSupport.waitFor("the second sync", () -> syncs.get() > 0);
		// The count URI yields one row whose first column holds the number of instant-upload
		// photos.
		Cursor count = query(PicasaProvider.Media.CONTENT_URI_INSTANTUPLOAD_COUNT, null);
		count.moveToFirst();
		assertEquals(1, count.getInt(0));
	}

	@Test
	public void linkingImportsTheAlbumsAndOpeningOneItsPhotos() throws Exception {
		addAlbum();
		Activity screen = link();

		// The album is looked up by the name given in addAlbum, and exactly one row must match.
		Cursor album = query(JsPhotoProvider.Album.CONTENT_URI_TABLE, "name=?", "Kyoto trip");
		assertEquals(1, album.getCount());
		album.moveToFirst();
		long albumId = album.getLong(album.getColumnIndex("_id"));
		album.close();

		// FileSynchronizeManager is started with the album's local id and albumType 0. waitFor
		// runs that started service and polls until the photo with the summary "Kinkaku-ji" (photo
		// 6001) appears.
		screen.startService(new Intent(screen, FileSynchronizeManager.class).putExtra("albumId", albumId)
				.putExtra("albumType", 0));
		ServiceTestSupport.waitFor("the Picasa photos",
				() -> query(JsPhotoProvider.Media.CONTENT_URI_TABLE, "summary=?", "Kinkaku-ji").getCount() == 1);
	}
}
