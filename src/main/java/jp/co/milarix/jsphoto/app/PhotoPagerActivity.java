/*
 * Full-screen pager over the photos of one album, opened from a photo grid. The extras name the
 * album ("album_id", "name", the misspelt "categroy", "kind") and the photo to open first
 * ("position", an index among the album's files only). The top frame shows the album name, the
 * favorite toggle, the delete button and a popup with the memo editor and album removal; the
 * bottom frame shows the date and memo of the current photo. A tap on the photo shows or hides
 * both frames. After a photo is deleted the list is loaded again and the pager stays near the
 * same place; when no photo is left the screen closes.
 */
package jp.co.milarix.jsphoto.app;

import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.view.AlbumRemoveDialogByPhotoFragment;
import jp.co.milarix.jsphoto.view.BaseConfirmDialogFragment;
import jp.co.milarix.jsphoto.view.FavoriteReleaseDialogFragment;
import jp.co.milarix.jsphoto.view.PhotoPagerAdapter;
import jp.co.milarix.jsphoto.view.PhotoRemoveDialogFragment;
import jp.co.milarix.jsphoto.widget.PopupListView;
import jp.co.milarix.jsphoto.widget.PreloadableImageView;
import jp.quaretix.android.core.widget.ToggleButton;
import jp.quaretix.android.milarix.jsphoto.v6.accessor.PhotoMemosAccessor;
import jp.quaretix.android.milarix.jsphoto.v6.content.JsPhotoIntent;
import jp.quaretix.android.milarix.jsphoto.v6.content.PhotoListLoader2;
import jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo;
import jp.quaretix.android.milarix.jsphoto.v6.entity.PhotoMemos;
import jp.quaretix.android.milarix.jsphoto.v6.logic.AlbumLogic;

/**
 * 写真閲覧ページ
 */
public class PhotoPagerActivity extends BasePhotoPagerActivity {

	private static final int LOADER_PHOTOS = 0;

	private static final int REQUEST_MEMO = 1;

	/**
	 * Items of the popup, in the order of R.array.photo_pager_popup.
	 */
	private static final int POPUP_MEMO = 0;
	private static final int POPUP_REMOVE_ALBUM = 1;

	private long mAlbumId;
	private String mAlbumName;
	private Integer mCategory;
	private Integer mKind;
	private int mPosition;

	private ArrayList<MediaInfo> mMedias;

	private View mTopControlFrame;
	private View mMemoControlFrame;
	private ToggleButton mFavoriteView;
	private TextView mDateView;
	private TextView mMemoView;
	private PopupListView mPopup;

	/**
	 * Reloads the photos after a delete; the notification arrives on the main thread.
	 */
	private final ContentObserver mRemoveObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			doReflesh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		mAlbumId = intent.getLongExtra("album_id", -1);
		mAlbumName = intent.getStringExtra("name");
		// The key is spelled "categroy" by every sender.
		if (intent.hasExtra("categroy")) {
			mCategory = intent.getIntExtra("categroy", 0);
		}
		// The grid sends its kind filter as an Integer, null when none is chosen.
		mKind = (Integer) intent.getSerializableExtra("kind");
		if (savedInstanceState == null) {
			mPosition = intent.getIntExtra("position", 0);
		} else {
			mPosition = savedInstanceState.getInt("position");
		}
		if (mAlbumId == -1) {
			throw new IllegalArgumentException("アルバムが指定されていません");
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_photopager);

		mTopControlFrame = findViewById(R.id.top_control_frame);
		mMemoControlFrame = findViewById(R.id.photomemo_control_frame);
		((TextView) findViewById(R.id.name)).setText(mAlbumName);
		mDateView = (TextView) findViewById(R.id.txtPhotoDate);
		mMemoView = (TextView) findViewById(R.id.txtPhotoMemo);

		mFavoriteView = (ToggleButton) findViewById(R.id.favorite);
		mFavoriteView.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked,
					boolean isInTouch) {
				// Only a tap changes the favorite; paging sets the button without broadcasting.
				if (isInTouch) {
					if (isChecked) {
						doAppendFavorite();
					} else {
						doReleaseFavorite();
					}
				}
			}
		});
		findViewById(R.id.trash).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRemovePhoto();
			}
		});

		mPopup = new PopupListView(this);
		mPopup.setAdapter(new ArrayAdapter<CharSequence>(this, R.layout.photo_pager_popup_item,
				getResources().getTextArray(R.array.photo_pager_popup)));
		mPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mPopup.dismiss();
				if (position == POPUP_MEMO) {
					doEditMemo();
				} else if (position == POPUP_REMOVE_ALBUM) {
					doRemoveAlbum();
				}
			}
		});
		final View popupView = findViewById(R.id.popup);
		popupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopup.setWidth(getResources().getDisplayMetrics().widthPixels / 2);
				mPopup.showAsDropDown(popupView);
			}
		});
		mMemoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doEditMemo();
			}
		});

		getViewPager().setAdapter(createAdapter(null));
		getContentResolver().registerContentObserver(JsPhotoIntent.NOTIFY_REMOVE_PHOTO, true,
				mRemoveObserver);
		doReflesh();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mRemoveObserver);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Until the photos are loaded the pager is empty and the position asked for still stands.
		outState.putInt("position", mMedias != null ? getViewPager().getCurrentItem() : mPosition);
	}

	@Override
	protected ViewPager onCreateViewPager() {
		return (ViewPager) findViewById(R.id.viewpager);
	}

	@Override
	protected void onFlingCompleted(int position) {
		bindPhoto(position);
	}

	private PhotoPagerAdapter createAdapter(ArrayList<MediaInfo> medias) {
		PhotoPagerAdapter adapter = new PhotoPagerAdapter(this, medias);
		adapter.setOnImageTapListener(new PreloadableImageView.OnImageTapListener() {
			@Override
			public void onTaped(View view) {
				int visibility = mTopControlFrame.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE;
				mTopControlFrame.setVisibility(visibility);
				mMemoControlFrame.setVisibility(visibility);
			}
		});
		return adapter;
	}

	/**
	 * 写真一覧の再読み込み
	 */
	private void doReflesh() {
		getSupportLoaderManager().restartLoader(LOADER_PHOTOS, null, mLoaderCallbacks);
	}

	private MediaInfo getCurrentMedia() {
		int position = getViewPager().getCurrentItem();
		if (mMedias == null || position < 0 || position >= mMedias.size()) {
			return null;
		}
		return mMedias.get(position);
	}

	/**
	 * Shows the favorite state, date and memo of the photo at the position.
	 */
	private void bindPhoto(int position) {
		if (mMedias == null || position < 0 || position >= mMedias.size()) {
			return;
		}
		final MediaInfo media = mMedias.get(position);
		mFavoriteView.setChecked(media.favorite == 1, false);
		if (media.dateAdded != null) {
			mDateView.setText(DateFormat.format(getString(R.string.dateformat_yyyy_mm_dd),
					media.dateAdded));
		} else {
			mDateView.setText(null);
		}
		mMemoView.setText(null);
		new AsyncTask<Void, Void, PhotoMemos>() {
			@Override
			protected PhotoMemos doInBackground(Void... params) {
				return PhotoMemosAccessor.getPhotoMemos(getApplicationContext(), media.id);
			}

			@Override
			protected void onPostExecute(PhotoMemos result) {
				// A late answer for a photo that is no longer shown is dropped.
				if (media == getCurrentMedia()) {
					mMemoView.setText(result != null ? result.memo : null);
				}
			}
		}.execute();
	}

	private void doAppendFavorite() {
		final MediaInfo media = getCurrentMedia();
		if (media == null) {
			return;
		}
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					return AlbumLogic.appendFavorite(getApplicationContext(), media.id) == 1;
				} catch (IllegalStateException e) {
					// no favorite album
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					media.favorite = 1;
				} else if (media == getCurrentMedia()) {
					mFavoriteView.setChecked(false, false);
				}
			}
		}.execute();
	}

	private void doReleaseFavorite() {
		final MediaInfo media = getCurrentMedia();
		if (media == null) {
			return;
		}
		Bundle args = new Bundle();
		args.putLong("photo_id", media.id);
		FavoriteReleaseDialogFragment dialog = new FavoriteReleaseDialogFragment();
		dialog.setArguments(args);
		dialog.setOnConfirmListener(new BaseConfirmDialogFragment.OnConfirmListener() {
			@Override
			public void onCompleted(Bundle args) {
				media.favorite = 0;
				// The photo may have left the album shown (the favorite album itself).
				doReflesh();
			}

			@Override
			public void onFailed(Bundle args) {
				onCancel(args);
			}

			@Override
			public void onCancel(Bundle args) {
				if (media == getCurrentMedia()) {
					mFavoriteView.setChecked(true, false);
				}
			}
		});
		dialog.show(getSupportFragmentManager(), "favorite_release_dialog");
	}

	private void doRemovePhoto() {
		MediaInfo media = getCurrentMedia();
		if (media == null) {
			return;
		}
		Bundle args = new Bundle();
		args.putLong("album_id", mAlbumId);
		args.putLong("photo_id", media.id);
		args.putInt("media_flag", media.mediaFlag);
		PhotoRemoveDialogFragment dialog = new PhotoRemoveDialogFragment();
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "photo_remove_dialog");
	}

	private void doRemoveAlbum() {
		Bundle args = new Bundle();
		args.putLong("album_id", mAlbumId);
		AlbumRemoveDialogByPhotoFragment dialog = new AlbumRemoveDialogByPhotoFragment();
		dialog.setArguments(args);
		dialog.show(getSupportFragmentManager(), "album_remove_dialog");
	}

	/**
	 * Memos are kept for the device's own photos only; a cloud photo shows its service's summary.
	 */
	private void doEditMemo() {
		MediaInfo media = getCurrentMedia();
		if (media == null) {
			return;
		}
		if (media.mediaFlag != 0 && media.mediaFlag != 1) {
			Toast.makeText(this, R.string.photo_memo_unavailable, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, PhotoMemoActivity.class);
		intent.putExtra("data", mMemoView.getText().toString());
		intent.putExtra("name", mAlbumName);
		startActivityForResult(intent, REQUEST_MEMO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_MEMO && resultCode == RESULT_OK && data != null) {
			final MediaInfo media = getCurrentMedia();
			final String memo = data.getStringExtra("data");
			if (media == null || memo == null) {
				return;
			}
			mMemoView.setText(memo);
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					if (PhotoMemosAccessor.getPhotoMemos(getApplicationContext(), media.id) == null) {
						PhotoMemosAccessor.insertPhotoMemos(getApplicationContext(), media.id, memo);
					} else {
						ContentValues values = new ContentValues();
						values.put("memo", memo);
						PhotoMemosAccessor.updatePhotoMemos(getApplicationContext(), media.id, values);
					}
					return null;
				}
			}.execute();
		}
	}

	private final LoaderManager.LoaderCallbacks<ArrayList<MediaInfo>> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<ArrayList<MediaInfo>>() {

		@Override
		public Loader<ArrayList<MediaInfo>> onCreateLoader(int id, Bundle args) {
			return new PhotoListLoader2(getApplicationContext(), mAlbumId, mCategory, mKind, false);
		}

		@Override
		public void onLoadFinished(Loader<ArrayList<MediaInfo>> loader, ArrayList<MediaInfo> data) {
			if (data == null || data.isEmpty()) {
				finish();
				return;
			}
			// A reload after a delete keeps the place: the page that followed the removed one
			// takes its position.
			if (mMedias != null) {
				mPosition = getViewPager().getCurrentItem();
			}
			mPosition = Math.max(0, Math.min(mPosition, data.size() - 1));
			mMedias = data;
			ViewPager viewPager = getViewPager();
			viewPager.setAdapter(createAdapter(data));
			viewPager.setCurrentItem(mPosition, false);
			bindPhoto(mPosition);
			doFlingStopCheck(mPosition);
		}

		@Override
		public void onLoaderReset(Loader<ArrayList<MediaInfo>> loader) {
		}
	};
}
