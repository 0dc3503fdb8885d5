/*
 * Supplies the loader callbacks for a photo pager that shows the shared photos of the inherited
 * album id. When loading ends with no items, the activity finishes. Otherwise it installs a
 * PhotoPagerAdapter and moves to the initial position. It then records each item's media flag by
 * item id in the inherited map and runs the inherited check handlers for the starting page.
 */
package jp.co.milarix.jsphoto.app;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.milarix.jsphoto.view.PhotoPagerAdapter;
import jp.quaretix.android.milarix.jsphoto.v6.content.SharePhotoListLoader;
import jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public class SharePhotoEditionalPagerActivity extends PhotoEditionalPagerActivity {

	@Override
	protected LoaderManager.LoaderCallbacks<?> getLoaderCallbacks() {
		return new LoaderManager.LoaderCallbacks<ArrayList<MediaInfo>>() {
			@Override
			public Loader<ArrayList<MediaInfo>> onCreateLoader(int id, Bundle bundle) {
				return new SharePhotoListLoader(getApplicationContext(), mAlbumId);
			}

			@Override
			public void onLoadFinished(Loader<ArrayList<MediaInfo>> loader,
					ArrayList<MediaInfo> data) {				
				// An empty list closes the pager instead of showing an empty adapter.
				if (data.size() == 0) {
					finish();
				} else {
					ViewPager pager = getViewPager();
					pager.setAdapter(new PhotoPagerAdapter(getApplicationContext(), data));
					pager.setCurrentItem(mInitialPosition);
					HashMap<Long, Integer> dataList = getMediaFlagList();
					// Copies every adapter position into the shared map, so each id maps to its
					// flag; a repeated id keeps the flag of the later position.
					for (int i = 0; i < ((PhotoPagerAdapter)(getViewPager().getAdapter())).getCount(); i ++) {
						long id = ((PhotoPagerAdapter)(getViewPager().getAdapter())).getItemId(i);
						int flag = ((PhotoPagerAdapter)(getViewPager().getAdapter())).getMediaFlag(i);
						dataList.put(id, flag);
					}

					// 以下のメディアフラグ以外の場合のみ選択を有効にする
					if ((mMediaFlag != DBParams.MEDIAFLAG_PICASA_PHOTO)
							&& (mMediaFlag != DBParams.MEDIAFLAG_FACEBOOK_PHOTO)
							&& (mMediaFlag != DBParams.MEDIAFLAG_PICASA_VIDEO)
							&& (mMediaFlag != DBParams.MEDIAFLAG_FACEBOOK_VIDEO)) {
						mSelectedView.setEnabled(true);
					}
					doCheckChange(mInitialPosition);
					doFlingStopCheck(mInitialPosition);
				}
			}

			@Override
			public void onLoaderReset(Loader<ArrayList<MediaInfo>> loader) {
			}
		};
	}
}
