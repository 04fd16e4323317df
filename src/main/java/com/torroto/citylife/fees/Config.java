/*
 * Holds the fees server endpoint and the request type values that the fees activities send as the
 * "type" parameter. It also keeps a refresh flag for the unpaid list in private SharedPreferences.
 */
package com.torroto.citylife.fees;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {
    public static final String SERVER_URL = "https://fees.example/appServer_rLife.ashx?keystr=YOUR_KEYSTR";//默认链接

    public static final String TYPE_ALIPAYPAY = "alipayPay_jf";// 支付宝支付接口参数
    public static final String TYPE_WXPAY = "";// 微信支付接口参数
    public static final String TYPE_GETFCLIST = "getFCList_jf";// 根据用户信息获取房产列表信息接口
    public static final String TYPE_GETQFLIST = "getQFList_jf";// 根据房产信息获取物业费列表接口
    public static final String TYPE_GETQFDETAIL = "getQFDetail_jf";// 根据物业费信息获取物业费明细信息接口
    public static final String TYPE_GETPAYMENTHISTORYLIST = "getPaymentHistory_jf";// 根据时间段获取物业费缴纳历史记录信息接口

    /*
     * 获取SharedPreferences *
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("", Context.MODE_PRIVATE);
    }

    /*
     * 未缴费列表刷新 *
     */
    public static void setIsRefresh(Context context, String isRefresh) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getIsRefresh already sees the new value.
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("isRefresh", isRefresh);
        editor.apply();
    }

    public static String getIsRefresh(Context context) {
        // Returns the empty default when the flag was never written.
        return getSharedPreferences(context).getString("isRefresh", "");
    }
}
