/*
 * Declares one Retrofit GET that reports a click through eight query parameters and returns an
 * untyped map.
 */
package com.torroto.citylife.web;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface IWYService2 {
    String BASE_URL = "http://wy.vendor-services.example/appServer_rLife.ashx/";

    /**
     * Retrofit leaves out any query parameter whose value is null, so a null from or other
     * argument drops that key from the URL instead of sending an empty value.
     */
    @GET("saveClickFunPoint")
    Call<Map<String, Object>> saveClickFunPoint(@Query("keystr") String keystr,
                                                @Query("type") String type,
                                                @Query("loginID") String loginID,
                                                @Query("from") Integer from,
                                                @Query("fpCode") String fpCode,
                                                @Query("lpID") String lpID,
                                                @Query("key") String key,
                                                @Query("mkName") String mkName);

}
