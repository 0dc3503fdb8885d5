/*
 * Debug screen that lists the batch services by title. Tapping an entry starts that service with
 * an explicit intent that carries no extras.
 */
package jp.co.milarix.jsphoto.batch;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.quaretix.android.milarix.jsphoto.batch.EarlyBatch;
import jp.quaretix.android.milarix.jsphoto.batch.NightlyBatch;

public class DebugBatch extends ListActivity {
	/**
	 * Pairs a display title with the service class to launch. toString returns the title, so
	 * ArrayAdapter shows it as the row text.
	 */
	private static class BatchInfo {
		String title;
		Class<?> service;
		BatchInfo(String title, Class<?> service) {
			this.title = title;
			this.service = service;
		}
		@Override
		public String toString() {
			return title;
		}
	}
	private static final BatchInfo[] BATCHS = new BatchInfo[] {
		new BatchInfo("早朝バッチ", EarlyBatch.class),
		new BatchInfo("夜間バッチ", NightlyBatch.class),
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setListAdapter(new ArrayAdapter<BatchInfo>(this,
				android.R.layout.simple_list_item_1, BATCHS));
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The clicked item is the BatchInfo itself, because the adapter is backed directly by
		// BATCHS.
		BatchInfo batch = (BatchInfo)l.getItemAtPosition(position);
		Intent intent = new Intent(this, batch.service);
		startService(intent);
	}
}
