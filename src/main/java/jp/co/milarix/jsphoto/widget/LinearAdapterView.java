/*
 * Shows every header view and adapter item as a direct child of a LinearLayout, with no view
 * recycling. Each setAdapter call and each adapter change notification removes all children and
 * rebuilds them. Headers come first, then items, with optional dividers between neighbours, or the
 * empty view when there is no adapter or it has no items. Positions are kept in view tags, headers
 * as -1, -2 and so on and items from 0, and one shared click listener decodes them for the item
 * listener. Header and divider changes show only after the next rebuild.
 */
package jp.co.milarix.jsphoto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.co.milarix.jsphoto.R;

/**
 * {@link Adapter}で指定されたViewをlinearlayoutとして表示します。
 */
public class LinearAdapterView extends LinearLayout {

	public static final long INVALID_ID = -1;

	/**
	 * Header clicks arrive with the header index and INVALID_ID; item clicks arrive with the
	 * adapter position and the adapter's item id.
	 */
	public interface OnItemClickListener {
		void onItemClicked(LinearAdapterView parent, View view, int position, long id);
	}
	
	private DataSetObserver mDataSetObserver;
	private Adapter mAdapter;
	private final LayoutInflater mInflater;
	private View mEmptyView;
	private OnItemClickListener mOnItemClickListener;
	private final ArrayList<HeaderViewInfo> mHeaderViews = new ArrayList<LinearAdapterView.HeaderViewInfo>();
	private int mDividerResource;
	
	public LinearAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The old observer is removed before the swap so a replaced adapter no longer triggers
	 * rebuilds; a null adapter still rebuilds, which clears old children and shows the empty view.
	 */
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
            mDataSetObserver = new DataSetObserver();
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		rebuildViews();
	}
	
	public Adapter getAdapter() {
		return mAdapter;
	}
	
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setDivider(int resourceId) {
		mDividerResource = resourceId;
	}

	public void setSelection(int position) {
		// nop
	}

	/**
	 * A view already added, compared by identity, is ignored.
	 */
	public void addHeaderView(View view, boolean clickable) {
		if (indexOfHeaderView(view) < 0) {
			mHeaderViews.add(new HeaderViewInfo(view, clickable));
		}
	}
	
	public void removeHeaderView(View view) {
		final int index = indexOfHeaderView(view);
		if (index >= 0) {
			mHeaderViews.remove(index);
		}
	}
	
	private int indexOfHeaderView(View view) {
		for (int i = 0; i < mHeaderViews.size(); i++) {
			if (mHeaderViews.get(i).view == view) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * With two headers, three items and a divider set, children become H, D, H, D, I, D, I, D, I,
	 * since a divider is added only when a child already exists. removeAllViews also drops the
	 * empty view, which comes back only in the empty branch.
	 */
	private void rebuildViews() {
		removeAllViews();
		
		Adapter adapter = getAdapter();
		if (adapter != null && !adapter.isEmpty()) {
			final int headerCount = mHeaderViews.size();
			for (int i=0; i<headerCount; i++) {
				if (mDividerResource > 0 && getChildCount() > 0) {
					// Header dividers always use this fixed layout; mDividerResource only switches
					// them on.
					View divider = mInflater.inflate(R.layout.line_menudivider, null, false);
					addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
				final HeaderViewInfo info = mHeaderViews.get(i);
				View view = info.view;
				view.setTag(R.string.viewid_position, -(i + 1));	// 便宜的に-1から開始
				if (info.clickable) {
					view.setOnClickListener(mInternalItemClickListener);
				} else {
					view.setOnClickListener(null);
				}
				addView(view);
			}
			
			final int count = adapter.getCount();
			for (int i=0; i<count; i++) {
				if (mDividerResource > 0 && getChildCount() > 0) {
					View divider = mInflater.inflate(mDividerResource, null, false);
					addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				}
				// No convert view is passed, so each rebuild asks the adapter for new item views.
				final View view = adapter.getView(i, null, null); 
					
				view.setTag(R.string.viewid_position, i);
				view.setOnClickListener(mInternalItemClickListener);
				
				addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
		} else if (mEmptyView != null) {
			addView(mEmptyView);
		}
		requestLayout();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Only a child with the id android.R.id.empty becomes the empty view; the first rebuild
		// detaches it unless the list is empty.
		View emptyView = findViewById(android.R.id.empty);
		if (emptyView != null) {
			mEmptyView = emptyView;
		}
	}

	private OnClickListener mInternalItemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mOnItemClickListener != null) {
				// Reverses the tag scheme: tag -2, the second header, gives position 1 and
				// INVALID_ID, while tag 3 gives position 3 and getItemId(3).
				final int position = Integer.valueOf(v.getTag(R.string.viewid_position).toString());
				final long id;
				if (position >= 0) {
					id = getAdapter().getItemId(position);
				} else {
					id = INVALID_ID;
				}
				mOnItemClickListener.onItemClicked(LinearAdapterView.this, v, 
						position >= 0 ? position : (-position-1), id); 
			}
		}
	};
	
	/**
	 * Rebuilds all children whenever the adapter reports a data change.
	 */
	private class DataSetObserver extends android.database.DataSetObserver {
		@Override
		public void onChanged() {
			rebuildViews();
		}
	}
	
	private static class HeaderViewInfo {
		private View view;
		private boolean clickable;
		HeaderViewInfo(View view, boolean clickable) {
			this.view = view;
			this.clickable = clickable;
		}
	}
}
