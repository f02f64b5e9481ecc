package com.torlenex.android.altimeter;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

class SrtmStepAnimationListener implements Animation.AnimationListener {

	final SourceSwitchAnimationListener switchListener;

	SrtmStepAnimationListener(SourceSwitchAnimationListener switchListener) {
		this.switchListener = switchListener;
	}

	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation) {
		switchListener.radioGroup.check(R.id.radio_SRTM);
		float dest = switchListener.targetLeft - switchListener.fingerOffset + switchListener.spacing + switchListener.pressureSpacing;
		TranslateAnimation a5 = new TranslateAnimation(switchListener.targetLeft - switchListener.fingerOffset + switchListener.spacing, dest, 0, 0);
		a5.setFillAfter(true);
		a5.setDuration(1000);
		a5.setStartOffset(800);
		a5.setAnimationListener(new PressureStepAnimationListener(this));
		switchListener.finger.startAnimation(a5);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}
}
