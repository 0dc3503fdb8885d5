/*
 * Shows an album photo grid with the Picasa grid's layout but no sync receiver or sync service.
 * Item-select requests do nothing here.
 */
package jp.co.milarix.jsphoto.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.milarix.jsphoto.R;

public class PhotoGridForPicasaInstantUploadFragment extends PhotoGridFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_photogrid_picasa, null,
				false);
	}

	@Override
	protected void requestItemSelectEnabled(boolean enabled) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Add and delete are hidden both when the menu is built and in onPageReady, so they stay
		// hidden whichever runs later.
		if (mAddPhotoMenuView != null || mDeletePhotoMenuView != null) {
			mAddPhotoMenuView.setVisible(false);
			mDeletePhotoMenuView.setVisible(false);
		}
	}

	@Override
	void onPageReady() {
		super.onPageReady();
		if (mAddPhotoMenuView != null || mDeletePhotoMenuView != null) {
			mAddPhotoMenuView.setVisible(false);
			mDeletePhotoMenuView.setVisible(false);
		}
	}
}
