/*
 * Describes one icon tile (label, font glyph, color, what and link), decoded from JSON by Moshi or
 * built in code. getIconicsDrawable turns the glyph code and color into an Iconics drawable and
 * keeps it behind a weak reference, so repeated calls can reuse it until it is collected. Equality
 * and hashing depend on type and what alone.
 */
package com.torroto.citylife.web.model;

import android.content.Context;

import com.mikepenz.iconics.IconicsDrawable;
import com.squareup.moshi.Json;

import java.lang.ref.WeakReference;

public class IconFontView {
    @Json(name = "type")
    private int type;
    @Json(name = "text")
    private String text;
    @Json(name = "icon")
    private int icon;
    @Json(name = "iconColor")
    private IconColor iconColor;
    @Json(name = "url")
    private String url;

    /**
     * transient keeps Moshi from reading or writing this cache. The weak reference lets the
     * drawable be collected once nothing else holds it.
     */
    private transient WeakReference<IconicsDrawable> drawableRef;

    public enum IconColor {
        /**
         * ARGB values with a full alpha byte, passed straight to IconicsDrawable.color. Moshi
         * reads the JSON value by constant name, such as "GREEN".
         */
        WHITE(0xffffffff),
        GREEN(0xff33a34c),
        BLUE(0xff1888e6),
        RED(0xfffa503e),
        SAFFRON(0xffff950e),
        YELLOW(0xfff5b82b),
        ORANGE(0xfff19005);
        public final int color;

        IconColor(int c) {
            this.color = c;
        }
    }

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final int getIcon() {
        return icon;
    }

    public final void setIcon(int icon) {
        this.icon = icon;
    }

    public final IconColor getIconColor() {
        return iconColor;
    }

    public final void setIconColor(IconColor iconColor) {
        this.iconColor = iconColor;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public final String getWhat() {
        return what;
    }

    public final void setWhat(String what) {
        this.what = what;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public IconFontView() {

    }

    public IconFontView(String text, char icon, String what) {
        // Defaults the color to WHITE and, through the next constructor, the url to null.
        this(text,icon, IconColor.WHITE,what);
    }

    public IconFontView(String text, char icon, IconColor iconColor,String what) {
        this(text,icon, iconColor,what,null);

    }

    public IconFontView(String text, char icon, IconColor iconColor,String what,String url) {
        this.text = text;
        this.icon = icon;
        this.iconColor = iconColor;
        this.what = what;
        this.url = url;
    }

    public IconicsDrawable getIconicsDrawable(Context context, int size){
        if(drawableRef==null||drawableRef.get()==null){
            // The icon code is printed in lowercase hex after "wdk_", so icon 255 names "wdk_ff".
            // size is applied only when a drawable is built, so while the cached one is alive, a
            // call with another size returns the old size.
            IconicsDrawable drawable=new IconicsDrawable(context,String.format("wdk_%x",icon)).color(iconColor.color).sizeDp(size);
            drawableRef=new WeakReference<>(drawable);
        }
        return drawableRef.get();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IconFontView)) return false;

        IconFontView that = (IconFontView) o;

        // text, icon, iconColor and url are ignored, so tiles with the same type and what compare
        // equal. what must be set on this instance first.
        return type == that.type&&what.equals(that.what);
    }

    @Override
    public int hashCode() {
        int result = type;
        result = 31 * result + what.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "IconFontView{" +
                "text='" + text + '\'' +
                ", icon=" + icon +
                ", iconColor=" + iconColor +
                ", type=" + type +
                ", what=" + what +
                ", url='" + url + '\'' +
                '}';
    }

    @Json(name = "what")
    private String what;
}
