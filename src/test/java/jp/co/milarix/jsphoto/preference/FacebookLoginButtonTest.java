package jp.co.milarix.jsphoto.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicInteger;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.PreferenceExternalServiceActivity;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.co.milarix.jsphoto.testing.ServiceTestSupport;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.FileSynchronizeManager;
import localserver.FacebookService;
import localserver.LocalServer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginButtonTest {

	@ClassRule
	public static final ExternalResource REAL_SERVICES = ServiceTestSupport.realServices();

	@Before
	public void setUp() {
		AppTestSupport.resetSingletons();
		LocalServer.reset();
		AppTestSupport.installMediaStore();
	}

	/**
	 * Returns the row count of the query, and the cursor is closed even if counting throws.
	 */
	private int count(Uri uri, String selection) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/**
	 * Fails the test unless an album with that name exists, then returns its _id.
	 */
	private long albumId(String name) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				JsPhotoProvider.Album.CONTENT_URI_TABLE, null, "name=?", new String[] { name }, null);
		try {
			assertTrue(c.moveToFirst());
			return c.getLong(c.getColumnIndex("_id"));
		} finally {
			c.close();
		}
	}

	@Test
	public void loggingInImportsTheAlbumsAndOpeningOneItsNewPhotos() throws Exception {
		FacebookService facebook = LocalServer.get(FacebookService.class);
		// Album 7001 holds two photos. Only 8001 is tagged with place 9001, whose coordinates give
		// it the latitude 35.3 checked below.
		facebook.addAlbum("me", "7001", "Summer", 1430600000000L, 1430700000000L);
		facebook.addPhoto("me", "7001", "8001", "Beach", 1430600000000L, 1430600000000L, "9001",
				AppTestSupport.jpeg(64, 48, 0x3399CC));
		facebook.addPhoto("me", "7001", "8002", "Sunset", 1430610000000L, 1430610000000L, null,
				AppTestSupport.jpeg(64, 48, 0xCC6633));
		facebook.addPlace("9001", "Enoshima", 35.3, 139.48);

		Activity screen = Robolectric.buildActivity(PreferenceExternalServiceActivity.class).setup().get();
		// The counter is taken after the screen is set up, so only syncs started by the click are
		// counted.
		AtomicInteger syncs = ServiceTestSupport.countSyncs();
		screen.findViewById(R.id.dummyFacebookLoginButton).performClick();
		ServiceTestSupport.waitFor("the Facebook sync", () -> syncs.get() > 0);
		long albumId = albumId("Summer");
		assertEquals(1, count(JsPhotoProvider.Media.CONTENT_URI_TABLE, "cloud_id='8001' AND latitude=35.3"));
		assertEquals(1, count(JsPhotoProvider.Media.CONTENT_URI_TABLE, "cloud_id='8002'"));

		facebook.addPhoto("me", "7001", "8003", "Night", 1430620000000L, 1430620000000L, null,
				AppTestSupport.jpeg(64, 48, 0x333366));
		screen.startService(new Intent(screen, FileSynchronizeManager.class).putExtra("albumId", albumId)
				.putExtra("albumType", 1));
		// The new photo 8003 must arrive as exactly one media row.
		ServiceTestSupport.waitFor("the new Facebook photo",
				() -> count(JsPhotoProvider.Media.CONTENT_URI_TABLE, "cloud_id='8003'") == 1);
	}
}
