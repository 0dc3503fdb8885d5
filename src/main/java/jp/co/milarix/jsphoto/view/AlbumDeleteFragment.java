/*
 * Album selection screen for deletion. It shows a hint toast when its view is created, hands its
 * delete menu item to the base class through getMenuItem, and supplies a grid adapter made for
 * deletion. Choosing delete replaces any existing fragment tagged dialog with an
 * AlbumDeleteConfirmFragment that receives the selected ids as album_id and performs the removal.
 */
package jp.co.milarix.jsphoto.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import jp.co.milarix.jsphoto.R;

public class AlbumDeleteFragment extends BaseAlbumListSelectFragment {
	/**
	 * Null until onCreateOptionsMenu runs.
	 */
	private MenuItem mDeleteMenuItem;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Toast toast = Toast.makeText(getActivity(), R.string.album_remove_toast, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	@Override
	MenuItem getMenuItem() {
		return mDeleteMenuItem;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.album_delete, menu);
		mDeleteMenuItem = menu.findItem(R.id.action_delete);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_delete) {
	        doDelete();
	        return false;
        }
        return super.onOptionsItemSelected(item);
    }
	
	private void doDelete() {
		// Removing an earlier dialog first keeps at most one fragment under the tag dialog.
		Fragment old = getFragmentManager().findFragmentByTag("dialog");
        if (old != null) {
        	getFragmentManager().beginTransaction().remove(old).commit();
        }
        Bundle args = new Bundle();
		// No one_album argument is set, so dismissing the confirmation also finishes this
		// activity.
		args.putLongArray("album_id", getSelectedItems());
		AlbumDeleteConfirmFragment dialog = new AlbumDeleteConfirmFragment();
		dialog.setArguments(args);
		dialog.show(getFragmentManager(), "dialog");
	}
	
	@Override
	AlbumGridSelectAdapter createAdapter() {
		return new AlbumGridDeleteAdapter(getActivity());
	}
}
