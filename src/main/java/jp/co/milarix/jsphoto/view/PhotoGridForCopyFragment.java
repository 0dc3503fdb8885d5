/*
 * Shows the photo grid used for copying, loading through PhotoListLoader2 with the album id, the
 * category and a single photo id from the "photo_id" argument. initialLoad restarts loader 0. When
 * results arrive they go through swapCursor, which checks every item, the list is shown, and
 * onPhotosLoaded enables item selection before the base class handles them.
 */
package jp.co.milarix.jsphoto.view;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.util.ArrayList;

import jp.quaretix.android.milarix.jsphoto.v6.content.PhotoListLoader2;
import jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo;

/**
 * コピー用の写真・動画一覧画面.
 *
 */
public class PhotoGridForCopyFragment extends BasePhotoGridFragment {
    private long[] mPhotoIds;
    
    private LoaderManager.LoaderCallbacks<ArrayList<MediaInfo>> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<ArrayList<MediaInfo>>() {
        @Override
        public Loader<ArrayList<MediaInfo>> onCreateLoader(int id, Bundle args) {
            return new PhotoListLoader2(getActivity(),
                    Long.valueOf(getAlbumId()),
                    getCategory(),
                    mPhotoIds);
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<MediaInfo>> loader, ArrayList<MediaInfo> cursor) {
			((PhotoGridAdapter)getAdapter()).swapCursor(cursor);
			setListShown(true);
			onPhotosLoaded(cursor);
        }

        @Override
        public void onLoaderReset(Loader<ArrayList<MediaInfo>> loader) {
        }
    };
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate must run before initialLoad, because the loader reads mPhotoIds. A missing
        // argument yields 0.
        long photo_id = getArguments().getLong("photo_id");
        mPhotoIds = new long[]{photo_id};
    }
    
    @Override
    void initialLoad() {
        // restartLoader discards any existing loader 0, so each call runs a fresh query.
        getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
    }
    
	@Override
	void onPhotosLoaded(ArrayList<MediaInfo> cursor) {
        requestItemSelectEnabled(true);
	    super.onPhotosLoaded(cursor);
	}
}
