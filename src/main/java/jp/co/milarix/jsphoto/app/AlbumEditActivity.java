/*
 * Hosts an AlbumEditFragment in simple_container, passing the intent extras as its arguments and
 * tagging it with tag_album_edit.
 */
package jp.co.milarix.jsphoto.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.view.AlbumEditFragment;

public class AlbumEditActivity extends BaseActivity {

	private static final int CONTAINER_ID = R.id.container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_container);

		// Added only on first creation, since on recreation the fragment manager restores the
		// existing instance.
		if (savedInstanceState == null) {
			Fragment grid = new AlbumEditFragment();
			grid.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(CONTAINER_ID, grid, getString(R.string.tag_album_edit)).commit();
		}
	}
}
