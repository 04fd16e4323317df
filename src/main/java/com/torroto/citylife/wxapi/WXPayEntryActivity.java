/*
 * Receives WeChat's payment result when WeChat opens this activity with the callback intent.
 * handleIntent passes the intent to onResp, which either marks the fees list for refresh or sends
 * a local broadcast, then closes the activity. After a successful property payment, it also
 * reopens the web page stored in Config.
 */
package com.torroto.citylife.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torroto.citylife.fees.activity.AlipayWebViewActivity;

/**
 * 微信支付结果：成功则刷新未缴费列表，网页物业缴费回到其返回页，其它结果以广播 "WXPayEntryActivity_" + errCode 告知（-2 为取消）
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, Config.APP_ID);
        // The SDK parses the callback and calls onResp or onReq synchronously.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls see the new callback, not the one that created
        // the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    /**
     * WeChat requests are not handled here. Only payment responses matter.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode == 0) {
            // Marks the unpaid fees list to be reloaded. The value "1" is read by the fees Config.
            com.torroto.citylife.fees.Config.setIsRefresh(this, "1");
            if ("RYPropertyPayment".equals(Config.getWXPayType(this))) {
                Intent intent = new Intent(this, AlipayWebViewActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing AlipayWebViewActivity to the front
                // and passes it the return page, without stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("Url", Config.getReturnURL(this));
                intent.putExtra("sourceFlag", "wxPaySuccess");
                startActivity(intent);
            }
        } else {
            // A failed or cancelled payment gives an action such as "WXPayEntryActivity_-2".
            // Listeners register for the exact code they handle.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("WXPayEntryActivity_" + resp.errCode));
        }
        // The activity has no UI, so it closes after every response.
        finish();
    }
}
