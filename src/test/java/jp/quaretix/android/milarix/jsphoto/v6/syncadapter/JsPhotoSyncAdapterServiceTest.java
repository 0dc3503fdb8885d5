/*
 * Checks the manifest wiring of the sync adapter. An intent with the android.content.SyncAdapter
 * action, limited to this package, must resolve to JsPhotoSyncAdapterService with the adapter XML
 * as meta-data. Binding the created service must yield a binder for the platform's ISyncAdapter
 * interface.
 */
package jp.quaretix.android.milarix.jsphoto.v6.syncadapter;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import jp.co.milarix.jsphoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsPhotoSyncAdapterServiceTest {

	@Test
	public void theSystemFindsTheServiceBySyncAdapterActionAndGetsTheAdaptersBinder() throws Exception {
		// setPackage limits resolution to this app, so adapters from other packages cannot match.
		Intent intent = new Intent("android.content.SyncAdapter").setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent,
				PackageManager.GET_META_DATA);
		assertEquals(JsPhotoSyncAdapterService.class.getName(), found.serviceInfo.name);
		assertEquals(R.xml.jsphoto_syncadapter, found.serviceInfo.metaData.getInt("android.content.SyncAdapter"));

		// Calls onBind directly on the created service with the same intent.
		IBinder binder = Robolectric.buildService(JsPhotoSyncAdapterService.class, intent).create().get().onBind(intent);
		assertEquals("android.content.ISyncAdapter", binder.getInterfaceDescriptor());
	}
}
