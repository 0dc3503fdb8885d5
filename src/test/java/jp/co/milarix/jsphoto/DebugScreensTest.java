/*
 * Opens the debug screens through DebugManager's menu in one Robolectric test and checks what each
 * one shows or starts. The test first seeds five synced photos and a calendar with one event, then
 * hangs the menu on a bare host activity. select hands an entry, found by its title, to
 * handleItemSelected; open also checks the intent the host recorded and builds that screen from
 * it. settle lets posted work run between steps, and texts and views read a screen's view tree.
 */
package jp.co.milarix.jsphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.milarix.jsphoto.batch.DebugBatch;
import jp.co.milarix.jsphoto.debug.app.DebugGoogleCalendarTableActivity;
import jp.co.milarix.jsphoto.debug.app.DebugMoveSharedAlbumActivity;
import jp.co.milarix.jsphoto.debug.app.DebugTableActivity;
import jp.co.milarix.jsphoto.imagerecognition.DebugImageRecognizer;
import jp.co.milarix.jsphoto.imagerecognition.service.ImageRecognitionRequestService;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.quaretix.android.milarix.jsphoto.batch.EarlyBatch;
import jp.quaretix.android.milarix.jsphoto.batch.NightlyBatch;
import jp.quaretix.android.milarix.jsphoto.v6.provider.GoogleCalendarProvider;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

/**
 * The debug screens of DebugManager's menu open and show their data. Nothing in the app
 * creates a DebugManager (a developer's menu, off in this build), so the test adds its menu to a
 * screen and picks its entries as the developer would.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

	@Test
	public void debugMenuOpensTheScreensAndTheyShowTheirData() throws Exception {
		AppTestSupport.resetSingletons();
		AppTestSupport.installMediaStore();
		AppTestSupport.mountStorage();
		// Five photos named from the prefix "trip", starting 30 days before now (30 × 86,400,000
		// ms) with a 60,000 ms step; the photos page is later checked for trip4.jpg.
		AppTestSupport.addPhotos("trip", System.currentTimeMillis() - 30L * 86400000L, 60000L, 5);
		AppTestSupport.synchronize(SynchronizeType.LOCAL);
		Application app = RuntimeEnvironment.getApplication();
		ContentValues calendar = new ContentValues();
		calendar.put("calendar_id", "family@example.com");
		calendar.put("visibility", 1);
		// The calendar's id is appended to the event URI on the next insert, which puts the event
		// under that path; the calendar tables screen must then show the event's title.
		app.getContentResolver().insert(GoogleCalendarProvider.Calendar.CONTENT_URI, calendar);
		ContentValues event = new ContentValues();
		event.put("event_id", "e1");
		event.put("title", "Sports day");
		app.getContentResolver().insert(Uri.withAppendedPath(GoogleCalendarProvider.Event.CONTENT_URI, "family@example.com"), event);

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		DebugManager debug = new DebugManager(host);
		RoboMenu menu = new RoboMenu(host);
		debug.appendMenu(menu);
		// appendMenu puts the debug entries under the menu's first item, as a submenu, and all
		// picks below search that submenu.
		Menu entries = menu.getItem(0).getSubMenu();

		FragmentActivity tables = (FragmentActivity) open(host, debug, entries, "Show database", DebugTableActivity.class);
		ViewPager pages = (ViewPager) tables.findViewById(R.id.viewpager);
		pages.setCurrentItem(11, false); // "photos"
		settle();
		String shown = texts(tables.getWindow().getDecorView());
		// trip4.jpg shows that synced rows were loaded, not only the page's title; the whole text
		// is the failure message, so a failure prints what the screen showed.
		assertTrue(shown, shown.contains("photos") && shown.contains("trip4.jpg"));

		select(debug, entries, "Export database");
		// Export writes a copy into bkdb under the external cache directory, named like the file
		// DBConnection opens; a length above 0 means bytes were written.
		assertTrue(new File(app.getExternalCacheDir() + "/bkdb", new File(DBConnection.getInstance(app)
				.getReadableDatabase().getPath()).getName()).length() > 0);

		Activity calendars = open(host, debug, entries, "Show googlecalrndar tables", DebugGoogleCalendarTableActivity.class);
		assertTrue(texts(calendars.getWindow().getDecorView()).contains("Sports day"));

		SQLiteDatabase db = DBConnection.getInstance(app).getWritableDatabase();
		// The album with priority -1 is filed under parent 0, which gives the move screen a row to
		// move; simpleQueryForLong returns the first row's value and throws if there is none.
		long album = db.compileStatement("SELECT _id FROM tags WHERE priority = -1").simpleQueryForLong();
		db.execSQL("INSERT INTO tag_directories (tag_id, parent_id) VALUES (?, 0)", new Object[] { album });
		Activity move = open(host, debug, entries, "Move shared album", DebugMoveSharedAlbumActivity.class);
		((EditText) move.findViewById(R.id.editText1)).setText(String.valueOf(album));
		((EditText) move.findViewById(R.id.editText2)).setText("1");
		views(move.getWindow().getDecorView(), "android.widget.Button").get(0).performClick();
		settle();
		// The parent is now 1, the value typed into the second field.
		assertEquals(1L, db.compileStatement("SELECT parent_id FROM tag_directories WHERE tag_id = " + album).simpleQueryForLong());

		select(debug, entries, "Reminder");
		ListActivity recognizer = (ListActivity) open(host, debug, entries, "Image recognition", DebugImageRecognizer.class);
		// Started services recorded so far are cleared, so the one read after the click is the one
		// the click started.
		shadowOf(app).clearStartedServices();
		shadowOf(recognizer.getListView()).performItemClick(0);
		assertEquals(ImageRecognitionRequestService.class.getName(), shadowOf(recognizer).getNextStartedService().getComponent().getClassName());

		ListActivity batch = (ListActivity) open(host, debug, entries, "Batch", DebugBatch.class);
		shadowOf(app).clearStartedServices();
		shadowOf(batch.getListView()).performItemClick(0);
		shadowOf(batch.getListView()).performItemClick(1);
		// Services come back in start order: row 0 must start EarlyBatch and row 1 NightlyBatch.
		assertEquals(EarlyBatch.class.getName(), shadowOf(batch).getNextStartedService().getComponent().getClassName());
		assertEquals(NightlyBatch.class.getName(), shadowOf(batch).getNextStartedService().getComponent().getClassName());
	}

	private static MenuItem select(DebugManager debug, Menu entries, String title) {
		for (int i = 0; i < entries.size(); i++) {
			// contentEquals compares the whole title with the CharSequence getTitle returns; the
			// first match wins, and no match fails with the title in the message.
			if (title.contentEquals(entries.getItem(i).getTitle())) {
				debug.handleItemSelected(entries.getItem(i));
				return entries.getItem(i);
			}
		}
		throw new AssertionError(title + " is not in the debug menu");
	}

	/** Picks a menu entry and opens the screen it starts. */
	private static Activity open(Activity host, DebugManager debug, Menu entries, String title, Class<? extends Activity> type)
			throws InterruptedException {
		select(debug, entries, title);
		// getNextStartedActivity takes the oldest started intent not yet read, so this check holds
		// only if earlier picks left no started intent unread.
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(type.getName(), started.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(type, started).setup().get();
		settle();
		return screen;
	}

	private static void settle() throws InterruptedException {
		// Ten rounds of running the main-looper tasks due in the next 100 ms, then sleeping 20 ms
		// so other threads can post: 1,000 ms of looper clock and about 200 ms of real time.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	private static String texts(View view) {
		// The root's own text comes first and the loop skips the root, which views(view, null)
		// also returns. Each text ends in "|": a tree holding "photos" and "trip4.jpg" gives
		// "photos|trip4.jpg|".
		StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
		for (View child : views(view, null)) {
			if (child != view && child instanceof TextView) {
				all.append(((TextView) child).getText()).append('|');
			}
		}
		return all.toString();
	}

	/** The views of a tree, or only those of one class. */
	private static List<View> views(View root, String className) {
		List<View> found = new ArrayList<View>();
		// A null class name matches any view; otherwise the class must be exactly that one, not a
		// subclass. Parents come before their children.
		if (className == null || root.getClass().getName().equals(className)) {
			found.add(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), className));
			}
		}
		return found;
	}
}
