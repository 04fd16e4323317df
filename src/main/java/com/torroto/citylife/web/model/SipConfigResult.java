package com.torroto.citylife.web.model;

import com.squareup.moshi.Json;

import java.util.List;

/**
 * SIP settings of a community for a user: the camera platform's account, the central SIP account
 * and the door stations.
 */
public class SipConfigResult extends JsonResult {
    @Json(name = "dssusername")
    private String dssUserName;

    @Json(name = "dsspassword")
    private String dssPassword;

    @Json(name = "centraCallee")
    private String centraCallee;

    @Json(name = "cameras")
    private List<Camera> cameras;

    public SipConfigResult() {
    }

    public String getDssUserName() {
        return dssUserName;
    }

    public String getDssPassword() {
        return dssPassword;
    }

    public String getCentraCallee() {
        return centraCallee;
    }

    public List<Camera> getCameras() {
        return cameras;
    }
}
