package com.torroto.citylife.web.model;

import com.squareup.moshi.Json;

import java.util.List;

/**
 * One banner group of a community: its items and the version they carry. The version is sent back
 * with the next request and kept as "&lt;key&gt;_version".
 */
public class Banner<T> extends JsonResult {
    @Json(name = "list")
    private List<T> list;

    @Json(name = "version")
    private long version;

    public Banner() {
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
