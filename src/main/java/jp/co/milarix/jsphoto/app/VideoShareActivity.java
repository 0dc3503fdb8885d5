/*
 * Video share screen: it adds a VideoShareListFragment to the layout's container and passes this
 * activity's intent extras (such as the videoUri from VideoDownloadActivity) as the fragment's
 * arguments.
 */
package jp.co.milarix.jsphoto.app;

import android.os.Bundle;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.view.VideoShareListFragment;

/**
 * 動画共有画面
 * 
 */
public class VideoShareActivity extends BaseActivity {

	/** ContainerのView ID */
	private static final int CONTAINER_ID = R.id.container;

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.simple_container);
		// The fragment is added only on a fresh start. After recreation the fragment manager
		// restores the existing one, and adding again would stack a duplicate.
		if (savedInstanceState == null) {
			VideoShareListFragment videoShareListfragment = new VideoShareListFragment();
			videoShareListfragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.add(CONTAINER_ID, videoShareListfragment, getString(R.string.tag_photo_share))
					.commit();
		}
	}
}
