/*
 * Checks that the KPI preferences are read and written through the content provider the manifest
 * declares. It covers the defaults before any write, the stored values after, and an
 * IllegalStateException for a key the provider does not know.
 */
package jp.co.milarix.jsphoto.kpi.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KPIPreferenceProviderTest {

	@Test
	public void storesAndAnswersPreferencesThroughTheManifestProvider() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// Before any write the flag reads false and the upload time reads 0.
		assertFalse(KPIPreference.getBoolean(cr, KPIPreference.PREF_KEY_KPI_ENABLED));
		assertEquals(0L, KPIPreference.getLong(cr, KPIPreference.PREF_KEY_KPI_LASTUPLOAD));

		// Each put reports success by returning true.
		assertTrue(KPIPreference.putBoolean(cr, KPIPreference.PREF_KEY_KPI_ENABLED, true));
		assertTrue(KPIPreference.putLong(cr, KPIPreference.PREF_KEY_KPI_LASTUPLOAD, 1234L));
		assertTrue(KPIPreference.getBoolean(cr, KPIPreference.PREF_KEY_KPI_ENABLED));
		assertEquals(1234L, KPIPreference.getLong(cr, KPIPreference.PREF_KEY_KPI_LASTUPLOAD));
	}

	@Test(expected = IllegalStateException.class)
	public void refusesAKeyItDoesNotKnow() {
		KPIPreference.getString(RuntimeEnvironment.getApplication().getContentResolver(), "unknownKey");
	}
}
