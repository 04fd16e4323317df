/*
 * Keeps the WeChat app id and, in the private preferences file "wxpay", the pay type and return
 * page stored before a payment. WXPayEntryActivity reads them back when the result arrives.
 */
package com.torroto.citylife.wxapi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 微信支付配置：发起支付时记下支付类型和返回页，供 WXPayEntryActivity 处理支付结果
 */
public class Config {
    public static final String APP_ID = "YOUR_WX_APPID";// 微信开放平台应用ID

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("wxpay", Context.MODE_PRIVATE);
    }

    public static void setWXPayType(Context context, String wxPayType) {
        // apply() writes in the background, and the new value can be read from the same
        // SharedPreferences right away.
        getSharedPreferences(context).edit().putString("wxPayType", wxPayType).apply();
    }

    public static void setReturnURL(Context context, String returnURL) {
        getSharedPreferences(context).edit().putString("returnURL", returnURL).apply();
    }

    public static String getWXPayType(Context context) {
        // Returns an empty string, not null, when nothing has been stored, so callers can compare
        // it directly.
        return getSharedPreferences(context).getString("wxPayType", "");
    }

    public static String getReturnURL(Context context) {
        return getSharedPreferences(context).getString("returnURL", "");
    }
}
