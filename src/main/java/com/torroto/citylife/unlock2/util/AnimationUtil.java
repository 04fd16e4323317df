/*
 * Builds slide animations for views and returns them unstarted, so the caller attaches and starts
 * them. Vertical moves are measured in the view's own height and last 500 ms. Horizontal moves are
 * measured in the parent's width and last 800 ms.
 */
package com.torroto.citylife.unlock2.util;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationUtil {

    private static final String TAG = AnimationUtil.class.getSimpleName();

    /**
     * 从控件所在位置移动到控件的底部
     */

    public static TranslateAnimation moveToViewBottom() {

        // The Y offset runs from 0 to 1.0 of the view's own height, so the view ends exactly one
        // height below where it sits. Both X values are 0.
        TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);

        mHiddenAction.setDuration(500);

        return mHiddenAction;

    }

    /**
     * 从控件的底部移动到控件所在位置
     */
    public static TranslateAnimation moveToViewLocation() {

        // This is the reverse of moveToViewBottom: the view starts one own-height lower (1.0) and
        // slides up to its layout position (0).
        TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

        mHiddenAction.setDuration(500);

        return mHiddenAction;

    }

    /**
     * 从控件的左边移动到控件所在位置
     */
    public static TranslateAnimation moveToViewRight() {

        // X starts at -1.0 of the parent's width, one full parent width to the left, and ends at
        // 0. Both Y values are 0, so their types have no effect.
        TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

        mHiddenAction.setDuration(800);

        return mHiddenAction;

    }

    /**
     * 从控件的右边移动到控件所在位
     */
    public static TranslateAnimation moveToViewLeft() {

        // X starts at +1.0 of the parent's width, one parent width to the right, and slides left
        // to 0.
        TranslateAnimation mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

        mHiddenAction.setDuration(800);

        return mHiddenAction;

    }


}
