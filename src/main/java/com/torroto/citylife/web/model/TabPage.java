/*
 * A named tab holding a list of icon tiles, decoded by Moshi from "moduleName" and "list".
 */
package com.torroto.citylife.web.model;

import com.squareup.moshi.Json;

import java.util.List;

public class TabPage{
    @Json(name = "moduleName")
    private String title;
    @Json(name = "list")
    private List<IconFontView> icons;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<IconFontView> getIcons() {
        return icons;
    }

    public void setIcons(List<IconFontView> icons) {
        this.icons = icons;
    }


    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof TabPage)) return false;

        TabPage tabPage = (TabPage) o;

        // Tabs are equal by title alone and their icons are ignored, which matches hashCode. The
        // title must be non-null before equals or hashCode is called.
        return title.equals(tabPage.title);

    }

    @Override
    public int hashCode() {
        return title.hashCode();
    }

    @Override
    public String toString() {
        return "TabPage{" +
                "title='" + title + '\'' +
                ", icons=" + icons +
                '}';
    }
}
