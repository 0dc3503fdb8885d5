/*
 * Album-creation screen built on a photo selection base fragment. It sets a custom action bar
 * whose back control finishes the activity. It also sets a next item that is enabled only while at
 * least one photo is checked. Choosing next snapshots the adapter's selection map, turns it into
 * an id array and opens AlbumExecuteFragment with the album id, an optional category and the photo
 * ids, placing the transaction on the back stack. Once saved, the snapshot in mSelectedMap is put
 * back into the adapter by onPageReady, so the checks survive a return to this screen.
 */
package jp.co.milarix.jsphoto.view;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.milarix.jsphoto.R;

/**
 * アルバム作成画面
 */
public class AlbumCreateFragment extends BaseAlbumSelectFragment {

	/**
	 * Set in onCreateOptionsMenu; the result and check callbacks below use it without a null
	 * check, so they depend on the menu already existing.
	 */
	private MenuItem mNextMenuView;

	/**
	 * 選択した写真
	 */
	private HashMap<Long, Boolean> mSelectedMap;
	/**
	 * Ids produced from mSelectedMap by createIdArray, passed on as the photo_id argument.
	 */
	private long[] mSelectedphotos;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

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
		nameView.setText(getResources().getString(R.string.album_create_title));
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.album_create, menu);
		mNextMenuView = menu.findItem(R.id.next);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.equals(mNextMenuView)){
			Integer category = getCategory();
			mSelectedMap = (HashMap<Long, Boolean>) ((PhotoGridAdapter)getAdapter()).getSelectedMap();
			mSelectedphotos = createIdArray(mSelectedMap);
			Fragment executeFragment = new AlbumExecuteFragment();
			Bundle bundle = new Bundle();
			bundle.putLong("album_id", getAlbumId());
			// The category is added only when present, so the receiver must treat the categroy key
			// as optional.
			if (category != null)
			{
				bundle.putInt("categroy", category);
			}
			bundle.putLongArray("photo_id", mSelectedphotos);
			executeFragment.setArguments(bundle);
			
			//画面遷移
			getFragmentManager().beginTransaction().replace(R.id.container, executeFragment).addToBackStack(null).commit();
			// Returns false after the fragment swap, and the super handler is not called for this
			// item.
			return false;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 2 is handled here, and only when the result carries an Intent.
		if(requestCode == 2 && data != null) {
			ArrayList<?> selected = data.getParcelableArrayListExtra(
					"check_list");
			// The next item follows the size of check_list: 0 disables it, and 3 enables it.
			if(selected.size() > 0){
				mNextMenuView.setEnabled(true);
			}else{
				mNextMenuView.setEnabled(false);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	void onPageReady() {
		requestItemSelectEnabled(true);
		// A non-null map means next was chosen earlier, so the old selection is restored and next
		// is enabled without recounting.
		if(mSelectedMap != null) {
			((PhotoGridAdapter)getAdapter()).setSelectedMap(mSelectedMap);
			mNextMenuView.setEnabled(true);
		}
		((PhotoGridAdapter)getAdapter()).setOnCheckChangedListener(new PhotoGridAdapter.OnCheckChangedListener() {

			@Override
			public void onChanged(int selected, int total) {
				// Only the checked count matters; total is ignored.
				if(selected > 0){
					mNextMenuView.setEnabled(true);
				}else{
					mNextMenuView.setEnabled(false);
				}
			}
		});
	}

}
