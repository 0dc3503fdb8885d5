package jp.co.milarix.jsphoto.testing;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;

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

import javax.imageio.ImageIO;

import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.ISynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the job tests share: a fresh start for the app's static singletons (databases and contexts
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
}
