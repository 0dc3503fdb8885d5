/*
 * Shows an album's photos in a swipeable pager and lets the user tick each photo with a toggle,
 * then returns the ticked photo ids to the caller when the screen closes. onCreate reads the album
 * id, optional category, photo-id array, start position, earlier selection and media flag from the
 * launch Intent or from saved state, then starts the loader. The loader callback replaces the
 * placeholder adapter, jumps to the start position, records every item's media flag and syncs the
 * toggle. mSelectedMap is the shared selection state: the toggle writes it, swipes read it back
 * into the toggle, and onSaveInstanceState and finish serialise it.
 */
package jp.co.milarix.jsphoto.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.view.PhotoPagerAdapter;
import jp.quaretix.android.core.widget.ToggleButton;
import jp.quaretix.android.milarix.jsphoto.v6.content.PhotoPagerListLoader;

/**
 * 写真編集ページ
 */
public class PhotoEditionalPagerActivity extends BasePhotoPagerActivity{
	/**
	 * The same key carries the incoming selection (a list of boxed Long ids), the saved-state long
	 * array and the result list set in finish.
	 */
	public static final String EXTRA_CHECKLIST = "check_list";
	/**
	 * Maps photo id to ticked state; a false entry is a photo the user unticked, which shows the
	 * same as an id never touched.
	 */
	private HashMap<Long, Boolean> mSelectedMap;
	
	private static final int LOADER_PHOTOS = 0;
	private Integer mCategory;
	private long[] mPhotoId;
	protected int mMediaFlag;
	protected ToggleButton mSelectedView;
	protected int mInitialPosition;
	protected long mAlbumId;
	/**
	 * Maps photo id to media flag; it is filled once per load in onLoadFinished and read on each
	 * swipe by doCheckMediaFlag.
	 */
	private HashMap<Long, Integer> mMediaFlagList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSelectedMap = new HashMap<Long, Boolean>();
		setMediaFlagList(new HashMap<Long, Integer>());
		
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			// -1 marks a missing album and leads to the IllegalArgumentException below.
			mAlbumId = intent.getLongExtra("album_id", -1);
			if(intent.hasExtra("categroy")){
				// mCategory stays null when the extra is absent, and it is passed to the loader as
				// it is.
				mCategory = intent.getIntExtra("categroy", 0);
			}
			if(intent.hasExtra("photo_id")){
				mPhotoId = intent.getLongArrayExtra("photo_id");
			} else {
				// An empty array rather than null, so onSaveInstanceState and the loader always
				// get an array.
				mPhotoId = new long[0];		
			}
			mInitialPosition = intent.getIntExtra("position", 0);
			// Each element is cast to Long, so the caller must put boxed Long ids in this list.
			ArrayList<?> selected = intent.getParcelableArrayListExtra(EXTRA_CHECKLIST);
			if(selected != null){
				for(Object s:selected){
					mSelectedMap.put((Long) s, true);
				}
			}
			mMediaFlag = intent.getIntExtra("media_flag", -1);
		} else {
			mAlbumId = savedInstanceState.getLong("album_id");
			// mPhotoId is read back from the array that onSaveInstanceState writes.
			mPhotoId = savedInstanceState.getLongArray("photo_id");
			if(savedInstanceState.containsKey("categroy")){
				mCategory = savedInstanceState.getInt("categroy");
			}
			mInitialPosition = savedInstanceState.getInt("position", 0);
			
			long[] selected = savedInstanceState.getLongArray(EXTRA_CHECKLIST);
			if(selected != null){
				for(long s:selected){
					// -1 slots are the unticked ids written by onSaveInstanceState; dropping them
					// leaves those photos untracked, which shows the same unticked state.
					if(s != -1){
						mSelectedMap.put(s, true);
					}
				}
			}
			mMediaFlag = savedInstanceState.getInt("media_flag");
		}
		// Checked after both branches, so restored state also needs a real album id.
		if (mAlbumId == -1) {
			throw new IllegalArgumentException("アルバムが指定されていません");
		}
		
		setContentView(R.layout.activity_photoeditionalpager);
		mSelectedView = (ToggleButton) findViewById(R.id.selected);
		mSelectedView.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked, boolean isInTouch) {
				// Only changes flagged as in touch are stored, so the map follows the user's taps
				// and not every state change of the button.
				if (isInTouch) {
					ViewPager viewPager = getViewPager();
					int position = viewPager.getCurrentItem();
					long id = ((PhotoPagerAdapter) viewPager.getAdapter()).getItemId(position);
					mSelectedMap.put(id, isChecked);
				}
			}
		});
		// The pager gets a data-less adapter until onLoadFinished swaps in one built from the
		// loaded bundles.
		getViewPager().setAdapter(new PhotoPagerAdapter(this,null));
		doReflesh();
	}
	
	@Override
	protected ViewPager onCreateViewPager() {
		return (ViewPager) findViewById(R.id.viewpager);
	}
	
	@Override
	protected void onFlingCompleted(int position) {
		doCheckChange(position);
		doCheckMediaFlag(position);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("album_id", mAlbumId);
		outState.putLongArray("photo_id", mPhotoId);
		if(mCategory != null){
			outState.putInt("categroy", mCategory);
		}
		outState.putInt("media_flag", mMediaFlag);
		ViewPager viewPager = getViewPager();
		// The current page is saved only once items are loaded; before that, the original start
		// position is kept so a restore reopens on it.
		if(viewPager != null && viewPager.getAdapter() != null && viewPager.getAdapter().getCount() > 0){
			outState.putInt("position", viewPager.getCurrentItem());
		} else {
			outState.putInt("position", mInitialPosition);
		}
		
		// One slot per map entry, with unticked entries written as -1; for example {5: true, 8:
		// false} saves [5, -1] in map order, and the restore loop keeps only 5.
		long[] selected = new long[mSelectedMap.size()];
		int i = 0;
		for(Map.Entry<Long, Boolean> entry:mSelectedMap.entrySet()){
			if(entry.getValue()){
				selected[i] = entry.getKey();
			} else {
				selected[i] = -1;
			}
			i++;
		}
		outState.putLongArray(EXTRA_CHECKLIST, selected);
	}
	/**
	 * 選択状態の確認
	 * @param position
	 */
	protected void doCheckChange(int position) {
		long id = ((PhotoPagerAdapter) getViewPager().getAdapter()).getItemId(position);
		// An id missing from the map counts as unticked, and containsKey guards against unboxing a
		// null.
		boolean isSelected = mSelectedMap.containsKey(id) && mSelectedMap.get(id);
		mSelectedView.setChecked(isSelected, false);
	}

	/**
	 * 選択状態の確認(写真タイプ確認)
	 * @param position
	 */
	private void doCheckMediaFlag(int position){
		long id = ((PhotoPagerAdapter) getViewPager().getAdapter()).getItemId(position);
		int mediaflag = getMediaFlagList().get(id);
		mMediaFlag = mediaflag;
		mSelectedView.setEnabled(true);
	}
	
	/**
	 * 写真一覧の再読み込み
	 */
	private void doReflesh() {
		// The toggle stays disabled until onLoadFinished, so no tap is recorded against the
		// placeholder adapter.
		mSelectedView.setEnabled(false);
		getSupportLoaderManager().restartLoader(LOADER_PHOTOS, null, getLoaderCallbacks());
	}
	@Override
	public void finish() {
		// Only ids whose value is true are returned.
		ArrayList<Long> selected = new ArrayList<Long>();
		for(Map.Entry<Long, Boolean> entry:mSelectedMap.entrySet()){
			if(entry.getValue()){
				selected.add(entry.getKey());
			}
		}
		Intent intent = new Intent();
		intent.putExtra(EXTRA_CHECKLIST, selected);
		// RESULT_OK is set on every finish, including back and the empty-load path, so the caller
		// always gets the current selection.
		setResult(RESULT_OK,intent);
		super.finish();
	}

	protected LoaderManager.LoaderCallbacks<?> getLoaderCallbacks() {
		return new LoaderManager.LoaderCallbacks<Bundle[]>() {

			@Override
			public void onLoaderReset(Loader<Bundle[]> loader) {
			}

			@Override
			public void onLoadFinished(Loader<Bundle[]> loader, Bundle[] cursor) {
				// A null or empty result closes the screen through finish, which still returns the
				// selection held so far.
				if(cursor == null || (cursor != null && cursor.length == 0)){
					finish();
				} else {
					ViewPager viewPager = getViewPager();
					viewPager.setAdapter(new PhotoPagerAdapter(PhotoEditionalPagerActivity.this,cursor));
					viewPager.setCurrentItem(mInitialPosition);
					
					// Flags are stored for every item, because doCheckMediaFlag reads this map on
					// later swipes.
					for(int i = 0; i < getViewPager().getAdapter().getCount(); i++){
						long id = ((PhotoPagerAdapter) getViewPager().getAdapter()).getItemId(i);
						int mediaflag = ((PhotoPagerAdapter) getViewPager().getAdapter()).getMediaFlag(i);
						getMediaFlagList().put(id, mediaflag);
					}
					
					mSelectedView.setEnabled(true);
					doCheckChange(mInitialPosition);
					doFlingStopCheck(mInitialPosition);					
				}
			}

			@SuppressWarnings("deprecation")
			@Override
			public Loader<Bundle[]> onCreateLoader(int id, Bundle args) {
				// The loader is built from the album, possibly null category and photo-id array
				// read in onCreate.
				return new PhotoPagerListLoader(getApplicationContext(),
						mAlbumId,
						mCategory, mPhotoId);
			}

		};
	}

	public HashMap<Long, Integer> getMediaFlagList() {
		return mMediaFlagList;
	}

	public void setMediaFlagList(HashMap<Long, Integer> mMediaFlagList) {
		this.mMediaFlagList = mMediaFlagList;
	}

}
