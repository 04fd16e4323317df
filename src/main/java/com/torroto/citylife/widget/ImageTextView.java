/*
 * Pairs an image with a caption. loadViews inflates widget_imagetext, then applies the text, text
 * color and drawable attributes from the ImageTextView styleable. Every constructor goes through
 * loadViews, so the getters and setters always find both children. The image comes either from a
 * resource id or, through setTextAndDrawable with a Uri, from Picasso. selected and unselected
 * mark state by toggling the image's enabled flag and recoloring the caption.
 */
package com.torroto.citylife.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.torroto.citylife.R;

public class ImageTextView extends LinearLayout {

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getTextView() {
        return textView;
    }

    private ImageView imageView;
    private TextView textView;

    public ImageTextView(Context context) {
        super(context);
        loadViews(context, null);
    }

    public ImageTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        loadViews(context, attrs);
    }

    public ImageTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadViews(context, attrs);
    }

    public ImageTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadViews(context, attrs);
    }

    private void loadViews(Context context, AttributeSet attrs) {
        View view = LayoutInflater.from(context).inflate(R.layout.widget_imagetext, this, true);
        imageView = (ImageView) view.findViewById(R.id.imageView);
        textView = (TextView) view.findViewById(R.id.textView);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageTextView);
        // A resource reference is resolved with getText to keep styling; a literal string gives id
        // 0 and is read with getString, which is null when the attribute is absent.
        int resourceId = typedArray.getResourceId(R.styleable.ImageTextView_text, 0);
        if (resourceId > 0) {
            CharSequence str = typedArray.getResources().getText(resourceId);
            textView.setText(str);
        } else {
            textView.setText(typedArray.getString(R.styleable.ImageTextView_text));
        }

        // Literal colors are not resources, so only a referenced color is applied.
        resourceId=typedArray.getResourceId(R.styleable.ImageTextView_textColor, 0);
        if(resourceId>0) {
            textView.setTextColor(typedArray.getResources().getColor(resourceId));
        }

        // Without a drawable attribute the image keeps whatever the layout sets.
        resourceId = typedArray.getResourceId(R.styleable.ImageTextView_drawable, 0);
        if (resourceId > 0) {
            imageView.setImageResource(resourceId);
        }
        typedArray.recycle();
    }

    public void setText(String str) {
        textView.setText(str);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setDrawable(int drawableId) {
        imageView.setImageResource(drawableId);
    }

    public void setTextAndDrawable(String text, int drawableId) {
        setText(text);
        setDrawable(drawableId);
    }

    public void setTextAndDrawable(String text, Uri uri) {
        setText(text);
        setDrawableUri(uri);
    }

    /**
     * Picasso loads asynchronously into imageView and shows ic_launcher until the load finishes,
     * while the caption is already set by the caller.
     */
    private void setDrawableUri(Uri uri) {
        Picasso.with(getContext()).load(uri).placeholder(R.mipmap.ic_launcher).into(imageView);
    }

    /**
     * Disabling the image lets a state-list drawable show its disabled-state image; the caption
     * turns themePrimary, and unselected restores the enabled state and black text.
     */
    public void selected() {
        imageView.setEnabled(false);
        textView.setTextColor(getResources().getColor(R.color.themePrimary));
    }

    public void unselected() {
        imageView.setEnabled(true);
        textView.setTextColor(Color.BLACK);
    }
}
