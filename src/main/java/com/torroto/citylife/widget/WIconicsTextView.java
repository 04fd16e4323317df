/*
 * Shows icon-font text and optional Iconics compound drawables taken from an IconFontView. When
 * the context implements IWKey, the constructor applies the app's icon-font typeface so the text
 * renders as glyphs. setIconFontView stores the model and shows its text, and each compound method
 * places the model's drawable on one side.
 */
package com.torroto.citylife.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.mikepenz.iconics.IconicsDrawable;
import com.torroto.citylife.IWKey;
import com.torroto.citylife.web.model.IconFontView;

public class WIconicsTextView extends AppCompatTextView {
    /**
     * Null until setIconFontView is called; the compound methods do nothing while it is null.
     */
    private IconFontView iconFontView;

    public WIconicsTextView(Context context) {
        this(context, null);
    }

    public WIconicsTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public WIconicsTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) {
            if(context instanceof IWKey) {
                IWKey iWKey = (IWKey) context;
                setTypeface(iWKey.getWKeyApp().getWKeyIconFontTypeFace());
            }
        }
    }

    public IconFontView getIconFontView() {
        return iconFontView;
    }

    /**
     * Needs a non-null model, since its text is read at once; it does not redraw a compound
     * drawable placed earlier.
     */
    public void setIconFontView(IconFontView iconFontView) {
        this.iconFontView = iconFontView;
        setText(iconFontView.getText());
    }

    /**
     * Each compound method sets one side and clears the other three, so only the side from the
     * last call shows an icon.
     */
    public void compoundLeftIconicsDrawable(int iconSize) {
        if (iconFontView != null) {
            IconicsDrawable iconicsDrawable = iconFontView.getIconicsDrawable(getContext(), iconSize);
            setCompoundDrawables(iconicsDrawable, null, null, null);
        }
    }

    public void compoundTopIconicsDrawable(int iconSize) {
        if (iconFontView != null) {
            IconicsDrawable iconicsDrawable = iconFontView.getIconicsDrawable(getContext(), iconSize);
            setCompoundDrawables(null, iconicsDrawable, null, null);
        }
    }

    public void compoundRightIconicsDrawable(int iconSize) {
        if (iconFontView != null) {
            IconicsDrawable iconicsDrawable = iconFontView.getIconicsDrawable(getContext(), iconSize);
            setCompoundDrawables(null, null, iconicsDrawable, null);
        }
    }

}
