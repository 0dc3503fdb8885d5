package jp.co.milarix.jsphoto.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import java.util.concurrent.Callable;

import jp.co.milarix.jssharelib.v6.JsShareLib;
import jp.co.milarix.jssharelib.v6.service.MediaShareService;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.ISynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeManager;
import jp.quaretix.android.milarix.jsphoto.v6.synchronizer.SynchronizeType;

import localserver.LocalServer;
import localserver.ShareService;
import localserver.ShareState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * What the share job tests share: a signed-in app, the app's own local sync, the share services
 * run as the system would run the intents the app starts, and waiting for background work.
 */
public final class ShareTestSupport {

	private ShareTestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds (background threads are real), or fails. */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long limit = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > limit) {
					throw new AssertionError("timed out waiting for " + what);
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			shadowOf(Looper.getMainLooper()).idle();
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The share server's state. */
	public static ShareState share() {
		return LocalServer.get(ShareService.class).state();
	}

	/** Signs the app in to the share server with the nickname, as the nickname screen does. */
	public static void signIn(String nickname) {
		if (!JsShareLib.certifyService(app(), nickname, null, null)) {
			throw new IllegalStateException("sign-in failed");
		}
	}

	/** Runs the app's synchronizers of these types (e.g. LOCAL: albums from the MediaStore) to the end. */
	public static void synchronize(SynchronizeType... types) throws RemoteException {
		final ISynchronizeManager manager = ISynchronizeManager.Stub.asInterface(
				Robolectric.buildService(SynchronizeManager.class).create().get().onBind(null));
		manager.execute(false, types);
		waitFor("synchronization", new Callable<Boolean>() {
			@Override
			public Boolean call() throws RemoteException {
				return manager.isIdle();
			}
		});
	}

	/** Lets bindService reach the app's share service (the local albums behind shared ones). */
	public static void bindShareService() {
		ServiceController<jp.quaretix.android.milarix.jsphoto.v6.service.ShareService> controller = Robolectric
				.buildService(jp.quaretix.android.milarix.jsphoto.v6.service.ShareService.class).create();
		ComponentName name = new ComponentName(app(), controller.get().getClass());
		shadowOf(app()).setComponentNameAndServiceForBindService(name,
				controller.get().onBind(new Intent().setComponent(name)));
	}

	/** Runs each MediaShareService intent the app started, and those they start, to the end. */
	public static void runShareServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (!MediaShareService.class.getName().equals(intent.getComponent().getClassName())) {
				continue;
			}
			final ServiceController<MediaShareService> controller = Robolectric.buildService(MediaShareService.class,
					intent).create().startCommand(0, 1);
			waitFor(intent.getAction(), new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return shadowOf(controller.get()).getStopSelfId() == 1;
				}
			});
			controller.destroy();
		}
	}

	/** Starts the activity that the activity started last, with that intent. */
	public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup();
	}
}
