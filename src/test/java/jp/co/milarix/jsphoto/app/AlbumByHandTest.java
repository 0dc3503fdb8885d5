/*
 * Drives the hand-made album screens under Robolectric: each test builds a screen from an intent,
 * taps views and options-menu items as a user would, and reads the outcome straight from the app
 * database. setUp gives each test the same five synced photos and keeps their ids in mPhotos.
 * start builds and settles a screen, menu taps an enabled options item, and views and checkbox
 * find views in a tree. query flattens rows into one string, so photosOf compares an album's photo
 * ids as text; settle runs after most taps so loaders, tasks and dialogs finish before the next
 * check.
 */
package jp.co.milarix.jsphoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Albums made, edited, deleted and filled by hand, through their screens. */
@RunWith(RobolectricTestRunner.class)
public class AlbumByHandTest {

	private Application mApp;
	/**
	 * Ids of the five photos as addPhotos returned them; tests pick single photos by index.
	 */
	private List<Long> mPhotos;

	@Before
	public void setUp() {
		AppTestSupport.resetSingletons();
		AppTestSupport.installMediaStore();
		AppTestSupport.mountStorage();
		mPhotos = AppTestSupport.addPhotos("trip", System.currentTimeMillis() - 30L * 86400000L, 60000L, 5);
		AppTestSupport.synchronize(SynchronizeType.LOCAL);
		mApp = RuntimeEnvironment.getApplication();
	}

	@Test
	public void createsAnAlbumFromPickedPhotosWithTitleCategoryAndCover() throws Exception {
		Intent intent = new Intent(mApp, AlbumCreateActivity.class).putExtra("categroy", -90000).putExtra("album_id", 0L);
		FragmentActivity create = start(AlbumCreateActivity.class, intent);
		// All views with the id checked in the grid, in tree order; clicking the first two picks
		// two photos.
		List<View> checks = views(create.getWindow().getDecorView(), R.id.checked, null, new ArrayList<View>());
		checks.get(0).performClick();
		checks.get(1).performClick();
		menu(create, R.id.next);
		settle();
		((EditText) create.findViewById(R.id.merge_title)).setText("Beach day");
		create.findViewById(R.id.merge_category).performClick();
		settle();
		DialogFragment dialog = (DialogFragment) create.getSupportFragmentManager().findFragmentByTag("select_category_dialog");
		AbsListView categories = (AbsListView) dialog.getView().findViewById(R.id.list);
		// The id is read before the click, so the stored category can be compared with the row
		// that was picked.
		long category = categories.getItemIdAtPosition(2);
		shadowOf(categories).performItemClick(2);
		settle();
		menu(create, R.id.execute);
		settle();

		Intent opened = shadowOf(create).getNextStartedActivity();
		assertEquals(PhotoGridActivity.class.getName(), opened.getComponent().getClassName());
		long album = opened.getLongExtra("album_id", -1);
		// query gives "name,priority,category;" for one row, so the expected text is "Beach
		// day,1,<id>;": the new album has priority 1 and the picked category.
		assertEquals("Beach day,1," + category + ";", query("SELECT name, priority, category FROM tags WHERE _id = ?", album));
		// split drops trailing empty strings, so a result such as "3;4;" gives 2 parts, one per
		// picked photo.
		assertEquals(2, photosOf(album).split(";").length);
		// the cover is the newest of the picked photos
		assertEquals(query("SELECT p.data FROM photos p JOIN photo_tags pt ON pt.photo_id = p._id WHERE pt.tag_id = ?"
				+ " ORDER BY p.date_added DESC LIMIT 1", album), query("SELECT data FROM tags WHERE _id = ?", album));
	}

	@Test
	public void editsADatedAlbumWithASuggestedTitleAndACategory() throws Exception {
		// query returns "<id>;", so the ";" is removed before parsing; a second album with
		// priority -1 would leave two ids run together and parseLong would throw.
		long dated = Long.parseLong(query("SELECT _id FROM tags WHERE priority = -1").replace(";", ""));
		// the recognition results of the album's photos, as the morning batch stores them
		for (long photo : mPhotos) {
			ContentValues row = new ContentValues();
			row.put("cloud_id", photo);
			row.put("tag_id", dated);
			row.put("photo_id", photo);
			row.put("tag", "flower");
			row.put("score", 0.95);
			row.put("in_process", 0);
			mApp.getContentResolver().insert(JsPhotoProvider.ImageRecognition.CONTENT_URI_TABLE, row);
		}
		Intent intent = new Intent(mApp, PhotoGridActivity.class).putExtra("album_id", dated).putExtra("name", "dated")
				.putExtra("priority", -1);
		FragmentActivity grid = start(PhotoGridActivity.class, intent);
		// The album's photos are read before the edit, to compare with the album the edit returns.
		String photos = photosOf(dated);
		menu(grid, R.id.edit_album);
		Intent editIntent = shadowOf(grid).getNextStartedActivity();
		FragmentActivity edit = start(AlbumEditActivity.class, editIntent);

		EditText title = (EditText) edit.findViewById(R.id.merge_title);
		title.performClick();
		settle();
		ListView suggestions = (ListView) shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.list);
		String flowers = mApp.getString(R.string.imagerecognition_key_flower);
		assertEquals(flowers, suggestions.getItemAtPosition(1));
		View item = suggestions.getChildAt(1);
		// The row is tapped by a real down and up 50 ms apart at x 10 and its vertical centre, so
		// the list's own touch handling picks it: a row with top 48 and height 48 is tapped at y
		// 72.
		float y = item.getTop() + item.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		suggestions.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		suggestions.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
		settle();
		assertEquals(flowers, title.getText().toString());
		edit.findViewById(R.id.merge_category).performClick();
		settle();
		DialogFragment dialog = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("select_category_dialog");
		AbsListView categories = (AbsListView) dialog.getView().findViewById(R.id.list);
		long category = categories.getItemIdAtPosition(1);
		shadowOf(categories).performItemClick(1);
		settle();
		menu(edit, R.id.execute);
		settle();

		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// The returned album_id names another album than the one opened: the photos are found
		// there and the opened album ends empty.
		long album = shadowOf(edit).getResultIntent().getLongExtra("album_id", -1);
		assertEquals(flowers + "," + category + ";", query("SELECT name, category FROM tags WHERE _id = ?", album));
		// the photos move into the edited album, now one made by hand
		assertEquals(photos, photosOf(album));
		assertEquals("", photosOf(dated));
	}

	@Test
	public void addsPhotosOfAllPhotosToAnAlbumPickedInTheSelectScreen() throws Exception {
		// the newest photo, listed first in the grid, so not among the two picked below
		long album = AlbumLogic.copy(mApp, "Hand", 3, new long[] { mPhotos.get(4) });
		// the all-photos grid's add menu
		Intent intent = new Intent(mApp, PhotoAddActivity.class).putExtra("album_id", 0L).putExtra("priority", -90000)
				.putExtra("name", (String) null).putExtra("categroy", -90000);
		FragmentActivity add = start(PhotoAddActivity.class, intent);
		List<View> checks = views(add.getWindow().getDecorView(), R.id.checked, null, new ArrayList<View>());
		checks.get(3).performClick();
		checks.get(4).performClick();
		menu(add, R.id.add);
		settle();
		// From all photos the add menu does not add by itself: it starts the select screen with
		// the picked ids in photo_id, and that screen is built here from the recorded intent.
		Intent selectIntent = shadowOf(add).getNextStartedActivity();
		long[] picked = selectIntent.getLongArrayExtra("photo_id");
		assertEquals(2, picked.length);

		FragmentActivity select = start(AlbumSelectActivity.class, selectIntent);
		checkbox(select, album).performClick();
		menu(select, R.id.action_select);
		settle();
		assertTrue(select.isFinishing());
		String photos = photosOf(album);
		// 3 is the one photo copied into the album plus the two picked, and both picked ids must
		// be among them.
		assertEquals(3, photos.split(";").length);
		assertTrue(photos.contains(picked[0] + ";") && photos.contains(picked[1] + ";"));
	}

	@Test
	public void addsAndRemovesPhotosOfAnAlbumFromItsGrid() throws Exception {
		// AlbumLogic.copy returns the id of a new album holding only mPhotos.get(0).
		long album = AlbumLogic.copy(mApp, "Hand", 3, new long[] { mPhotos.get(0) });
		Intent intent = new Intent(mApp, PhotoGridActivity.class).putExtra("album_id", album).putExtra("name", "Hand")
				.putExtra("priority", 1).putExtra("categroy", 3);
		FragmentActivity grid = start(PhotoGridActivity.class, intent);

		menu(grid, R.id.photo_add);
		FragmentActivity add = start(PhotoAddActivity.class, shadowOf(grid).getNextStartedActivity());
		List<View> checks = views(add.getWindow().getDecorView(), R.id.checked, null, new ArrayList<View>());
		checks.get(1).performClick();
		checks.get(2).performClick();
		menu(add, R.id.add);
		settle();
		// The add screen returns RESULT_OK to the grid, and the album goes from one photo to
		// three, so rows 1 and 2 were not already in it.
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertEquals(3, photosOf(album).split(";").length);

		menu(grid, R.id.photo_delete);
		FragmentActivity delete = start(PhotoDeleteActivity.class, shadowOf(grid).getNextStartedActivity());
		checks = views(delete.getWindow().getDecorView(), R.id.checked, null, new ArrayList<View>());
		// The delete screen lists only the album's photos, three of them.
		assertEquals(3, checks.size());
		checks.get(0).performClick();
		menu(delete, R.id.delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
		settle();
		assertTrue(delete.isFinishing());
		assertEquals(2, photosOf(album).split(";").length);
		// only taken out of the album: the photo stays on the device and in all photos
		assertEquals(5, photosOf(0).split(";").length);
	}

	@Test
	public void deletesAnAlbumPickedInTheDeleteScreen() throws Exception {
		long album = AlbumLogic.copy(mApp, "Hand", 3, new long[] { mPhotos.get(0) });
		Intent intent = new Intent(mApp, AlbumDeleteActivity.class).putExtra("categroy", -90000).putExtra("kind", 0);
		FragmentActivity delete = start(AlbumDeleteActivity.class, intent);
		checkbox(delete, album).performClick();
		menu(delete, R.id.action_delete);
		settle();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
		settle();
		assertTrue(delete.isFinishing());
		// No row for the album is left in tags, while all five photos stay under tag 0.
		assertEquals("", query("SELECT _id FROM tags WHERE _id = ?", album));
		assertEquals(5, photosOf(0).split(";").length);
	}

	private static <T extends FragmentActivity> T start(Class<T> type, Intent intent) throws InterruptedException {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** Lets the loaders and tasks of the screens finish. */
	private static void settle() throws InterruptedException {
		// Ten rounds of running the main-looper tasks due within 100 ms, then 30 ms of real sleep
		// for other threads: 1,000 ms of looper clock in all.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(30);
		}
	}

	/** The views with an id (or, with a tag, those tagged so) in a view tree. */
	private static List<View> views(View root, int id, Object tag, List<View> found) {
		// With no tag the id is matched; with a tag only the tag counts. One found list gathers
		// matches depth-first, parents before children.
		if (tag == null ? root.getId() == id : tag.equals(root.getTag())) {
			found.add(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				views(((ViewGroup) root).getChildAt(i), id, tag, found);
			}
		}
		return found;
	}

	/** The check box of an album in an album picking grid. */
	private static View checkbox(Activity activity, long album) {
		for (View box : views(activity.getWindow().getDecorView(), 0, "checkbox", new ArrayList<View>())) {
			// Boxes tagged "checkbox" are compared by the album id kept under the key
			// R.string.viewid_id, as strings, so a Long or String tag of 7 both match "7"; the
			// first match wins.
			if (String.valueOf(album).equals(String.valueOf(box.getTag(R.string.viewid_id)))) {
				return box;
			}
		}
		throw new AssertionError("album " + album + " is not shown");
	}

	/** Taps an item of the screen's options menu (its action bar) as the user does. */
	private static void menu(Activity activity, int id) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertNotNull("the screen has an options menu", menu);
		// A disabled item fails the test here instead of being tapped to no effect;
		// onMenuItemSelected with FEATURE_OPTIONS_PANEL takes the path an action-bar tap takes.
		assertTrue(menu.findItem(id).isEnabled());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	private String photosOf(long album) {
		// Ordered by photo_id, so two reads compare equal whatever the insert order; the tests
		// read tag 0 as all photos and expect all five there.
		return query("SELECT photo_id FROM photo_tags WHERE tag_id = ? ORDER BY photo_id", album);
	}

	/** The rows of a query, columns joined by ",", each row ended by ";". */
	private String query(String sql, Object... args) {
		String[] values = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			values[i] = String.valueOf(args[i]);
		}
		Cursor c = DBConnection.getInstance(mApp).getReadableDatabase().rawQuery(sql, values);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++) {
				// Columns are joined by "," and rows ended by ";": rows (3) and (5) give "3;5;",
				// no rows give "", and a null column is appended as "null".
				rows.append(i == 0 ? "" : ",").append(c.getString(i));
			}
			rows.append(";");
		}
		c.close();
		return rows.toString();
	}
}
