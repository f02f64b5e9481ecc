/*
 * Animates a view's width or margins over 200 ms by changing its layout params on each frame and
 * requesting layout, not by transforming the drawn image. Each entry point first checks the view's
 * current animation and does nothing while one is still running, so a call made during an
 * animation is dropped rather than restarting it. The one-view a grows the view from 1 pixel to
 * its natural width, b shrinks it from its natural width until it is GONE, and the six-argument a
 * moves all four margins to targets and can report to a listener.
 */
package com.appbrain.w;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class a_2 {
    public a_2(ViewGroup g) {}

    public final void a(final View v) {
        if ((v.getAnimation()==null) || (v.getAnimation() != null && v.getAnimation().hasEnded())) {
            // Measuring with unspecified mode gives the width the view wants with no limit from
            // its parent, and this becomes the end width.
            v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            final int measuredWidth = v.getMeasuredWidth();

            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    v.setVisibility(View.VISIBLE);
                    if (interpolatedTime >= 1) {
                        // The last frame returns the width to WRAP_CONTENT instead of the measured
                        // number, so the view sizes to its content again after the animation.
                        v.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        // Width grows linearly with time and never drops below the 1 pixel set
                        // before the start; for a measured width of 200 at time 0.25 this gives
                        // 50.
                        v.getLayoutParams().width = Math.max(1, (int) (measuredWidth * interpolatedTime));
                    }
                    v.requestLayout();
                }
                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            v.setVisibility(View.VISIBLE);
            // The 1-pixel width is set before starting so the now-visible view is not drawn at its
            // old width before the first frame runs.
            v.getLayoutParams().width = 1;
            v.requestLayout();
            a.setDuration(200);
            v.startAnimation(a);
        }
    }
    
    public final void a(final View v, final int left, final int top, final int right, final int bottom, Animation.AnimationListener listener) {
        if ((v.getAnimation()==null) || (v.getAnimation() != null && v.getAnimation().hasEnded())) {
            // The cast requires MarginLayoutParams; any other layout params type throws
            // ClassCastException here.
            ViewGroup.MarginLayoutParams lay = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

            final int origLeft = lay.leftMargin;
            final int origRight = lay.rightMargin;
            final int origTop = lay.topMargin;
            final int origBottom = lay.bottomMargin;

            // Deltas come from the margins at call time, so each frame writes an absolute value
            // instead of adding to the current one.
            final int deltaLeft = left - origLeft;
            final int deltaRight = right - origRight;
            final int deltaTop = top - origTop;
            final int deltaBottom = bottom - origBottom;

            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    // The last frame writes the exact targets, because truncating delta times time
                    // can fall a pixel short before then.
                    if (interpolatedTime >= 1) {
                        params.leftMargin = left;
                        params.rightMargin = right;
                        params.topMargin = top;
                        params.bottomMargin = bottom;
                    } else {
                        // Example: a left margin of 10 moving to 50 has a delta of 40, so at time
                        // 0.25 the margin is 10 + 10 = 20.
                        params.leftMargin = origLeft + (int) (deltaLeft * interpolatedTime);
                        params.rightMargin = origRight + (int) (deltaRight * interpolatedTime);
                        params.topMargin = origTop + (int) (deltaTop * interpolatedTime);
                        params.bottomMargin = origBottom + (int) (deltaBottom * interpolatedTime);
                    }
                    v.requestLayout();
                }
                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            a.setDuration(200);
            if (listener != null) {
                a.setAnimationListener(listener);
            }
            v.startAnimation(a);
        }
    }

    public final void b(final View v) {
        if ((v.getAnimation()==null) || (v.getAnimation() != null && v.getAnimation().hasEnded())) {
            v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            final int measuredWidth = v.getMeasuredWidth();

            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime >= 1) {
                        v.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        v.setVisibility(View.GONE);
                    } else {
                        // Width shrinks linearly from the measured value; with 120 pixels at time
                        // 0.5 it is 60.
                        int i = (int) (measuredWidth * (1 - interpolatedTime));
                        // A width that truncates to 0 before the last frame ends the collapse
                        // early: with 120 pixels at time 0.996, 120 × 0.004 = 0.48 becomes 0, so
                        // the view goes GONE at once.
                        if (i != 0) {
                            v.getLayoutParams().width = i;
                            v.requestLayout();
                        } else {
                            v.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            v.setVisibility(View.GONE);
                        }
                    }

                }
                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            v.setVisibility(View.VISIBLE);
            a.setDuration(200);
            v.startAnimation(a);
        }
    }

}
