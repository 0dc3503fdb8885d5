/*
 * Stand-in for MeetMe's HorizontalListView library (com.meetme.android.horizontallistview): an
 * AdapterView that lays its adapter's views out in one row, scrolls it sideways by drag and fling,
 * and reports a tap on an item to the OnItemClickListener.
 */
package com.meetme.android.horizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;

public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;

	/** Adapter position of the first child. */
	private int mFirstPosition;

	/** Left edge of the first child. */
	private int mFirstLeft;

	/** Set when the children no longer show the adapter's data and must all be bound again. */
	private boolean mDataChanged;

	/** Item views out of sight, one queue per view type, handed back to getView. */
	private final ArrayList<LinkedList<View>> mScrap = new ArrayList<LinkedList<View>>();

	private final Scroller mScroller;

	private final GestureDetector mGestureDetector;

	private int mLastFlingX;

	/** True while the current gesture drags the row. */
	private boolean mScrolling;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final Runnable mFlingRunnable = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				int x = mScroller.getCurrX();
				int dx = x - mLastFlingX;
				mLastFlingX = x;
				if (scrollContentBy(dx)) {
					post(this);
				} else {
					mScroller.forceFinished(true);
				}
			}
		}
	};

	private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!mScrolling && Math.abs(distanceX) < Math.abs(distanceY)) {
				// Mostly vertical: left to the list around this row.
				return false;
			}
			mScrolling = true;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			scrollContentBy((int) distanceX);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (!mScrolling) {
				return false;
			}
			mLastFlingX = 0;
			mScroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
			post(mFlingRunnable);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
						&& e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
					int position = mFirstPosition + i;
					performItemClick(child, position, mAdapter.getItemId(position));
					return true;
				}
			}
			return false;
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, mGestureListener);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		mScrap.clear();
		removeAllViewsInLayout();
		mFirstPosition = 0;
		mFirstLeft = getPaddingLeft();
		mDataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Shows the item at the given position first in the row.
	 */
	@Override
	public void setSelection(int position) {
		mFirstPosition = position;
		mFirstLeft = getPaddingLeft();
		mDataChanged = true;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY) {
			// As high as the first item.
			int itemHeight = 0;
			if (mAdapter != null && mAdapter.getCount() > 0) {
				View child = obtainView(0);
				LayoutParams params = child.getLayoutParams();
				measureWithHeight(child, params != null && params.height >= 0
						? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				itemHeight = child.getMeasuredHeight();
				recycle(child, 0);
			}
			int wanted = itemHeight + getPaddingTop() + getPaddingBottom();
			height = heightMode == MeasureSpec.AT_MOST ? Math.min(height, wanted) : wanted;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mAdapter == null) {
			removeAllViewsInLayout();
			return;
		}
		if (mDataChanged) {
			// Everything is bound and measured again from the first position on.
			int firstLeft = getChildCount() > 0 ? getChildAt(0).getLeft() : mFirstLeft;
			for (int i = getChildCount() - 1; i >= 0; i--) {
				recycle(getChildAt(i), mFirstPosition + i);
			}
			removeAllViewsInLayout();
			mFirstLeft = firstLeft;
			if (mFirstPosition >= mAdapter.getCount()) {
				mFirstPosition = 0;
				mFirstLeft = getPaddingLeft();
			}
			mDataChanged = false;
		}
		fill();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mDataChanged = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeCallbacks(mFlingRunnable);
		mScroller.forceFinished(true);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!isEnabled() || mAdapter == null) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mScrolling = false;
		}
		mGestureDetector.onTouchEvent(ev);
		boolean handled = super.dispatchTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mScrolling = false;
		}
		return handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Once the row is dragged, the children get no more of the gesture.
		return mScrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The gesture detector has already seen the event in dispatchTouchEvent.
		return true;
	}

	/**
	 * Moves the row's content left by dx pixels (right for a negative dx). Returns false when the
	 * row stopped at its start or end.
	 */
	private boolean scrollContentBy(int dx) {
		if (getChildCount() == 0) {
			return false;
		}
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).offsetLeftAndRight(-dx);
		}
		mFirstLeft -= dx;
		boolean moved = fill();
		invalidate();
		return moved;
	}

	/**
	 * Drops the children out of sight, adds the ones that came into sight and keeps the row
	 * between its start and end. Returns false when it had to pull the row back to an end.
	 */
	private boolean fill() {
		int start = getPaddingLeft();
		int end = getWidth() - getPaddingRight();
		int count = mAdapter.getCount();
		boolean free = true;

		while (getChildCount() > 0 && getChildAt(0).getRight() <= start) {
			View child = getChildAt(0);
			mFirstLeft = child.getRight();
			recycle(child, mFirstPosition);
			removeViewInLayout(child);
			mFirstPosition++;
		}
		while (getChildCount() > 0 && getChildAt(getChildCount() - 1).getLeft() >= end) {
			View child = getChildAt(getChildCount() - 1);
			recycle(child, mFirstPosition + getChildCount() - 1);
			removeViewInLayout(child);
		}

		int right = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : mFirstLeft;
		int position = mFirstPosition + getChildCount();
		while (right < end && position < count) {
			View child = obtainView(position);
			addChild(child, -1, right);
			right += child.getMeasuredWidth();
			position++;
		}
		if (position >= count && right < end && (mFirstPosition > 0 || mFirstLeft < start)) {
			// Nothing after the last item: it ends at the end of the row.
			int shift = end - right;
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).offsetLeftAndRight(shift);
			}
			mFirstLeft += shift;
			free = false;
		}

		while (mFirstLeft > start && mFirstPosition > 0) {
			View child = obtainView(mFirstPosition - 1);
			measureItem(child);
			mFirstLeft -= child.getMeasuredWidth();
			addChild(child, 0, mFirstLeft);
			mFirstPosition--;
		}
		if (mFirstPosition == 0 && mFirstLeft > start) {
			// Nothing before the first item: it starts at the start of the row.
			int shift = start - mFirstLeft;
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).offsetLeftAndRight(shift);
			}
			mFirstLeft = start;
			free = false;
		}
		return free;
	}

	private View obtainView(int position) {
		int type = mAdapter.getItemViewType(position);
		View convertView = type >= 0 && type < mScrap.size() ? mScrap.get(type).poll() : null;
		return mAdapter.getView(position, convertView, this);
	}

	private void recycle(View child, int position) {
		int type = mAdapter.getItemViewType(position);
		if (type < 0) {
			return;
		}
		while (mScrap.size() <= type) {
			mScrap.add(new LinkedList<View>());
		}
		mScrap.get(type).add(child);
	}

	private void addChild(View child, int index, int left) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = generateDefaultLayoutParams();
		}
		addViewInLayout(child, index, params, true);
		measureItem(child);
		int top = getPaddingTop();
		child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
	}

	private void measureItem(View child) {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		LayoutParams params = child.getLayoutParams();
		int heightSpec;
		if (params != null && params.height >= 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
		} else if (params != null && params.height == LayoutParams.WRAP_CONTENT) {
			heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		}
		measureWithHeight(child, heightSpec);
	}

	private void measureWithHeight(View child, int heightSpec) {
		LayoutParams params = child.getLayoutParams();
		int widthSpec = params != null && params.width >= 0
				? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, heightSpec);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}
}
