/*
 * Wraps one WeChat IWXAPI created with the app id from Config, shared as a lazily built singleton.
 * Callers check that WeChat is installed and supports pay, register the app, then send a text
 * share or a pay request. The result of a payment comes back separately to WXPayEntryActivity.
 */
package com.torroto.citylife.wxapi;

import android.content.Context;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信：注册、分享文字、发起支付
 */
public class WXAction {
    /**
     * Created on the first getInstance and kept for the life of the process. Later calls ignore
     * their context.
     */
    private static WXAction instance;
    private final IWXAPI api;

    private WXAction(Context context) {
        // Uses the application context so the singleton does not keep an Activity alive. The final
        // true asks the SDK to check WeChat's signature.
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), Config.APP_ID, true);
    }

    public static synchronized WXAction getInstance(Context context) {
        if (instance == null) {
            instance = new WXAction(context);
        }
        return instance;
    }

    public boolean isWebchatAvaliable() {
        return api.isWXAppInstalled();
    }

    public boolean isSupportWXPay() {
        // Pay needs the installed WeChat's API level to be at least the SDK's
        // PAY_SUPPORTED_SDK_INT. This is a separate check from isWebchatAvaliable.
        return api.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
    }

    public void regToWX() {
        // Registers the app id with WeChat, which the SDK expects before requests are sent.
        api.registerApp(Config.APP_ID);
    }

    /**
     * 分享文字，scene 为 SendMessageToWX.Req.WXSceneSession(0) 等
     */
    public void shareText(String text, int scene) {
        WXMediaMessage msg = new WXMediaMessage(new WXTextObject(text));
        msg.description = text;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The SDK returns the transaction in its response. A millisecond timestamp gives each
        // share its own id.
        req.transaction = "text" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    /**
     * 调起微信支付，parameters 为服务器下单后给出的 JSON：appid、partnerid、prepayid、package、noncestr、timestamp、sign
     */
    public void prepay(Context context, String parameters) {
        // A missing or non-string key makes getString throw JSONException. The error is only
        // printed, no request is sent, and the caller is not told.
        try {
            JSONObject json = new JSONObject(parameters);
            PayReq req = new PayReq();
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.packageValue = json.getString("package");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.sign = json.getString("sign");
            api.sendReq(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
