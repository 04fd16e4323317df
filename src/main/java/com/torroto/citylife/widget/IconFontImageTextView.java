/*
 * Combines an icon glyph with a caption. loadViews inflates widget_iconfont_imagetext, gives the
 * glyph TextView a typeface loaded from the fonts/wkey.ttf asset so its characters draw as icons,
 * and applies the text, size and color attributes from the IconFontImageTextView styleable. Every
 * constructor goes through loadViews, so both child views exist before any setter runs. The
 * setters then change the caption or glyph directly, and selected/unselected recolor both at once.
 */
package com.torroto.citylife.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torroto.citylife.R;

public class IconFontImageTextView extends LinearLayout {

    public TextView getImageView() {
        return imageView;
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * A TextView despite the name; it shows icon characters drawn with the asset font.
     */
    private TextView imageView;
    private TextView textView;

    public IconFontImageTextView(Context context) {
        super(context);
        loadViews(context, null);
    }

    public IconFontImageTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        loadViews(context, attrs);
    }

    public IconFontImageTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadViews(context, attrs);
    }

    public IconFontImageTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadViews(context, attrs);
    }

    /**
     * attrs is null when the one-argument constructor is used.
     */
    private void loadViews(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(R.layout.widget_iconfont_imagetext, this, true);
        imageView = (TextView) view.findViewById(R.id.iconfont_imageView);
        // Loaded anew for each instance of this view.
        Typeface face=Typeface.createFromAsset(context.getAssets(), "fonts/wkey.ttf");
        imageView.setTypeface(face);
        textView = (TextView) view.findViewById(R.id.textView);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.IconFontImageTextView);
        // Text given as a resource reference is resolved with getText, which keeps any styling; a
        // literal string yields id 0 and is read with getString instead, which gives null when the
        // attribute is absent.
        int resourceId = typedArray.getResourceId(R.styleable.IconFontImageTextView_text, 0);

        if (resourceId > 0) {
            CharSequence str = typedArray.getResources().getText(resourceId);
            textView.setText(str);
        } else {
            textView.setText(typedArray.getString(R.styleable.IconFontImageTextView_text));
        }

        // Returned in pixels, and 0 marks an unset size so the layout's own caption size is kept;
        // for example 14sp on a screen with scale 2 comes back as 28 and is applied as 28 px.
        int textSize = typedArray.getDimensionPixelSize(R.styleable.IconFontImageTextView_textSize, 0);
        Log.d("loadViews", "textSize:"+textSize);
        if (textSize > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        // Only a color given as a resource reference is applied; a literal color such as #FF0000
        // is not a resource, yields 0 and is ignored.
        resourceId=typedArray.getResourceId(R.styleable.IconFontImageTextView_textColor, 0);
        if(resourceId>0) {
            textView.setTextColor(typedArray.getResources().getColor(resourceId));
        }
        // Same resolution as the caption text, but for the glyph string shown in the icon font.
        resourceId = typedArray.getResourceId(R.styleable.IconFontImageTextView_drawableText, 0);
        if (resourceId > 0) {
            CharSequence str = typedArray.getResources().getText(resourceId);
            imageView.setText(str);
        } else {
            imageView.setText(typedArray.getString(R.styleable.IconFontImageTextView_drawableText));
        }
        textSize = typedArray.getDimensionPixelSize(R.styleable.IconFontImageTextView_drawableTextSize, 0);
        if(textSize>0) {
            imageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        typedArray.recycle();
    }

    public void setText(String string) {
        textView.setText(string);
    }

    /**
     * The one-argument TextView setter reads the size in sp, while the XML path above applies
     * pixels, so 14 here and a 14px attribute give different sizes on dense screens.
     */
    public void setTextSize(float size){
        textView.setTextSize(size);
    }

    /**
     * Replaces only the top margin; the cast needs the caption's layout params to be LinearLayout
     * ones, and a value such as 12.7 is truncated to 12 px.
     */
    public void setTextMarginTop(float top){
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) textView.getLayoutParams();
        lp.topMargin = (int) top;
        textView.setLayoutParams(lp);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setDrawableText(String str) {
        imageView.setText(str);
    }

    public void setDrawableTextSize(float size){
        imageView.setTextSize(size);
    }

    public void setTextAndDrawableText(String text, String drawableText) {
        setText(text);
        setDrawableText(drawableText);
    }

    /**
     * Colors glyph and caption with themePrimary; unselected resets both to black, not to a color
     * set from XML.
     */
    public void selected() {
        int selectedColor = getResources().getColor(R.color.themePrimary);
        imageView.setTextColor(selectedColor);
        textView.setTextColor(selectedColor);
    }

    public void unselected() {
        int unselectedColor = Color.BLACK;
        imageView.setTextColor(unselectedColor);
        textView.setTextColor(unselectedColor);
    }
}
