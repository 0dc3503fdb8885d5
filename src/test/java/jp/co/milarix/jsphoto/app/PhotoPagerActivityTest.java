/*
 * Walks a photo from the album list into the pager and through favoriting, memo, unfavoriting and
 * deletion. openGrid taps the first album row and builds the grid from the intent the tap started;
 * openPhoto clicks a grid position and builds the pager the same way. awaitPhotos polls until the
 * pager adapter holds a given count, and swipe drags the pager with touch events. Each activity is
 * built by hand from the intent the previous screen started, so the helpers must run in that
 * order.
 */
package jp.co.milarix.jsphoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.co.milarix.jsphoto.testing.FakeMediaStore;
import jp.co.milarix.jsphoto.view.AlbumListFragment;
import jp.co.milarix.jsphoto.view.AlbumListFragmentTest;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.ISynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhotoPagerActivityTest {

	/** Opens the album's grid from the album list: a divider and the album's five photos. */
	public static PhotoGridActivity openGrid(AlbumListActivity albums) {
		JsPhotoLib.savePhotoListTutorial(RuntimeEnvironment.getApplication());
		ListView list = (ListView) AlbumListFragmentTest.albumList(albums).getListView();
		((ViewGroup) list.getChildAt(1)).getChildAt(0).performClick(); // row 0 follows the header
		// Pops the intent the row click started; if the click started no activity it is null and
		// building the grid fails.
		Intent gridIntent = shadowOf(albums).getNextStartedActivity();
		PhotoGridActivity grid = Robolectric.buildActivity(PhotoGridActivity.class, gridIntent).setup().get();
		final AdapterView<?> photos = (AdapterView<?>) grid.findViewById(android.R.id.list);
		// Waits up to 10 s for exactly six items; any other count keeps polling until the timeout.
		AppTestSupport.idleUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return photos.getAdapter() != null && photos.getAdapter().getCount() == 6;
			}
		});
		return grid;
	}

	/** Opens the grid's item (the divider is at 0) in the pager. */
	static PhotoPagerActivity openPhoto(AlbumListActivity albums, int gridPosition) {
		PhotoGridActivity grid = openGrid(albums);
		AdapterView<?> photos = (AdapterView<?>) grid.findViewById(android.R.id.list);
		// With the divider at 0, grid position 2 is the second photo, which the test later sees as
		// pager item 1.
		photos.performItemClick(photos.getChildAt(gridPosition), gridPosition, photos.getItemIdAtPosition(gridPosition));
		Intent pagerIntent = shadowOf(grid).getNextStartedActivity();
		return Robolectric.buildActivity(PhotoPagerActivity.class, pagerIntent).setup().get();
	}

	/**
	 * Polls up to 10 s until the pager's adapter exists and reports exactly count pages.
	 */
	static ViewPager awaitPhotos(PhotoPagerActivity pager, final int count) {
		final ViewPager photos = (ViewPager) pager.findViewById(R.id.viewpager);
		AppTestSupport.idleUntil(10000, new Callable<Boolean>() {
			public Boolean call() {
				return photos.getAdapter() != null && photos.getAdapter().getCount() == count;
			}
		});
		return photos;
	}

	/** A finger swipes the pager to the next (or the previous) photo. */
	static void swipe(ViewPager photos, boolean next) {
		// All events share the down time t. For example, a next swipe on a 1000 px pager runs 900,
		// 740, 580, 420, 260, 100 at 10 ms steps and lifts at t + 60; previous runs the other way.
		// The final one-second idle lets the page scroll settle.
		long t = SystemClock.uptimeMillis();
		float y = photos.getHeight() / 2f;
		float from = photos.getWidth() * (next ? 0.9f : 0.1f);
		float to = photos.getWidth() * (next ? 0.1f : 0.9f);
		photos.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 5; i++) {
			photos.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
		}
		photos.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void aPhotoOpenedFromTheAlbumGridPagesOnAndIsFavoredUnfavoredMemoedAndRemoved() throws Exception {
		AlbumListActivity albums = AlbumListFragmentTest.startSynced(new ISynchronizeManager[1]);
		AlbumListFragment albumList = AlbumListFragmentTest.albumList(albums);
		// Grid position 2, the second photo.
		PhotoPagerActivity pager = openPhoto(albums, 2);
		ViewPager photos = awaitPhotos(pager, 5);
		// Pager pages exclude the grid's divider, so the second photo is index 1.
		assertEquals("the second photo", 1, photos.getCurrentItem());
		assertEquals("2014/05/13", ((TextView) pager.findViewById(R.id.txtPhotoDate)).getText().toString());

		// Favorite: the favorites album shows up in the album list.
		CompoundButton favorite = (CompoundButton) pager.findViewById(R.id.favorite);
		favorite.performClick();
		// Waits for a second album row, the favorites album, to appear in the already open album
		// list.
		AlbumListFragmentTest.awaitAlbums(albumList, 2);
		swipe(photos, true);
		// After the swipe the shared favorite button shows the third photo's state.
		assertFalse("the next photo is no favorite", favorite.isChecked());

		// Memo of the third photo, kept when paging away and back.
		pager.findViewById(R.id.txtPhotoMemo).performClick();
		// The memo screen is started for a result; this pops that request.
		ShadowActivity.IntentForResult request = shadowOf(pager).getNextStartedActivityForResult();
		PhotoMemoActivity memo = Robolectric.buildActivity(PhotoMemoActivity.class, request.intent).setup().get();
		((EditText) memo.findViewById(R.id.edtMemo)).setText("by the lake");
		shadowOf(memo).clickMenuItem(R.id.memoSubmit);
		// The memo's result is handed to the pager by hand because the two activities were built
		// separately.
		shadowOf(pager).receiveResult(request.intent, shadowOf(memo).getResultCode(), shadowOf(memo).getResultIntent());
		// Swiping back shows the second photo, which is still a favorite.
		swipe(photos, false);
		assertTrue(favorite.isChecked());
		// Released after a confirmation: the favorites album goes again.
		favorite.performClick();
		ShadowLooper.idleMainLooper();
		// Unfavoriting asks for a confirmation, and its positive button carries out the release.
		ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
		AlbumListFragmentTest.awaitAlbums(albumList, 1);
		// The memo is read back on the third photo, waiting up to 5 s for it to load.
		swipe(photos, true);
		final TextView memoView = (TextView) pager.findViewById(R.id.txtPhotoMemo);
		AppTestSupport.idleUntil(5000, new Callable<Boolean>() {
			public Boolean call() {
				return "by the lake".equals(memoView.getText().toString());
			}
		});

		// Remove, as the confirmation says: deleted from the device; the pager reloads with the photos left.
		pager.findViewById(R.id.trash).performClick();
		ShadowLooper.idleMainLooper();
		// The dialog's whole view tree is searched for the warning text.
		View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(shownText(confirm).contains("deleted from this device"));
		confirm.findViewById(R.id.positive).performClick();
		// The pager reloads with four pages once the photo is gone.
		awaitPhotos(pager, 4);
		// The media store query confirms that the photo was removed from the device, not just from
		// the album.
		Cursor left = pager.getContentResolver().query(FakeMediaStore.images(), null, null, null, null);
		assertEquals(4, left.getCount());
		left.close();
	}

	private static String shownText(View view) {
		// Depth-first: each TextView adds its text and a newline, then a ViewGroup recurses into
		// its children in order; the instanceof check in the loop condition skips leaves.
		StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text.append(shownText(((ViewGroup) view).getChildAt(i)));
		}
		return text.toString();
	}
}
