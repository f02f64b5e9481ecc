/*
 * Second step of the demonstration: when the finger reaches SRTM, selects that button, which also
 * switches the page, then moves the finger on to the pressure button.
 */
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
		// The destination adds pressureSpacing to where this step ended. For example, with
		// targetLeft - fingerOffset at 22, spacing 150 and pressureSpacing 150, the finger goes
		// from 172 to 322.
		float dest = switchListener.targetLeft - switchListener.fingerOffset + switchListener.spacing + switchListener.pressureSpacing;
		TranslateAnimation fingerToPressure = new TranslateAnimation(switchListener.targetLeft - switchListener.fingerOffset + switchListener.spacing, dest, 0, 0);
		fingerToPressure.setFillAfter(true);
		fingerToPressure.setDuration(1000);
		fingerToPressure.setStartOffset(800);
		fingerToPressure.setAnimationListener(new PressureStepAnimationListener(this));
		switchListener.finger.startAnimation(fingerToPressure);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}
}
