/*
 * Builds two albums on the same calendar day one year apart and opens the slideshow list. The 2014
 * row shows the 2013 album in its related strip, and tapping that entry scrolls the list to the
 * 2013 album. Storage and permission are set up first so the image loader, rebuilt afterwards, can
 * cache on external storage. The test waits for the sync and for the related row, which loads on
 * its own thread, before asserting.
 */
package jp.co.milarix.jsphoto.widget;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meetme.android.horizontallistview.HorizontalListView;

import java.util.concurrent.Callable;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.AlbumListActivity;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.co.milarix.jsphoto.view.SlideshowListFragment;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.ISynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SlideshowListItemLayoutTest {

	@Test
	public void theRelatedRowShowsTheSameDayOfAnEarlierYearAndATapOnItSelectsThatAlbum() throws Exception {
		AppTestSupport.resetSingletons();
		// A device with its SD card: the image loader caches there, as the slideshow maker needs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		((JsPhotoApplication) RuntimeEnvironment.getApplication()).resetImageLoader(240, 400, 100, 3);
		AppTestSupport.installMediaStore();
		// Five photos 600000 ms (ten minutes) apart, each batch giving one album for its day.
		AppTestSupport.addPhotos("y2013-", 1368439200000L, 600000L, 5); // 2013-05-13 10:00 UTC
		AppTestSupport.addPhotos("y2014-", 1399975200000L, 600000L, 5); // 2014-05-13
		JsPhotoLib.saveAllPhotoListTutorial(RuntimeEnvironment.getApplication());
		// The manager is bound before the activity starts, so the test can wait for the sync the
		// activity triggers.
		ISynchronizeManager sync = AppTestSupport.bindSynchronizeManager();
		AlbumListActivity activity = Robolectric.buildActivity(AlbumListActivity.class).setup().get();
		AppTestSupport.awaitSync(sync);
		((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(0, false);
		final ListView list = slideshowList(activity).getListView();
		// Row 1 is the 2014 album; its related albums come in on a thread of their own.
		AppTestSupport.idleUntil(20000, new Callable<Boolean>() {
			public Boolean call() {
				// Ready once both album rows are laid out and row 1's related strip has at least
				// one child view.
				return list.getChildCount() == 2
						&& ((HorizontalListView) list.getChildAt(1).findViewById(R.id.relatedlist)).getChildCount() > 0;
			}
		});
		View row = list.getChildAt(1);
		assertEquals("2014.5.13", ((TextView) row.findViewById(R.id.date)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.relatedalbum).getVisibility());
		HorizontalListView related = (HorizontalListView) row.findViewById(R.id.relatedlist);
		// Only the 2013 album is related to the 2014 row.
		assertEquals(1, related.getAdapter().getCount());
		assertEquals("2013.5.13", ((TextView) related.getChildAt(0).findViewById(R.id.name)).getText().toString());

		// Scrolls row 1 to the top, so that after the layout pass its related strip is on screen
		// to be tapped.
		list.setSelection(1);
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getFirstVisiblePosition());
		View item = related.getChildAt(0);
		// A DOWN and an UP 50 ms apart at the same point form a tap, aimed at the horizontal
		// middle of the item and 10 px below its top.
		long t = SystemClock.uptimeMillis();
		float x = item.getLeft() + item.getWidth() / 2f;
		float y = item.getTop() + 10;
		related.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		related.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
		// The tap selected the 2013 album, so the list scrolled back to position 0.
		assertEquals("the list moved to the 2013 album", 0, list.getFirstVisiblePosition());
	}

	/**
	 * Returns the first SlideshowListFragment the activity's fragment manager holds, and throws
	 * AssertionError if there is none.
	 */
	private static SlideshowListFragment slideshowList(AlbumListActivity activity) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof SlideshowListFragment) {
				return (SlideshowListFragment) fragment;
			}
		}
		throw new AssertionError("no slideshow list");
	}
}
