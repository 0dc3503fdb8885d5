/*
 * Feeds a grid-like album list by packing cursor rows into lines of three AlbumInfo records, with
 * each line being one ArrayAdapter item. swapCursor rebuilds the lines and a month-based section
 * table for fast scrolling. getView inflates or reuses a line layout, and bindLine fills its
 * children, tagging each with a flat data position and album id. Child clicks are reported to
 * mOnItemClickListener from those tags. Subclasses supply the per-cell setup and binding through
 * initializeChildView and bindView.
 */
package jp.co.milarix.jsphoto.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.entity.AlbumInfo;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.sql.DBParams;

public abstract class BaseAlbumGridAdapter extends ArrayAdapter<AlbumInfo[]> implements SectionIndexer {

    final LayoutInflater mInflater;

    /**
     * Records per line. Example: five albums become two adapter items, holding three and two
     * records.
     */
    private static final int COLUMN_NUM = 3;

    final ImageLoader mImageLoader = ImageLoader.getInstance();

    final DisplayImageOptions mImageOptions = JsPhotoApplication.getDisplayImageOptions();

    final DisplayImageOptions mPicasaImageOptions = JsPhotoApplication.getPicasaImageOptions();

    final DisplayImageOptions mFacebookImageOptions = JsPhotoApplication.getFacebookImageOptions();

    protected AdapterView.OnItemClickListener mOnItemClickListener;

    /**
     * Section label plus the index of the first line that starts that section, as returned by
     * getPositionForSection.
     */
    private static class SectionItem {

        private CharSequence label;

        private int position;

        private SectionItem(CharSequence label, int position) {
            this.label = label;
            this.position = position;
        }

        public String toString() {
            return label.toString();
        }

    }

    private SectionItem[] mSections;

    public BaseAlbumGridAdapter(Context context) {
        super(context, 0);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The line position is used, so the id is that of the first album in the line.
     */
    public long getItemId(int dataPosition) {
        return getItem(dataPosition)[0].id;
    }

    public AlbumInfo getItemAtDataPosition(int dataPosition) {
        int line = dataPosition / COLUMN_NUM;
        int column = dataPosition % COLUMN_NUM;
        AlbumInfo[] lineRecords = getItem(line);
        return lineRecords[column];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        AlbumInfo[] items = getItem(position);

        ViewGroup view;
        // Click listeners are attached only to freshly inflated lines. Recycled lines keep theirs
        // and get new tags in bindLine.
        if (convertView == null) {
            view = newLine(context, position, parent);
            initializeChildren(view);
        } else {
            view = (ViewGroup) convertView;
        }

        bindLine(view, items, position);
        return view;
    }

    @SuppressLint("InflateParams")
	public ViewGroup newLine(Context context, int position, ViewGroup parent) {
        return (ViewGroup) mInflater.inflate(R.layout.line_albumlist_viewgroup, null);
    }

    public void initializeChildren(ViewGroup viewGroup) {
        int childNum = viewGroup.getChildCount();
        for (int i = 0; i < childNum; i++) {
            View child = viewGroup.getChildAt(i);
            initializeChildView(child);
            child.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	            	if (mOnItemClickListener != null) {
	            		// The position and id are read back from the tags written in bindLine. The
	            		// parent argument is always null.
	            		mOnItemClickListener.onItemClick(null, v, Integer.valueOf(v.getTag(R.string.viewid_position).toString()), Long.valueOf(v.getTag(R.string.viewid_id).toString()));
	            	}
				}
			});
        }
    }

    /**
     * Every child is hidden first, so a short final line shows no stale cells from a recycled
     * view.
     */
    private void bindLine(ViewGroup line, AlbumInfo[] items, int position) {
        int childNum = line.getChildCount();
        for (int i = 0; i < childNum; i++) {
            line.getChildAt(i).setVisibility(View.INVISIBLE);
        }
        int itemNum = items.length;
        for (int i = 0; i < itemNum; i++) {
            View child = line.getChildAt(i);
            // The flat position uses the child count of the line layout, while
            // getItemAtDataPosition divides by COLUMN_NUM. The two agree when the line layout has
            // three children.
            int dataPosition = position * childNum + i;
            child.setVisibility(View.VISIBLE);
            child.setTag(R.string.viewid_position, dataPosition);
            child.setTag(R.string.viewid_id, items[i].id);
            bindView(child, items[i], dataPosition);
        }
    }

    /**
     * Change notification is suppressed while lines are added one by one and fired once at the
     * end. The cursor is closed here, so callers must not reuse it.
     */
    public void swapCursor(Cursor cursor) {
        setNotifyOnChange(false);
        super.clear();

        ArrayList<SectionItem> sectionList = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ArrayList<AlbumInfo> lineRecords = new ArrayList<>();
                Calendar cal = Calendar.getInstance();
                CharSequence lastDate = null;
                int sectionId = 0;
                int dbColSectionDate = cursor.getColumnIndex("date_base");
                do {
                    AlbumInfo record = AlbumInfo.valueOf(cursor);
                    if (lineRecords.size() >= COLUMN_NUM) {
                        add(lineRecords.toArray(new AlbumInfo[lineRecords.size()]));
                        lineRecords.clear();
                    }
                    // A month boundary is checked only at the first record of a line, or at the
                    // second record when the first has priority at or below PRIORITY_ALL. Records
                    // that share a line therefore share one section.
                    if (lineRecords.size() == 0 && record.priority > DBParams.PRIORITY_ALL
                            || lineRecords.size() == 1 && lineRecords.get(0).priority <= DBParams.PRIORITY_ALL) {
                        long date = cursor.getLong(dbColSectionDate);
                        cal.setTimeInMillis(date);
                        CharSequence curDate = DateFormat.format("yyyy.M", cal);
                        if (!curDate.equals(lastDate)) {
                            sectionId = sectionList.size();
                            // getCount() is the number of lines already added, so the section
                            // points at the line that this record will end up in.
                            sectionList.add(new SectionItem(curDate, getCount()));
                            lastDate = curDate;
                        }
                    }
                    record.section = sectionId;
                    lineRecords.add(record);
                } while (cursor.moveToNext());
                if (!lineRecords.isEmpty()) {
                    add(lineRecords.toArray(new AlbumInfo[lineRecords.size()]));
                }
            }
            cursor.close();
        }
        // Empty or null input leaves an empty section array, and getPositionForSection then has no
        // valid index.
        mSections = sectionList.toArray(new SectionItem[0]);
        notifyDataSetChanged();
    }

    
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.mOnItemClickListener = listener;
	}

    @Override
    public Object[] getSections() {
        return mSections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return mSections[sectionIndex].position;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section of a line is that of its first record.
        AlbumInfo[] line = getItem(position);
        AlbumInfo info = line[0];
        return info.section;
    }

    public abstract void initializeChildView(View view);

    public abstract void bindView(View view, AlbumInfo record, int i);

}
