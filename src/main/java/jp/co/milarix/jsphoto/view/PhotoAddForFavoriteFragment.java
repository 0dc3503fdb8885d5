/*
 * Lets the user pick photos from a selectable grid and add them to favorites. onCreate turns on
 * add mode and builds a custom title bar whose back control finishes the activity.
 * onCreateOptionsMenu stores the add item, and onPageReady and onActivityResult keep it enabled
 * only while at least one photo is checked. Choosing the item starts a background task that turns
 * the adapter's selection into an id array and passes it to AlbumLogic.appendFavorites. When the
 * task ends, the activity finishes if the fragment still has a view.
 */
package jp.co.milarix.jsphoto.view;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;

public class PhotoAddForFavoriteFragment extends BaseAlbumSelectFragment {
	/**
	 * Set in onCreateOptionsMenu and matched with equals in onOptionsItemSelected; the check
	 * listener and onActivityResult switch its enabled state, so they depend on the menu having
	 * been created first.
	 */
	private MenuItem mAddMenuView;
	
	/**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAddMode(true);
 
		// Set Title Bar
		ActionBar actionBar = getActivity().getActionBar();
		// Swaps the standard title for a custom layout: the custom view is shown, while the home
		// icon and default title are hidden.
		actionBar.setCustomView(R.layout.actionbar_custom_title);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);
		
		View view = actionBar.getCustomView();
		View backView = view.findViewById(R.id.back);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back closes the screen without setting a result, so nothing is added.
				getActivity().finish();
			}
		});
		
		// The custom layout must contain views with ids back and name, or findViewById returns
		// null and these calls fail.
		TextView nameView = (TextView) view.findViewById(R.id.name);
		nameView.setText(getResources().getString(R.string.photo_add_title));
	}
	
	/**
	 * メニュー作成
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.photo_add, menu);
		mAddMenuView = menu.findItem(R.id.add);
	}
	
	/**
	 * メニュー押下
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.equals(mAddMenuView)) {
			doAdd();
			// Returns false even though the add has started; the task, not this method, closes the
			// screen.
			return false;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 2 is handled when the result has an intent, which must carry
		// "check_list"; its size decides whether add is enabled.
		if (requestCode == 2 && data != null) {
			ArrayList<?> checkedList = data.getParcelableArrayListExtra("check_list");
			if (checkedList.size() > 0) { 
				mAddMenuView.setEnabled(true);
			} else {
				mAddMenuView.setEnabled(false);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
	@Override
	void onPageReady() {
		// Enables selection, then listens for check changes: onChanged with checkedSize 1 enables
		// add, and with 0 disables it, whatever totalSize is.
		super.requestItemSelectEnabled(true);
		
		((PhotoGridAdapter)getAdapter()).setOnCheckChangedListener(new PhotoGridAdapter.OnCheckChangedListener() {
			@Override
			public void onChanged(int checkedSize, int totalSize) {
				if (checkedSize > 0) { 
					mAddMenuView.setEnabled(true);
				} else {
					mAddMenuView.setEnabled(false);
				}
			}
		});
	}

	/******************************************************************************/
	/*            Additional Interface														  */
	/******************************************************************************/
	
	private void doAdd() {
		
		// doInBackground runs off the UI thread, so the favorites write does not block the screen;
		// onPostExecute runs back on the UI thread.
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				FragmentActivity activity = getActivity();
				if (activity == null) {
					// A detached fragment skips the write; onPostExecute ignores the result, so
					// null does no harm there.
					return null;
				}
				
				Context context = activity.getApplicationContext();
				// The selected ids are read from the adapter at the moment the task runs, not when
				// the menu item was pressed.
				long[] pids = createIdArray(((PhotoGridAdapter)getAdapter()).getSelectedMap());
				
				return AlbumLogic.appendFavorites(context, pids);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				// Only finishes while the fragment still has a view, so a task that outlives the
				// screen does nothing; the count from appendFavorites is never used.
				if (getView() != null) {
					getActivity().finish();
				}
			}
		}.execute();
	}
	
}
