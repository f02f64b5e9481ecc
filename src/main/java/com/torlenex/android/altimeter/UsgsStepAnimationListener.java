/*
 * Fourth step of the demonstration: when the finger reaches USGS, selects it and fades out the
 * whole overlay.
 */
package com.torlenex.android.altimeter;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

class UsgsStepAnimationListener implements Animation.AnimationListener {

	final PressureStepAnimationListener pressureStep;

	UsgsStepAnimationListener(PressureStepAnimationListener pressureStep) {
		this.pressureStep = pressureStep;
	}
	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation) {
		pressureStep.srtmStep.switchListener.radioGroup.check(R.id.radio_USGS);
		// Over one second the overlay fades from fully opaque to fully transparent, and fillAfter
		// keeps it transparent; FadeOutAnimationListener clears the animating flag when it ends.
		AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setDuration(1000);
		fadeOut.setFillAfter(true);
		fadeOut.setAnimationListener(new FadeOutAnimationListener(this));
		pressureStep.srtmStep.switchListener.animationHolder.startAnimation(fadeOut);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

}
