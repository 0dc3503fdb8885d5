/*
 * Shows a full-window, paged overlay of tutorial layouts above an activity, and removes it with a
 * fade. The constructor rejects activities without ITutorialActivity, takes the subclass's pager
 * adapter, and prepares a clickable root frame. start then puts a ViewPager in that frame and the
 * frame into the window's decor view, unless the application's tutorial manager already reports a
 * tutorial open. Subclasses supply pages through TutorialPagerAdapter and setupTutorialView, and
 * end a tutorial by closing the manager slot, saving their flag, calling dismiss and then
 * completeTutorial, which tells the listener.
 */
package jp.co.milarix.jsphoto.view.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import jp.quaretix.android.core.animation.SimpleAnimationListener;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;
import jp.quaretix.android.milarix.jsphoto.v6.util.Log;

public abstract class Tutorial {
	
	
	
	/** チュートリアルイメージリソース */
	private int[] mImages;
	/**
	 * Clickable and focusable, so touches on the overlay are taken by it rather than by the
	 * activity below.
	 */
	private ViewGroup mRootView;
	/**
	 * Created on the first start while the frame has no parent, and set to null when a dismiss
	 * fade ends.
	 */
	protected ViewPager mViewPager;
	/** 活動 */
	private Activity mActivity;
	private OnTutorialListener mOnTutorialListener;
	/** Viewのスクロール可能フラグ*/
	private boolean isScrollable = true;
	/**
	 * Built once in the constructor by the subclass, and cleared when a dismiss fade ends.
	 */
	private PagerAdapter mPagerAdapter;
	
	
	public interface OnTutorialListener{
		public void onStart();
		public void onCompleted();
		public void onCancel();
	}
	
	public static class SimpleTutorialListener implements OnTutorialListener{

		@Override
		public void onStart() {
			// noop
		}

		@Override
		public void onCompleted() {
			// noop
		}

		@Override
		public void onCancel() {
			// noop
		}
		
	}

	/**
	 * getPagerAdapter runs here, before the subclass constructor body; overrides can use
	 * getActivity, already set, but not fields that the subclass constructor sets.
	 */
	public Tutorial(Activity activity, int[] images) {
		if (!(activity instanceof ITutorialActivity)) {
			throw new TutorialInstantiateException();
		}
		mActivity = activity;
		mImages = images;
		mPagerAdapter = getPagerAdapter();
		initialzeView();
	}
	
	/**
	 * On non-tablets with a shown status bar, the top padding is 25 dp rounded up to whole pixels:
	 * density 2.0 gives 50 px, density 1.5 gives ceil(37.5) = 38 px. On tablets the padding is
	 * zero.
	 */
	private void initialzeView() {
		mRootView = new FrameLayout(mActivity);
		mRootView.setClickable(true);
		mRootView.setFocusable(true);
		mRootView.setFocusableInTouchMode(true);
		if (!isTabletDevice()) {
			if (JsPhotoLib.isStatusbarShown(mActivity)) {
				int yOffset = (int) Math.ceil(25 * mActivity.getResources().getDisplayMetrics().density);
				mRootView.setPadding(0, yOffset, 0, 0);
			}
		} else {
			if (JsPhotoLib.isStatusbarShown(mActivity)) {
				mRootView.setPadding(0, 0, 0, 0);
			}
		}
	}
	
	protected abstract ViewPager.OnPageChangeListener getOnPageChangeListener();
	protected abstract PagerAdapter getPagerAdapter();
	protected abstract void updateCompletedFlag();
	protected abstract void setupTutorialView(int resId, View view, int position);
	
	public Activity getActivity() {
		return mActivity;
	}

	/**
	 * True only when the screen size class is xlarge, the density is one of default, medium, high,
	 * TV or xhigh, and the platform is older than Ice Cream Sandwich. On Ice Cream Sandwich and
	 * later, every path returns false.
	 */
	private boolean isTabletDevice() {
		boolean isTablet = (getActivity().getResources().getConfiguration().screenLayout &

				Configuration.SCREENLAYOUT_SIZE_MASK) ==

			Configuration.SCREENLAYOUT_SIZE_XLARGE;

		if (isTablet) {

			DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

			if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT

					|| metrics.densityDpi == DisplayMetrics.DENSITY_HIGH

					|| metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM

					|| metrics.densityDpi == DisplayMetrics.DENSITY_TV

					|| metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH) {

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

					isTablet = true;
				} else {
					isTablet = false;
				}
			} else {
				isTablet = false;
			}
		}
		return isTablet;
	}
	
	/**
	 * Inner class, so instantiateItem can call the enclosing tutorial's setupTutorialView. Page
	 * count equals the number of layout ids.
	 */
	public class TutorialPagerAdapter extends PagerAdapter {
		
		int[] images;
		LayoutInflater mInflater = null;

		public TutorialPagerAdapter(Context context,int[] images) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.images = images;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page inflates the layout id at its position; the inflated view itself is the
			// key object that isViewFromObject compares.
			View view = mInflater.inflate(images[position], null);
			setupTutorialView(images[position], view, position);
			container.addView(view);
			return view;
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view.equals(obj);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}
	
	/** チュートリアル実施 */
	public final void start() {
		start(null);
	}
	
	/** チュートリアル実施*/
	public final void start(OnTutorialListener listener) {
        
		// The manager check comes first: when any tutorial is open, this one only starts its fade
		// and returns, without touching the listener.
		JsPhotoApplication.TutorialManager manager = ((JsPhotoApplication)mActivity.getApplication()).getTutorialManager();
		if (manager.isOpened()){
			dismiss();
			return;
		}
		// The slot is claimed before any view is built, and it is released again at the
		// OutOfMemoryError catch.
		manager.open("tutorial");
		mOnTutorialListener = listener;
		// The decor view is the window's root, so the overlay covers the whole window.
		ViewGroup container = (ViewGroup)mActivity.getWindow().getDecorView();
		try {
			// The overlay already having a parent means it is already attached, so no second pager
			// is added.
			if (mRootView.getParent() == null) {
				mViewPager = new ViewPager(mActivity) {
					// With scrolling off, both overrides return false, so the pager neither
					// intercepts nor handles swipes and touches stay with the page views.
					@Override
					public boolean onInterceptTouchEvent(MotionEvent ev) {
						if (!isScrollable) {
							return false;
						}
						return super.onInterceptTouchEvent(ev);
					}
					
					@Override
					public boolean onTouchEvent(MotionEvent ev) {
						if (!isScrollable) {
							return false;
						}
						return super.onTouchEvent(ev);
					}
				};
				mViewPager.setId(Integer.MAX_VALUE);
				ViewPager.OnPageChangeListener onPageChangeListener = getOnPageChangeListener();
				if (onPageChangeListener != null) {
					mViewPager.setOnPageChangeListener(onPageChangeListener);
				}
				mRootView.addView(mViewPager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
				container.addView(mRootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				mViewPager.setAdapter(mPagerAdapter);
			}
			// onStart is called even when the frame was already attached and nothing new was
			// added.
			if (mOnTutorialListener != null) {
				mOnTutorialListener.onStart();
			}
			
		} catch (OutOfMemoryError e) {
			// An OutOfMemoryError while building views frees the slot and fades the frame, and
			// onStart is never reached.
			manager.close("tutorial");
			dismiss();
		} 
	}
	
	/** チュートリアルviewを削除する */
	protected void dismiss() {
		// Fades from full to zero alpha over 250 ms; fillAfter keeps the frame invisible until the
		// end callback removes it from the decor view. Any exception in that removal is only
		// printed.
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(250);
		animation.setFillAfter(true);
		animation.setAnimationListener(new SimpleAnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				try {
					ViewGroup container = (ViewGroup)mActivity.getWindow().getDecorView();
					container.removeView(mRootView);
					
					//任意にガベージコレクト
					mViewPager = null;
					mPagerAdapter = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		mRootView.startAnimation(animation);
	}
	
	/** チュートリアルキャンセル */
	public void cancel() {
		((JsPhotoApplication)mActivity.getApplication()).getTutorialManager().close("tutorial");
		// Handles only the manager slot and the listener; the overlay stays attached unless
		// dismiss is also called.
		Log.d("test", "cancel()");
		if (mOnTutorialListener!=null) {
			mOnTutorialListener.onCancel();
		}
	}
	
	/** チュートリアル終了 */
	protected void completeTutorial() {
		// Does not close the slot, save the flag or dismiss; subclasses do those steps before
		// calling it.
		if (mOnTutorialListener!=null) {
			mOnTutorialListener.onCompleted();
		}

	}

	/**
	 * Viewをスクロールさせるか設定.
	 * @param scrollable trueで可能
	 */
	public void setScrollable(boolean scrollable) {
		// The pager's touch overrides read this on every event, so a change applies at once.
		this.isScrollable = scrollable;
	}
		
	/** 非チュートリアル状態の確認例外 */
	public class TutorialInstantiateException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public TutorialInstantiateException() {
			// Thrown from the constructor when the activity does not implement ITutorialActivity.
			super("ActivityにITutorialActivityインターフェースが実装されていません");
		}

	}


}
