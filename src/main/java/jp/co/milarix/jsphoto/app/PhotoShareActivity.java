/*
 * Hosts PhotoShareAddFragment in a plain container, with all launch extras as the fragment's
 * arguments.
 */
package jp.co.milarix.jsphoto.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.view.PhotoShareAddFragment;

public class PhotoShareActivity extends BaseActivity {
	private static final int CONTAINER_ID = R.id.container;
	private long mAlbumId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_container);
		mAlbumId = getIntent().getExtras().getLong("album_id");
		// Added only on first creation and only when album_id is 0, which is also getLong's result
		// when the key is missing; any other id leaves the container empty.
		if (savedInstanceState == null && mAlbumId == 0) {
			Fragment grid;
			grid = new PhotoShareAddFragment();
			grid.setArguments(getIntent().getExtras());
			getSupportFragmentManager()
					.beginTransaction()
					.add(CONTAINER_ID, grid,
							getString(R.string.tag_photo_grid)).commit();
		}
	}

}
