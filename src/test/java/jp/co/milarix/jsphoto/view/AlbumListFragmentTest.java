/*
 * Drives the album list screen under Robolectric. startSynced clears the app singletons, fills the
 * fake MediaStore, binds the sync manager and launches AlbumListActivity, then waits for the sync
 * to end and for the adapter to show one album. The test adds photos of another day, marks them as
 * just added and drags a finger down the pull-to-refresh layout. It checks that the drag alone
 * started the sync and showed the header, and that the list then reaches two albums and the header
 * is hidden. The static helpers are public so other screen tests can start from the same synced
 * list.
 */
package jp.co.milarix.jsphoto.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.Callable;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.AlbumListActivity;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.co.milarix.jsphoto.testing.FakeMediaStore;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.ISynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

@RunWith(RobolectricTestRunner.class)
public class AlbumListFragmentTest {

	/** The albums the album list's adapter shows. */
	public static int albumCount(AlbumListFragment fragment) {
		// Each adapter item is an array of albums, so the total sums their lengths: items holding
		// 2, 2 and 1 albums give 5, where getCount would give 3.
		BaseAlbumGridAdapter adapter = (BaseAlbumGridAdapter) fragment.getAdapter();
		int count = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			count += adapter.getItem(i).length;
		}
		return count;
	}

	public static AlbumListFragment albumList(AlbumListActivity activity) {
		// Returns the first AlbumListFragment among the activity's support fragments and fails the
		// test if none is attached.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof AlbumListFragment) {
				return (AlbumListFragment) fragment;
			}
		}
		throw new AssertionError("no album list");
	}

	/**
	 * The album list after the app's first sync of photos taken on 2014-05-13 (one album), with
	 * the sync service bound as the system would.
	 */
	public static AlbumListActivity startSynced(ISynchronizeManager[] sync) {
		AppTestSupport.resetSingletons();
		AppTestSupport.installMediaStore();
		AppTestSupport.addPhotos("may", 1400000000000L, 3600000L, 5);
		JsPhotoLib.saveAllPhotoListTutorial(RuntimeEnvironment.getApplication());
		// The manager is bound before the activity is built and goes into the caller's one-slot
		// array, so the caller gets it as well as the returned activity.
		sync[0] = AppTestSupport.bindSynchronizeManager();
		AlbumListActivity activity = Robolectric.buildActivity(AlbumListActivity.class).setup().get();
		// The sync reporting idle does not mean the adapter has been refilled, so the helper also
		// waits until the list shows exactly one album.
		AppTestSupport.awaitSync(sync[0]);
		awaitAlbums(albumList(activity), 1);
		return activity;
	}

	public static void awaitAlbums(final AlbumListFragment fragment, final int count) {
		// Polls with a 10000 limit until the count equals the expected number exactly; a list that
		// overshoots never matches and the wait fails.
		AppTestSupport.idleUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return albumCount(fragment) == count;
			}
		});
	}

	@Test
	public void aPullOnTheListRunsTheSyncAndTheRefreshEndsWithTheNewAlbum() throws Exception {
		ISynchronizeManager[] bound = new ISynchronizeManager[1];
		AlbumListFragment fragment = albumList(startSynced(bound));
		ISynchronizeManager sync = bound[0];

		// Photos of another day come in after the sync, as the camera adds them.
		AppTestSupport.addPhotos("march", 1300000000000L, 3600000L, 5);
		// DATE_ADDED is in seconds, hence the division by 1000; the selection touches only rows
		// whose display name starts with march.
		ContentValues added = new ContentValues();
		added.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);
		RuntimeEnvironment.getApplication().getContentResolver().update(FakeMediaStore.images(), added,
				"_display_name LIKE 'march%'", null);
		PullToRefreshLayout ptr = (PullToRefreshLayout) fragment.getView().findViewById(R.id.ptr_layout);
		// Starts 20 pixels from the top and drags two thirds of the layout's height: a height of
		// 600 gives dy 400, ending at y 420.
		pull(ptr, 20, ptr.getHeight() * 2 / 3);
		// Checked straight after the gesture, with no waiting, so a busy manager here can only
		// come from the pull.
		assertFalse("the pull started the sync", sync.isIdle());
		assertEquals(View.VISIBLE, ptr.getHeaderView().getVisibility());

		AppTestSupport.awaitSync(sync);
		awaitAlbums(fragment, 2);
		assertEquals("setRefreshComplete hid the header", View.GONE, ptr.getHeaderView().getVisibility());
	}

	/** A finger drags down over the view from y0 by dy, in steps. */
	static void pull(View view, float y0, float dy) {
		// All events share down time t: ten moves at t+10 to t+100, each a tenth of dy further (y0
		// 20, dy 400 gives 60, 100, up to 420), then the up at t+120, all at the view's horizontal
		// centre.
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y0 + dy * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y0 + dy, 0));
	}
}
