/*
 * Binds one album row from a cursor into a list item that shows the cover image, a category badge,
 * the recommendation reason, a date range, the place and the title, plus a related-albums strip
 * and an inline slideshow preview. onFinishInflate must run before anything else: it finds the
 * child views and wires the click listeners. Those listeners read an AlbumInfo tag that bind
 * attaches to the cover, share and photo-list views. bind also starts a worker thread for related
 * albums, whose cursor is posted back to the UI thread, and it resets the slideshow runner so that
 * a later slideshow(true) or a play tap loads the newly bound album. recycleView and dispose
 * release the image and the slideshow resources.
 */
package jp.co.milarix.jsphoto.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meetme.android.horizontallistview.HorizontalListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Calendar;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.PhotoGridActivity;
import jp.co.milarix.jsphoto.app.SharePhotoGridActivity;
import jp.co.milarix.jsphoto.app.SlideshowPlayActivity;
import jp.co.milarix.jsphoto.app.SlideshowSaveConditionActivity;
import jp.co.milarix.jsphoto.helper.AlbumHelper;
import jp.co.milarix.jsphoto.helper.RecommendHelper;
import jp.co.milarix.jsphoto.kpi.helper.KpiHelper;
import jp.co.milarix.jsphoto.movie.player.MovieView;
import jp.co.milarix.jsphoto.movie.player.RecolleMovieView;
import jp.co.milarix.jsphoto.movie.util.RecolleMovieUtil;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.helper.CategoryHelper;
import jp.quaretix.android.milarix.jsphoto.v6.logic.relatedalbum.RelatedAlbumLogic;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public class SlideshowListItemLayout extends RelativeLayout {
	/**
	 * Limit passed to the related-albums query for each bound, non-favorite album.
	 */
	private static final int MAX_RELATED_ALUBM_NUM = 3;
	private TextView mDescriptionView;
	private View mPanelView;
	private ImageView mPhotoView;
	private TextView mDateView;
	private TextView mPlaceView;
	private TextView mTitleView;
	private TextView mCategoryView;
	private ViewGroup mRelatedAlbumLayout;
	private HorizontalListView mRelatedListView;
	private RelatedAlbumLogic mRelatedAlbumLogic;
	private OnSelectionListener mOnSelectionListener;
	private View mShareView;
	private View mPhotoListView;
	private RecolleMovieView mSlideshowView;
	private ImageView mBtnPlay;
	private View mIsShareView;
	
	private CheckBox mCheckView;
	private OnSelectChangedListener mOnSelectChangedListener;
	
	/**
	 * Shared image loader singleton; bind picks one of the three option sets below depending on
	 * whether the cover is a Picasa, a Facebook or a local image.
	 */
	final ImageLoader mImageLoader = ImageLoader.getInstance();
	final DisplayImageOptions mImageOptions = JsPhotoApplication.getDisplayImageOptions();
	final DisplayImageOptions mPicasaImageOptions = JsPhotoApplication.getPicasaImageOptions();
	final DisplayImageOptions mFacebookImageOptions = JsPhotoApplication.getFacebookImageOptions();
	private OnClickListener mOnPhotoClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the AlbumInfo set by bind; before any bind it is null and the tap does
			// nothing.
			AlbumInfo albumInfo = (AlbumInfo) v.getTag();
			Intent intent = new Intent(getContext(), SlideshowPlayActivity.class);
			if (albumInfo != null) {
				long albumId = albumInfo.id;	
				// SlideshowPlayActivity is launched only once the metadata file for this album id
				// is on disk; the path is passed as the "metadata" extra.
				String metaFileName = RecolleMovieUtil.getMetadataPath(getContext(), albumId);
				File metaFile = new File(metaFileName);
				// ファイルが存在しない場合は作成中メッセージを表示する
				if(!metaFile.exists()){
					Toast.makeText(getContext(), R.string.slideshow_creating_message, Toast.LENGTH_LONG).show();
				}else{
        			intent.putExtra("metadata", RecolleMovieUtil.getMetadataPath(getContext(), albumId));
        			intent.putExtra("album_id", albumId);        			
        			getContext().startActivity(intent);
				}
			}
		}
	};
	private OnClickListener mOnShareClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			AlbumInfo albumInfo = (AlbumInfo) v.getTag();
			Intent intent = new Intent(getContext(), SlideshowSaveConditionActivity.class);
			// Unlike the cover tap there is no null check, so bind must have tagged this view
			// before it can be clicked.
			intent.putExtra("album_id", albumInfo.id);
			getContext().startActivity(intent);
		}
	};
	private OnClickListener mOnPhotoListClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final AlbumInfo albumInfo = (AlbumInfo) v.getTag();
			Intent intent;
			// Shared albums open the share grid, which gets the id, name and priority but never a
			// category extra.
			if (!albumInfo.shareAlbum) {
				intent = new Intent(getContext(), PhotoGridActivity.class);
				intent.putExtra("album_id", albumInfo.id);
				intent.putExtra("name", albumInfo.name);
				intent.putExtra("priority", albumInfo.priority);
				// お気に入りと最近撮った写真は無視
				int category = albumInfo.category;
				// The category extra is omitted only when priority is -1 and the category is a
				// multiple of 10000; for example, category 20000 with priority -1 is skipped,
				// while 20001 is passed.
				if (!(albumInfo.priority == -1 && (category % 10000) == 0)) {
					intent.putExtra("categroy", category);
				}
			} else {
				intent = new Intent(getContext(), SharePhotoGridActivity.class);
				intent.putExtra("album_id", albumInfo.id);
				intent.putExtra("name", albumInfo.name);
				intent.putExtra("priority", albumInfo.priority);
			}
			getContext().startActivity(intent);
			
			// KPI：おすすめアルバムを開いた回数
			if(albumInfo.isRecommendAlbum()){
				// The KPI stamp runs on an AsyncTask to keep the write off the UI thread;
				// isRecommendAlbum has already ensured recommendCategory is neither null nor -1
				// before intValue is called.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						KpiHelper.stamp(getContext(), new KpiHelper.Builder(
								getContext(), KpiHelper.Action.SHOW_RECOMMEND_ALBUM)
								// recolle version
								.appendRecolleVersion()
								// device name
								.appendDeviceName()
								// OS version
								.appendOSVersion()
								// recommend view kind
								.appendRecommendViewKind(KpiHelper.Remind.valueOf(albumInfo.recommendCategory.intValue()))
								.build());
						return null;
					}
				}.execute();
			}
		}
	};
	private AdapterView.OnItemClickListener mOnRelatedClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				final long id) {

			// The related item's row id goes to the selection listener, if one is set, before the
			// KPI stamp.
			if (mOnSelectionListener != null) {
				mOnSelectionListener.onChanged(id);
			}

			// KPI：関連アルバムを開いた回数
			final RelatedListAdapter adapter = (RelatedListAdapter) mRelatedListView.getAdapter();
			// reason_type is read from the adapter's cursor row at the tapped position; when
			// valueOf yields null, no stamp is recorded.
			int reasonType = adapter.getReasonType(position);
			final KpiHelper.Related related = KpiHelper.Related.valueOf(reasonType);
			
			if(related != null){
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						KpiHelper.stamp(getContext(), new KpiHelper.Builder(
								getContext(), KpiHelper.Action.SHOW_RELATED_ALBUM)
								// recolle version
								.appendRecolleVersion()
								// device name
								.appendDeviceName()
								// OS version
								.appendOSVersion()
								// relation view kind
								.appendRelationViewKind(related)
								.build());
						return null;
					}
				}.execute();
			}
		}
	};
	/**
	 * True while the inline preview has been started for this row; slideshow() uses it to ignore
	 * repeated start or stop requests, and bind resets it.
	 */
	private boolean mSlideshowStarted = false;
	/**
	 * The runner that currently owns the related-albums result; bind replaces it, and each posted
	 * result compares itself against this field to drop stale queries.
	 */
	private RelatedAlbumRunner mRelatedAlbumRunner = new RelatedAlbumRunner();
	private SlideshowLoadRunner mSlideshowLoadRunner = new SlideshowLoadRunner();
	/**
	 * Snapshot of the bound row's fields, tagged onto the clickable views so their listeners know
	 * which album to open.
	 */
	private class AlbumInfo {
		long id;
		int priority;
		String name;
		int category;
		boolean shareAlbum;
		Integer recommendCategory;

		AlbumInfo(long id, int priority, String name, int category, boolean shareAlbum, Integer recommendCategory) {
			this.id = id;
			this.priority = priority;
			this.name = name;
			this.category = category;
			this.shareAlbum = shareAlbum;
			this.recommendCategory = recommendCategory;
		}
		
		public boolean isRecommendAlbum() {
			// Both null and -1 mean not recommended; any other remind_category value marks a
			// recommended album.
			return (recommendCategory != null && recommendCategory != -1);
		}
	}

	public SlideshowListItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSelectionListener(OnSelectionListener listener) {
		mOnSelectionListener = listener;
	}

	 public void setOnSelectChangedListener(OnSelectChangedListener listener) {
		 mOnSelectChangedListener = listener;
	 }
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Views are looked up and listeners wired here, so bind and slideshow must not be called
		// before inflation finishes.
		mRelatedAlbumLogic = new RelatedAlbumLogic(getContext());
		mDescriptionView = (TextView) findViewById(R.id.description);
		mPanelView = findViewById(R.id.panel);
		mDateView = (TextView) findViewById(R.id.date);
		mPlaceView = (TextView) findViewById(R.id.place);
		mPhotoView = (ImageView) findViewById(R.id.photo);
		mTitleView = (TextView) findViewById(R.id.title);
		mCategoryView = (TextView) findViewById(R.id.category);
		mRelatedAlbumLayout = (ViewGroup) findViewById(R.id.relatedalbum);
		mRelatedListView = (HorizontalListView) findViewById(R.id.relatedlist);
		mShareView = findViewById(R.id.share);
		mPhotoListView = findViewById(R.id.photolist);
		mPhotoView.setOnClickListener(mOnPhotoClicked);
		mShareView.setOnClickListener(mOnShareClicked);
		mPhotoListView.setOnClickListener(mOnPhotoListClicked);
		mRelatedListView.setOnItemClickListener(mOnRelatedClicked);
		RelatedListAdapter adapter = new RelatedListAdapter(getContext());
		mRelatedListView.setAdapter(adapter);
		mIsShareView = findViewById(R.id.shared_album);

		mSlideshowView = (RecolleMovieView) findViewById(R.id.slideshow);
		mSlideshowView.setOnEndListener(new MovieView.OnEndListener() {
			@Override
			public void onEnd() {
				// When playback ends, the play button returns so the user can replay the preview.
				mBtnPlay.setVisibility(View.VISIBLE);
			}
		});
		mBtnPlay = (ImageView) findViewById(R.id.btnPlay);
		mBtnPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// スライドショーを読み込み、再生ボタンを非表示
				post(mSlideshowLoadRunner);
				mBtnPlay.setVisibility(View.GONE);
			}
		});
		mCheckView = (CheckBox) findViewById(R.id.checkbox);
		// The checkbox stays hidden until bind is called with selectMode true.
		mCheckView.setVisibility(View.GONE);
		mCheckView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton checkView, boolean isChecked) {
				if (mOnSelectChangedListener != null) {
					// bind stores the album id on the checkbox as a long tag, and it is recovered
					// here through its string form.
					long id = Long.valueOf(checkView.getTag(R.string.viewid_id).toString());
					mOnSelectChangedListener.OnChanged(id, isChecked);
				}
			}
		});
	}

	/**
	 * Reads every display field from the cursor's current row, which must expose the _id,
	 * priority, category, share_id, date_photo_min, date_photo_max, date_base, place and
	 * remind_category columns. selectMode shows the checkbox and disables taps; check is the
	 * initial checkbox state.
	 */
	public void bind(Cursor cursor, boolean selectMode, boolean check) {
		long id = cursor
				.getLong(cursor.getColumnIndex("_id"));
		int priority = cursor.getInt(cursor.getColumnIndex("priority"));
		String name = AlbumHelper.getName(getContext(), cursor);
		int category = cursor.getInt(cursor.getColumnIndex("category"));
		// A null or empty share_id means a local album; any other value marks it as shared.
		boolean shareAlbum = !TextUtils.isEmpty(cursor.getString(cursor
				.getColumnIndex("share_id")));
		boolean isPicasa = RecommendHelper.isPicasaAlbum(cursor);
		boolean isFacebook = RecommendHelper.isFacebookAlbum(cursor);
		boolean unreaded  = !RecommendHelper.isReaded(cursor);
		boolean newHistory = RecommendHelper.hasNewHistory(cursor);
		boolean hasShareDirectory = RecommendHelper.hasShareDirectory(cursor);
		
		if (shareAlbum) {
			mIsShareView.setVisibility(View.VISIBLE);
		} else {
			mIsShareView.setVisibility(View.GONE);
		}
		
		if (priority == DBParams.PRIORITY_FAVORITE) {
			mCategoryView.setText(R.string.album_favorite);
			mCategoryView.setCompoundDrawablesWithIntrinsicBounds(getContext()
					.getResources().getDrawable(R.drawable.ic_favorite_small),
					null, null, null);
		} else {
			Drawable icon = CategoryHelper
					.getIconSmall(getContext(), category);
			CharSequence categoryName = CategoryHelper.getName(getContext(), category);

			// For Picasa or Facebook albums, an unedited "other" album with new history or a share
			// directory is labelled as plain "other". For local albums, an "other" album that is
			// unread and has no new history is labelled as unedited.
			if (isPicasa || isFacebook) {
				if (category == DBParams.CATEGORY_OTHER_UNEDIT && (newHistory || hasShareDirectory)) {
					// 変更有
					icon = CategoryHelper.getIconSmall(getContext(), DBParams.CATEGORY_OTHER);
					categoryName = CategoryHelper.getName(getContext(), DBParams.CATEGORY_OTHER);
				}
			} else {
				if (category == DBParams.CATEGORY_OTHER && unreaded && !newHistory) {
					icon = CategoryHelper.getIconSmall(getContext(), DBParams.CATEGORY_OTHER_UNEDIT);
					categoryName = CategoryHelper.getName(getContext(), DBParams.CATEGORY_OTHER_UNEDIT);
				}
			}
			
			mCategoryView.setText(categoryName);
			mCategoryView.setCompoundDrawablesWithIntrinsicBounds(icon, null,
					null, null);
		}
		
		// おすすめの理由を表示
		String reason = RecommendHelper.getReasonText(getContext(), cursor);
		
		mDescriptionView.setText(reason);
		
		// When there is a reason, the description is shown and the panel uses the top background;
		// without one, the full background fills its space.
		if (!TextUtils.isEmpty(reason)) {
			mDescriptionView.setVisibility(View.VISIBLE);
			mPanelView.setBackgroundResource(R.drawable.bg_top_panel);
		} else {
			mDescriptionView.setVisibility(View.GONE);
			mPanelView.setBackgroundResource(R.drawable.bg_top_panel_full);
		}

		long minTaken = cursor.getLong(cursor
				.getColumnIndex("date_photo_min"));
		long maxTaken = cursor.getLong(cursor
				.getColumnIndex("date_photo_max"));
		Calendar minTakenCal = Calendar.getInstance();
		minTakenCal.setTimeInMillis(minTaken);
		CharSequence minTakenText = DateFormat.format("yyyy.M.d",
				minTakenCal);
		Calendar maxTakenCal = Calendar.getInstance();
		maxTakenCal.setTimeInMillis(maxTaken);
		CharSequence maxTakenText = DateFormat.format("yyyy.M.d", maxTakenCal);

		CharSequence dateText;
		if (priority == DBParams.PRIORITY_FAVORITE) {
			// お気に入りアルバムは日付の範囲ではなく開始日のみを表示
			minTakenCal.setTimeInMillis(maxTaken);
			dateText = minTakenText;
		} else if (TextUtils.equals(minTakenText, maxTakenText)) {
			dateText = minTakenText;
		} else {
			dateText = String.format("%s - %s", minTakenText, maxTakenText);
		}

		// 撮影日の範囲が確定していない場合は date_base より日付を取得する
		if(minTaken == Long.MAX_VALUE || maxTaken == Long.MIN_VALUE){
			long dateBase = cursor.getLong(cursor
					.getColumnIndex("date_base"));
			Calendar dateBaseCal = Calendar.getInstance();
			dateBaseCal.setTimeInMillis(dateBase);
			dateText = DateFormat.format("yyyy.M.d", dateBaseCal);
		}
		mDateView.setText(dateText);
		
		// For favorites the place text is cleared.
		if (priority != DBParams.PRIORITY_FAVORITE) {
			String place = cursor
					.getString(cursor
							.getColumnIndex("place"));
			mPlaceView.setText(place);
		} else {
			mPlaceView.setText(null);
		}
		String file = RecommendHelper.getFile(cursor);
		if (isPicasa) {
			mImageLoader.displayImage(file, mPhotoView, mPicasaImageOptions);
		} else if (isFacebook) {
			mImageLoader.displayImage(file, mPhotoView, mFacebookImageOptions);
		} else {
			mImageLoader.displayImage(file, mPhotoView, mImageOptions);
		}
		// Resets playback so that the next slideshow(true) or play tap loads this album; the
		// inline preview is loaded with sound off.
		mSlideshowStarted = false;
		mSlideshowLoadRunner.setParams(id, false);
		Integer recommendCategory = null;
		if (!cursor.isNull(cursor.getColumnIndex("remind_category"))) {
			recommendCategory = cursor.getInt(cursor.getColumnIndex("remind_category"));
		}
		// Three separate AlbumInfo instances with identical values, one for each clickable view.
		mPhotoView.setTag(new AlbumInfo(id, priority, name, category,
				shareAlbum, recommendCategory));
		mShareView.setTag(new AlbumInfo(id, priority, name, category,
				shareAlbum, recommendCategory));
		mPhotoListView.setTag(new AlbumInfo(id, priority, name, category,
				shareAlbum, recommendCategory));
		mTitleView.setText(name);
		
		// Albums with new history or a share directory get the share colour in the title; all
		// others get dark grey.
		if (newHistory || hasShareDirectory) {
			mTitleView.setTextColor(getContext().getResources().getColor(R.color.share_default));
		} else {
			mTitleView.setTextColor(Color.rgb(0x33, 0x33, 0x33));
		}
		
		// A new runner replaces the old one even for favorites, so a query still pending from a
		// previous bind is discarded when it posts.
		mRelatedAlbumRunner = new RelatedAlbumRunner();
		if (priority != DBParams.PRIORITY_FAVORITE) {
			mRelatedAlbumRunner.setAlbumId(id);
			// Related albums are queried on a new thread each bind; each bind uses its own runner,
			// and results of an earlier bind are dropped.
			new Thread(mRelatedAlbumRunner).start();
		} else {
			// Favorites have no related strip: it is hidden, and changeCursor(null) lets the
			// adapter close the cursor from the previous bind.
			mRelatedAlbumLayout.setVisibility(View.GONE);
			CursorAdapter relatedListAdapter = (CursorAdapter) mRelatedListView.getAdapter();
			relatedListAdapter.changeCursor(null);
		}

		// The play button starts hidden on every bind and reappears only after playback ends or
		// loading fails.
		mBtnPlay.setVisibility(View.GONE);
		
		mCheckView.setTag(R.string.viewid_id, id);
		// setChecked runs after the id tag is set, so any change event it fires is reported
		// against the newly bound album.
		mCheckView.setChecked(check);
		if (selectMode) {
			mCheckView.setVisibility(View.VISIBLE);
		} else {
			mCheckView.setVisibility(View.GONE);
		}
		// In select mode every tap target except the checkbox is disabled.
		mPhotoView.setEnabled(!selectMode);
		mShareView.setEnabled(!selectMode);
		mPhotoListView.setEnabled(!selectMode);
		mSlideshowView.setEnabled(!selectMode);
		mRelatedListView.setEnabled(!selectMode);
	}

	/**
	 * Starts or stops the inline preview; a call with the current state returns early. Start posts
	 * the loader to the UI queue and stamps a play KPI off the UI thread; stop only halts the
	 * view.
	 */
	public void slideshow(boolean start) {
		if (mSlideshowStarted == start) {
			return;
		}
		mSlideshowStarted = start;
		if (start) {
			post(mSlideshowLoadRunner);
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					KpiHelper.stamp(getContext(), new KpiHelper.Builder(
							getContext(), KpiHelper.Action.PLAY_SLIDESHOW)
							// recolle version
							.appendRecolleVersion()
							// device name
							.appendDeviceName()
							// OS version
							.appendOSVersion()
							// slideshow play kind
							.appendPlaySlideshowKind(KpiHelper.PlaySlideshow.TOP)
							.build());
					return null;
				}
			}.execute();
		} else {
			mSlideshowView.stop();
		}
	}

	/**
	 * Runs the related-albums query on a worker thread, then posts the cursor back to the UI
	 * thread for the adapter.
	 */
	private class RelatedAlbumRunner implements Runnable {
		private long id;
		public RelatedAlbumRunner() {

		}
		public void setAlbumId(long id) {
			this.id = id;
		}
		@Override
		public void run() {
			final Cursor cursor = mRelatedAlbumLogic.getRelatedAlbumsForRecommend(
					id,
					new String[] { "_id", "name",
							"data", "priority", "date_base" },
					MAX_RELATED_ALUBM_NUM);
			post(new Runnable() {
				@Override
				public void run() {	
					// A stale runner closes its cursor itself, because no adapter will take
					// ownership of it.
					if (mRelatedAlbumRunner != RelatedAlbumRunner.this) {
						if (cursor != null) {
							cursor.close();
						}
						return;
					}
					// A null or empty result hides the whole related section; changeCursor still
					// runs so the adapter closes any old cursor.
					if (cursor == null || cursor.getCount() <= 0) {
						mRelatedAlbumLayout.setVisibility(View.GONE);
					} else {
						mRelatedAlbumLayout.setVisibility(View.VISIBLE);
					}
					CursorAdapter relatedListAdapter = (CursorAdapter) mRelatedListView.getAdapter();
					// CursorAdapter.changeCursor closes the previously held cursor, so the adapter
					// owns every cursor handed to it here.
					relatedListAdapter.changeCursor(cursor);
				}
			});
		}
	}

	/**
	 * Loaded through post, so it runs on the UI thread; the parameters come from the latest bind.
	 */
	private class SlideshowLoadRunner implements Runnable {
		private long albumId;
		private boolean loadSound;

		public void setParams(long albumId, boolean loadSound) {
			this.albumId = albumId;
			this.loadSound = loadSound;
		}

		public void run() {
			try {
				// Order matters: the callback is set, and the view is hidden, stopped and cleared
				// before loading, so frames from a previous album are not shown. ready reveals and
				// starts the view, and failed restores the play button.
				mSlideshowView.setReadyCallback(new MovieView.ReadyCallback() {
					@Override
					public void ready() {
						mBtnPlay.setVisibility(View.GONE);
						mSlideshowView.setVisibility(View.VISIBLE);
						mSlideshowView.start();
					}

					@Override
					public void failed(Throwable e) {
						Log.e("HOGE", String.valueOf(e.getMessage()), e);
						mSlideshowView.setVisibility(View.INVISIBLE);
						mBtnPlay.setVisibility(View.VISIBLE);
					}
				});
				mSlideshowView.setVisibility(View.INVISIBLE);
				mSlideshowView.stop();
				mSlideshowView.clear();
				mSlideshowView.loadLocalAlbum(SlideshowListItemLayout.this.getContext(), albumId, loadSound);
			} catch (Exception e) {
				Log.e("HOGE", String.valueOf(e.getMessage()), e);
				mSlideshowView.setVisibility(View.INVISIBLE);
				mBtnPlay.setVisibility(View.VISIBLE);
			}
		}
	}

	private class RelatedListAdapter extends CursorAdapter {
		private final LayoutInflater mInflater;

		RelatedListAdapter(Context context) {
			// Starts with no cursor and with auto-requery off; RelatedAlbumRunner supplies cursors
			// later through changeCursor.
			super(context, null, false);
			mInflater =  (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			RelatedAlbumLayout layout = (RelatedAlbumLayout) view;
			layout.bind(cursor);
		}

		@SuppressLint("InflateParams")
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.line_relatedalbum, null);
		}
		
		public int getReasonType(int position) {
			// CursorAdapter.getItem returns the adapter's cursor moved to that position, so a
			// cursor must be set and the position must be in range.
			Cursor cursor = (Cursor) getItem(position);
			int reasonType = cursor.getInt(cursor
							.getColumnIndex("reason_type"));
			return reasonType;
		}
	}

	/** 画像を解放し、スライドショーを停止状態にする */
	public void recycleView() {
		mPhotoView.setImageBitmap(null);
		mSlideshowView.stop();
		mSlideshowView.clear();
	}

	/** スライドショーのリソースを解放する */
	public void dispose() {
		mSlideshowView.dispose();
	}

	/**
	 * Receives a related album's row id when it is tapped.
	 */
	public interface OnSelectionListener {
		public void onChanged(long id);
	}

	/**
	 * Receives the album id and the new checked state whenever the row's checkbox changes.
	 */
	public interface OnSelectChangedListener {
		public void OnChanged(long id, boolean check);
	}
}
