package jp.co.milarix.jsphoto.app;

import static jp.co.milarix.jsphoto.testing.ShareTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;
import localserver.LocalServer;
import localserver.ShareState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlbumShareTest {

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetSingletons();
		LocalServer.start();
		LocalServer.reset();
		AppTestSupport.installMediaStore();
		AppTestSupport.addPhotos("p", 1500000000000L, 60000, 3);
		synchronize(SynchronizeType.LOCAL);
		signIn("alice");
		bindShareService();
	}

	/** Chooses all photos of the day album, shares them with "other apps", and sends the URL. */
	@Test
	public void createsASharedAlbumFromChosenPhotos() throws Exception {
		Intent intent = new Intent(app(), AlbumSharedRegisterActivity.class).putExtra("album_id", 2L)
				.putExtra("name", "2017.7.14").putExtra("priority", -1).putExtra("categroy", 0);
		final Activity register = Robolectric.buildActivity(AlbumSharedRegisterActivity.class, intent).setup().get();
		waitFor("photos", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((GridView) register.findViewById(R.id.imageContainer)).getAdapter().getCount() > 0
						&& ((TextView) register.findViewById(R.id.txtAlbum)).length() > 0;
			}
		});
		((TextView) register.findViewById(R.id.txtAlbum)).setText("Trip");
		register.findViewById(R.id.share_all_check).performClick();
		shadowOf(register).clickMenuItem(R.id.action_share_next);
		waitFor("sharer screen", startedActivity(register));
		Activity select = next(register, AlbumSharerSelectActivity.class).get();
		check(select, app().getString(R.string.share_sharer_selector_app_name_other));
		shadowOf(select).clickMenuItem(R.id.action_sharing);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positive).performClick();
		final Activity execute = next(select, AlbumShareExecuteActivity.class).get();
		waitFor("share URL", startedActivity(execute));
		Intent send = shadowOf(execute).getNextStartedActivity();
		runShareServices();

		ShareState state = share();
		ShareState.Album album = state.albums().get(0);
		assertEquals("Trip", album.albumName);
		assertEquals(3, album.media.size());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(
				"http://127.0.0.1:18765/jsshare/share/" + album.albumId + "?albumToken=" + album.linkToken));
	}

	private static Callable<Boolean> startedActivity(final Activity activity) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		};
	}

	/** Checks the row of the sharer list that shows this name. */
	private static void check(Activity activity, String name) {
		ListView list = (ListView) activity.findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.txtName)).getText().toString())) {
				((CheckBox) row.findViewById(R.id.chkSelect)).setChecked(true);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}
}
