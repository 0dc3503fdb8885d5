/*
 * Single-page tutorial for the photo list. The first touch on the page's root layout frees the
 * application's tutorial slot, stores the completion flag through JsPhotoLib, fades the overlay
 * out, and then notifies the listener that it completed.
 */
package jp.co.milarix.jsphoto.view.tutorial;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import jp.co.milarix.jsphoto.R;
import jp.quaretix.android.milarix.jsphoto.v6.JsPhotoApplication;
import jp.quaretix.android.milarix.jsphoto.v6.util.JsPhotoLib;

public class TutorialPhotoList extends Tutorial {

	/**
	 * Only one layout, so no swipe leads anywhere.
	 */
	private static final int[] IMAGES = {
		R.layout.tutorial_photolist,
	};
	
	public TutorialPhotoList(Activity activity) {
		super(activity, IMAGES);
	}

	@Override
	protected void updateCompletedFlag() {
		JsPhotoLib.savePhotoListTutorial(getActivity());
	}

	@Override
	protected ViewPager.OnPageChangeListener getOnPageChangeListener() {
		return null;
	}

	@Override
	protected PagerAdapter getPagerAdapter() {
		// Runs inside the base constructor, where getActivity is already set and the static IMAGES
		// is ready.
		return new TutorialPagerAdapter(getActivity().getApplicationContext(), IMAGES);
	}

	@Override
	protected void setupTutorialView(int resId, View view, int position) {
		RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.tutorial_photolist);
		// If the inflated page has no view with this id, no touch closes the tutorial from here.
		if (layout != null) {
			layout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					((JsPhotoApplication) getActivity().getApplication()).
					getTutorialManager().close("tutorial");
					updateCompletedFlag();
					dismiss();
					completeTutorial();
					// The event is not consumed. The fade starts before onCompleted, so listeners
					// run while the overlay is still fading.
					return false;
				}
			});
		}
	}
}
