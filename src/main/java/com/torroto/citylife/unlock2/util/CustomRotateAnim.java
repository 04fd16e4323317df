package com.torroto.citylife.unlock2.util;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Swings a view to and fro about the middle of its bottom edge, like a hand shaking a phone: one
 * cycle goes from 0 to the full angle on each side and back.
 */
public class CustomRotateAnim extends Animation {
    private static final float SWING_DEGREES = 20f;
    private float pivotX;
    private float pivotY;

    public static CustomRotateAnim getCustomRotateAnim() {
        return new CustomRotateAnim();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        pivotX = width / 2f;
        pivotY = height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float degrees = (float) (SWING_DEGREES * Math.sin(2 * Math.PI * interpolatedTime));
        t.getMatrix().setRotate(degrees, pivotX, pivotY);
    }
}
