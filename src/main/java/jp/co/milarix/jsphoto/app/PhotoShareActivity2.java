/*
 * Hosts a share fragment chosen from the Intent: PhotoShareListFragment when a "photo_id" extra is
 * present, otherwise PhotoShareFragment, with the extras as its arguments.
 */
package jp.co.milarix.jsphoto.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.view.PhotoShareFragment;
import jp.co.milarix.jsphoto.view.PhotoShareListFragment;

public class PhotoShareActivity2 extends BaseActivity {
	private static final int CONTAINER_ID = R.id.container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_container);
		// Added only on first creation; on recreation the system restores the fragment.
		if (savedInstanceState == null) {
			Fragment grid;
			grid = new PhotoShareFragment();
			if(getIntent().hasExtra("photo_id")){
				grid = new PhotoShareListFragment();
			}
			grid.setArguments(getIntent().getExtras());
			getSupportFragmentManager()
					.beginTransaction()
					.add(CONTAINER_ID, grid,
							getString(R.string.tag_photo_share)).commit();
		}
	}

}
