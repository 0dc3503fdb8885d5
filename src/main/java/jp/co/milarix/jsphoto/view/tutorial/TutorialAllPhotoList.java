/*
 * Single-page tutorial for the all-photo list. The first touch on the page's root layout frees the
 * application's tutorial slot, saves the completion flag through JsPhotoLib, fades the overlay,
 * and reports completion to the listener. No page-change listener is supplied.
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

public class TutorialAllPhotoList extends Tutorial {

	/**
	 * One entry, so the pager holds exactly one page.
	 */
	private static final int[] IMAGES = {
		R.layout.tutorial_allphotolist,
	};
	
	public TutorialAllPhotoList(Activity activity) {
		super(activity, IMAGES);
	}

	@Override
	protected void updateCompletedFlag() {
		JsPhotoLib.saveAllPhotoListTutorial(getActivity());
	}

	@Override
	protected ViewPager.OnPageChangeListener getOnPageChangeListener() {
		return null;
	}

	@Override
	protected PagerAdapter getPagerAdapter() {
		// Called from the base constructor; getActivity is already set there, and IMAGES is
		// static, so both are ready.
		return new TutorialPagerAdapter(getActivity().getApplicationContext(), IMAGES);
	}

	@Override
	protected void setupTutorialView(int resId, View view, int position) {
		RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.tutorial_allphotolist);
		// Without a view of this id, no touch handler is set on this page.
		if (layout != null) {
			layout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					((JsPhotoApplication) getActivity().getApplication()).
					getTutorialManager().close("tutorial");
					updateCompletedFlag();
					dismiss();
					completeTutorial();
					// Returning false leaves the event unconsumed. Because the slot is freed
					// before completion is reported, listeners see no tutorial open.
					return false;
				}
			});
		}
	}
}
