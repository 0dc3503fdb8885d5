/*
 * Adds checkbox multi-selection to the album grid. Each cell's checkbox carries its album id in a
 * tag, and checking or unchecking it adds or removes that id in a shared list, then reports the
 * new count to an optional listener. bindView restores each checkbox from that list, so selections
 * survive view reuse, and swapCursor clears them when the data is replaced.
 */
package jp.co.milarix.jsphoto.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.entity.AlbumInfo;

public class AlbumGridSelectAdapter extends AlbumGridAdapter {
    /**
     * Selected album ids in the order they were checked, without duplicates; getSelectedItems
     * returns this same list.
     */
    private final ArrayList<Long> mSelectedMap = new ArrayList<Long>();
    
    private OnSelectedChangeListener mOnSelectedChangeListener;
    public interface OnSelectedChangeListener {
        void onChanged(int count); 
    }
    
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = 
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            // The id is parsed from the string form of the checkbox's id tag, which bindView
            // copies from the cell.
            long id = Long.valueOf(buttonView.getTag(R.string.viewid_id)
                    .toString());

            if (isChecked) {
                if (!mSelectedMap.contains(id)) {
                    mSelectedMap.add(id);
                }
            } else {
                if (mSelectedMap.contains(id)) {
                    // Removes by the boxed value rather than by index.
                    mSelectedMap.remove(Long.valueOf(id));
                }
            }
            if (mOnSelectedChangeListener != null) {
                // Called with the count after every change, including a repeated check that left
                // the list unchanged.
                mOnSelectedChangeListener.onChanged(mSelectedMap.size());
            }
        }
    };
    
    public AlbumGridSelectAdapter(Context context) {
        super(context);
    }

    @Override
    @SuppressLint("InflateParams")
    public ViewGroup newLine(Context context, int position, ViewGroup parent) {
        // Each line inflates the checkbox row layout without a parent.
        ViewGroup viewgroup = (ViewGroup) mInflater.inflate(R.layout.line_albumdelete_viewgroup, null);
        return viewgroup;
    }
    
    public ArrayList<Long> getSelectedItems() {
        return mSelectedMap;
    }
    
    @Override
    public void swapCursor(Cursor newCursor) {
        super.swapCursor(newCursor);
        // Every swap empties the selection without notifying the listener, so callers see a count
        // of zero only on the next change.
        mSelectedMap.clear();
    }
    
    @Override
    public void initializeChildView(View childView) {
        super.initializeChildView(childView);
        CheckBox cb = (CheckBox) childView.findViewWithTag("checkbox");
        // The listener is attached once per child here, and bindView detaches and reattaches it on
        // each bind.
        cb.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }
    
    @Override
    public void bindView(View childView, AlbumInfo item, int position) {
        super.bindView(childView, item, position);
        
        CheckBox cb = (CheckBox) childView.findViewWithTag("checkbox");
        cb.setTag(R.string.viewid_position, 
                childView.getTag(R.string.viewid_position));
        cb.setTag(R.string.viewid_id, 
                childView.getTag(R.string.viewid_id));
        // The listener is detached while the checked state is restored, so rebinding a reused view
        // neither adds or removes ids nor fires onChanged.
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(mSelectedMap.contains(
                Long.valueOf(childView.getTag(R.string.viewid_id).toString())));
        cb.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    public void setOnSelectedChangeListener(OnSelectedChangeListener lis) {
        mOnSelectedChangeListener = lis;
    }
}
