/*
 * Drives the three-page top tutorial: an inner adapter builds the pages, swiping starts locked,
 * and each page's button moves to the next page or, on the last page, closes the tutorial and
 * saves its completion. The first page reports its album search through
 * MyAlbumSynchronizedListener, which hands the album to the second page so it can build a
 * slideshow. A receiver, active between manageStartSlideshow and manageEndSlideshow, records when
 * the slideshow is created. The scroll-state callback records when the second page is at rest, and
 * playSlideshow starts playback once both are known.
 */
package jp.co.milarix.jsphoto.view.tutorial;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import jp.co.milarix.jsphoto.R;
import jp.co.milarix.jsphoto.app.SplashActivity;
import jp.co.milarix.jsphoto.entity.AlbumInfo;
import jp.co.milarix.jsphoto.movie.service.MovieServiceIntent;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

public class TutorialTop extends Tutorial implements ViewPager.OnPageChangeListener {

	/**
	 * Layout ids handed to the base class; the array length is also the adapter's page count, so
	 * it must stay in step with the cases in getItem.
	 */
	private static final int[] IMAGES = {
		R.layout.tutorial_top, 
		R.layout.tutorial_top_2,
		R.layout.tutorial_top_3
    };
	
    private AlbumInfo mTutorialAlbum;
    
    /**
     * manageStartSlideshow registers it and manageEndSlideshow removes it. The two must be paired
     * on the same context, since unregistering a receiver that is not registered throws.
     */
    private TutorialSlideshowReceiver mTutorialSlideReceiver = new TutorialSlideshowReceiver();

	/**
	 * Holds the result of the latest slideshow-created broadcast: true when it carried an album id
	 * of 0 or more.
	 */
	private boolean slideshowCreated = false;
	
	/**
	 * True only while page index 1 is current and the pager is idle; any other scroll state or
	 * page clears it.
	 */
	private boolean isTutorial1Idling = false;
	
	public TutorialTop(Activity activity) {
		super(activity, IMAGES);
		// Swiping starts disabled. It is enabled only when the first page finds no album or when
		// playback begins, so until then only the page buttons move forward.
		super.setScrollable(false);
	}
	
	private class TutorialTopPagerAdapter extends FragmentPagerAdapter {

		public TutorialTopPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				TutorialTop1Fragment t1fragment = TutorialTop1Fragment.newInstance();
				t1fragment.setOnAlbumSynchronizedListener(new MyAlbumSynchronizedListener());
				t1fragment.setOnClickListener(mOnNextClickListener);
                fragment = t1fragment;
				break;
			case 1:
				TutorialTop2Fragment t2fragment = TutorialTop2Fragment.newInstance();
				t2fragment.setOnClickListener(mOnNextClickListener);
                fragment = t2fragment;
				break;
			case 2:
				TutorialTop3Fragment t3fragment = TutorialTop3Fragment.newInstance();
				t3fragment.setOnClickListener(mOnNextClickListener);
                fragment = t3fragment;
				break;
			default:
				break;
			}
			return fragment;
		}
		
		@Override
		public int getCount() {
			return IMAGES.length;
		}
	}
	
	private View.OnClickListener mOnNextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int pos = mViewPager.getCurrentItem();
			// With 3 pages, position 2 is the last: the tutorial is closed, the completion flag
			// saved and the view dismissed. Any earlier position animates one step forward.
			if (mViewPager.getAdapter().getCount() - 1 == pos) {
				((JsPhotoApplication) getActivity().getApplication()).getTutorialManager()
						.close("tutorial");
				updateCompletedFlag();
				TutorialTop.this.dismiss();
				TutorialTop.this.completeTutorial();
			} else {
				mViewPager.setCurrentItem(pos + 1, true);
			}
		}
	};
	/**
	 * アルバム同期完了時のリスナ
	 */
	public class MyAlbumSynchronizedListener implements TutorialTop1Fragment.OnAlbumSynchronizedListener {
		@Override
		public void albumSynchronized(AlbumInfo found) {
			mTutorialAlbum = found;
			
			// No album means no slideshow will follow, so swiping is unlocked at once instead of
			// waiting for playback.
			if (mTutorialAlbum == null) {
				setScrollable(true);
			} else {
                TutorialTopPagerAdapter adapter = (TutorialTopPagerAdapter) mViewPager.getAdapter();
                // instantiateItem returns the page-1 fragment this adapter already holds, or
                // creates it through getItem. A freshly created fragment has no view yet, so its
                // own onCreateView applies the album later.
                TutorialTop2Fragment twoFragment = (TutorialTop2Fragment)adapter.instantiateItem(mViewPager, 1);
                twoFragment.setAlbumInfo(mTutorialAlbum);
                twoFragment.setupTutorialSlideshow();
			}
		}
	}
	
	@Override
	protected void updateCompletedFlag() {
		JsPhotoLib.saveTopTutorial(getActivity());
	}

	@Override
	protected void setupTutorialView(int itemResId, View itemView, int position) {
		// NOP
	}
	
	@Override
	protected ViewPager.OnPageChangeListener getOnPageChangeListener() {
	    return this;
	}
	
	@Override
	protected PagerAdapter getPagerAdapter() {
        // The host must be a SplashActivity; any other activity fails this cast.
        return new TutorialTopPagerAdapter(((SplashActivity)getActivity()).getSupportFragmentManager());
	}

	/**
	 * マニュアルの移動イベントリスナ
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
	    // Only page index 1 matters. Reaching idle there tries to play at once, because the
	    // slideshow may have been created before the user arrived.
	    int position = mViewPager.getCurrentItem();
	    switch (position) {
	    case 1:
	        if (state == ViewPager.SCROLL_STATE_IDLE) {
	            this.isTutorial1Idling = true;
	            this.playSlideshow(isTutorial1Idling, slideshowCreated);
	        } else {
	            this.isTutorial1Idling = false;
	        }
	        break;
        default:
            this.isTutorial1Idling = false;
            break;
	    }
	}
	/**
	 * The parameters shadow the fields of the same names. For example, idle on page 1 with the
	 * slideshow created unlocks swiping and starts playback. Created while page 1 is current but
	 * not yet idle (the broadcast arrives mid-swipe) starts playback without unlocking swiping.
	 */
	private void playSlideshow(boolean isTutorial1Idling, boolean slideshowCreated) {
	    if (isTutorial1Idling && slideshowCreated) {
	        super.setScrollable(true);
	        final TutorialTopPagerAdapter adapter = (TutorialTopPagerAdapter) mViewPager.getAdapter();
	        final TutorialTop2Fragment twoFragment = (TutorialTop2Fragment)adapter.instantiateItem(mViewPager,
	                mViewPager.getCurrentItem());
	        twoFragment.startSlideshow();
	    } else if(mViewPager.getCurrentItem() == 1 && slideshowCreated) {
            final TutorialTopPagerAdapter adapter = (TutorialTopPagerAdapter) mViewPager.getAdapter();
            final TutorialTop2Fragment twoFragment = (TutorialTop2Fragment)adapter.instantiateItem(mViewPager,
                    mViewPager.getCurrentItem());
            twoFragment.startSlideshow();
	    }
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	    
	}

	@Override
	public void onPageSelected(int position) {
	    
	}
	

	public void manageStartSlideshow(final Context context) {
        IntentFilter filter = new IntentFilter(MovieServiceIntent.ACTION_SLIDESHOW_CREATED);
        context.registerReceiver(mTutorialSlideReceiver, filter);
	}

    public void manageEndSlideshow(Context context) {
        context.unregisterReceiver(mTutorialSlideReceiver);
    }

    private class TutorialSlideshowReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            
            if (MovieServiceIntent.ACTION_SLIDESHOW_CREATED.equals(action)) {
                // A missing extra yields -1, which counts as no slideshow.
                final long albumId = intent.getLongExtra("extraAlbumId", -1);
                
                slideshowCreated = (albumId >= 0);
                playSlideshow(isTutorial1Idling, slideshowCreated);
            }
            
        }
        
    }
}
