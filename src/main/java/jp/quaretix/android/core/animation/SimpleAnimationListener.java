package jp.quaretix.android.core.animation;

import android.view.animation.Animation;

/**
 * Animation.AnimationListener with empty bodies, so a subclass overrides only the callbacks it
 * needs.
 */
public class SimpleAnimationListener implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
