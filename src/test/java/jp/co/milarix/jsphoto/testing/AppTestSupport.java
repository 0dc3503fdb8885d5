package jp.co.milarix.jsphoto.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.app.Service;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.IBinder;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import jp.quaretix.android.milarix.jsphoto.v6.gcm.GCMReceiver;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.ISynchronizeManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import org.robolectric.shadows.ShadowEnvironment;

import jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection;

import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;

/**
 * What the tests share: a fresh start for the app's static singletons (databases and contexts
 * that outlive one Robolectric test), the device's MediaStore, and real JPEG photos in it.
 */
public final class AppTestSupport {

	/** The app's classes that keep a database or a Context in a static field. */
	private static final String[] SINGLETON_CLASSES = {
			"jp.quaretix.android.milarix.jsphoto.v6.sql.DBConnection",
			"jp.quaretix.android.milarix.jsphoto.v6.provider.GoogleCalendarProvider",
			"jp.quaretix.android.milarix.jsphoto.v6.logic.SlideshowHelper",
			"jp.co.milarix.jsphoto.geo.helper.GeoDatabaseHelper",
			"jp.co.milarix.jsphoto.kpi.helper.KPIDatabaseHelper",
			"jp.co.milarix.jsphoto.facedetect.helper.FaceDetectDatabaseHelper",
			"jp.co.milarix.jsphoto.imagerecognition.CharacterRecognitionHelper",
			"jp.co.milarix.jsphoto.imagerecognition.APIClient",
			"jp.co.milarix.jssharelib.v6.database.OpenHelper",
			"jp.co.milarix.common.util.BugSenseHelper",
	};

	private AppTestSupport() {
	}

	/**
	 * Forgets the static instances that an earlier test left behind, so that this test's
	 * application and sandbox files are used. Call first in a test's setUp.
	 */
	public static void resetSingletons() {
		for (String name : SINGLETON_CLASSES) {
			try {
				Class<?> type = Class.forName(name);
				for (Field field : type.getDeclaredFields()) {
					int mods = field.getModifiers();
					if (!Modifier.isStatic(mods) || Modifier.isFinal(mods) || field.getType().isPrimitive()) {
						continue;
					}
					Class<?> ft = field.getType();
					if (ft == type || Context.class.isAssignableFrom(ft) || SQLiteOpenHelper.class.isAssignableFrom(ft)
							|| SQLiteDatabase.class.isAssignableFrom(ft) || ft.getName().endsWith("OpenHelper")) {
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		// GCMReceiver's registration state lives as long as the process: a new one starts with none
		for (Field field : GCMReceiver.class.getDeclaredFields()) {
			int mods = field.getModifiers();
			if (Modifier.isStatic(mods) && !Modifier.isFinal(mods)) {
				try {
					field.setAccessible(true);
					field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/** Registers an empty MediaStore for this test and returns it. */
	public static FakeMediaStore installMediaStore() {
		return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
	}

	/** A real JPEG of one colour. */
	public static byte[] jpeg(int width, int height, int rgb) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/**
	 * Writes a photo to the app's external pictures folder and adds it to the MediaStore, as the
	 * camera would. Coordinates of 0 mean none. Returns the MediaStore id.
	 */
	public static long addPhoto(String fileName, long dateTakenMs, double latitude, double longitude, int rgb) {
		Context context = RuntimeEnvironment.getApplication();
		File dir = new File(context.getExternalFilesDir(null), "DCIM/Camera");
		dir.mkdirs();
		File file = new File(dir, fileName);
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(jpeg(64, 48, rgb));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DATE_TAKEN, dateTakenMs);
		values.put(MediaStore.MediaColumns.DATE_ADDED, dateTakenMs / 1000L);
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateTakenMs / 1000L);
		values.put(MediaStore.Images.Media.LATITUDE, latitude);
		values.put(MediaStore.Images.Media.LONGITUDE, longitude);
		values.put(MediaStore.MediaColumns.WIDTH, 64);
		values.put(MediaStore.MediaColumns.HEIGHT, 48);
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put("bucket_display_name", "Camera");
		Uri uri = context.getContentResolver().insert(FakeMediaStore.images(), values);
		return Long.parseLong(uri.getLastPathSegment());
	}

	/** Ids of the photos added with {@link #addPhoto}, for several at once. */
	public static List<Long> addPhotos(String prefix, long firstDateMs, long stepMs, int count) {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < count; i++) {
			ids.add(addPhoto(prefix + i + ".jpg", firstDateMs + i * stepMs, 0, 0, 0x3366CC + i * 0x101010));
		}
		return ids;
	}

	/**
	 * Runs the main looper in short steps, letting real threads work between them, until the
	 * condition holds; fails after the timeout.
	 */
	public static void idleUntil(long timeoutMs, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (true) {
				ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out after " + timeoutMs + " ms");
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Creates the app's SynchronizeManager service and hands its binder to every bindService of
	 * it, as the system would: to the binding that the Application made in onCreate (Robolectric
	 * answered it with no binder) and to the ones made later. Returns the service's binder.
	 */
	public static ISynchronizeManager bindSynchronizeManager() {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, SynchronizeManager.class);
		IBinder binder = Robolectric.buildService(SynchronizeManager.class, intent).create().get().onBind(intent);
		Shadows.shadowOf(RuntimeEnvironment.getApplication())
				.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
		try {
			Field field = app.getClass().getDeclaredField("mSynchronizeManagerConnection");
			field.setAccessible(true);
			((ServiceConnection) field.get(app)).onServiceConnected(intent.getComponent(), binder);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return ISynchronizeManager.Stub.asInterface(binder);
	}

	/** Waits until the running sync has ended and its broadcasts are delivered. */
	public static void awaitSync(final ISynchronizeManager sync) {
		idleUntil(60000, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return sync.isIdle();
			}
		});
		ShadowLooper.idleMainLooper();
	}

	/** Applications whose SynchronizeManager binding this class has made. */
	private static final Map<Application, Boolean> sSyncBound = new WeakHashMap<Application, Boolean>();

	/**
	 * Binds SynchronizeManager to the application as the system would (the application binds it
	 * in onCreate), then runs the sync that AlbumListActivity asks the application for and waits
	 * until the manager broadcasts that it is complete.
	 */
	public static void synchronize() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (!sSyncBound.containsKey(app)) {
			Intent intent = new Intent(app, SynchronizeManager.class);
			IBinder binder = Robolectric.buildService(SynchronizeManager.class, intent).create().get().onBind(intent);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, SynchronizeManager.class), binder);
			app.onCreate();
			shadowOf(Looper.getMainLooper()).idle();
			sSyncBound.put(app, Boolean.TRUE);
		}
		executeAndAwait((JsPhotoApplication) app, SynchronizeType.JSPHOTO2LITE, SynchronizeType.LOCAL,
				SynchronizeType.GOOGLE_CALENDAR, SynchronizeType.PICASAALBUM, SynchronizeType.SHARE,
				SynchronizeType.FACEBOOKALBUM);
	}

	/**
	 * The device's shared storage, mounted and writable as on a phone, with the app's image loader
	 * set up again on it: its disc cache then lies in Android/data/(package)/cache, the folder whose
	 * files the app's ImageDownloader takes for images (Robolectric's own cache folder is named
	 * otherwise, so the loader would hand back no bitmaps).
	 */
	public static void mountExternalStorage() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		((JsPhotoApplication) app).resetImageLoader(metrics.widthPixels >> 1, metrics.heightPixels >> 1, 100, 3);
	}

	/**
	 * Runs the app's local media sync through SynchronizeManager, as the screens ask for it, and
	 * waits for its completion broadcast. The database is opened first, as AlbumListActivity does,
	 * so that the sync's thread is not the second to create it. Returns the manager for more syncs.
	 */
	public static ISynchronizeManager syncLocalMedia() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DBConnection.getInstance(app).getWritableDatabase();
		final boolean[] done = new boolean[1];
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				done[0] = true;
			}
		}, new IntentFilter(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED));
		SynchronizeManager service = Robolectric.buildService(SynchronizeManager.class).create().get();
		ISynchronizeManager manager = ISynchronizeManager.Stub.asInterface(service.onBind(new Intent()));
		manager.execute(false, new SynchronizeType[] { SynchronizeType.LOCAL });
		waitFor(() -> done[0]);
		return manager;
	}

	/** Runs the main looper until the condition holds, for work on real threads; fails after 30 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Runs a bound service as the system would: creates it, hands its binder to every later
	 * bindService for it, and connects the Application's own connection to it (the Application
	 * binds in onCreate, before a test can set anything up; its field is named after the service).
	 */
	public static <T extends Service> T serveBoundService(Class<T> type) {
		Application app = RuntimeEnvironment.getApplication();
		T service = Robolectric.buildService(type).create().get();
		Intent intent = new Intent(app, type);
		ComponentName name = new ComponentName(app, type);
		IBinder binder = service.onBind(intent);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
		for (Field field : app.getClass().getDeclaredFields()) {
			if (ServiceConnection.class.isAssignableFrom(field.getType()) && field.getName().contains(type.getSimpleName())) {
				try {
					field.setAccessible(true);
					((ServiceConnection) field.get(app)).onServiceConnected(name, binder);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return service;
	}

	/**
	 * Runs the app's sync of the given kinds as its screens start it (through the Application and
	 * the bound SynchronizeManager) and waits, looping the main thread, for its completed broadcast.
	 */
	public static void synchronize(SynchronizeType... types) {
		JsPhotoApplication app = (JsPhotoApplication) RuntimeEnvironment.getApplication();
		serveBoundService(SynchronizeManager.class);
		executeAndAwait(app, types);
	}

	/**
	 * Asks the Application for a sync of the given kinds and waits, looping the main thread, for
	 * the manager's completed broadcast; fails after 30 s.
	 */
	private static void executeAndAwait(JsPhotoApplication app, SynchronizeType... types) {
		final AtomicBoolean done = new AtomicBoolean();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				done.set(true);
			}
		};
		app.registerReceiver(receiver, new IntentFilter(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED));
		app.executeSynchronize(types);
		try {
			waitFor(done::get);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			app.unregisterReceiver(receiver);
		}
	}

	/**
	 * A device with its shared storage mounted and the storage permissions granted. The image
	 * loader that the Application set up at start is set up again, as then: its disc cache now lies
	 * under Android/data/<package>/cache, which its downloader tells from other files by that path
	 * (the host's internal cache folder is named otherwise).
	 */
	public static void mountStorage() {
		JsPhotoApplication app = (JsPhotoApplication) RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		app.resetImageLoader(240, 400, 100, 3);
	}
}
