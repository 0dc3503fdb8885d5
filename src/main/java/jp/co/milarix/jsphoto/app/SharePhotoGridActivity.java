/*
 * Hosts a metadata fragment and a photo grid fragment, both given the launching intent's extras as
 * arguments. It then checks in the background whether the album has share history. When it does, a
 * ShareHistoryDialogFragment for that album is shown, replacing any earlier dialog with the same
 * tag.
 */
package jp.co.milarix.jsphoto.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.view.PhotoGridForShareFragment;
import jp.co.milarix.jsphoto.view.ShareHistoryDialogFragment;
import jp.co.milarix.jsphoto.view.ShareMetaFragment;
import jp.quaretix.android.milarix.jsphoto.v6.logic.ShareLogic;

public class SharePhotoGridActivity extends BaseActionBarActivity {

	private static final String FRAGMENT_META = "share_meta";
	private static final String FRAGMENT_GRID = "share_grid";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_share_photogrid);

		Bundle bundle = getIntent().getExtras();

		Fragment meta = new ShareMetaFragment();
		meta.setArguments(bundle);

		Fragment grid = new PhotoGridForShareFragment();
		grid.setArguments(bundle);

		// On recreation the system restores the fragments, so they are added only on first creation.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.meta_frame, meta, FRAGMENT_META)
					.add(R.id.grid_frame, grid, FRAGMENT_GRID)
					.commit();
		}

		checkHistory();
	}

	/**
	 * 履歴があるかどうか
	 */
	private void checkHistory() {
		new AsyncTask<Void, Void, Boolean>() {
			// Written in doInBackground and read in onPostExecute; AsyncTask makes the background
			// write visible on the main thread.
			private long mAlbumId;
			@Override
			protected Boolean doInBackground(Void... voids) {
				mAlbumId = getIntent().getLongExtra("album_id", -1);
				// A missing album_id extra defaults to -1, which skips the ShareLogic query and
				// shows no dialog.
				if (mAlbumId == -1) {
					return false;
				}
				ShareLogic logic = new ShareLogic(getApplicationContext());
				return logic.hasHistory(mAlbumId);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					String tag = "share_history_dialog";
					FragmentManager fm = getSupportFragmentManager();
					Fragment prev = fm.findFragmentByTag(tag);
					// Removing a dialog still present under the tag keeps two history dialogs from
					// stacking. The check may end after the screen saved its state, so these
					// transactions allow state loss.
					if (prev != null) {
						fm.beginTransaction().remove(prev).commitAllowingStateLoss();
					}

					Bundle args = new Bundle();
					args.putLong("album_id", mAlbumId);
					DialogFragment dialogFragment = new ShareHistoryDialogFragment();
					dialogFragment.setArguments(args);
					fm.beginTransaction().add(dialogFragment, tag).commitAllowingStateLoss();
				}
			}
		}.execute();
	}
}
