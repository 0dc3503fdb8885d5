package jp.co.milarix.jsphoto.imagerecognition;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.co.milarix.jsphoto.imagerecognition.service.ImageRecognitionReceiveService;
import jp.co.milarix.jsphoto.imagerecognition.service.ImageRecognitionRequestService;

/**
 * Debug screen that runs the steps of image recognition on demand: sending the albums up to now
 * for recognition, and receiving the results. Each step runs in its service, which shows the
 * outcome as a toast.
 */
public class DebugImageRecognizer extends ListActivity {
	/**
	 * A list entry; toString supplies the text that ArrayAdapter shows in each row.
	 */
	private static class StepInfo {
		String title;
		Class<?> service;
		StepInfo(String title, Class<?> service) {
			this.title = title;
			this.service = service;
		}
		@Override
		public String toString() {
			return title;
		}
	}
	private static final StepInfo[] STEPS = new StepInfo[] {
		new StepInfo("画像認識の送信", ImageRecognitionRequestService.class),
		new StepInfo("画像認識結果の受信", ImageRecognitionReceiveService.class),
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setListAdapter(new ArrayAdapter<StepInfo>(this,
				android.R.layout.simple_list_item_1, STEPS));
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		StepInfo step = (StepInfo)l.getItemAtPosition(position);
		startService(new Intent(this, step.service));
	}
}
