/*
 * Lets the user pick albums and adds the photos from the host intent's "photo_id" extra to each
 * selected album. The base class supplies the selection, while this class creates the adapter, the
 * menu and the add action. Choosing the select menu item runs AlbumLogic.attachFiles on a
 * background task, once per selected album with the full photo array. When that returns 1, it
 * shows a toast, sets RESULT_OK and finishes the activity.
 */
package jp.co.milarix.jsphoto.view;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;

/**
 * アルバムリスト表示用フラグメントクラス
 *
 */
public class AlbumSelectFragment extends BaseAlbumListSelectFragment {
	private MenuItem mMenuItem;
	
	@Override
	MenuItem getMenuItem() {
		// Null until onCreateOptionsMenu has inflated the menu.
		return mMenuItem;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.album_select, menu);

		mMenuItem = menu.findItem(R.id.action_select);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_select) {
			doAdd();
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	private void doAdd() {
		// Both arrays are read on the UI thread before the task starts; only the attach calls run
		// in the background.
		final long[] albums = getSelectedItems();
		final long[] photos = getActivity().getIntent().getLongArrayExtra("photo_id");
		new AsyncTask<Object, Void, Integer>(){
			@Override
			protected Integer doInBackground(Object... params) {
				FragmentActivity activity = getActivity();
				if(activity == null) return null;
				Context context = activity.getApplicationContext();
				for(long album : albums){
                    AlbumLogic.attachFiles(context, album, photos);
				}
				// 1 is returned after every selected album has been processed; null is returned
				// only if the fragment was detached first.
				return 1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// A null view means the fragment is gone, so the activity is left as it is.
				if(getView() != null){
					if (result > 0) {
						Toast.makeText(getActivity(), R.string.photo_add_text, Toast.LENGTH_SHORT).show();
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					} else if (result == 0) {
						getActivity().finish();
					}
				}
			}
		}.execute();
	}

	@Override
	AlbumGridSelectAdapter createAdapter() {
		return new AlbumGridSelectAdapter(getActivity());
	}


}
