/*
 * Draws a location marker that is either a blinking arrow bitmap or a blue dot with a yellow ring,
 * rotated about the view centre to a bearing, and optionally drawn over a ring that grows outward
 * and fades. Callers set the heading through setAngle, which jumps at once, or setAngleAnimated,
 * which makes each later onDraw step displayAngle toward bearing until it arrives. onDraw ends
 * with invalidate, so the view redraws continuously, and the blink and pulse are timed from
 * elapsedRealtime between frames. onMeasure fixes the size at 124 dp square and derives maxRadius,
 * which the pulse drawing divides by.
 */
package com.torlenex.android.altimeter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

public class ArrowIndicatorView extends View  {

	private float viewWidth;
	private float viewHeight;
	private Bitmap arrowOnBitmap, arrowOffBitmap, currentBitmap;
	private Paint pulsePaint, dotPaint, ringPaint;
	private int strokeWidthPx, arrowSizePx, dotSizePx;
	/**
	 * Grows while pulsing; the ring radius is this value modulo maxRadius, so the ring restarts
	 * from the centre each time it reaches the edge.
	 */
	private double pulsePhase = 0;
	public float bearing = 0;
	private float maxRadius;
	private long lastFrameTime;
	/**
	 * Time of the last arrow bitmap swap; the next swap happens once at least 1000 ms have passed.
	 */
	private long lastToggleTime;
	private long frameTime;
	public float dotRadius;
	public boolean dotMode = false;
	/**
	 * -1 means the next swap selects the on bitmap, 1 means it selects the off bitmap.
	 */
	private int frameIndex = -1;
	private boolean animating = false;
	/**
	 * Angle actually drawn while animating; during a turn across north it may run below 0 or above
	 * 360, which canvas rotation draws the same as the wrapped angle.
	 */
	private float displayAngle = 0;
	private float previousAngle = 0;
	/**
	 * While true, no pulse ring is drawn; only false enables the growing, fading ring.
	 */
	public  boolean pulseDisabled = true;


	public ArrowIndicatorView(Context context) {
		super(context);


		//Decode the arrow image
		arrowOnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_on);
		arrowSizePx = AltimeterUtils.dpToPx(35, getContext());
		// Both bitmaps are scaled to the same 35 dp square, so swapping them never shifts the
		// drawing.
		arrowOnBitmap = Bitmap.createScaledBitmap(arrowOnBitmap, arrowSizePx, arrowSizePx, false);
		currentBitmap = arrowOnBitmap;
		arrowOffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_off);
		arrowOffBitmap = Bitmap.createScaledBitmap(arrowOffBitmap, arrowSizePx, arrowSizePx, false);

		//Initialize the Paint objects
		pulsePaint = new Paint();
		pulsePaint.setColor(0xFFFF8400);
		pulsePaint.setAlpha(255);
		
		dotPaint = new Paint();
		dotPaint.setColor(Color.BLUE);
		dotPaint.setAlpha(255);
		dotPaint.setAntiAlias(true);
		
		ringPaint = new Paint();
		ringPaint.setColor(Color.YELLOW);
		ringPaint.setAlpha(255);
		ringPaint.setAntiAlias(true);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(AltimeterUtils.dpToPx(1.5f, context));		
		
		strokeWidthPx = AltimeterUtils.dpToPx(8, context);
		pulsePaint.setStrokeWidth(strokeWidthPx);
		pulsePaint.setAntiAlias(true);
		pulsePaint.setStyle(Paint.Style.STROKE);
		lastFrameTime = SystemClock.elapsedRealtime();
		

		dotSizePx = AltimeterUtils.dpToPx(3, context);
		
	}
	
	
	public void setAngle(float angle) {
		bearing = angle;
		// Cancels any running turn so the next frame rotates straight to the new bearing.
		animating = false;
		displayAngle = 0;
		
	}
	
	@Override

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		
		long time = SystemClock.elapsedRealtime();
		
		if (!animating) {
			// Without an animation the drawing rotates directly to bearing.
			canvas.rotate(bearing, viewWidth / 2, viewHeight / 2);
		} 
		
		else {
			
			
						
			//if the new bearing is between 0 and 180 deg more than display angle
			if (bearing - previousAngle >= 0  && bearing - previousAngle <= 180) { //Turn shortest distance to the right
				// The step is one thirtieth of the whole turn, at least 1 degree; turning from 10
				// to 100 moves 3 degrees per frame for 30 frames, and stepping stops once
				// displayAngle reaches bearing.
				if (bearing > displayAngle) {
					float change = Math.max(1, ((bearing - previousAngle)/ 30));
					displayAngle += change;
				}
			}
			
			else if (bearing - previousAngle > 180 ) { //Turn shortest distance to the left
				// Crossing north to the left: from 10 to 350 the difference is 340, so the turn is
				// 20 degrees and displayAngle drops 1 per frame from 10 to -10, the bound bearing
				// - 360.
				if (bearing > displayAngle &&  displayAngle > ((360.0f -bearing) * -1) ) {
					float change = Math.max(1, ((360.0f - (bearing - previousAngle))/ 30));
					displayAngle -= change;	
				}	
			}
			
			else if (bearing - previousAngle >= -180 && bearing - previousAngle < 0 ) { //Turn shortest distance to the left
				if (bearing < displayAngle && displayAngle > bearing) {
					// The difference is negative here, so Math.max always yields 1 and the turn
					// moves one degree per frame until it reaches bearing.
					float change = Math.max(1, (bearing - previousAngle)/ 30);
					displayAngle -= change;
				}
			}
		
			
			else if (bearing - previousAngle     <=  -180     ) { //Turn shortest distance to the right
				if (bearing < displayAngle && displayAngle < (bearing + 360)) {
					// Crossing north to the right: from 350 to 10, displayAngle climbs 1 per frame
					// from 350 to 370, the bound bearing + 360, which draws as 10.
					float change = Math.max(1, (bearing - previousAngle)/ 30);
					displayAngle += change;
				}
			}
			
			canvas.rotate(displayAngle, viewWidth / 2, viewHeight / 2);

			
		}
		
		if (pulseDisabled) {
			
			if (dotMode) {
				canvas.drawCircle(viewWidth/2, viewHeight/2, dotSizePx * 3, dotPaint);
				canvas.drawCircle(viewWidth/2, viewHeight/2, dotSizePx * 3, ringPaint);
			}
			
			else {
			frameTime = time;
			// Swaps between the on and off bitmaps at most once per second, which makes the arrow
			// blink; in dot mode this block is skipped and the bitmap stays as it was.
			if (frameTime - lastToggleTime >= 1000) {
				if (frameIndex == -1 ) {
					currentBitmap = arrowOnBitmap;
		            frameIndex = 1;
				}
				else {
					currentBitmap = arrowOffBitmap;
					frameIndex = -1;
				}
				
				lastToggleTime = frameTime;
			}
			

			// The view is measured square, so the width-based centre offset serves for both x and
			// y.
			canvas.drawBitmap(currentBitmap, viewWidth/2 - arrowSizePx /2, viewWidth/2 - arrowSizePx /2, null);
			}
		} else {
			frameTime = time;
			if (frameTime - lastToggleTime >= 1000) {
				if (frameIndex == -1 ) {
					currentBitmap = arrowOnBitmap;
		            frameIndex = 1;
				}
				else {
					currentBitmap = arrowOffBitmap;
					frameIndex = -1;
				}
				
				lastToggleTime = frameTime;
			}
			

			
			
			
			// The radius wraps at maxRadius and opacity falls linearly with it; with maxRadius 50
			// and radius 25 the alpha is 127, reaching 0 at the edge.
			dotRadius = (float)(pulsePhase % maxRadius);
			pulsePaint.setAlpha( (int)  (  (255 * (1.0 -   ((double)dotRadius / (double)maxRadius   )      ))          ));
			canvas.drawCircle(viewWidth/2, viewHeight/2, dotRadius ,  pulsePaint);
		if (dotMode) {
			canvas.drawCircle(viewWidth/2, viewHeight/2, dotSizePx * 3, dotPaint);
			canvas.drawCircle(viewWidth/2, viewHeight/2, dotSizePx * 3, ringPaint);
		}
		
		else {
			canvas.drawBitmap(currentBitmap, viewWidth/2 - arrowSizePx /2, viewWidth/2 - arrowSizePx /2, null);

		}
		
			//Control the speed of the pulse. The larger this number is, the faster the radius increases each frame.
			if (time - lastFrameTime > 10)
				pulsePhase += 1.5; 

			// Updated every frame, so the phase advances by 1.5 only on frames more than 10 ms
			// after the previous one; frames closer together leave the ring where it is.
			lastFrameTime = time ; 
			
			// Keeps the phase from growing without limit during long runs; the reset restarts the
			// ring at the centre.
			if (pulsePhase > 10000000) {
				pulsePhase = 0;
			}

			

		}
		canvas.restore();
		// Schedules the next frame at once, which keeps the blink, pulse and turn running with no
		// separate timer.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs and always takes 124 dp by 124 dp, converted to
		// pixels.
		viewWidth = 124; 
		viewHeight = 124;
		viewWidth = AltimeterUtils.dpToPx(viewWidth, getContext());
		viewHeight = AltimeterUtils.dpToPx(viewHeight, getContext());
		// Leaves room for the 8 dp pulse stroke so the widest ring stays inside the view; onDraw
		// depends on this value having been set by measurement.
		maxRadius = (viewHeight / 2) - strokeWidthPx; 
		setMeasuredDimension(Math.round(viewWidth), Math.round(viewHeight));
	}

	public void setArrowGraphicToDot(boolean dotMode) {
		this.dotMode = dotMode;
	}
	
	//Set color of the pulsating circles.
	//0 is red, any other code is green.
	public void setCirclePaintColor(int colorCode) {
		int color = colorCode == 0 ? Color.RED : Color.GREEN;
		pulsePaint.setColor(color);
	}
	

	public void setAngleAnimated(float angle, boolean animated) {
		// 360 is folded to 0 so the shortest-turn branches in onDraw see north as 0.
		if (angle == 360) angle = 0;
		// The turn starts from the previous target rather than from the angle currently drawn, so
		// a new call during a turn restarts from the old bearing.
		previousAngle = bearing;
		displayAngle = previousAngle;
		bearing = angle;
		
		animating = animated;
	}
	

}
