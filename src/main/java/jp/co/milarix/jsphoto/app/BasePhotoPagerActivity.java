/*
 * Base for photo pagers that load a page's full-size image only after the pager comes to rest on
 * it. setContentView calls the subclass's onCreateViewPager right after inflating, so the pager
 * and its page listener exist only after setContentView has been called. Each page selection
 * recycles the adapter's images and restarts a 300 ms timer. Only if no further selection arrives
 * within that window does the timer tell the latest page's view to show its original.
 * onFlingCompleted is an empty hook that subclasses may override.
 */
package jp.co.milarix.jsphoto.app;

import android.os.Handler;
import android.support.v4.view.ViewPager;

import jp.co.milarix.jsphoto.view.PhotoPagerAdapter;
import jp.co.milarix.jsphoto.widget.PreloadableImageView;

public abstract class BasePhotoPagerActivity extends BaseActivity {
	private final Handler mHandler = new Handler();
	
	private ViewPager mViewPager;

	private FlingStopCheckRunner mFlingStopCheckRunner = new FlingStopCheckRunner();

	private int mLatestDisplayPosition;
	
	@Override
	public void setContentView(int layoutResId) {
		super.setContentView(layoutResId);
		// The pager is obtained after super.setContentView, so the subclass can look it up in the
		// freshly inflated layout.
		mViewPager = onCreateViewPager();
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){

			@Override
			public void onPageSelected(int position) {
				restoreImageHolder();
				doFlingStopCheck(position);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// While settling, the pager is animating toward its target page, so getCurrentItem
				// already returns that target and the hook fires before scrolling stops.
				if (state == ViewPager.SCROLL_STATE_SETTLING) {
					mLatestDisplayPosition = mViewPager.getCurrentItem();
					onFlingCompleted(mLatestDisplayPosition);
				}
			}
		});
	}
	
	/**
	 * ViewPager取得
	 * @return
	 */
	protected ViewPager getViewPager() {
		return mViewPager;
	}
	
	protected PhotoPagerAdapter getPageAdapter() {
		return (mViewPager != null) ? (PhotoPagerAdapter)mViewPager.getAdapter() : null; 
	}
	
	protected void doFlingStopCheck(int position) {
		mLatestDisplayPosition = position;
		
		// Removing any pending run before reposting debounces: flinging through pages 3, 4 and 5,
		// each within 300 ms, loads only page 5's original, 300 ms after the last selection.
		mHandler.removeCallbacks(mFlingStopCheckRunner);
		mHandler.postDelayed(mFlingStopCheckRunner, 300);
	}

	private class FlingStopCheckRunner implements Runnable{
		@Override
		public void run() {
			doLoadOriginalPhoto(mLatestDisplayPosition);
		}
	}
	
	private void restoreImageHolder() {
		PhotoPagerAdapter adapter = (PhotoPagerAdapter)getViewPager().getAdapter();
		adapter.recycle();
	}
	
	/**
	 * 画像を解放し、指定位置の原寸画像の読み込みを予約する
	 * @param position
	 */
	protected void loadOriginal(int position) {
		restoreImageHolder();
		doFlingStopCheck(position);
	}
	
	private void doLoadOriginalPhoto(int position) {
		final PhotoPagerAdapter adapter = (PhotoPagerAdapter)getViewPager().getAdapter();
		PreloadableImageView view = (PreloadableImageView)adapter.getView(position);
		// getView can return null for a page the adapter does not hold, and then nothing is
		// loaded.
		if (view != null) {
			view.showOriginal();
		}
	}

	protected void onFlingCompleted(int position) {
	}
	
	protected abstract ViewPager onCreateViewPager();
}
