/*
 * Checks which MovieCreationService commands the application starts in response to power
 * broadcasts and to its activity being stopped and started again. `nextMovieCommand` pops the next
 * started service intent, checks its target and optional power flag, and returns its command.
 */
package jp.quaretix.android.milarix.jsphoto.v6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import jp.co.milarix.jsphoto.movie.service.MovieCreationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/** What the application hands to MovieCreationService: power events and the app going to the background and back. */
@RunWith(RobolectricTestRunner.class)
public class JsPhotoApplicationTest {

	/** The command of the next MovieCreationService start, or null when none was started. */
	private static Integer nextMovieCommand(ShadowApplication app, Boolean power) {
		// Takes the next recorded service start, so each call consumes one start in order.
		Intent intent = app.getNextStartedService();
		if (intent == null) {
			return null;
		}
		assertEquals(MovieCreationService.class.getName(), intent.getComponent().getClassName());
		if (power != null) {
			// The default is the opposite of the expected value, so a missing extra fails the
			// check.
			assertEquals(power, intent.getBooleanExtra("extraPowerConnection", !power));
		}
		// -1 when the intent has no command extra.
		return intent.getIntExtra(MovieCreationService.EXTRA_COMMAND, -1);
	}

	@Test
	public void powerEventsAndTheAppLeavingAndComingBackReachTheMovieCreation() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadow = shadowOf(app);
		// Drops any service starts recorded before this test, so only the events below are
		// counted.
		shadow.clearStartedServices();

		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		ShadowLooper.idleMainLooper();
		assertEquals(Integer.valueOf(MovieCreationService.COMMAND_NOTIFY), nextMovieCommand(shadow, true));
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		ShadowLooper.idleMainLooper();
		assertEquals(Integer.valueOf(MovieCreationService.COMMAND_NOTIFY), nextMovieCommand(shadow, false));

		ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
		// Starting the first activity resumes nothing.
		assertNull("the first start resumes nothing", nextMovieCommand(shadow, null));
		screen.pause().stop();
		// Stopping the only activity sends the suspend command; starting and resuming it again
		// sends resume.
		assertEquals(Integer.valueOf(MovieCreationService.COMMAND_SUSPEND), nextMovieCommand(shadow, null));
		screen.start().resume();
		assertEquals(Integer.valueOf(MovieCreationService.COMMAND_RESUME), nextMovieCommand(shadow, null));
	}
}
