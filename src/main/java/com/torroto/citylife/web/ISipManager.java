/*
 * Declares one Retrofit GET that sends a community and phone as query parameters and decodes the
 * SIP account reply into SipConfigResult.
 */
package com.torroto.citylife.web;

import com.torroto.citylife.web.model.SipConfigResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ISipManager {
    String BASE_URL = "http://mgt.vendor-net.example:9090/SipManager/";

    @GET("getSipAccount")
    Call<SipConfigResult> getSipConifg(@Query("community") String mCommunity, @Query("phone") String phoneString);
}
