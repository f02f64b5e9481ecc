/*
 * Runs once after the container's next layout. If the space between the top and bottom views is
 * more than 200 dp, it shows the parchment holder with a rounded background, sizes it to that
 * space, and scales the headline and body text from its height. It then unregisters itself, so
 * later layouts do not resize anything.
 */
package com.torlenex.android.altimeter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

class ParchmentLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	private final DelayedLayoutRunnable layoutRunnable;

	ParchmentLayoutListener(DelayedLayoutRunnable layoutRunnable) {
		this.layoutRunnable = layoutRunnable;
	}

	@Override
	public void onGlobalLayout() {
		// Pixel distance between the bottom of the top view and the bottom of the bottom view; it
		// is converted to dp only for the size test.
		int containerHeight = layoutRunnable.bottomView.getBottom() - layoutRunnable.topView.getBottom();
		float displayDpHeight = AltimeterUtils.pxToDp(containerHeight, layoutRunnable.activity);
		if (displayDpHeight > 200) {

			final ViewGroup frame = (ViewGroup) layoutRunnable.activity.findViewById(R.id.parchment_holder);
			if (frame == null) {
				// This early return happens before the listener is removed, so it runs again on
				// the next layout pass.
				return;
			}
			frame.setVisibility(View.VISIBLE);
			Bitmap parchmentBitmap = BitmapFactory.decodeResource(
					layoutRunnable.activity.getResources(),
					R.drawable.parchment_square);
			int minimumRadius = AltimeterUtils.dpToPx(20f, layoutRunnable.activity);
			RoundedBitmapDrawable d = Main.roundedDrawable(layoutRunnable.activity, parchmentBitmap, minimumRadius);
			frame.setBackgroundDrawable(d);
			ViewGroup.LayoutParams lp = frame
					.getLayoutParams();
			int reversePadding = AltimeterUtils.dpToPx(56, layoutRunnable.activity);
			int padding = AltimeterUtils.dpToPx(20, layoutRunnable.activity);
			// Subtracts 56 dp, then 20 dp, then 10 dp from the space. At density 2, a 600 px space
			// gives 600 - 112 - 40 - 20 = 428 px.
			lp.height = (containerHeight - reversePadding) - padding - padding / 2;

			if (layoutRunnable.imageView != null) {
				int textHeight = lp.height;
				Bitmap whiteSquare = BitmapFactory.decodeResource(
						layoutRunnable.activity.getResources(), R.drawable.white_square);
				int radius = AltimeterUtils.dpToPx(15, layoutRunnable.activity);
				RoundedBitmapDrawable whiteSquareBg = Main.roundedDrawable(layoutRunnable.activity, whiteSquare, radius);
				layoutRunnable.imageView.setImageDrawable(whiteSquareBg);

				// Headline size follows the holder height, capped at the value for 200px
				float cap = AltimeterUtils.pxToDp(200, layoutRunnable.activity);
				// Continuing the example, 428 / 2.8 = 152.9 px, which is 76.4 dp at density 2;
				// that is under the 100 dp cap, so the headline is 76.4 dp and the body 38.2 dp.
				float textSize = AltimeterUtils.pxToDp(textHeight / 2.8f,
						layoutRunnable.activity);
				if (textSize > cap) {
					textSize = cap;
				}
				layoutRunnable.headlineText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
				layoutRunnable.bodyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						textSize / 2);
			}
		}
		// Removed even when the space was too small, so a short screen never shows the parchment
		// on later layouts.
		ViewTreeObserver viewTreeObserver = layoutRunnable.container.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				viewTreeObserver.removeOnGlobalLayoutListener(this);
			} else {
				viewTreeObserver.removeGlobalOnLayoutListener(this);
			}
		}
	}
}
