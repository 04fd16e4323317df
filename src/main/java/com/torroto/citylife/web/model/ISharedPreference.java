package com.torroto.citylife.web.model;

import android.content.SharedPreferences;

/**
 * T is chosen by the caller. The implementations shown fill in the receiver and return it.
 */
public interface ISharedPreference {
    /**
     * 本地化到SharedPreference
     * @param sharedPreferences 存储
     */
    void toSharedPreference(SharedPreferences sharedPreferences);

    /**
     * 从SharedPreference导入数据
     * @param sharedPreferences 存储
     */
    <T> T fromSharedPreference(SharedPreferences sharedPreferences);
}
