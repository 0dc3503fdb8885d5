package jp.co.milarix.jsphoto.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * What the tests of the outside services share: the app's bindService calls reach the manifest's
 * real services (Robolectric's robolectric.bindRealServices, for one test class), the services it
 * starts run, and waiting for the app's background threads while the main looper runs.
 */
public final class ServiceTestSupport {

	private static final String BIND_REAL_SERVICES = "robolectric.bindRealServices";

	private static final Map<String, ServiceController<? extends Service>> RUNNING = new HashMap<String, ServiceController<? extends Service>>();

	private static Application sApp;

	private static int sStartId;

	private ServiceTestSupport() {
	}

	/** A @ClassRule: bindService binds the real services while the class's tests run. */
	public static ExternalResource realServices() {
		return new ExternalResource() {
			@Override
			protected void before() {
				System.setProperty(BIND_REAL_SERVICES, "true");
			}

			@Override
			protected void after() {
				System.clearProperty(BIND_REAL_SERVICES);
			}
		};
	}

	/**
	 * Does what the system does with the services the app starts: creates each once (again after it
	 * stopped itself) and hands it every Intent that startService sent.
	 */
	public static void runStartedServices() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		if (sApp != app) {
			sApp = app;
			RUNNING.clear();
		}
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			String name = intent.getComponent().getClassName();
			Map<Intent.FilterComparison, ?> bound = boundIntents(name);
			if (bound != null && bound.containsKey(new Intent.FilterComparison(intent))) {
				continue; // Robolectric lists bound intents among the started ones
			}
			ServiceController<? extends Service> service = RUNNING.get(name);
			if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				RUNNING.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++sStartId);
		}
	}

	/** Whether the service ran from a start and has stopped itself since. */
	public static boolean stoppedSelf(Class<? extends Service> type) {
		ServiceController<? extends Service> service = RUNNING.get(type.getName());
		return service != null && shadowOf(service.get()).isStoppedBySelf();
	}

	/** The intents the real service of that class was bound with, or null if it is not bound. */
	@SuppressWarnings("unchecked")
	private static Map<Intent.FilterComparison, ?> boundIntents(String name) {
		try {
			Object real = field(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
			for (Map.Entry<ComponentName, ?> record : ((Map<ComponentName, ?>) field(real, "records")).entrySet()) {
				if (record.getKey().getClassName().equals(name)) {
					return (Map<Intent.FilterComparison, ?>) field(record.getValue(), "binders");
				}
			}
			return null;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Counts the app's finished syncs (ACTION_SYNCHRONIZE_ALBUM_COMPLETED) from now on. */
	public static AtomicInteger countSyncs() {
		final AtomicInteger count = new AtomicInteger();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				count.incrementAndGet();
			}
		}, new IntentFilter(JsPhotoIntent.ACTION_SYNCHRONIZE_ALBUM_COMPLETED));
		return count;
	}

	/** Fires the app's alarm that starts the service, as the AlarmManager does when it is due. */
	public static void fireAlarm(Class<? extends Service> service) {
		fireAlarm(service.getName());
	}

	/** Fires the app's alarm whose Intent names that class or action. */
	public static void fireAlarm(String classOrAction) {
		ShadowAlarmManager.ScheduledAlarm alarm = scheduledAlarm(classOrAction);
		if (alarm == null) {
			fail("no alarm for " + classOrAction);
		}
		shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
	}

	/** The app's scheduled alarm whose Intent names that class or action, or null. */
	public static ShadowAlarmManager.ScheduledAlarm scheduledAlarm(String classOrAction) {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (classOrAction.equals(intent.getAction()) || intent.getComponent() != null
					&& intent.getComponent().getClassName().equals(classOrAction)) {
				return alarm;
			}
		}
		return null;
	}

	/**
	 * Runs the main looper and the started services until the condition holds; fails after 30
	 * seconds.
	 */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}
}
