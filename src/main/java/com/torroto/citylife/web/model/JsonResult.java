package com.torroto.citylife.web.model;

import com.squareup.moshi.Json;

/**
 * Status of a service reply: 1 success, 0 failure. The services put it under "result", as in their
 * plain map replies.
 */
public class JsonResult {
    @Json(name = "result")
    private int code;

    public JsonResult() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
