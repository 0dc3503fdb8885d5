/*
 * Stamps a KPI record each time the auto-album-plan broadcast arrives. The record uses the
 * CREATE_AUTO_ALBUM action and carries the app version, device name, OS version and the two counts
 * from the intent. The stamp runs on a background task, not in the receiver's callback.
 */
package jp.co.milarix.jsphoto.kpi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import jp.co.milarix.jsphoto.kpi.helper.KpiHelper;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;

public class AlbumAutoPlanReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// A missing extra reads as 0, so an intent without counts still stamps a record
				// with zero counts.
				final int album_num_with_calendar_event = intent.getIntExtra(
						JsPhotoIntent.EXTRA_SYNCHRONIZE_ALBUM_NUM_WITH_CALENDAR_EVENT,
						0);
				final int category_num_with_calendar_event = intent
						.getIntExtra(
								JsPhotoIntent.EXTRA_SYNCHRONIZE_CATEGORY_NUM_WITH_CALENDAR_EVENT,
								0);

				KpiHelper.stamp(
						context,
						new KpiHelper.Builder(context, KpiHelper.Action.CREATE_AUTO_ALBUM).appendRecolleVersion()
								.appendDeviceName().appendOSVersion()
								.appendAutoPlanAlbumNum(album_num_with_calendar_event)
								.appendAutoPlanCategoryNum(category_num_with_calendar_event)
								.build());
				return null;
			}
		}.execute((Void) null);
	}
}
