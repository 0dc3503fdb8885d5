package jp.co.milarix.jsphoto.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.AlbumListActivity;
import jp.co.milarix.jsphoto.testing.AppTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import localserver.LocalServer;

/**
 * The host's part of starting the app under Robolectric (README, "Start"): Robolectric creates the
 * Application named by the manifest; this starts the manifest's launcher activity through its
 * lifecycle on a device with a few photos, prints the texts visible on each screen and saves a PNG
 * of it (target/screen-<n>.png), and goes on as a user who agrees to what the first launch asks
 * until the album list shows (target/screen.png), then swipes to its slideshow page
 * (target/screen-slideshows.png). The local server stand-in (stubs/server) answers for the remote
 * parties. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * What a device has: the local stand-ins of the remote parties, bound services that really
	 * bind, and its clock at the wall time (Robolectric's starts in 1970) from the Application's
	 * start on.
	 */
	@BeforeClass
	public static void host() {
		System.setProperty("robolectric.bindRealServices", "true");
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		LocalServer.start();
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + app.getClass().getName());
		// the device's shared storage, mounted, where the image loader keeps its cache
		AppTestSupport.mountStorage();
		// the device's photos: a short trip a month ago
		AppTestSupport.installMediaStore();
		AppTestSupport.addPhotos("trip", System.currentTimeMillis() - 30L * 86400000L, 60000L, 5);
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Deque<Activity> screens = new ArrayDeque<Activity>();
		screens.push(open(intent));
		// The user agrees to what the first launch asks (terms, usage statistics, the tutorial's
		// pages) until the album list shows; each screen on the way is printed and saved.
		for (int step = 1; step <= 12; step++) {
			Activity top = screens.peek();
			if (top instanceof AlbumListActivity) {
				// the photo sync that the start began ends, and the list shows its albums
				for (int i = 0; i < 100; i++) {
					Thread.sleep(50);
					idle(100);
				}
			}
			View root = shown(top);
			print(top, root, new File("target/screen-" + step + ".png"));
			if (top instanceof AlbumListActivity) {
				savePng(root, new File("target/screen.png"));
				showSlideshows(top, step + 1);
				return;
			}
			View button = agreeButton(root);
			if (button == null) {
				System.out.println("Nothing to press on " + top.getClass().getSimpleName() + "; the start ends here.");
				return;
			}
			System.out.println("The user presses \"" + (button instanceof TextView ? ((TextView) button).getText() : "") + "\"");
			button.performClick();
			idle(1000);
			Intent next = shadowOf(top).getNextStartedActivity();
			if (top.isFinishing()) {
				screens.pop();
			}
			if (next != null && next.getComponent() != null) {
				screens.push(open(next));
			} else if (screens.isEmpty()) {
				System.out.println("The app has ended.");
				return;
			}
		}
	}

	/** Starts an activity through its lifecycle and lets its first posted work run. */
	private static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idle(3000);
		return activity;
	}

	/**
	 * Runs the main looper for that long. A broadcast queued for a one-shot receiver before it
	 * unregistered itself is dropped, as a device drops it: Robolectric still hands it to the
	 * receiver, whose unregisterReceiver then throws "Receiver not registered".
	 */
	private static void idle(long ms) {
		long end = SystemClock.uptimeMillis() + ms;
		while (true) {
			try {
				ShadowLooper.idleMainLooper(Math.max(0, end - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
				return;
			} catch (IllegalArgumentException e) {
				if (!String.valueOf(e.getMessage()).startsWith("Receiver not registered")) {
					throw e;
				}
				System.out.println("A broadcast for a receiver that unregistered itself is dropped, as on a device.");
			}
		}
	}

	/**
	 * The user swipes to the album list's first page, which shows the slideshows made from the
	 * photos once they are made; it is printed and saved (target/screen-slideshows.png).
	 */
	private static void showSlideshows(Activity albums, int step) throws Exception {
		((ViewPager) albums.findViewById(R.id.viewpager)).setCurrentItem(0, false);
		View root = albums.getWindow().getDecorView();
		for (int i = 0; i < 600 && !slideshowShown(root); i++) {
			Thread.sleep(50);
			idle(100);
		}
		print(albums, root, new File("target/screen-" + step + ".png"));
		savePng(root, new File("target/screen-slideshows.png"));
	}

	private static boolean slideshowShown(View root) {
		List<View> lists = new ArrayList<View>();
		find(root, android.R.id.list, lists);
		for (View list : lists) {
			if (list instanceof ListView && ((ListView) list).getCount() > 0) {
				return true;
			}
		}
		return false;
	}

	/** The dialog shown over the activity, else the activity's window. */
	private static View shown(Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() != activity) {
			dialog = dialog.getOwnerActivity() == null ? dialog : null;
		}
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
	}

	/** The button that agrees or goes on (waiting while it is disabled, e.g. while photos load). */
	private static View agreeButton(View root) throws InterruptedException {
		int[] ids = { R.id.positive, R.id.btn_ok, R.id.button };
		for (int id : ids) {
			List<View> found = new ArrayList<View>();
			find(root, id, found);
			for (View view : found) {
				for (int i = 0; i < 600 && !view.isEnabled(); i++) {
					Thread.sleep(50);
					idle(100);
				}
				if (view.isEnabled()) {
					return view;
				}
			}
		}
		return null;
	}

	private static void find(View view, int id, List<View> found) {
		if (view.getVisibility() != View.VISIBLE || !view.isShown()) {
			return;
		}
		// a view on the screen (a pager's neighbouring pages lie beside it)
		if (view.getId() == id && view.getGlobalVisibleRect(new android.graphics.Rect())) {
			found.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				find(group.getChildAt(i), id, found);
			}
		}
	}

	private static void print(Activity activity, View root, File png) throws Exception {
		System.out.println("Screen: " + activity.getClass().getName()
				+ (root != activity.getWindow().getDecorView() ? " (with a dialog over it)" : ""));
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		for (String text : texts) {
			System.out.println("  | " + text.replace("\n", "\n  | "));
		}
		savePng(root, png);
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && view.getGlobalVisibleRect(new android.graphics.Rect())) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	private static void savePng(View root, File file) throws Exception {
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("Screen saved: " + file.getPath() + " (" + width + "x" + height + ")");
	}
}
