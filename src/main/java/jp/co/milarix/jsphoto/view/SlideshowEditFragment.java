/*
 * Shows one album's photos in a grid for slideshow editing, and tapping a photo opens a pager on
 * that album. onCreate takes the album id, category and name from the arguments or from saved
 * state. onViewCreated sets up the grid, and onActivityCreated installs the adapter and starts the
 * loader, whose results are swapped into the adapter. The same keys, including the "categroy"
 * spelling, are used for the arguments, the saved state and the pager intent.
 */
package jp.co.milarix.jsphoto.view;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.PhotoPagerActivity;
import jp.quaretix.android.milarix.jsphoto.v6.content.PhotoListLoader2;
import jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo;

public class SlideshowEditFragment extends BaseAdapterViewFragment {

	
	private static final int MAX_COUNT = 30;

	private GridView mLstPhoto;
	private TextView mTxtPhotoCount;
	private Button mBtnOtherPhoto;
	
	
	private static final int LOADER_PHOTOS = 0;
	
	private Long mAlbumId;
	private int mAlbumCategory;
	private String mAlbumName;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The album id, category and name are kept across recreation.
		if (savedInstanceState == null) {
			// Bundle.getLong returns 0 when the key is absent, so only an explicit -1 reaches the
			// check below.
			mAlbumId = getArguments().getLong("album_id");
			mAlbumCategory = getArguments().getInt("categroy", 0);
			mAlbumName = getArguments().getString("name");
		} else {
			mAlbumId = savedInstanceState.getLong("album_id");
			mAlbumCategory = savedInstanceState.getInt("categroy", 0);
			mAlbumName = savedInstanceState.getString("name");
		}
		
		// mAlbumId is unboxed for this comparison, and the exception stops the fragment from being
		// created.
		if(mAlbumId == -1){
			throw new IllegalArgumentException("アルバムが指定されていません");
		}
	
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// These keys must match the ones read in onCreate, or restoration after recreation would
		// fall back to defaults.
		outState.putLong("album_id", mAlbumId);
		outState.putInt("categroy", mAlbumCategory);
		outState.putString("name", mAlbumName);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_slideshow_edit, null, false);
		
		return root;
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Resources res = getResources();
		
		// The cast requires the list view supplied by the base class to be a GridView, and the
		// column count and spacing come from resources.
		GridView gridView = (GridView) getListView();
		gridView.setNumColumns(res.getInteger(R.integer.photo_grid_columnNum));
		gridView.setHorizontalSpacing(res.getDimensionPixelSize(R.dimen.photo_grid_horizontal_spacing));
		gridView.setVerticalSpacing(res.getDimensionPixelSize(R.dimen.photo_grid_vertical_spacing));

		mTxtPhotoCount = (TextView) view.findViewById(R.id.txtPhotoCount);
		mBtnOtherPhoto = (Button) view.findViewById(R.id.btnOtherPhoto);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		PhotoGridAdapter adapter = new PhotoGridAdapter(getActivity());
		setAdapter(adapter);
		
		// The list stays hidden until onLoadFinished swaps in the first result and shows it.
		setListShown(false);
		
		doReflesh();
	}

	
	void doReflesh() {
		// restartLoader discards any existing loader with this id and its data, so each call
		// reloads the album from scratch.
		getLoaderManager().restartLoader(LOADER_PHOTOS, null, mCursorLoaderCallbacks);
	}
	
	private LoaderManager.LoaderCallbacks<ArrayList<MediaInfo>> mCursorLoaderCallbacks = new LoaderManager
			.LoaderCallbacks<ArrayList<MediaInfo>>() {

		@Override
		public Loader<ArrayList<MediaInfo>> onCreateLoader(int id,
				Bundle args) {
			PhotoListLoader2 loader = null;
			// Only id 0, which is LOADER_PHOTOS, gets a loader; any other id returns null.
			switch(id){
			case 0:
					// The loader receives this fragment's album id and category; the false flag is
					// passed as it stands.
					loader = new PhotoListLoader2(getActivity(), mAlbumId, mAlbumCategory, false) ;
				break;
			default:
				break;
			}
			
			return loader;
		}
		

		@Override
		public void onLoadFinished(Loader<ArrayList<MediaInfo>> loader, ArrayList<MediaInfo> cursor) {
			switch(loader.getId()){
			case 0:
					((PhotoGridAdapter)getAdapter()).swapCursor(cursor);
					setListShown(true);
				break;
			default:
				break;
			}
		}

		@Override
		public void onLoaderReset(Loader<ArrayList<MediaInfo>> loader) {
		}
	};
	


	/**
	 * For example, max 30 and selected 12 give the start string, then "18" in the remaining-count
	 * style, four spaces, and then "12/30" in the count style.
	 */
	private void refreshPhotoCount(TextView tv,int max,int selected){
		TextAppearanceSpan spanRemains = new TextAppearanceSpan(getActivity(),R.style.SpanSlidePhotoLeftCount);
		TextAppearanceSpan spanCount = new TextAppearanceSpan(getActivity(),R.style.SpanSlidePhotoCount);
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		
		ssb.append(getString(R.string.slideshow_select_left_start));
		// Each start offset records where a number begins, so that each span covers only that
		// number.
		int start = ssb.length();
		ssb.append("" + (max - selected));
		ssb.setSpan(spanRemains, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		ssb.append("    ");
		
		start = ssb.length();
		ssb.append(selected + "/" + max);
		ssb.setSpan(spanCount, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		tv.setText(ssb);
	}

	@Override
	public void onListItemClick(AdapterView<?> l, View v, int position, long id) {
			
		PhotoGridAdapter adapter = (PhotoGridAdapter ) getAdapter();
		// Grid positions include directory entries, so with 2 directories a tap at position 5
		// becomes photo index 3 for the pager.
		position -= adapter.getDirectoryCount();
		
		Intent action = new Intent(getActivity(), PhotoPagerActivity.class);
		
		// The pager gets the same album keys this fragment reads in onCreate, plus the adjusted
		// position.
		action.putExtra("album_id", mAlbumId);
		action.putExtra("name", mAlbumName);
		action.putExtra("categroy", mAlbumCategory);
		
		action.putExtra("position", position);
		startActivity(action);
	}

}
