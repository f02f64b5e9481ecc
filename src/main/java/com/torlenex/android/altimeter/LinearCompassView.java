/*
 * Draws a horizontal strip compass by sliding a wide bitmap behind a fixed window. Headings map to
 * an offset in a 1080-unit space, two units per degree, centred on 450 for north. In mode 0 the
 * offset is computed from heading at draw time; in any other mode the view draws from scrollOffset
 * and sets up a CompassAnimation toward the new target.
 */
package com.torlenex.android.altimeter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class LinearCompassView extends View {

	private Bitmap compassBitmap;
	public float scrollOffset = 0;
	public float targetAngle = 0;
	private int animated = 1;
	private float heading;
	private int viewHeight;
	private int viewWidth;
	private float scale;
	private Rect bounds;

	public LinearCompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		compassBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.linear_compass);
		viewHeight = AltimeterUtils.dpToPx(36.5f, context);
		// The width is the height times a fixed factor, so the bitmap keeps one aspect ratio at
		// every density; for a 100 px height it is 1479 px.
		viewWidth = (int) (viewHeight * 14.79452f);
		compassBitmap = Bitmap.createScaledBitmap(compassBitmap, viewWidth, viewHeight, false);
		// scale turns 1080-unit offsets into pixels, and the first bounds place the bitmap at
		// offset 450, the north position.
		scale = viewWidth / 1080f;
		bounds = new Rect(-(viewWidth * 450 / 1080), 0, viewWidth - (viewWidth * 450 / 1080), viewHeight);
	}

	private void drawScrolled(Canvas canvas) {
		bounds.left = -(int)(scrollOffset * scale);
		bounds.right = viewWidth - (int)(scrollOffset * scale);
		canvas.drawBitmap(compassBitmap, null, bounds, null);
	}

	private void drawRotating(Canvas canvas) {
		// Brings heading into 0 to 360: for example, -90 becomes 270.
		if (heading < 0) {
			heading += 360;
		}
		heading %= 360;
		if (heading >= 0 && heading <= 180) {
			// 0 to 180 degrees maps to 450 + 2 × heading (90 gives 630, 180 gives 810); the other
			// half maps to 450 - 2 × (360 - heading), so 270 gives 270.
			scrollOffset = (heading / 45f + 5f) * 90f;
		} else {
			scrollOffset = 450f - ((360f - heading) / 45f) * 90f; 
		}
		bounds.left = -(int)(scrollOffset * scale);
		bounds.right = viewWidth - (int)(scrollOffset * scale);
		canvas.drawBitmap(compassBitmap, null, bounds, null);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (animated == 0) {	
			drawRotating(canvas);
		} else {
			drawScrolled(canvas);
		}
	}

	/**
	 * True when two offsets are at least 360 units, that is 180 degrees, apart, which happens when
	 * the heading crosses the seam at south.
	 */
	public boolean isWrapAround(float b1, float b2) {
		return Math.abs(b1 - b2) >= 360;
	}

	/**
	 * animated == 0 redraws straight from heading with no animation; any other value moves toward
	 * the new offset through a CompassAnimation and records that offset in targetAngle.
	 */
	public void setBearing(float bearing, int animated) {
		heading = bearing;
		this.animated = animated;
		if (animated == 0) {
			invalidate();
			return;
		} else {
			float targetBearing = this.toScrollOffset(bearing);
			boolean isUpTransition = isWrapAround(targetAngle, targetBearing);
			float difference = targetAngle - targetBearing;
			// Example: targetAngle 806 (heading 180) and new bearing 181, giving offset 88; they
			// differ by 718, so the target becomes 806 - 720 = 86, reached with zero duration
			// instead of sweeping across the strip.
			if (isUpTransition) {
				if (difference < 0) {
					targetBearing = targetAngle + 720;
				} else {
					targetBearing = targetAngle - 720;
				}
				Animation a = new CompassAnimation(this,
						targetBearing);
				a.setFillAfter(true);
				a.setDuration(0);
				Interpolator i = new LinearInterpolator();
				a.setInterpolator(i);
				this.startAnimation(a);
			} else {
				Animation a = new CompassAnimation(this,
						targetBearing);
				a.setFillAfter(true);
				a.setDuration(800);
				Interpolator i = new LinearInterpolator();
				a.setInterpolator(i);
				this.startAnimation(a);
			}
			targetAngle = targetBearing;
		}
	}

	private float toScrollOffset(float bearing) {
		bearing %= 360f;
		if (bearing < 0) {
			bearing += 360;
		}
		float position;
		if (bearing >= 0 && bearing <= 180) {
			position = (bearing / 45f + 5f) * 90f;
		} else {
			position = 450f - ((360f - bearing) / 45f) * 90f; 
		}
		// Every animated target sits 4 units left of the position drawRotating would use for the
		// same heading.
		position = position - 4;
		return position;
	}
}
