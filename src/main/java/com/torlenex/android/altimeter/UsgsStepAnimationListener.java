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
		AlphaAnimation a8 = new AlphaAnimation(1, 0);
		a8.setDuration(1000);
		a8.setFillAfter(true);
		a8.setAnimationListener(new FadeOutAnimationListener(this));
		pressureStep.srtmStep.switchListener.animationHolder.startAnimation(a8);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

}
