/*
 * Backs a photo grid that mixes day-divider header rows with media rows, tracks a checked state
 * per media id, and splits the list into year.month sections for fast scrolling. swapCursor and
 * swapCursorAlbum rebuild all state in one pass: the row list with dividers inserted, the id
 * lookup map, the divider positions and the section table. The two differ only in whether items
 * start checked. getView picks a header or item row from the divider flag and binds it. Checkbox
 * toggles write back into the same selection map that bindView reads, then report selected and
 * total counts to the listener.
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
import java.util.List;
import java.util.Map;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.helper.ShareHelper;
import jp.quaretix.android.core.widget.ToggleButton;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.entity.MediaInfo;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

/**
 * アルバムに関連付いたGridアダプタ
 *
 */
public class PhotoGridAdapter extends ArrayAdapter<MediaInfo> implements SectionIndexer {	
	/**
	 * Called after every checkbox change with the number of true entries and the size of the whole
	 * selection map.
	 */
	public interface OnCheckChangedListener {
		void onChanged(int select, int total);
	}
	
	private OnCheckChangedListener mOnCheckChangedListener;
	
	public void setOnCheckChangedListener(OnCheckChangedListener listener) {
		mOnCheckChangedListener = listener;
	}
	
	private DisplayImageOptions options;
	private boolean mEditMode;
	private List<String> mSlideshowList;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Maps media id to checked state. bindView treats a missing id as unchecked. setSelectedMap
	 * replaces the whole map, and getSelectedMap returns whichever map is current.
	 */
	private HashMap<Long, Boolean> mSelectedCollection = new HashMap<Long, Boolean>();
	
	private final LayoutInflater mInflater;
	/**
	 * Keyed by the int hashCode of the media id, so lookups must convert ids the same way, as
	 * getDataById and getMediaFlags do.
	 */
	private final SparseArrayCompat<MediaInfo> mDataMap = new SparseArrayCompat<MediaInfo> ();
	/**
	 * Used only as a set of day-start keys, so each calendar day gets at most one divider row.
	 */
	private final HashMap<Long, Integer> mDividerMap = new HashMap<Long, Integer>();
	/**
	 * Adapter positions where divider rows were inserted, in ascending order, because swapCursor
	 * appends them as it walks forward.
	 */
	private ArrayList<Integer> mDividerList = new ArrayList<Integer>();
	/**
	 * One entry per year.month label change, holding the adapter index where that label starts; it
	 * stays null until the first swap.
	 */
	private SectionItem[] mSections;
	
	/**
	 * Refreshes only on an actual change; bindView shows checkboxes only while edit mode is on.
	 */
	public void setEditMode(boolean editMode) {
		if (mEditMode != editMode) {
			mEditMode = editMode;
			notifyDataSetChanged();
		}
	}
	
	public PhotoGridAdapter(Context context) {
		super(context, 0);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		options = JsPhotoApplication.getDisplayImageOptions();
	}
	
	public Map<Long, Boolean> getSelectedMap() {
		return mSelectedCollection;
	}
	/**
	 * チェックボックスON状態の設定
	 * @param selected
	 */
	public void setSelectedMap(final HashMap<Long, Boolean> selected) {
		// The given map becomes the adapter's own map, so the caller and later checkbox toggles
		// share the same instance.
		mSelectedCollection = selected;
		notifyDataSetChanged();
	}
	
	/**
	 * 全チェックボックスON
	 */
	void setAllMap() {
		// getCount includes divider rows; they are skipped, as only media can be selected.
		final int itemCount = getCount();
		mSelectedCollection.clear();
		for (int i = 0; i < itemCount; i++) {
		    final MediaInfo item = getItem(i);
			if (!item.isDivider()) {
				mSelectedCollection.put(item.id, true);
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Walks the same rows as setAllMap but stores false, keeping the entries so the total count
	 * stays the same.
	 */
	void setNoneMap() {
		final int itemCount = getCount();
		mSelectedCollection.clear();
		for (int i = 0; i < itemCount; i++) {
		    final MediaInfo item = getItem(i);
			if (!item.isDivider()) {
				mSelectedCollection.put(item.id, false);
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * ディレクトリ数を取得します.
	 */
	public int getDirectoryCount() {
		// Checks every row, including divider rows.
		int result = 0;
		final int count = getCount();
        for (int i = 0; i < count; i++){
        	final MediaInfo item = getItem(i);
            if (item.isDirectory()){
            	result++;
            }
        }
		return result;
	}
	
	/**
	 * 指定位置より前にある日付セパレータの数を取得します.
	 * @param position 
	 */
	public int getDividerCount(int position) {
		// Counts only dividers strictly before position. For example, with dividers at 0 and 5,
		// position 5 gives 1 and position 6 gives 2.
		int result = 0;
		for (int i = 0; i < mDividerList.size(); i++) {
			if (position > mDividerList.get(i)) {
				result++;
			}
		}
		return result;
	}
	
	public MediaInfo getDataById(long id) {
		// Returns null when no media item with this id's hash was loaded by the last swap.
		return mDataMap.get(Long.valueOf(id).hashCode(), null);
	}
	
	/**
	 * Returns flags in input order; every id must be present in mDataMap, because the result of
	 * get is dereferenced directly.
	 */
	public int[] getMediaFlags(long[] mediaIds) {
	    int mediaflags[] = new int[mediaIds.length];
	    for (int i = 0; i < mediaIds.length; i++){
	        MediaInfo mediaInfo = mDataMap.get(Long.valueOf(mediaIds[i]).hashCode(), null);
	        mediaflags[i] = mediaInfo.mediaFlag;
	    }
	    return mediaflags;
	}
	
	@Override
	public int getItemViewType(int position) {
	    final MediaInfo item = getItem(position);
	    // Divider rows report -2 and all others 0. getView separately checks the viewid_header tag
	    // before reusing a convertView.
	    return !item.isDivider() ? 0 : -2;
	}
	
	private View newHeaderView(Context context, int position, ViewGroup parent) {
		// The holder is stored as the view's default tag, and bindHeaderView reads it back.
		View view = mInflater.inflate(R.layout.line_photolist_header, null, false);
		
		HeaderViewHolder holder = new HeaderViewHolder();
		holder.yearView = (TextView) view.findViewById(R.id.year);
		holder.monthView = (TextView) view.findViewById(R.id.month);
		view.setTag(holder);
		
		return view;
	}
	
	private void bindHeaderView(View view, Context context, MediaInfo item) {
		// For dividers this is the day-start time set in swapCursor. The header shows the
		// four-digit year and month.day without leading zeros.
		final long datetime = item.dateAdded;
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(datetime);
		final CharSequence yearText = DateFormat.format("yyyy", cal);
		final CharSequence monthText = DateFormat.format("M.d", cal);
		
		final HeaderViewHolder holder = (HeaderViewHolder) view.getTag();
		
		holder.yearView.setText(yearText);
		holder.monthView.setText(monthText);
	}
	
    public void swapCursor(final ArrayList<MediaInfo> data) {
        // Stops ArrayAdapter notifying on each clear and add. The single notifyDataSetChanged at
        // the end also turns automatic notification back on.
        setNotifyOnChange(false);
        clear();
        // Selection is rebuilt from scratch, so earlier checks are lost on every swap.
        mSelectedCollection.clear();
        mDataMap.clear();
        mDividerMap.clear();
        mDividerList.clear();
        final ArrayList<SectionItem> sections = new ArrayList<SectionItem>();
        if (data != null) {
            final int count = data.size();
            final Calendar cal = Calendar.getInstance();
            CharSequence oldLabel = null;
            int allCount = 0;
            int section = 0;
            for (int idx=0;idx < count; idx++) {
                final MediaInfo info = data.get(idx);
                final long id = info.id;
                final long date = info.dateAdded;
                
                cal.setTimeInMillis(date);
                final CharSequence dateText = DateFormat.format("yyyy.M", cal);
                // A new section starts whenever the year.month label differs from the previous
                // item's, so input must be sorted by date for each month to form one section. Its
                // position is getCount before this item's divider is added, so it points at that
                // divider when one follows.
                if (!dateText.equals(oldLabel)) {
                    section = sections.size();
                    sections.add(new SectionItem(dateText, getCount()));
                    oldLabel = dateText;
                }
                
                // Only files get dividers, one per calendar day, placed just before the first file
                // of that day. allCount tracks getCount, so the recorded position is the divider's
                // adapter index.
                if (info.isFile()) {
                    cal.setTimeInMillis(date);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    // Every time on the same day normalizes to the same key, midnight plus 1 ms,
                    // so later files that day find it already present.
                    cal.set(Calendar.MILLISECOND, 1);
                    final long mil = cal.getTimeInMillis();
                    if (!mDividerMap.containsKey(mil)) {
                        mDividerMap.put(mil, 1);
                        mDividerList.add(allCount);
                        final MediaInfo divider = MediaInfo.createDividerInfo(mil);
                        divider.section = section;
                        add(divider);
                        allCount++;
                    }
                }
                
                // swapCursor starts every item checked.
                mSelectedCollection.put(id, true);
                // SparseArrayCompat.append falls back to a normal put when the key is not above
                // the existing ones, so ids in any order are stored.
                mDataMap.append(Long.valueOf(id).hashCode(), info);
                
                add(info);
                allCount++;
                
                // Divider rows get their section above; getSectionForPosition reads this field.
                info.section = section;
            }
        }
        mSections = sections.toArray(new SectionItem[0]);
        notifyDataSetChanged();
    }

    /**
     * Performs the same rebuild as swapCursor, but every item starts unchecked.
     */
    public void swapCursorAlbum(final ArrayList<MediaInfo> data) {
        setNotifyOnChange(false);
        clear();
        mSelectedCollection.clear();
        mDataMap.clear();
        mDividerMap.clear();
        mDividerList.clear();
        final ArrayList<SectionItem> sections = new ArrayList<SectionItem>();
        if (data != null) {
            final int count = data.size();
            final Calendar cal = Calendar.getInstance();
            CharSequence oldLabel = null;
            int allCount = 0;
            int section = 0;
            for (int idx=0;idx < count; idx++) {
                final MediaInfo info = data.get(idx);
                final long id = info.id;
                final long date = info.dateAdded;
                
                cal.setTimeInMillis(date);
                final CharSequence dateText = DateFormat.format("yyyy.M", cal);
                if (!dateText.equals(oldLabel)) {
                    section = sections.size();
                    sections.add(new SectionItem(dateText, getCount()));
                    oldLabel = dateText;
                }
                
                if (info.isFile()) {
                    cal.setTimeInMillis(date);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 1);
                    final long mil = cal.getTimeInMillis();
                    if (!mDividerMap.containsKey(mil)) {
                        mDividerMap.put(mil, 1);
                        mDividerList.add(allCount);
                        final MediaInfo divider = MediaInfo.createDividerInfo(mil);
                        divider.section = section;
                        add(divider);
                        allCount++;
                    }
                }
                // Unlike swapCursor, album items start unchecked.
                mSelectedCollection.put(id, false);
                mDataMap.append(Long.valueOf(id).hashCode(), info);
                
                add(info);
                allCount++;
                
                info.section = section;
            }
        }
        mSections = sections.toArray(new SectionItem[0]);
        notifyDataSetChanged();
    }
	
	/**
	 * Expects an item row built by newView, since header rows carry a HeaderViewHolder tag
	 * instead.
	 */
	public static void recycleView(View view) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		holder.thumbnailView.setImageBitmap(null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    final MediaInfo item = getItem(position);
		final View view;
		
		if (!item.isDivider()) {
			if (convertView == null) {
				view = newView(getContext(), position, parent);
			} else if ((Boolean)convertView.getTag(R.string.viewid_header)) {
				view = newView(getContext(), position, parent);
			} else {
				view = convertView;
			}
			view.setTag(R.string.viewid_header, false);
			bindView(view, position, parent);
		} else {
			if (convertView == null) {
				view = newHeaderView(getContext(), position, parent);
			} else if (!(Boolean)convertView.getTag(R.string.viewid_header)) {
				view = newHeaderView(getContext(), position, parent);
			} else {
				view = convertView;
			}
			view.setTag(R.string.viewid_header, true);
			bindHeaderView(view, getContext(), item);
		}
		
		return view;
	}
	
	public View newView(final Context context, final int position, final ViewGroup parent) {
		final View view = mInflater.inflate(R.layout.line_photogrid, null, false);
		final ViewHolder holder = new ViewHolder();
		holder.thumbnailView = (ImageView) view.findViewById(R.id.thumbnail);
		holder.selectView = (ToggleButton) view.findViewById(R.id.checked);
		// The listener reads the adapter's current mSelectedCollection field and the id tag that
		// bindView sets, so it follows map replacements and view recycling.
		holder.selectView.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked, boolean byUser) {
                // Only user toggles write the map. Any change still triggers a recount and report.
                if (byUser) {
                    final long id = (Long) buttonView.getTag(R.string.viewid_id);
                    mSelectedCollection.put(id, isChecked);
                }
                // For example, the map {1:true, 2:false, 3:true} reports 2 selected of 3.
                final ArrayList<Long> selected = new ArrayList<Long>();
                for (Map.Entry<Long, Boolean> entry : mSelectedCollection.entrySet()) {
                    if (entry.getValue()) {
                        selected.add(entry.getKey());
                    }
                }
                final int select = selected.size();
                final int total = mSelectedCollection.size();
                if (mOnCheckChangedListener != null) {
                    mOnCheckChangedListener.onChanged(select, total);
                }
            }
        });
		holder.arrowView = (ImageView) view.findViewById(R.id.arrow);
		holder.favoriteView = (ImageView) view.findViewById(R.id.favorite);
		holder.slideshowView = (ImageView) view.findViewById(R.id.slideshow);
		holder.photoFrameView = (ViewGroup) view.findViewById(R.id.photo_frame);
		holder.albumFrameView = (ViewGroup) view.findViewById(R.id.album_frame);
		holder.nameView = (TextView) view.findViewById(R.id.name);
		holder.dateView = (TextView) view.findViewById(R.id.date);
		view.setTag(holder);
		
		return view;
	}	

	public void bindView(final View view, final int position, final ViewGroup parent) {
		final MediaInfo item = getItem(position);
		
	    // Picasa and Facebook items use their own display options for loading.
	    if (item.isPicasa()){
            options = JsPhotoApplication.getPicasaImageOptions();
        }
        
        if (item.isFacebook()){
            options = JsPhotoApplication.getFacebookImageOptions();
        }
	
		final ViewHolder holder = (ViewHolder) view.getTag();
		// Clears the previous image so a recycled view does not show a stale thumbnail while the
		// new one loads.
		holder.thumbnailView.setImageDrawable(null);
		
		final String file = item.getFile();
		mImageLoader.displayImage(file, holder.thumbnailView, options);
		
		if (containsSlideshowList(item.data)){
		    holder.slideshowView.setVisibility(View.VISIBLE);
		} else {
			holder.slideshowView.setVisibility(View.GONE);
		}
		// Files use the photo frame with checkbox, video arrow and favorite badge. Other items use
		// the album frame with name and expiry text.
		if (item.isFile()) {
			boolean selected = false;
			if (mSelectedCollection.containsKey(item.id)) {
				if (mSelectedCollection.get(item.id)) {
					selected = true;
				}
			}
			Log.i("test","item.id: " + item.id + " selected: " + selected);
			holder.selectView.setChecked(selected,false);
			holder.selectView.setTag(R.string.viewid_id, item.id);
			if (mEditMode) {
				if (holder.selectView.getVisibility() != View.VISIBLE) {
					holder.selectView.setVisibility(View.VISIBLE);
				}
			} else {
				if (holder.selectView.getVisibility() != View.GONE) {
					holder.selectView.setVisibility(View.GONE);
				}
			}
			
			if (item.isVideo()) {
				holder.arrowView.setVisibility(View.VISIBLE);
			} else {
				holder.arrowView.setVisibility(View.GONE);
			}
			
			if (item.isFavorite()) {
				holder.favoriteView.setVisibility(View.VISIBLE);
			} else {
				holder.favoriteView.setVisibility(View.GONE);
			}
			
			holder.photoFrameView.setVisibility(View.VISIBLE);
			holder.albumFrameView.setVisibility(View.GONE);
		} else {
			final String name = item.name;
			// 有効期限までの残り日数を表示する.
            final long dateExpired = item.dateExpired;
			
            final int remainingDay = ShareHelper.remainingDay(dateExpired);
            String dateText = getContext().getString(R.string.date_expired_format);
            // Puts the remaining day count into the format string wherever %d appears.
            dateText = dateText.replaceAll("%d", String.valueOf(remainingDay));
			
			holder.nameView.setText(name);
			// When days remain, shared items show the expiry text and others keep its space as
			// INVISIBLE; otherwise the view is GONE.
			if (remainingDay > 0) {
				holder.dateView.setText(Html.fromHtml(dateText));
				holder.dateView.setVisibility(item.isShare ? View.VISIBLE : View.INVISIBLE);
			} else {
				holder.dateView.setVisibility(View.GONE);
			}
			
			holder.photoFrameView.setVisibility(View.GONE);
			holder.albumFrameView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Throws if sectionIndex is out of range, or if no swap has run yet and mSections is still
		// null.
		return mSections[sectionIndex].position;
	}

	@Override
	public int getSectionForPosition(int position) {
	    // Returns the section stored during the last swap.
	    final MediaInfo info = getItem(position);
		
		return info.section;
	}
	
	public void swapSlideshowData(List<String> slideshowList){
        mSlideshowList = slideshowList;
	}
	
    private boolean containsSlideshowList(String data) {
        // Reports false until swapSlideshowData supplies a list.
        return mSlideshowList != null ? mSlideshowList.contains(data) : false;
    }
	
	private static class ViewHolder {
		ImageView thumbnailView;
		ToggleButton selectView;
		ImageView arrowView;
		ImageView favoriteView;
		ImageView slideshowView;		
		ViewGroup photoFrameView;
		ViewGroup albumFrameView;
		TextView nameView;
		TextView dateView;
	}
	
	private class HeaderViewHolder {
		TextView yearView;
		TextView monthView;
	}
	
	/**
	 * toString returns the label, which a fast-scroll indexer shows for each section object.
	 */
	private static class SectionItem {
		private CharSequence label;
		private int position;
		
		private SectionItem(CharSequence byLabel, int byPosition) {
			label = byLabel;
			position = byPosition;
		}
		
		@Override
		public String toString() {
			return label.toString();
		}
	}
	
}
