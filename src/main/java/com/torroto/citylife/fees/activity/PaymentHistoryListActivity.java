/*
 * Shows the payment history of one house. It reads the House passed by the launching intent,
 * requests the history for its cell id, and parses the reply into one PropertyFeeHistory per
 * month, each holding a list of PropertyFeeHistoryItem payments. The parsed list replaces
 * propertyFeeHistoryList and is then drawn by PaymentHistoryListView on the UI thread, or the
 * empty view is shown when it has no entries.
 */
package com.torroto.citylife.fees.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.torroto.citylife.R;
import com.torroto.citylife.fees.Config;
import com.torroto.citylife.fees.bean.House;
import com.torroto.citylife.fees.bean.PropertyFeeHistory;
import com.torroto.citylife.fees.bean.PropertyFeeHistoryItem;
import com.torroto.citylife.fees.view.PaymentHistoryListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.x;

@ContentView(R.layout.fees_activity_paymenthistorylist)
public class PaymentHistoryListActivity extends BaseActivity {
    private static final String TAG = PaymentHistoryListActivity.class.getSimpleName();
    /**
     * Set from the "house" serializable extra in onCreate; if the extra is missing it stays null
     * and getPaymentHistoryList throws NullPointerException at getCellid.
     */
    private House house;
    /**
     * Months of history; rebuilt from scratch at the start of every successful response.
     */
    private List<PropertyFeeHistory> propertyFeeHistoryList = new ArrayList<PropertyFeeHistory>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection sets the layout and binds onLeftClick, so it must come before intView and
        // before the view lookups in the callback.
        x.view().inject(this);

        Intent intent = getIntent();
        house = (House) intent.getSerializableExtra("house");

        intView();
        // Called after house is read because the request needs its cell id.
        getPaymentHistoryList();
    }

    /*
     * 初始化控件 *
     */
    private void intView() {
        ((TextView) $(R.id.txvTitle)).setText("");
        $(R.id.btnLeft).setVisibility(View.VISIBLE);
        $(R.id.btnRight2).setVisibility(View.GONE);
        $(R.id.btnRight).setVisibility(View.GONE);
    }

    /**
     * 左按钮点击
     */
    @Event(value = R.id.btnLeft)
    private void onLeftClick(View view) {
        finish();
    }

    /*
     * 根据时间段获取物业费缴纳历史记录信息 *
     */
    private void getPaymentHistoryList() {
        Log.i(TAG, "");
        // A GET to the shared fees endpoint with the history type and the house's cell id.
        RequestParams requestParams = new RequestParams(Config.SERVER_URL);
        requestParams.addParameter("type", Config.TYPE_GETPAYMENTHISTORYLIST);
        requestParams.addParameter("cellID", house.getCellid());
        requestParams.addParameter("timeRange", "");
        x.http().get(requestParams, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // Cleared first so a second response replaces the old months instead of
                    // appending to them.
                    propertyFeeHistoryList.clear();
                    if (result.getString("result").equals("success")) {
                        JSONArray phListJSONArray = result.getJSONArray("phList");
                        int length = phListJSONArray.length();
                        for (int i = 0; i < length; i++) {
                            // Each phList entry is one month with yearName, monthName and
                            // monthDate and a nested detailList of payments.
                            JSONObject propertyFeeHistoryJSONObject = phListJSONArray.getJSONObject(i);
                            PropertyFeeHistory propertyFeeHistory = new PropertyFeeHistory();
                            propertyFeeHistory.setYearName(propertyFeeHistoryJSONObject.getString("yearName"));
                            propertyFeeHistory.setMonthName(propertyFeeHistoryJSONObject.getString("monthName"));
                            propertyFeeHistory.setMonthDate(propertyFeeHistoryJSONObject.getString("monthDate"));
                            JSONArray detailListJSONArray = propertyFeeHistoryJSONObject.getJSONArray("detailList");
                            // A new list per month keeps each month's payments separate.
                            List<PropertyFeeHistoryItem> propertyFeeHistoryItemList = new ArrayList<PropertyFeeHistoryItem>();
                            for (int j = 0; j < detailListJSONArray.length(); j++) {
                                JSONObject detailListJSONObject = detailListJSONArray.getJSONObject(j);
                                PropertyFeeHistoryItem propertyFeeHistoryItem = new PropertyFeeHistoryItem();
                                propertyFeeHistoryItem.setP_id(detailListJSONObject.getString(""));
                                propertyFeeHistoryItem.setP_voucherNo(detailListJSONObject.getString("p_voucherNo"));
                                // The amount is read as a double; getDouble throws JSONException
                                // when the value is not numeric, which abandons the whole parse.
                                propertyFeeHistoryItem.setP_money(detailListJSONObject.getDouble("p_money"));
                                propertyFeeHistoryItem.setP_payTypeName(detailListJSONObject.getString("p_payTypeName"));
                                propertyFeeHistoryItem.setP_paySuccessTime(detailListJSONObject.getString("p_paySuccessTime"));
                                propertyFeeHistoryItemList.add(propertyFeeHistoryItem);
                            }

                            // The month is added only after all its payments are parsed. An
                            // exception in any item ends parsing before this month is added and
                            // skips the UI update, leaving the views as they were.
                            propertyFeeHistory.setPropertyFeeHistoryItemList(propertyFeeHistoryItemList);
                            propertyFeeHistoryList.add(propertyFeeHistory);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A non-empty list hides the empty view and passes the list to
                                // PaymentHistoryListView; otherwise only the empty view shows.
                                if (propertyFeeHistoryList.size() > 0) {
                                    $(R.id.paymentHistoryListEmpty).setVisibility(View.GONE);
                                    $(R.id.paymentHistoryListView).setVisibility(View.VISIBLE);
                                    ((PaymentHistoryListView) $(R.id.paymentHistoryListView)).
                                            notifyDataSetChanged(propertyFeeHistoryList);
                                } else {
                                    $(R.id.paymentHistoryListEmpty).setVisibility(View.VISIBLE);
                                    $(R.id.paymentHistoryListView).setVisibility(View.GONE);
                                }
                            }
                        });
                    } else {
                        // A non-success result shows the server's msg as a long toast; the list
                        // was still cleared above, but the views are not refreshed.
                        final String jsonMsg= result.getString("msg");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PaymentHistoryListActivity.this.showLongToast(jsonMsg);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Transport or server errors show a generic request error toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PaymentHistoryListActivity.this.showLongToast(R.string.xutils_request_error);
                    }
                });
            }

            @Override
            public void onCancelled(CancelledException cex) {
                // Cancellation and completion are only logged.
                LogUtil.e("onCancelled");
            }

            @Override
            public void onFinished() {
                LogUtil.d("onFinished");
            }
        });
    }
}
