package jp.co.milarix.jsphoto.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.PreferenceExternalServiceActivity;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.co.milarix.jsphoto.testing.ServiceTestSupport;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import localserver.CalendarService;
import localserver.LocalServer;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class LinkageGoogleCalendarPreferenceTest {

	@ClassRule
	public static final ExternalResource REAL_SERVICES = ServiceTestSupport.realServices();

	private static final String USER = "hanako@gmail.com";

	@Before
	public void setUp() {
		AppTestSupport.resetSingletons();
		LocalServer.reset();
		AppTestSupport.installMediaStore();
		// The device's clock (Robolectric's starts in 1970), as the calendar sync reads it.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// The device's Google account, whose calendar the system syncs.
		Account account = new Account(USER, "com.google");
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
		// Registers a calendar sync adapter for Google accounts, so that setSyncAutomatically
		// below applies to a known authority.
		ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
				new SyncAdapterType("com.android.calendar", "com.google", true, true) });
		ContentResolver.setSyncAutomatically(account, "com.android.calendar", true);
	}

	/**
	 * clear() zeroes the minutes, seconds and milliseconds, so at(3, 10) is exactly 10:00 on day 3
	 * of the fixed month, in the default time zone.
	 */
	private static long at(int day, int hour) {
		Calendar time = Calendar.getInstance();
		time.clear();
		time.set(2015, Calendar.MAY, day, hour, 0);
		return time.getTimeInMillis();
	}

	@Test
	public void linkingNamesTheAlbumOfTheDayAfterItsEvent() throws Exception {
		// Three photos from 10:00 on day 3, ten minutes (600000 ms) apart, and two from day 5;
		// each day becomes one album.
		AppTestSupport.addPhotos("kyoto", at(3, 10), 600000L, 3);
		AppTestSupport.addPhotos("home", at(5, 10), 600000L, 2);
		CalendarService calendar = LocalServer.get(CalendarService.class);
		calendar.addCalendar(USER, "primary", USER, true, false);
		// The event spans 9:00 to 18:00 on day 3, so it covers all three photos of that day.
		calendar.addEvent(USER, "primary", "e1", "Kyoto Trip", at(3, 9), at(3, 18));
		// The second calendar, added with true and true, holds the day 5 event, and the test
		// expects that day's album to stay unnamed.
		calendar.addCalendar(USER, "hidden", "Hidden", true, true);
		calendar.addEvent(USER, "hidden", "e2", "Birthday", at(5, 9), at(5, 18));

		Activity screen = Robolectric.buildActivity(PreferenceExternalServiceActivity.class).setup().get();
		AtomicInteger syncs = ServiceTestSupport.countSyncs();
		screen.findViewById(R.id.googlecalender).performClick();
		// The click opens the account picker for a result. Answering it with RESULT_OK and the
		// account name links that account.
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, USER));
		ServiceTestSupport.waitFor("the calendar sync", () -> syncs.get() > 0);

		Cursor album = RuntimeEnvironment.getApplication().getContentResolver().query(
				JsPhotoProvider.Album.CONTENT_URI_TABLE, null, "priority=-1", null, "date_base");
		assertEquals(2, album.getCount());
		album.moveToFirst();
		assertEquals("Kyoto Trip", album.getString(album.getColumnIndex("name")));
		// The named album is also expected to have category 10010.
		assertEquals(10010, album.getInt(album.getColumnIndex("category")));
		album.moveToNext();
		assertEquals(null, album.getString(album.getColumnIndex("name")));
		album.close();
	}
}
