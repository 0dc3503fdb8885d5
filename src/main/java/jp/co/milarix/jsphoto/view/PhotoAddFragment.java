/*
 * Lets the user choose photos from a grid, then returns them, passes them to album selection, or
 * attaches them to the current album, depending on how the screen was opened. onCreate turns on
 * add mode, builds a custom title bar with a back control, and sets slideshowMode when the
 * arguments carry a "slide" int of 0 or more. onCreateOptionsMenu stores the add item, and the
 * check listener keeps it enabled only while photos are checked. Choosing it turns the adapter's
 * selection into an id array. On the attach path, AlbumLogic.attachFiles runs on a background
 * task, and RESULT_OK is reported only when the returned count is positive.
 */
package jp.co.milarix.jsphoto.view;

import android.app.ActionBar;
import android.app.Activity;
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
import jp.co.milarix.jsphoto.app.AlbumSelectActivity;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;

public class PhotoAddFragment extends BaseAlbumSelectFragment {
	private MenuItem mAddMenuView;
	/**
	 * True when the arguments carry a "slide" value of 0 or more; the selection is then handed
	 * back to the caller instead of being stored.
	 */
	private boolean slideshowMode;
	
	/**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setAddMode(true);
		
		// Set Title Bar
		ActionBar actionBar = getActivity().getActionBar();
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
				getActivity().finish();
			}
		});
		
		TextView nameView = (TextView) view.findViewById(R.id.name);
		nameView.setText(getResources().getString(R.string.photo_add_title));
		
		// getArguments() must return a bundle here. The -1 default keeps slideshow mode off when
		// "slide" is missing: slide 0 turns it on, while -1 leaves it off.
		int slide = getArguments().getInt("slide", -1);
		if (slide >= 0) {
			slideshowMode = true;
		}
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
			// Slideshow: the chosen ids go back to the caller under "photo_id" with RESULT_OK, and
			// nothing is written.
			if (slideshowMode) {
				long[] pids = createIdArray(((PhotoGridAdapter)getAdapter()).getSelectedMap());
				Intent intent = new Intent();
				intent.putExtra("photo_id", pids);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			} else if (getPriority().equals(getAddAlbumPriority())) {
				long[] pids = createIdArray(((PhotoGridAdapter)getAdapter()).getSelectedMap());
				Intent intent = new Intent(getActivity(), AlbumSelectActivity.class);
				intent.putExtra("photo_id", pids);
				startActivity(intent);
				getActivity().finish();
			} else if (getPriority().equals(getAddAlbumPriority()) == false) {
				doAdd();
			}
			
			
			// All three branches return false; closing the screen is done by the branch itself or
			// by the task.
			return false;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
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
		// Enables selection, then ties the add item to the check count: a checkedSize of 2 enables
		// it, and 0 disables it.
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
		
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				FragmentActivity activity = getActivity();
				if (activity == null) {
					return null;
				}
				
				Context context = activity.getApplicationContext();
				// Ids come from the adapter's selection when the task runs, and go into the album
				// from getAlbumId().
				long[] pids = createIdArray(((PhotoGridAdapter)getAdapter()).getSelectedMap());
				
				// The returned Integer is read as a count of attached files in onPostExecute.
				return AlbumLogic.attachFiles(context, getAlbumId(), pids);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				// Nothing happens once the view is gone, so a task that finishes after the screen
				// is torn down touches no activity.
				if (getView() != null) {
					
					// A positive count reports RESULT_OK, which the all-photos grid turns into an
					// added toast. A count of 0 closes without a result. A negative value leaves
					// the screen open.
					if (result > 0) {
						getActivity().setResult(Activity.RESULT_OK);
						getActivity().finish();
					} else if (result == 0) {
						getActivity().finish();
					}
				}
			}
		}.execute();
	}
	
}
