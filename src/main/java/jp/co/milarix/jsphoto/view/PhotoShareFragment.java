/*
 * The photo selection page in the album-sharing flow. On creation, it puts the base album-select
 * fragment into share mode and replaces the action bar title with a custom view that has a back
 * button. The next menu item is enabled only while at least one photo is checked. Choosing next
 * saves the adapter's selection in mSelectedMap and packs the checked items into ShareInfo
 * objects. It then replaces the container with PhotoShareListFragment on the back stack. When the
 * page becomes ready again, onPageReady puts the saved selection back into the adapter.
 */
package jp.co.milarix.jsphoto.view;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo;

/**
 * 写真選択ページ
 */
public class PhotoShareFragment extends BaseAlbumSelectFragment {
    
    /**
     * Non-null only after next has been chosen at least once. onPageReady uses it to restore the
     * checks when the user comes back from the share list.
     */
    private HashMap<Long, Boolean> mSelectedMap;
    private long[] mSelectedPhotos;
    private int[] mMediaFlags;
    
    /**
     * Found in onCreateOptionsMenu. It is enabled or disabled by the check listener, the restore
     * in onPageReady and the request-2 result.
     */
    private MenuItem mNextMenuView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 写真選択での共有モードに設定
        setShareMode(true);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // アクションバーをカスタム表示にする
        ActionBar actionBar = getActivity().getActionBar();
        // The custom layout replaces the home icon and title; its back view and name view are
        // wired below.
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
                // The back view closes the whole activity rather than popping a fragment.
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
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // The item is matched against the stored next item rather than by resource id.
        if (item.equals(mNextMenuView)) {
            // カテゴリを取得する
            Integer category = getCategory();
            
            // アダプターから選択情報を取得する
            mSelectedMap = (HashMap<Long, Boolean>) ((PhotoGridAdapter)getAdapter()).getSelectedMap();
            mSelectedPhotos = createIdArray(mSelectedMap);
            
            // 共有リストへ移行
            Fragment fragment = new PhotoShareListFragment();
            Bundle args = new Bundle();
            args.putLong("album_id", getAlbumId());
            // The category is only added when the base fragment reports one, so the receiver must
            // handle its absence.
            if (category != null) {
                args.putInt("categroy", category);
            }
            args.putInt("priority", getPriority());
            
            // 選択状況を取得してセットする
            PhotoGridAdapter pga = ((PhotoGridAdapter)getAdapter());
            ArrayList<PhotoShareListFragment.ShareInfo> data = new ArrayList<PhotoShareListFragment.ShareInfo>();
            // Only entries whose value is true become ShareInfo objects, each carrying the item's
            // id, media flag and data path.
            for (Map.Entry<Long, Boolean> entry : mSelectedMap.entrySet()) {
                if (entry.getValue()) {
                    // 選択した場合だけ格納する
                    MediaInfo mediaInfo = pga.getDataById(entry.getKey());
                    PhotoShareListFragment.ShareInfo si = new PhotoShareListFragment.ShareInfo(mediaInfo.id, mediaInfo.mediaFlag, mediaInfo.data);
                    data.add(si);
                }
            }
            args.putParcelableArray("data", data.toArray(new PhotoShareListFragment.ShareInfo[0]));
            
            fragment.setArguments(args);

            FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
            // Adding to the back stack lets back navigation return to this fragment, where
            // onPageReady restores the saved selection.
            transaction.replace(R.id.container, fragment).addToBackStack(null).commit();
            ret = false;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Request 2 enables the next item only when the returned "check_list" is non-empty; a
        // result with no intent leaves it as it is.
        case 2:
            if (data == null) {
                break;
            }
            // 選択情報を取得
            ArrayList<?> selectedList = data.getParcelableArrayListExtra("check_list");
            // A list of one or more items enables next, and an empty list disables it.
            if (selectedList.size() > 0) {
                mNextMenuView.setEnabled(true);
            } else {
                mNextMenuView.setEnabled(false);
            }
            break;
        }
        // super runs for every request code, including ones this switch ignores.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    void onPageReady() {
        // 表示可能状態になった
        requestItemSelectEnabled(true);
        // Restoring the saved map re-checks the photos chosen before and enables next without
        // waiting for a check change.
        if (mSelectedMap != null) {
            ((PhotoGridAdapter)getAdapter()).setSelectedMap(mSelectedMap);
            mNextMenuView.setEnabled(true);
        }
        // 選択状態の変化を取得
        ((PhotoGridAdapter)getAdapter()).setOnCheckChangedListener(new PhotoGridAdapter.OnCheckChangedListener() {

            @Override
            public void onChanged(int selected, int total) {
                // The enabled state follows only the selected count. For example, 0 of 20 disables
                // next, and 1 of 20 enables it.
                if (selected > 0) {
                    mNextMenuView.setEnabled(true);
                } else {
                    mNextMenuView.setEnabled(false);
                }
            }
        });
    }
}
