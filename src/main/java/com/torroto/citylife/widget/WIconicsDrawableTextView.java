/*
 * Draws an icon above the text. The drawableTop attribute or setter supplies a character, and
 * drawIconicsDrawable turns its first character into an Iconics icon name, tints the icon with the
 * text colors and sets it as the top compound drawable. Both setters redraw at once, so the icon
 * follows the latest character and size. In the layout editor no attributes are read; placeholder
 * text and a 15sp size are used instead.
 */
package com.torroto.citylife.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.mikepenz.iconics.IconicsDrawable;
import com.torroto.citylife.R;

/**
 * 在上方显示Iconics图标的TextView
 */
public class WIconicsDrawableTextView extends AppCompatTextView {
    private CharSequence drawableTop;// CharSequence类型的Icon
    /**
     * Icon edge in pixels; a value of zero or less skips sizePx.
     */
    private int drawableTopSize;

    public WIconicsDrawableTextView(Context context) {
        this(context, null);
    }

    /**
     * Passes textViewStyle as the default style, so theme text styling applies as it would to a
     * plain TextView.
     */
    public WIconicsDrawableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public WIconicsDrawableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) {
            TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.WIconicsDrawableTextView);

            int _drawableTopId = arr.getResourceId(R.styleable.WIconicsDrawableTextView_drawableTop, 0);
            if (_drawableTopId > 0) {
                drawableTop = arr.getResources().getText(_drawableTopId);
            } else {
                drawableTop = arr.getString(R.styleable.WIconicsDrawableTextView_drawableTop);
            }

            // A dimension resource reference is resolved directly; otherwise the attribute is read
            // as a dimension, defaulting to 15 px when absent, whereas the edit-mode branch uses
            // 15 sp.
            int _drawableTopSizeId = arr.getResourceId(R.styleable.WIconicsDrawableTextView_drawableTopSize, 0);
            if (_drawableTopSizeId > 0) {
                drawableTopSize = arr.getResources().getDimensionPixelSize(_drawableTopSizeId);
            } else {
                drawableTopSize = arr.getDimensionPixelSize(R.styleable.WIconicsDrawableTextView_drawableTopSize, 15);
            }

            arr.recycle();

            // 设置上方图标
            drawIconicsDrawable();

        } else {
            setText("WIconics");
            drawableTopSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15,
                    context.getResources().getDisplayMetrics());
        }

        setClickable(true);
    }

    public CharSequence getDrawableTop() {
        return drawableTop;
    }

    public void setDrawableTop(CharSequence drawableTop) {
        this.drawableTop = drawableTop;
        // 设置上方图标
        drawIconicsDrawable();
    }

    public int getDrawableTopSize() {
        return drawableTopSize;
    }

    public void setDrawableTopSize(int drawableTopSize) {
        this.drawableTopSize = drawableTopSize;
        // 设置上方图标
        drawIconicsDrawable();
    }

    public void drawIconicsDrawable() {
        // A null drawableTop leaves the current compound drawables in place.
        if (drawableTop != null) {
            // Only the first character counts: its code in lowercase hex forms the name, so the
            // character U+E60A gives "wdk_e60a".
            IconicsDrawable iconicsDrawable = new IconicsDrawable(getContext(), String.format("wdk_%x", (int) drawableTop.charAt(0))).color(getTextColors());
            if (drawableTopSize > 0) {
                iconicsDrawable.sizePx(drawableTopSize);
            }
            setCompoundDrawables(null, iconicsDrawable, null, null);
        }
    }
}
