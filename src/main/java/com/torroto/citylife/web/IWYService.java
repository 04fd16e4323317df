/*
 * Declares one Retrofit GET, getTelBook, which sends op, wuYeCode and phone as query parameters
 * under superkeyserver.ashx/ and returns an untyped map.
 */
package com.torroto.citylife.web;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface IWYService {
    String BASE_URL = "http://wy.vendor-services.example/superkeyserver.ashx/";

    @GET("getTelBook")
    Call<Map<String, Object>> getTelBook(@Query("op") String op, @Query("wuYeCode") String wuYeCode, @Query("phone") String phone);

}
