/*
 * Hosts a single fragment in simple_container. The boolean extra "one_photo" picks
 * AlbumExecuteFragment instead of AlbumCreateFragment, and all intent extras become the fragment's
 * arguments.
 */
package jp.co.milarix.jsphoto.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.view.AlbumCreateFragment;
import jp.co.milarix.jsphoto.view.AlbumExecuteFragment;

public class AlbumCreateActivity extends BaseActivity {
	
	private static final int CONTAINER_ID = R.id.container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_container);

		// Added only on first creation. After recreation the fragment manager restores the
		// existing fragment, so adding it again would duplicate it.
		if (savedInstanceState == null) {
			boolean onePicture = getIntent().getBooleanExtra("one_photo", false);
			
			Fragment grid = new AlbumCreateFragment();
			if (onePicture)
				grid = new AlbumExecuteFragment();
			grid.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(CONTAINER_ID, grid, getString(R.string.tag_album_create)).commit();
		}
	}



}
