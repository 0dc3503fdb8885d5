/*
 * Picks entries in the side menu and checks that the album list applies them. `choose` plays the
 * full round trip: the home button starts SidemenuActivity for a result, an item is tapped, and
 * the result is handed back. One choice switches the pager page and another filters the list by
 * kind, which back clears again.
 */
package jp.co.milarix.jsphoto.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.AlbumListActivity;
import jp.co.milarix.jsphoto.app.SidemenuActivity;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.ISynchronizeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SideMenuFragmentTest {

	/** Opens the side menu from the album list's home button, taps the item and hands the result back. */
	private static void choose(AlbumListActivity albums, int itemId) {
		// The home button opens the side menu as an activity started for a result.
		shadowOf(albums).clickMenuItem(android.R.id.home);
		ShadowActivity.IntentForResult request = shadowOf(albums).getNextStartedActivityForResult();
		assertEquals(SidemenuActivity.class.getName(), request.intent.getComponent().getClassName());
		SidemenuActivity menu = Robolectric.buildActivity(SidemenuActivity.class, request.intent).setup().get();
		ShadowLooper.idleMainLooper();
		menu.findViewById(itemId).performClick();
		// Tapping an item ends the menu screen at once.
		assertEquals(true, menu.isFinishing());
		// Delivers the menu's result code and intent back to the album list, standing in for the
		// system.
		shadowOf(albums).receiveResult(request.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
	}

	@Test
	public void aPageAndAKindPickedInTheSideMenuReachTheAlbumList() throws Exception {
		AlbumListActivity albums = AlbumListFragmentTest.startSynced(new ISynchronizeManager[1]);
		AlbumListFragment list = AlbumListFragmentTest.albumList(albums);

		choose(albums, R.id.display_album);
		// The display_album item moves the pager to page 1.
		assertEquals(1, ((ViewPager) albums.findViewById(R.id.viewpager)).getCurrentItem());

		// Shared albums only: the device's album goes.
		choose(albums, R.id.kind_recolle);
		// With the kind filter on, the single device album leaves the list, so the test waits for
		// zero albums.
		AlbumListFragmentTest.awaitAlbums(list, 0);
		// The kind_recolle item sets the list's kind to 3.
		assertEquals(3, albums.getKind());
		TextView empty = (TextView) list.getView().findViewById(android.R.id.empty);
		assertEquals(albums.getString(R.string.album_empty), empty.getText().toString());

		// Back clears the filter first and the album comes back.
		albums.onBackPressed();
		AlbumListFragmentTest.awaitAlbums(list, 1);
		// The first back press only removes the filter and leaves the activity open.
		assertEquals(false, albums.isFinishing());
	}
}
