/*
 * Shows the album-delete layout under an action bar that displays only a custom title view. The
 * title text is album_select, and its back control finishes the activity.
 */
package jp.co.milarix.jsphoto.app;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.co.milarix.jsphoto.R;

public class AlbumDeleteActivity extends BaseActionBarActivity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_delete);
		
		ActionBar actionBar = getActionBar();
		
		actionBar.setCustomView(R.layout.actionbar_custom_title);
		actionBar.setDisplayShowCustomEnabled(true);

		// Hiding home and the default title leaves the custom view as the bar's only visible
		// content.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);

		View view = actionBar.getCustomView();
		
		View backView = view.findViewById(R.id.back);
		// The custom view's back control closes this screen.
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView nameView = (TextView) view.findViewById(R.id.name);
		nameView.setText(R.string.album_select);
		
	}
}
