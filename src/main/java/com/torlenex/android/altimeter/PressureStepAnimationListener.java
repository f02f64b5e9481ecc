/*
 * Third step of the demonstration: when the finger reaches the pressure button, selects it, then
 * slides the hint to the group's right edge while the finger moves on to the USGS button. It reads
 * every position from the SourceSwitchAnimationListener reached through srtmStep.
 */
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
		// Distance from the pressure button to the USGS button, measured now from the laid-out
		// views.
		int usgsSpacing = switchListener.usgsView.getLeft() - switchListener.pressureView.getLeft();
		int extraSpace = AltimeterUtils.dpToPx(8, switchListener.sourceInfo);
		// The hint ends 8 dp inside the group's right edge, so its right side lines up with the
		// group's margin.
		float finishLeft = switchListener.radioGroup.getRight() - switchListener.selectSource.getWidth() - extraSpace;
		TranslateAnimation selectSlide = new TranslateAnimation(switchListener.startLeft, finishLeft, 0, 0);
		selectSlide.setDuration(1000);
		selectSlide.setFillAfter(true);
		selectSlide.setStartOffset(800);
		switchListener.selectSource.startAnimation(selectSlide);
		// Starts where the SRTM step ended, at targetLeft - fingerOffset + spacing +
		// pressureSpacing, so the two moves join without a jump; both animations wait 800 ms and
		// then run for 1000 ms.
		TranslateAnimation fingerToUsgs = new TranslateAnimation(
				switchListener.targetLeft - switchListener.fingerOffset + switchListener.spacing + switchListener.pressureSpacing,
				switchListener.targetLeft - switchListener.fingerOffset + switchListener.spacing + switchListener.pressureSpacing + usgsSpacing, 0, 0);
		fingerToUsgs.setDuration(1000);
		fingerToUsgs.setFillAfter(true);
		fingerToUsgs.setStartOffset(800);
		fingerToUsgs.setAnimationListener(new UsgsStepAnimationListener(this));
		switchListener.finger.startAnimation(fingerToUsgs);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}
}
