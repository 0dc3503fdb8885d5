/*
 * Drives the settings list and its sub screens as a user would, checking each switch against the
 * store the app reads. click looks up a preference by key in the screen's list adapter, taps it
 * and idles the looper. setUp resets singletons before each test. The tests cover the opt-in
 * switches and their consent screens, the sub-screen switches read through JsPhotoLib and
 * GeoPreference, the calendar ignore row in JsPhotoProvider, and the version shown in the credit
 * dialog.
 */
package jp.co.milarix.jsphoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import jp.co.milarix.common.AgreementManager;
import jp.co.milarix.common.ui.activities.OptinActivity;
import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.geo.provider.GeoPreference;
import jp.co.milarix.jsphoto.kpi.provider.KPIPreference;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import jp.quaretix.android.milarix.jsphoto.v6.provider.JsPhotoProvider;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The preference screens open, and each switch is stored where the code reads it. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceScreensTest {

	/** The device's calendars (CalendarContract) with one synced, visible calendar. */
	public static class DeviceCalendars extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query returns the same single row, calendar 7 named "Family", whatever the
			// arguments.
			MatrixCursor calendars = new MatrixCursor(new String[] { "_id", "name", "account_name" });
			calendars.addRow(new Object[] { 7, "Family", "me@example.com" });
			return calendars;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private Application mApp;

	@Before
	public void setUp() {
		AppTestSupport.resetSingletons();
		mApp = RuntimeEnvironment.getApplication();
	}

	@Test
	public void settingsListSwitchesTheOptinsThroughTheirConsentScreensAndOpensItsScreens() throws Exception {
		PreferenceListActivity list = Robolectric.buildActivity(PreferenceListActivity.class).setup().get();
		// The statistics switch starts off after the reset.
		SwitchPreference kpi = (SwitchPreference) list.findPreference("title_utilization_statistics_summary");
		assertFalse(kpi.isChecked());
		click(list, "title_utilization_statistics_summary");
		// Tapping the switch starts the consent screen for a result, and the test pops that
		// request here.
		Intent consent = shadowOf(list).getNextStartedActivityForResult().intent;
		OptinKpiActivity kpiConsent = Robolectric.buildActivity(OptinKpiActivity.class, consent).setup().get();
		kpiConsent.findViewById(R.id.btn_ok).performClick();
		// The OK result is delivered by hand, since the consent activity was built separately.
		shadowOf(list).receiveResult(consent, Activity.RESULT_OK, null);
		assertTrue(kpi.isChecked());
		assertTrue(AgreementManager.KPI.isAgreed(mApp));
		assertTrue(KPIPreference.getBoolean(mApp.getContentResolver(), "kpiEnabled"));
		// A second tap withdraws the agreement without going through a consent screen.
		click(list, "title_utilization_statistics_summary");
		assertFalse(AgreementManager.KPI.isAgreed(mApp));

		// refusing the crash-log consent puts the switch back and is not asked again
		SwitchPreference crashLog = (SwitchPreference) list.findPreference("bugsense");
		click(list, "bugsense");
		consent = shadowOf(list).getNextStartedActivityForResult().intent;
		OptinActivity crashConsent = Robolectric.buildActivity(OptinActivity.class, consent).setup().get();
		crashConsent.findViewById(R.id.btn_cancel).performClick();
		shadowOf(list).receiveResult(consent, Activity.RESULT_CANCELED, null);
		assertFalse(crashLog.isChecked());
		// After a refusal, needConfirm is false, so the consent is not requested again.
		assertFalse(AgreementManager.CRASHLOG.needConfirm(mApp));

		// Keys and screen classes are paired by index.
		String[] keys = { "remind", "imageRecognition", "calendar", "application_information" };
		Class<?>[] screens = { PreferenceRemindActivity.class, PreferenceImageRecognitionActivity.class,
				PreferenceCalendarActivity.class, PreferenceApplicationInformationActivity.class };
		for (int i = 0; i < keys.length; i++) {
			click(list, keys[i]);
			Intent screen = shadowOf(list).getNextStartedActivity();
			assertEquals(screens[i].getName(), screen.getComponent().getClassName());
			// Each sub screen is built from the intent the list started and must not finish
			// itself.
			assertFalse(Robolectric.buildActivity(screens[i].asSubclass(Activity.class), screen).setup().get().isFinishing());
		}
		assertFalse("nothing linked: no synchronized data to remove", list.findPreference("remove_synchronized_data").isEnabled());
	}

	@Test
	public void subScreensStoreTheirSwitchesWhereTheAppReadsThem() throws Exception {
		JsPhotoLib.setInitialSettingPreference(mApp); // as the splash does at the first start
		PreferenceRemindActivity remind = Robolectric.buildActivity(PreferenceRemindActivity.class).setup().get();
		// Positioning is turned off first, so the later check shows that switching place reminders
		// back on also turned positioning on.
		GeoPreference.putBoolean(mApp.getContentResolver(), "positioningEnabled", false);
		assertTrue(JsPhotoLib.isRemindedPlace(mApp));
		click(remind, "place");
		assertFalse(JsPhotoLib.isRemindedPlace(mApp));
		click(remind, "place");
		assertTrue(JsPhotoLib.isRemindedPlace(mApp));
		assertTrue("place reminders need positioning", GeoPreference.getBoolean(mApp.getContentResolver(), "positioningEnabled"));
		click(remind, "datedating");
		assertFalse(JsPhotoLib.isRemindedDateDating(mApp));

		PreferenceImageRecognitionActivity recognition = Robolectric.buildActivity(PreferenceImageRecognitionActivity.class).setup().get();
		// The current value is read first, so the check holds whatever the default is.
		boolean wifiOnly = JsPhotoLib.isLimitImageRecognitionWithWiFi(mApp);
		click(recognition, "limit_image_recognition_with_wifi");
		assertEquals(!wifiOnly, JsPhotoLib.isLimitImageRecognitionWithWiFi(mApp));

		PreferenceApplicationInformationActivity info = Robolectric.buildActivity(PreferenceApplicationInformationActivity.class).setup().get();
		assertTrue(JsPhotoLib.isStatusbarShown(mApp));
		click(info, "status");
		assertFalse(JsPhotoLib.isStatusbarShown(mApp));

		// the sharing entries open only after the friend terms were agreed
		assertFalse(Robolectric.buildActivity(PreferenceShareActivity.class).setup().get().findPreference("nickname").isEnabled());
		JsPhotoLib.saveAgreed(mApp);
		PreferenceShareActivity share = Robolectric.buildActivity(PreferenceShareActivity.class).setup().get();
		click(share, "friend_consent");
		// The friend list is opened with window mode 2, the value ManifestActivitiesTest also
		// sends.
		assertEquals(2, shadowOf(share).getNextStartedActivity().getIntExtra(FriendListActivity.EXTRAS_WINDOW_MODE, 0));
		click(share, "nickname");
		assertEquals(PreferenceNicknameActivity2.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());

		// a calendar switched off is ignored (calendar_ignore, read by CalendarLogic)
		Robolectric.setupContentProvider(DeviceCalendars.class, "com.android.calendar");
		PreferenceCalendarActivity calendars = Robolectric.buildActivity(PreferenceCalendarActivity.class).setup().get();
		// Polls up to 50 rounds of 20 ms sleep plus 100 ms of looper time for the first calendar
		// row to show its switch.
		for (int i = 0; i < 50 && calendars.getWindow().getDecorView().findViewById(R.id.ignoreflag) == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
		// The provider lists one calendar, so the first switch found belongs to Family.
		Switch family = (Switch) calendars.getWindow().getDecorView().findViewById(R.id.ignoreflag);
		assertTrue(family.isChecked());
		family.performClick();
		// Switching Family off stores one row keyed by its calendar id, 7.
		Cursor ignored = mApp.getContentResolver().query(JsPhotoProvider.Calendar.CONTENT_URI_TABLE, null, "calendar_id=?", new String[] { "7" }, null);
		assertEquals(1, ignored.getCount());
		ignored.close();

		PreferenceExternalServiceActivity services = Robolectric.buildActivity(PreferenceExternalServiceActivity.class).setup().get();
		assertTrue(services.findViewById(R.id.picasaalbum).isEnabled());
		assertTrue(services.findViewById(R.id.googlecalender).isEnabled());
	}

	/** The credit dialog shows the app's version above the credits. */
	@Test
	@SuppressWarnings("deprecation")
	public void theCreditDialogShowsTheVersion() throws Exception {
		PreferenceApplicationInformationActivity info = Robolectric.buildActivity(PreferenceApplicationInformationActivity.class).setup().get();
		ListAdapter adapter = info.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Items are matched by title, and every matching item is clicked.
			if (mApp.getString(R.string.setting_others_credit).equals(((Preference) adapter.getItem(i)).getTitle())) {
				shadowOf(info.getListView()).performItemClick(i);
			}
		}
		ShadowLooper.idleMainLooper();
		Dialog credit = ShadowDialog.getLatestDialog();
		// The dialog message must equal the package's version name exactly.
		assertEquals(mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionName,
				((TextView) credit.findViewById(R.id.message)).getText().toString());
		assertNotNull(credit.findViewById(R.id.imgGeoBanner));
	}

	/** Taps the preference with this key in the screen's list, as the user does. */
	@SuppressWarnings("deprecation")
	private static void click(PreferenceActivity screen, String key) {
		// click fails the test when no preference on the screen has the key.
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// Only the first match is tapped, after which the method returns.
				shadowOf(list).performItemClick(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail(key + " is not on the screen");
	}
}
