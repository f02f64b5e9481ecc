/*
 * Polls until a view has moved high enough in its root, rescheduling itself through
 * Main.scheduleLayoutCheck with a growing progress value. Once the view is high enough, it marks
 * Main.layoutReady and hands the same captured views to a ParchmentLayoutListener for the next
 * layout pass.
 */
package com.torlenex.android.altimeter;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

class DelayedLayoutRunnable implements Runnable {

	final ImageView imageView;
	final TextView headlineText;
	final TextView bodyText;
	final ViewGroup container;
	final View topView;
	final View bottomView;
	final int rootHeight;
	final double progress;
	final Main activity;

	DelayedLayoutRunnable(Main activity, View topView, int rootHeight,
			double progress, ViewGroup container, View bottomView, ImageView imageView, TextView headlineText, TextView bodyText) {
		this.activity = activity;
		this.topView = topView;
		this.rootHeight = rootHeight;
		this.progress = progress;
		this.container = container;
		this.bottomView = bottomView;
		this.bodyText = bodyText;
		this.headlineText = headlineText;
		this.imageView = imageView;
	}

	@Override
	public void run() {
		int adSpace = 0;
		
		int topHeight = 130;
		
		// When Main is not ad-free, another 50 dp is reserved at the bottom for the ad, on top of
		// the 130 dp for the top area.
		if (activity.adFree == false) {
			adSpace = 50;
		}
		// Example: rootHeight 1600 px, density 2 and ads shown give 180 dp, or 360 px, so the
		// threshold is 1240; a top edge at 1300 px means another check is scheduled, with progress
		// raised by 0.02.
		if (topView.getTop() > rootHeight - AltimeterUtils.dpToPx(adSpace + topHeight, activity.getApplicationContext())) {
			/*
			 * Continue waiting
			 */
			activity.scheduleLayoutCheck(progress + 0.02);

		} else {
			/*
			 * Proceed
			 */ 
			activity.layoutReady = true;
			ViewTreeObserver viewTreeObserver = container
					.getViewTreeObserver();
			// Registering on the container defers the sizing until its next layout, when the
			// bottom positions that ParchmentLayoutListener reads are current.
			viewTreeObserver.addOnGlobalLayoutListener(new ParchmentLayoutListener(this));
		}
	}

}
