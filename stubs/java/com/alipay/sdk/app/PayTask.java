/*
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk), a billing client: a plain stand-in, as
 * billing services are not rebuilt here. It intercepts an H5 pay URL (one that names an Alipay trade
 * in out_trade_no) and answers unpaid: no return URL. Only a test's own call
 * may set answerPaid, and then it answers paid with the URL's return_url.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.util.H5PayResultModel;

public class PayTask {
    /** Set only by a test: intercepted payments then answer paid. */
    public static boolean answerPaid;

    public PayTask(Activity activity) {
    }

    /** Returns whether the URL was a pay URL; its result comes later, on the main thread. */
    public boolean payInterceptorWithUrl(String url, boolean showPayLoading, final H5PayCallback callback) {
        Uri uri = Uri.parse(url);
        if (!uri.isHierarchical() || uri.getQueryParameter("out_trade_no") == null) {
            return false;
        }
        final H5PayResultModel result = new H5PayResultModel(
                answerPaid ? uri.getQueryParameter("return_url") : "");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onPayResult(result);
            }
        });
        return true;
    }
}
