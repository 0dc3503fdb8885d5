package jp.co.milarix.jsphoto.kpi.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.OptinKpiActivity;
import jp.co.milarix.jsphoto.kpi.helper.KpiHelper;
import jp.co.milarix.jsphoto.testing.AppTestSupport;
import localserver.KpiService;
import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KPIConnectServiceTest {

	private Application mApp;

	@Before
	public void setUp() {
		AppTestSupport.resetSingletons();
		LocalServer.start();
		LocalServer.reset();
		mApp = RuntimeEnvironment.getApplication();
	}

	private void launch() {
		// Records a LAUNCH row with the device name, then drives the intent service through create
		// and handleIntent directly, so the upload has ended by the time this returns.
		KpiHelper.stamp(mApp, new KpiHelper.Builder(mApp, KpiHelper.Action.LAUNCH).appendDeviceName().build());
		Robolectric.buildIntentService(KPIConnectService.class, new Intent(mApp, KPIConnectService.class))
				.create().handleIntent();
	}

	@Test
	public void afterConsentUploadsTheRecordedRowsAtMostOnceADay() {
		Robolectric.buildActivity(OptinKpiActivity.class, new Intent(mApp, OptinKpiActivity.class)).setup().get()
				.findViewById(R.id.btn_ok).performClick();
		launch();
		KpiService kpi = LocalServer.get(KpiService.class);
		assertEquals(1, kpi.uploads().size());
		// The account sent is 64 characters long.
		assertEquals(64, kpi.uploads().get(0).account.length());
		assertEquals(1, kpi.uploads().get(0).rows.size());
		// Column 4 of each uploaded row carries the action's code.
		assertEquals(String.valueOf(KpiHelper.Action.LAUNCH.getCode()), kpi.uploads().get(0).rows.get(0)[4]);

		// A second launch straight after the first adds no upload, which is the once-a-day limit.
		launch();
		assertEquals(1, kpi.uploads().size());
	}

	@Test
	public void rowsThatTheServerRefusedAreUploadedOnTheNextRun() throws Exception {
		Robolectric.buildActivity(OptinKpiActivity.class, new Intent(mApp, OptinKpiActivity.class)).setup().get()
				.findViewById(R.id.btn_ok).performClick();
		Field field = LocalServer.class.getDeclaredField("sServer");
		field.setAccessible(true);
		HttpServer server = (HttpServer) field.get(null);
		KpiService kpi = LocalServer.get(KpiService.class);
		server.removeContext(KpiService.PREFIX);
		try {
			launch();
		} finally {
			kpi.register(server);
		}
		launch();
		assertEquals(1, kpi.uploads().size());
		// The next run sends both rows in one upload: the one the server refused and its own.
		assertEquals(2, kpi.uploads().get(0).rows.size());
	}

	@Test
	public void afterRefusalUploadsNothing() {
		Robolectric.buildActivity(OptinKpiActivity.class, new Intent(mApp, OptinKpiActivity.class)).setup().get()
				.findViewById(R.id.btn_cancel).performClick();
		launch();
		assertEquals(0, LocalServer.get(KpiService.class).uploads().size());
	}
}
