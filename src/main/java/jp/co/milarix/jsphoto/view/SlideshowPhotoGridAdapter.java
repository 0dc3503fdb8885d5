/*
 * Backs a grid of photos, videos and albums for slideshow selection, keeping a checked state per
 * id in one map that row toggles and the bulk setters both write. swapCursor or swapCursorAlbum
 * rebuild every structure at once: the item list, the id lookup, the selection map and, for
 * albums, one divider row per calendar day plus month sections for fast scrolling. getView picks
 * between divider header rows and media rows, reusing a view only when its header tag matches the
 * row kind. bindView fills thumbnails, check state and album labels. Each check change recounts
 * the whole map and reports selected and total counts to the listener.
 */
package jp.co.milarix.jsphoto.view;

import android.content.Context;
import android.support.v4.util.SparseArrayCompat;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.ShareHelper;
import jp.quaretix.android.core.widget.ToggleButton;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

public class SlideshowPhotoGridAdapter extends ArrayAdapter<MediaInfo> implements SectionIndexer {
	private final LayoutInflater mInflater;
	
	private ImageLoader mImageLoader  = ImageLoader.getInstance();
	/**
	 * Loader options used by bindView; starts as the application default and is replaced for
	 * Picasa or Facebook items.
	 */
	private DisplayImageOptions options;

	// 選択された画像群
	private HashMap<Long, Boolean> mSelectedCollection = new HashMap<Long, Boolean>();
	
	// 編集モード
	private boolean mEditMode;
	
	// 選択状態が変化した時のリスナー
	private OnCheckChangedListener mOnCheckChangedListener;
	
	// データ保持用のマップ
	private final SparseArrayCompat<MediaInfo> mDataMap = new SparseArrayCompat<MediaInfo>();
	
	// ヘッダアイテムに対してヘッダが存在しているかのマップ
	private final HashMap<Long, Integer> mDividerMap = new HashMap<Long, Integer>();
	/**
	 * Adapter positions of the inserted divider rows, ascending as swapCursorAlbum adds them;
	 * getDividerCount counts against this list.
	 */
	private ArrayList<Integer> mDividerList = new ArrayList<Integer>();
	
	/**
	 * Resource id 0 is passed because getView inflates its own layouts instead of using
	 * ArrayAdapter's default row.
	 */
	public SlideshowPhotoGridAdapter(Context context) {
		super(context, 0);
		this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		options = JsPhotoApplication.getDisplayImageOptions();
	}
	
	/**
	 * Called with the number of true entries and the size of the selection map, so both selected
	 * and unselected ids count toward the total.
	 */
	public interface OnCheckChangedListener {
		/**
		 * @param selectedCount 選択数
		 * @param totalCount 画像総数
		 */
		void onChanged(int selectedCount, int totalCount);
	}
	
	public void setOnCheckChangedListener(OnCheckChangedListener listener) {
		this.mOnCheckChangedListener = listener;
	}
	
	/**
	 * Redraws only when the mode actually changes, since bindView shows or hides every checkbox
	 * from this flag.
	 */
	public void setEditMode(boolean editMode) {
		if (this.mEditMode != editMode) {
			this.mEditMode = editMode;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns the live map, so a caller's changes reach bindView and the listener counts directly.
	 */
	public Map<Long, Boolean> getSelectedMap() {
		return mSelectedCollection;
	}
	
	/**
	 * Replaces the reference outright; later checkbox touches write into the caller's map.
	 */
	public void setSelectedMap(HashMap<Long, Boolean> map) {
		mSelectedCollection = map;
		notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds the map from every media row the adapter holds, skipping divider rows so the map
	 * size counts only media.
	 */
	void setAllMap() {
		int size = this.getCount();
		mSelectedCollection.clear();
		for (int i = 0; i < size; i++) {
			MediaInfo info = this.getItem(i);
			if (info.isDivider()) continue;
			this.mSelectedCollection.put(info.id, true);
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * Same walk as setAllMap, but every media row is marked false.
	 */
	void setNoneMap() {
		int size = this.getCount();
		mSelectedCollection.clear();
		for (int i = 0; i < size; i++) {
			MediaInfo info = this.getItem(i);
			if (info.isDivider()) continue;
			this.mSelectedCollection.put(info.id, false);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * 現在格納しているデータのうちディレクトリの数を返す
	 * 本処理は重いため呼び出しは選択の時のみにとどめる
	 */
	public int getDirectoryCount() {
		// Linear scan that asks each row's item whether it is a directory.
		int nCount = 0;
		int nSize = this.getCount();
		for (int i = 0; i < nSize; i++) {
			MediaInfo info = this.getItem(i);
			if (info.isDirectory()) {
				nCount++;
			}
		}
		return nCount;
	}
	
	/**
	 * Counts dividers lying strictly before nPosition; with dividers at 0 and 3, position 4 gives
	 * 2 and position 3 gives 1, so for a media row nPosition minus this count is the number of
	 * media rows before it.
	 */
	public int getDividerCount(int nPosition) {
		int nCount = 0;
		for (int i = 0; i < mDividerList.size(); i++) {
			if (nPosition > mDividerList.get(i)) {
				nCount++;
			}
		}
		return nCount;
	}
	
	/**
	 * Keys on the Long's hashCode, the same key the swap methods and addMedia store under, and
	 * gives null when absent; for ids from 0 to Integer.MAX_VALUE the key equals the id.
	 */
	public MediaInfo getDataById(long lId) {
		MediaInfo data = this.mDataMap.get(((Long)lId).hashCode(), null);
		return data;
	}
	
	/**
	 * 渡された配列と順番が対応するようにメディアフラグを返す
	 * @param lIds
	 * @return
	 */
	public int[] getMediaFlags(long[] lIds) {
		// Results follow lIds order; every id must have been stored, since the flag is read from
		// the looked-up item directly.
		int[] nLocals = new int[lIds.length];
		for (int i = 0; i < lIds.length; i++) {
			MediaInfo data = this.mDataMap.get(((Long)lIds[i]).hashCode(), null);
			nLocals[i] = data.mediaFlag;
		}
		return nLocals;
	}
	
	public String[] getDatas(long[] lIds) {
		// Only items with mediaFlag 0 get their data string; the other slots stay null.
		String[] strDatas = new String[lIds.length];
		for (int i = 0; i < lIds.length; i++) {
			MediaInfo data = this.mDataMap.get(((Long)lIds[i]).hashCode(), null);
			if (data.mediaFlag == 0) {
				strDatas[i] = data.data;
			}
		}
		return strDatas;
	}
	
	/**
	 * Media rows report type 0 and divider rows -2; getView itself tells the two apart by a view
	 * tag, not by this type.
	 */
	@Override
	public int getItemViewType(int position) {
		MediaInfo data = this.getItem(position);
		return (!data.isDivider())? 0 : -2;
	}
	
	/**
	 * Inflates the date header row and caches its two labels in a HeaderViewHolder tag; getView
	 * adds the viewid_header tag afterward.
	 */
	private View newHeaderView(Context context, int position, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.line_photolist_header, null, false);

		HeaderViewHolder holder = new HeaderViewHolder();
		holder.yearView = (TextView) view.findViewById(R.id.year);
		holder.monthView = (TextView) view.findViewById(R.id.month);

		view.setTag(holder);
		return view;
	}
	
	/**
	 * Formats the divider row's dateAdded into a four-digit year and an M.dd label, an unpadded
	 * month with a two-digit day.
	 */
	private void bindHeaderView(View view, Context context, MediaInfo data) {
		long dateAdded = data.dateAdded;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateAdded);
		CharSequence year = DateFormat.format("yyyy", calendar);
		CharSequence month = DateFormat.format("M.dd", calendar);

		HeaderViewHolder holder = (HeaderViewHolder) view.getTag();
		holder.yearView.setText(year);
		holder.monthView.setText(month);
	}
	
	/**
	 * Registers one item as selected in section 0 under the same mDataMap key as the swap methods;
	 * add may already notify when notify-on-change is on, and the explicit call redraws either
	 * way.
	 */
	public void addMedia(MediaInfo info) {
		long lId = info.id;
		this.mSelectedCollection.put(lId, true);
		this.mDataMap.append(((Long)lId).hashCode(), info);
		add(info);
		info.section = 0;
		notifyDataSetChanged();
	}
	
	/**
	 * Reloads a flat list with no dividers: every item starts selected and in section 0, and the
	 * section array ends up empty because nothing is added to it.
	 */
	public void swapCursor(ArrayList<MediaInfo> list) {
		// カーソルの切り替え
		setNotifyOnChange(false);
		// Notify-on-change is off so each add below does not redraw; the single
		// notifyDataSetChanged at the end refreshes once and, in ArrayAdapter, turns
		// notify-on-change back on.
		clear();
		this.mSelectedCollection.clear();
		this.mDataMap.clear();
		this.mDividerMap.clear();
		this.mDividerList.clear();

		ArrayList<SectionItem> section = new ArrayList<SectionItem>();
		if (list != null) {
			int count = list.size();
			int sectionIndex = 0;
			for (int i = 0; i < count; i++) {
				MediaInfo info = list.get(i);
				long lId = info.id;
				this.mSelectedCollection.put(lId, true);
				this.mDataMap.append(((Long)lId).hashCode(), info);
				add(info);
				info.section = sectionIndex;
			}
		}
		this.mSections = (SectionItem[]) section.toArray(new SectionItem[0]);

		notifyDataSetChanged();
	}

	
	/**
	 * Reloads the list for album display, putting a divider row before the first file of each
	 * calendar day and recording month sections; all items start unselected.
	 */
	public void swapCursorAlbum(ArrayList<MediaInfo> list) {
		// カーソルの切り替え
		setNotifyOnChange(false);
		clear();
		this.mSelectedCollection.clear();
		this.mDataMap.clear();
		this.mDividerMap.clear();
		this.mDividerList.clear();

		ArrayList<SectionItem> section = new ArrayList<SectionItem>();
		if (list != null) {
			final int count = list.size();
			// Tracks the adapter position of the next row, counting both dividers and items, so
			// mDividerList holds real row positions.
			int dividerIndex = 0;
			int sectionIndex = 0;
			Calendar now = Calendar.getInstance();
			// Null at the start, so the first item always opens a section.
			CharSequence lastDate = null;
			for (int i = 0; i < count; i++) {
				MediaInfo info = list.get(i);
				long lId = info.id;
				long dateAdded = info.dateAdded;

				now.setTimeInMillis(dateAdded);
				CharSequence currentDate = DateFormat.format("yyyy.M", now);
				
				// A section opens whenever the year-month differs from the previous item's, at the
				// current row count, so it points at the divider about to be added; two March
				// items from one day followed by an April item give sections at 0 and 3. A month
				// that recurs later in the input opens another section.
				if (!currentDate.equals(lastDate)) {
					sectionIndex = section.size();
					section.add(new SectionItem(currentDate, getCount()));
					lastDate = currentDate;
				}

				// 日付が変わる位置に区切りを挿入し、その位置を記録しておく
				if (info.isFile()) {
					// Resets the shared calendar to the item's time, then truncates to midnight
					// plus 1 ms, giving one id per calendar day that keys the divider.
					now.setTimeInMillis(dateAdded);
					now.set(Calendar.HOUR_OF_DAY, 0);
					now.set(Calendar.MINUTE, 0);
					now.set(Calendar.SECOND, 0);
					now.set(Calendar.MILLISECOND, 1);
					long lDividerId = now.getTimeInMillis();
		
					// The map keeps each day's divider unique across the whole list, even when
					// that day recurs later in the input order.
					if (!this.mDividerMap.containsKey(lDividerId)) {
						this.mDividerMap.put(lDividerId, 1);
						this.mDividerList.add(dividerIndex);
						MediaInfo divider = MediaInfo.createDividerInfo(lDividerId);
						divider.section = sectionIndex;
						add(divider);
						
						dividerIndex++;
					}
				}
				
				// Non-file items get no divider but still count toward sections and positions.
				this.mSelectedCollection.put(lId, false);
				this.mDataMap.append(((Long)lId).hashCode(), info);
				add(info);

				dividerIndex++;

				info.section = sectionIndex;
			}
		}
		this.mSections = (SectionItem[]) section.toArray(new SectionItem[0]);

		notifyDataSetChanged();
	}
	
	/**
	 * Drops the thumbnail bitmap; the view's tag must be a media-row ViewHolder.
	 */
	public static void recycleView(View view) {
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.thumbnailView.setImageBitmap(null);
	}
	
	/**
	 * Reuses convertView only if its viewid_header tag matches this row's kind, otherwise inflates
	 * a fresh view, since the two kinds carry different holders; every view made here is stamped
	 * with that tag so later recycling can read it.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MediaInfo data = (MediaInfo)getItem(position);
		View view;

		if (!data.isDivider()) {
			if (convertView == null) {
				view = newView(getContext(), position, parent);
			} else {
				// ヘッダからのViewを判別
				boolean bIsHeader = (Boolean)convertView.getTag(R.string.viewid_header);
				if (bIsHeader) {
					view = newView(getContext(), position, parent);
				} else {
					view = convertView;
				}
			}
			// ヘッダからかどうかを判別するタグを設定
			view.setTag(R.string.viewid_header, false);
			bindView(view, position, parent);
		} else {
			if (convertView == null) {
				view = newHeaderView(getContext(), position, parent);	
			} else {
				boolean bIsHeader = (Boolean)convertView.getTag(R.string.viewid_header);
				if (bIsHeader) {
					view = convertView;
				} else {
					view = newHeaderView(getContext(), position, parent);					
				}
			}
			view.setTag(R.string.viewid_header, true);
			bindHeaderView(view, getContext(), data);
		}

		return view;
	}
	
	/**
	 * Inflates a media row and wires its toggle once per view; the toggle finds its item through
	 * the viewid_id tag set by bindView, so a recycled view always writes to the id currently
	 * bound.
	 */
	public View newView(Context context, int position, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.line_slideshow_select, null, false);
		ViewHolder holder = new ViewHolder();
		holder.thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
		holder.selectView = (ToggleButton) view.findViewById(R.id.checked);
		holder.selectView.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked, boolean isInTouch) {
				// Only touches by the user change the map; programmatic changes still recount and
				// notify.
				if (isInTouch) {
					long lId = (Long)buttonView.getTag(R.string.viewid_id);
					SlideshowPhotoGridAdapter.this.mSelectedCollection.put(lId, isChecked);
				}
				// 選択されている画像一覧
				ArrayList<Long> idList = new ArrayList<Long>();
				// Recounts over the whole map on every change; a map of {1:true, 2:false, 3:true}
				// reports 2 of 3.
				for (Map.Entry<Long, Boolean> entry : SlideshowPhotoGridAdapter.this.mSelectedCollection.entrySet()) {
					if (!entry.getValue()) continue;
					idList.add(entry.getKey());
				}
				int selected = idList.size();
				int all = SlideshowPhotoGridAdapter.this.mSelectedCollection.size();
				if (SlideshowPhotoGridAdapter.this.mOnCheckChangedListener != null) {
					SlideshowPhotoGridAdapter.this.mOnCheckChangedListener.onChanged(selected, all);
				}
			}
		});
		holder.arrowView = (ImageView) view.findViewById(R.id.arrow);
		holder.favoriteView = (ImageView) view.findViewById(R.id.favorite);
		holder.photoFrameView = (ViewGroup) view.findViewById(R.id.photo_frame);
		holder.albumFrameView = (ViewGroup) view.findViewById(R.id.album_frame);
		holder.nameView = (TextView) view.findViewById(R.id.name);
		holder.dateView = (TextView) view.findViewById(R.id.date);
		
		view.setTag(holder);
		return view;
	}
	
	/**
	 * Files show the thumbnail, check state and video and favorite badges in the photo frame;
	 * other items show the album frame with name and share expiry.
	 */
	public void bindView(View view, int position, ViewGroup parent) {
		MediaInfo data = (MediaInfo)getItem(position);
		
		// Picasa and Facebook items switch the shared options field before loading.
		if (data.isPicasa()) {
			options = JsPhotoApplication.getPicasaImageOptions();
		}
		if (data.isFacebook()) {
			options = JsPhotoApplication.getFacebookImageOptions();
		}
		
		ViewHolder holder = (ViewHolder)view.getTag();
		// Clears the recycled image before the loader starts on the new resource.
		holder.thumbnailView.setImageDrawable(null);
		
		String resource = data.getFile();
		mImageLoader.displayImage(resource, holder.thumbnailView, options);
		
		// アイテムが選択されているか判定する
		if (data.isFile()) {
			boolean bSelected = false;
			// An id missing from the map counts as unselected.
			if (this.mSelectedCollection.containsKey(data.id) && this.mSelectedCollection.get(data.id)) {
				bSelected = true;
			}
			Log.i("test", "item.id: " + data.id + " selected: " + bSelected);
			holder.selectView.setChecked(bSelected, false);
			// Ties the toggle to this item for the listener set up in newView.
			holder.selectView.setTag(R.string.viewid_id, data.id);

			if (this.mEditMode) {
				// 編集モード時はチェックできるように表示
				if (holder.selectView.getVisibility() != View.VISIBLE) {
					holder.selectView.setVisibility(View.VISIBLE);
				}
			} else {
				// 閲覧モード時はチェックできないように非表示
				if (holder.selectView.getVisibility() != View.GONE) {
					holder.selectView.setVisibility(View.GONE);
				}
			}
			
			// ビデオの場合は右矢印を表示する
			if (data.isVideo()) {
				holder.arrowView.setVisibility(View.VISIBLE);
			} else {
				holder.arrowView.setVisibility(View.GONE);
			}

			// お気に入りの場合はハートを表示する
			if (data.isFavorite()) {
				holder.favoriteView.setVisibility(View.VISIBLE);
			} else {
				holder.favoriteView.setVisibility(View.GONE);
			}
			
			holder.photoFrameView.setVisibility(View.VISIBLE);
			holder.albumFrameView.setVisibility(View.GONE);
		} else {
			String name = data.name;
			long lDateExpired = data.dateExpired;
			// The remaining days replace every %d in the format string, so 3 days turns %d into 3;
			// the text is then parsed as HTML.
			int nRemainingDay = ShareHelper.remainingDay(lDateExpired);
			String strDateExpired = getContext().getString(R.string.date_expired_format);
			strDateExpired = strDateExpired.replaceAll("%d", String.valueOf(nRemainingDay));
			holder.nameView.setText(name);
			// Expiry shows only while days remain; non-shared albums keep it INVISIBLE so it holds
			// its space, and at zero or below it is GONE.
			if (nRemainingDay > 0) {
				holder.dateView.setText(Html.fromHtml(strDateExpired));
				holder.dateView.setVisibility(data.isShare ? View.VISIBLE : View.INVISIBLE);
			} else {
				holder.dateView.setVisibility(View.GONE);
			}
			holder.photoFrameView.setVisibility(View.GONE);
			holder.albumFrameView.setVisibility(View.VISIBLE);
		}
	}

	// 年月ごとのスクロール位置を決定するためのセクション
	private SectionItem[] mSections;
	
	/**
	 * The fast-scroll indicator shows each section through SectionItem.toString.
	 */
	@Override
	public Object[] getSections() {
		return mSections;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Returns the row where the month begins, which is its divider when one was added there.
		return mSections[sectionIndex].position;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Reads the section that the swap methods or addMedia stored on the row.
		return ((MediaInfo)getItem(position)).section;
	}

	/**
	 * Pairs a year-month label with the adapter row where that month begins.
	 */
	private static class SectionItem {
		private CharSequence label;
		private int position;

		private SectionItem(CharSequence label, int position) {
			this.label = label;
			this.position = position;
		}

		@Override
		public String toString() {
			return label.toString();
		}
	}
	
	
	/**
	 * Caches a media row's child views on its tag so bindView skips findViewById.
	 */
	private static class ViewHolder {
		ImageView thumbnailView;
		ToggleButton selectView;
		ImageView arrowView;
		ImageView favoriteView;
		ViewGroup photoFrameView;
		ViewGroup albumFrameView;
		TextView nameView;
		TextView dateView;
	}
	
	private class HeaderViewHolder {
		TextView yearView;
		TextView monthView;
	}
}
