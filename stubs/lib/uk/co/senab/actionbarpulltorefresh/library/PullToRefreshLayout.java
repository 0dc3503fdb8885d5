/*
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout: a FrameLayout whose pullable
 * descendants, dragged down from their top, start a refresh. While pulling and refreshing, a
 * header view (layout default_header), a panel window over the activity's window, is shown at its
 * top, over the action bar; its header transformer follows the pull.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import jp.co.milarix.jsphoto.R;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

	/** Share of the layout's height that a pull must cover to start a refresh. */
	private static final float REFRESH_DISTANCE = 1 / 3f;

	private final int mTouchSlop;

	private Activity mActivity;

	private HeaderTransformer mHeaderTransformer;

	private View mHeaderView;

	private int[] mPullableIds = new int[0];

	private OnRefreshListener mListener;

	private boolean mRefreshing;

	/** The pullable view the current touch began on, if it was at its top. */
	private View mPullView;

	private float mInitialX;

	private float mInitialY;

	private boolean mBeingDragged;

	private float mPullStartY;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	void setup(Activity activity, HeaderTransformer headerTransformer, int[] pullableIds,
			OnRefreshListener listener) {
		removeHeaderView();
		mActivity = activity;
		mHeaderTransformer = headerTransformer;
		mPullableIds = pullableIds;
		mListener = listener;
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		mHeaderView = LayoutInflater.from(activity).inflate(R.layout.default_header, decor, false);
		mHeaderView.setVisibility(View.GONE);
		mHeaderTransformer.onViewCreated(activity, mHeaderView);
		if (getWindowToken() != null) {
			addHeaderView();
		}
	}

	public View getHeaderView() {
		return mHeaderView;
	}

	/**
	 * Shows or ends the refreshing state without telling the listener.
	 */
	public void setRefreshing(boolean refreshing) {
		if (!refreshing) {
			setRefreshComplete();
		} else if (!mRefreshing) {
			mRefreshing = true;
			if (mHeaderView != null) {
				showHeaderView();
				mHeaderTransformer.onRefreshStarted();
			}
		}
	}

	public void setRefreshComplete() {
		mRefreshing = false;
		mBeingDragged = false;
		if (mHeaderView != null) {
			mHeaderTransformer.onReset();
			mHeaderView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		addHeaderView();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeHeaderView();
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mHeaderView == null || mRefreshing || !isEnabled()) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mBeingDragged = false;
			mInitialX = ev.getX();
			mInitialY = ev.getY();
			mPullView = findPullView(ev.getX(), ev.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mBeingDragged && mPullView != null) {
				float dy = ev.getY() - mInitialY;
				if (dy > mTouchSlop && dy > Math.abs(ev.getX() - mInitialX)
						&& !mPullView.canScrollVertically(-1)) {
					startPull(ev.getY());
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPullView = null;
			break;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mHeaderView == null || mRefreshing || !isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// No child took the touch; keep it if it may become a pull.
			return mPullView != null;
		case MotionEvent.ACTION_MOVE:
			if (!mBeingDragged) {
				onInterceptTouchEvent(event);
				return mPullView != null;
			}
			float pulled = event.getY() - mPullStartY;
			if (pulled < 0) {
				endPull();
				return true;
			}
			float distance = Math.max(getHeight() * REFRESH_DISTANCE, mTouchSlop);
			if (pulled >= distance) {
				mBeingDragged = false;
				mHeaderTransformer.onPulled(1f);
				setRefreshing(true);
				if (mListener != null) {
					mListener.onRefreshStarted(mPullView);
				}
			} else {
				mHeaderTransformer.onPulled(pulled / distance);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mBeingDragged) {
				endPull();
			}
			mPullView = null;
			return true;
		}
		return mBeingDragged;
	}

	private void startPull(float y) {
		mBeingDragged = true;
		mPullStartY = y;
		mHeaderTransformer.onReset();
		showHeaderView();
		mHeaderTransformer.onPulled(0f);
	}

	/**
	 * A pull let go or turned back before the refresh distance: the header goes away.
	 */
	private void endPull() {
		mBeingDragged = false;
		mHeaderTransformer.onReset();
		mHeaderView.setVisibility(View.GONE);
	}

	/**
	 * The shown pullable view under the point (in this layout's coordinates), if it is at its top.
	 */
	private View findPullView(float x, float y) {
		Rect rect = new Rect();
		for (int id : mPullableIds) {
			View view = findViewById(id);
			if (view == null || !view.isShown()) {
				continue;
			}
			view.getDrawingRect(rect);
			offsetDescendantRectToMyCoords(view, rect);
			if (rect.contains((int) x, (int) y) && !view.canScrollVertically(-1)) {
				return view;
			}
		}
		return null;
	}

	/**
	 * Places the header at the top of the window's visible frame, below the status bar.
	 */
	private void showHeaderView() {
		Rect frame = new Rect();
		mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		if (mHeaderView.getParent() != null
				&& ((WindowManager.LayoutParams) mHeaderView.getLayoutParams()).y != frame.top) {
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) mHeaderView.getLayoutParams();
			params.y = frame.top;
			mActivity.getWindowManager().updateViewLayout(mHeaderView, params);
		}
		mHeaderView.setVisibility(View.VISIBLE);
	}

	/**
	 * The header is a panel window of its own over the activity's window (the app moves it with
	 * WindowManager.updateViewLayout, AlbumListFragment.onResume).
	 */
	private void addHeaderView() {
		if (mHeaderView != null && mHeaderView.getParent() == null) {
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.TOP;
			mActivity.getWindowManager().addView(mHeaderView, params);
		}
	}

	private void removeHeaderView() {
		if (mHeaderView != null && mHeaderView.getParent() != null) {
			mActivity.getWindowManager().removeViewImmediate(mHeaderView);
		}
	}
}
