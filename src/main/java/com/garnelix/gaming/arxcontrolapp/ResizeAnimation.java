/*
 * Animates one margin of a LinearLayout child from its current value to a target over 200 ms. The
 * constructor reads the starting margin once, either bottom or top depending on the flag.
 * applyTransformation then interpolates linearly between that start and the target, writing the
 * result back into the layout params on every frame.
 */
package com.garnelix.gaming.arxcontrolapp;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ResizeAnimation extends Animation {
    private int currentMargin;
    private int targetMarginBottom;
    private View view;
    private LinearLayout.LayoutParams lp;
    private boolean appletContainerOnBottom;
    private final static int ANIMATION_DURATION = 200;

    /**
     * Animates the bottom margin (or the top margin, when the container is not
     * on the bottom) of the given view towards the target margin.
     */
    public ResizeAnimation(View appletContainer, int targetMarginBottom, boolean appletContainerOnBottom) {
        this.view = appletContainer;
        this.lp = (LinearLayout.LayoutParams) this.view.getLayoutParams();
        if (appletContainerOnBottom) {
            // The start value is taken at construction, so margin changes made before the
            // animation runs are overwritten.
            this.currentMargin = this.lp.bottomMargin;
        } else {
            this.currentMargin = this.lp.topMargin;
        }
        this.targetMarginBottom = targetMarginBottom;
        this.appletContainerOnBottom = appletContainerOnBottom;
        this.setDuration(ANIMATION_DURATION);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: start 0, target 100 and interpolatedTime 0.25 give 25. The int cast truncates
        // toward zero, and at time 1 the target is reached exactly.
        int newMargin = (int) (currentMargin + (targetMarginBottom - currentMargin) * interpolatedTime);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.view.getLayoutParams();
        if (appletContainerOnBottom) {
            lp.bottomMargin = newMargin;
        } else {
            lp.topMargin = newMargin;
        }
        this.view.setLayoutParams(lp);
        this.view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    /**
     * Returning true tells the animation framework that this animation changes the view's bounds,
     * not only how it is drawn.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
