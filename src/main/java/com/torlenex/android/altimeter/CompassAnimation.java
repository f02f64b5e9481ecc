/*
 * Animates a LinearCompassView by moving its scrollOffset linearly from the value it had when this
 * animation was built to endValue, and requests a layout at every step so the view picks up the
 * new offset.
 */
package com.torlenex.android.altimeter;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CompassAnimation extends Animation {
	
	private LinearCompassView target;
	private float startValue;
	private float endValue;
	
	public CompassAnimation(LinearCompassView target, float endValue) {
		this.target = target;
		// Captured at construction, so building the animation long before it starts makes it jump
		// back to a stale offset.
		this.startValue = target.scrollOffset;
		this.endValue = endValue;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		float newValue = startValue + (endValue - startValue) *  interpolatedTime;    
		target.scrollOffset = newValue;
		target.requestLayout();
	}

}
