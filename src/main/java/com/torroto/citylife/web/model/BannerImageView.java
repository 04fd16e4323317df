package com.torroto.citylife.web.model;

import com.squareup.moshi.Json;

/**
 * A banner image: type "1" opens url when tapped; an empty url or "#" has no link.
 */
public class BannerImageView {
    @Json(name = "imgurl")
    private String imgurl;

    @Json(name = "url")
    private String url;

    @Json(name = "type")
    private String type;

    public BannerImageView() {
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
