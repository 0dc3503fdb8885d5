/*
 * Shows the album selection layout under a custom action bar title. The stock home icon and title
 * are hidden, the name field shows album_select, and tapping the back view finishes the activity
 * without setting a result.
 */
package jp.co.milarix.jsphoto.app;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.co.milarix.jsphoto.R;

public class AlbumSelectActivity extends BaseActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_album_select);

		ActionBar actionBar = this.getActionBar();

		actionBar.setCustomView(R.layout.actionbar_custom_title);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);
		View customView = actionBar.getCustomView();
		View backView = customView.findViewById(R.id.back);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlbumSelectActivity.this.finish();
			}
		});
		TextView title = (TextView) customView.findViewById(R.id.name);
		title.setText(R.string.album_select);
	}

}
