/*
 * Shows one information page per altitude source in a ViewAnimator, with a RadioGroup picking the
 * page, and can first play a demonstration in which a finger image walks across the radio buttons.
 * applyBlurredBackground waits until the group has been measured, then draws its background into a
 * bitmap and, on that first pass, calls startSelectionAnimation. The finger's moves are chained
 * through SourceSwitchAnimationListener, SrtmStepAnimationListener, PressureStepAnimationListener,
 * UsgsStepAnimationListener and FadeOutAnimationListener, each started when the previous one ends.
 * Those listeners share the animating flag with onBackPressed, and a tap on the overlay or on any
 * radio button ends the demonstration.
 */
package com.torlenex.android.altimeter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;
import androidx.appcompat.app.AppCompatActivity;

public class AltitudeSourceInfo extends AppCompatActivity {

	/**
	 * Set true by SourceSwitchAnimationListener when the finger starts moving, and set false again
	 * by hideAnimationHolder or FadeOutAnimationListener; onBackPressed reads it to choose between
	 * dismissing the overlay and leaving.
	 */
	boolean animating = false;
	/**
	 * Read from the play_animation extra in onCreate, with true as the default; when false the
	 * overlay is hidden at once and the layout listener never starts the demonstration.
	 */
	private boolean playAnimation = false;
	private ViewAnimator animator;
	
	public void getMoreHelp(View v) {
		Intent intent = new Intent(this, Help.class);
		startActivity(intent);
	}
	
	/**
	 * Clears the holder's running animation, hides it and resets the flag, so the next back press
	 * falls through to the default behaviour.
	 */
	public void hideAnimationHolder() {
		View animationHolder = findViewById(R.id.animation_holder);
		animationHolder.clearAnimation();
		animationHolder.setVisibility(View.GONE);
		animating = false;
	}
	
	/**
	 * Registers a one-shot global layout listener, because the group's width and height are zero
	 * until it has been measured and the bitmap is sized from them.
	 */
	public void applyBlurredBackground() {
		final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
    	final RelativeLayout parentView = (RelativeLayout) findViewById(R.id.parent_view);
    	ViewTreeObserver viewTreeObserver = parentView.getViewTreeObserver();
    	viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
    		 private boolean blurApplied = false;
			@Override
			public void onGlobalLayout() {
				int width = radioGroup.getWidth();
				// Returning here leaves the listener registered, so the next layout pass tries
				// again once the group has a size.
				if (width == 0) {
					return;
				}
				radioGroup.setBackgroundResource(R.drawable.silver_background_2);
				LayerDrawable layerDrawable = (LayerDrawable) radioGroup.getBackground();
				// The layered resource is drawn into an ARGB bitmap of the group's exact size,
				// then passed to Main.adjustBitmap with a 30 dp fade width, and the result
				// replaces the group's background.
				Bitmap canvasBitmap = Bitmap.createBitmap(width, radioGroup.getHeight(), Bitmap.Config.ARGB_8888);
				layerDrawable.setBounds(0, 0, width, radioGroup.getHeight());
				layerDrawable.draw(new Canvas(canvasBitmap));
				int fadeWidth = AltimeterUtils.dpToPx(30, AltitudeSourceInfo.this);
				Bitmap adjustedLayerBitmap = Main.adjustBitmap(canvasBitmap, fadeWidth, false);
				BitmapDrawable finalDrawable = new BitmapDrawable(getResources(), adjustedLayerBitmap);
				radioGroup.setBackgroundDrawable(finalDrawable);
				ViewTreeObserver viewTreeObserver = parentView.getViewTreeObserver();
				// The demonstration can only start here, after measurement, because
				// startSelectionAnimation reads the buttons' getLeft positions, and those are only
				// valid after layout.
				if (!blurApplied && playAnimation) {
					startSelectionAnimation(radioGroup);
					blurApplied = true;
				}
				// The listener removes itself after its first completed run, using
				// removeOnGlobalLayoutListener from Jelly Bean on and the older method name before
				// that.
				if (viewTreeObserver.isAlive() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					viewTreeObserver.removeOnGlobalLayoutListener(this);
				} else if (viewTreeObserver.isAlive()) {
					viewTreeObserver.removeGlobalOnLayoutListener(this);
				}
			}
    	});
	}

	@Override
	public void onBackPressed() {
		// While the demonstration runs, the first back press only dismisses the overlay; a later
		// press closes the activity.
		if (animating) {
			hideAnimationHolder();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.altitude_source_info_layout);
		animator = (ViewAnimator) findViewById(R.id.view_animator);
		Display display = getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		// In either landscape rotation the hint view is hidden, and the first child of each page
		// has its image set to 140 dp square.
		if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
			View selectView = findViewById(R.id.select_source);
			selectView.setVisibility(View.GONE);
			for (int i = 0; i < animator.getChildCount(); i++) {
				// Each child of the animator is cast to LinearLayout, so every page in the layout
				// must be one.
				LinearLayout ll_view = (LinearLayout) animator.getChildAt(i);
				View image = ll_view.getChildAt(0);
				if (image instanceof ImageView) {
					ImageView imageView = (ImageView) image;
					LinearLayout.LayoutParams imageLayoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
					int dimens = AltimeterUtils.dpToPx(140, this);
					imageLayoutParams.width = dimens;
					imageLayoutParams.height = dimens;
					imageView.setLayoutParams(imageLayoutParams);
				}
			}
		}
		final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		radioGroup.check(R.id.radio_satellite);
		final View animationHolder = findViewById(R.id.animation_holder);
		TextView[] textViews = new TextView[] {
			(TextView) findViewById(R.id.sat_txt),
			(TextView) findViewById(R.id.usgs_txt),
			(TextView) findViewById(R.id.srtm_txt),
			(TextView) findViewById(R.id.bar_txt)
		};
		// Gives each description its own scrolling, so long text can be read inside a view of
		// fixed size.
		for (TextView view: textViews) {
			view.setMovementMethod(new ScrollingMovementMethod());
		}
		Intent i = getIntent();
		playAnimation = i.getBooleanExtra("play_animation", true);
		if (!playAnimation) {
			animationHolder.setVisibility(View.GONE);
		}
		animationHolder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideAnimationHolder();
			}
		});
		applyBlurredBackground();
		// Tapping any radio button ends the demonstration, so the user's own choice is not
		// overridden by later animation steps.
		for (int j = 0; j < radioGroup.getChildCount(); j ++) {
			View button = radioGroup.getChildAt(j);
			
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					hideAnimationHolder();
				}
			});
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps each button to a page index: satellite 0, SRTM 1, pressure 2, USGS 3. Any
				// other id leaves the current page unchanged.
				switch (checkedId) {
				case R.id.radio_satellite:
					animator.setDisplayedChild(0);
					break;
				case R.id.radio_SRTM:
					animator.setDisplayedChild(1);
					break;
				case R.id.radio_pressure:
					animator.setDisplayedChild(2);
					break;
				case R.id.radio_USGS:
					animator.setDisplayedChild(3);
					break;
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override 
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		radioGroup.check(R.id.radio_satellite);

	}
	
	/**
	 * Works out the finger's screen positions from the radio buttons' current left edges. For
	 * example, with the group's left edge at 40 px and a density of 2, lifter is 16 px and
	 * targetLeft is 56 px.
	 */
	public void startSelectionAnimation(RadioGroup radioGroup) {
		final View animationHolder = findViewById(R.id.animation_holder);
		final int startLeft = radioGroup.getLeft();
		final View finger = findViewById(R.id.finger);
		final View selectSource = findViewById(R.id.select_source);
		View satView = findViewById(R.id.radio_satellite);
		View srtmView = findViewById(R.id.radio_SRTM);
		View pressureView = findViewById(R.id.radio_pressure);
		View usgsView = findViewById(R.id.radio_USGS);
		// spacing is the distance from the satellite button to the SRTM button, and
		// pressureSpacing the distance from SRTM to pressure; each later step adds one of these to
		// the finger's x position.
		final int spacing = srtmView.getLeft() - satView.getLeft();
		final int fingerOffset = (int)(AltimeterUtils.dpToPx(56.5f, this) * 0.3008849557522124d);
		int lifter = AltimeterUtils.dpToPx(8, this);
		final int targetLeft = startLeft + lifter;
		final int pressureSpacing = pressureView.getLeft() - srtmView.getLeft();
		
		// The first move is short, 100 ms, from the finger's own place to just over the satellite
		// button, and fillAfter keeps it there so the next step can start from that x value.
		TranslateAnimation fingerIn = new TranslateAnimation(0, targetLeft - fingerOffset, 0, 0);
		fingerIn.setDuration(100);
		fingerIn.setFillAfter(true);
		fingerIn.setAnimationListener(new SourceSwitchAnimationListener(this, finger, selectSource, startLeft, targetLeft, fingerOffset, spacing, radioGroup, pressureSpacing, usgsView, pressureView, animationHolder));

		finger.startAnimation(fingerIn);
	}
}
