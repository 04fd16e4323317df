/*
 * Declares one Retrofit GET to superKeyServer.ashx that sends op, userName and ssoKey as query
 * parameters and emits the reply as an untyped map when subscribed.
 */
package com.torroto.citylife.web;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface IPropertyService {
    String BASE_URL = "https://www.vendor-portal.example/";

    /**
     * 获取用户信息
     */
    @GET("superKeyServer.ashx")
    Observable<Map<String, Object>> getUserInfo(@Query("op") String op, @Query("userName") String userName, @Query("ssoKey") String ssoKey);

}
