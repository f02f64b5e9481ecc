/*
 * Last link of the demonstration chain: when the overlay's fade-out ends, it clears the activity's
 * animating flag.
 */
package com.torlenex.android.altimeter;

import android.view.animation.Animation;

class FadeOutAnimationListener implements Animation.AnimationListener {

	final UsgsStepAnimationListener usgsStep;

	FadeOutAnimationListener(UsgsStepAnimationListener usgsStep) {
		this.usgsStep = usgsStep;
	}
	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The activity is reached through the chain of back-references, usgs step to pressure step
		// to srtm step to switch listener. Afterwards a back press closes the activity instead of
		// only dismissing the overlay.
		usgsStep.pressureStep.srtmStep.switchListener.sourceInfo.animating = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
	
}
