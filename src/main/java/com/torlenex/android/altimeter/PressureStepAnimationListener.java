package com.torlenex.android.altimeter;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

class PressureStepAnimationListener implements Animation.AnimationListener {

	final SrtmStepAnimationListener srtmStep;

	PressureStepAnimationListener(SrtmStepAnimationListener srtmStep) {
		this.srtmStep = srtmStep;
	}
	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation) {
		SourceSwitchAnimationListener switchListener = srtmStep.switchListener;
		switchListener.radioGroup.check(R.id.radio_pressure);
		int usgsSpacing = switchListener.usgsView.getLeft() - switchListener.pressureView.getLeft();
		int extraSpace = AltimeterUtils.dpToPx(8, switchListener.sourceInfo);
		float finishLeft = switchListener.radioGroup.getRight() - switchListener.selectSource.getWidth() - extraSpace;
		TranslateAnimation a7 = new TranslateAnimation(switchListener.startLeft, finishLeft, 0, 0);
		a7.setDuration(1000);
		a7.setFillAfter(true);
		a7.setStartOffset(800);
		switchListener.selectSource.startAnimation(a7);
		TranslateAnimation a6 = new TranslateAnimation(
				switchListener.targetLeft - switchListener.fingerOffset + switchListener.spacing + switchListener.pressureSpacing,
				switchListener.targetLeft - switchListener.fingerOffset + switchListener.spacing + switchListener.pressureSpacing + usgsSpacing, 0, 0);
		a6.setDuration(1000);
		a6.setFillAfter(true);
		a6.setStartOffset(800);
		a6.setAnimationListener(new UsgsStepAnimationListener(this));
		switchListener.finger.startAnimation(a6);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}
}
