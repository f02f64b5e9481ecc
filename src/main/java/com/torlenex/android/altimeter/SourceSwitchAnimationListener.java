/*
 * Holds every position and view the demonstration needs, and starts the second step when the
 * finger's first move ends. Later listeners keep a reference back to this object and read these
 * fields rather than measuring again.
 */
package com.torlenex.android.altimeter;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RadioGroup;

class SourceSwitchAnimationListener implements Animation.AnimationListener {

	final AltitudeSourceInfo sourceInfo;
	final View finger;
	final View selectSource;
	final int startLeft;
	final int targetLeft;
	final int fingerOffset;
	final int spacing;
	final RadioGroup radioGroup;
	final int pressureSpacing;
	final View usgsView;
	final View pressureView;
	final View animationHolder;
	
	SourceSwitchAnimationListener(AltitudeSourceInfo sourceInfo, View finger, View selectSource, int startLeft, int targetLeft,
			int fingerOffset, int spacing, RadioGroup radioGroup, int pressureSpacing, View usgsView, View pressureView, View animationHolder) {
		this.sourceInfo = sourceInfo;
		this.finger = finger;
		this.selectSource = selectSource;
		this.startLeft = startLeft;
		this.targetLeft = targetLeft;
		this.fingerOffset = fingerOffset;
		this.spacing = spacing;
		this.radioGroup = radioGroup;
		this.pressureSpacing = pressureSpacing;
		this.usgsView = usgsView;
		this.pressureView = pressureView;
		this.animationHolder = animationHolder;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Marks the demonstration as running as soon as the finger's first move starts, so a back
		// press dismisses the overlay.
		sourceInfo.animating = true;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Both views are made fully opaque before they move, so the finger and hint are visible
		// for the walk.
		finger.setAlpha(1);
		selectSource.setAlpha(1);
		// The hint slides from its own place to startLeft, the group's left edge, in step with the
		// finger.
		TranslateAnimation selectSlide = new TranslateAnimation(0, startLeft, 0, 0);
		selectSlide.setDuration(1000);
		selectSlide.setFillAfter(true);
		selectSlide.setStartOffset(800);
		selectSource.startAnimation(selectSlide);
		// The finger goes from over the satellite button to one spacing further right, over SRTM;
		// the 800 ms start offset gives a pause before it moves.
		TranslateAnimation fingerToSrtm = new TranslateAnimation(targetLeft - fingerOffset, targetLeft - fingerOffset + spacing, 0, 0);
		fingerToSrtm.setDuration(1000);
		fingerToSrtm.setFillAfter(true);
		fingerToSrtm.setStartOffset(800);
		fingerToSrtm.setAnimationListener(new SrtmStepAnimationListener(this));
		finger.startAnimation(fingerToSrtm);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}
}
