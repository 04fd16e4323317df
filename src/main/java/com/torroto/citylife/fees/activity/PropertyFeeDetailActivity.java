/*
 * Shows the fee breakdown for one billing month of a house, using the house, month labels, detail
 * IDs and order number passed in the launching Intent. onCreate reads those extras, sets up the
 * title bar, then calls getQFDetail, which sends one HTTP GET through xUtils. The callback parses
 * the JSON reply into propertyFeeDetailList and then, on the UI thread, fills either the list view
 * or the empty view and sets the total line.
 */
package com.torroto.citylife.fees.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.torroto.citylife.R;
import com.torroto.citylife.fees.bean.House;
import com.torroto.citylife.fees.bean.PropertyFeeDetail;
import com.torroto.citylife.fees.view.PropertyFeeDetailListView;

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

/**
 * 缴费明细
 */
@ContentView(R.layout.fees_activity_propertyfeedetail)
public class PropertyFeeDetailActivity extends BaseActivity {
    private static final String TAG = PropertyFeeDetailActivity.class.getSimpleName();

    private House house;
    private String yearName;
    private String monthName;
    private String monthDate;
    private String detailIDs;
    private String searchOrderNo;
    /**
     * Filled by the network callback and read by the UI runnable it posts afterwards, so both
     * always see the same list instance.
     */
    private List<PropertyFeeDetail> propertyFeeDetailList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // View injection must run before intView and the callback look up views with $.
        x.view().inject(this);

        Intent intent = getIntent();
        // house must be present: getQFDetail dereferences it without a null check, so a missing
        // extra crashes right after layout.
        house = (House) intent.getSerializableExtra("house");
        yearName = intent.getStringExtra("yearName");
        monthName = intent.getStringExtra("monthName");
        monthDate = intent.getStringExtra("monthDate");
        detailIDs = intent.getStringExtra("detailIDs");
        searchOrderNo = intent.getStringExtra("searchOrderNo");

        intView();
        // The request starts only after every field above is set, because it reads them when
        // building its parameters.
        getQFDetail();
    }

    private void intView() {
        TextView txvTitle = $(R.id.txvTitle);
        txvTitle.setText("缴费详情");
        View btnLeft = $(R.id.btnLeft);
        btnLeft.setVisibility(View.VISIBLE);
        View btnRight2 = $(R.id.btnRight2);
        // Only the back button stays visible, and onLeftClick simply finishes the activity.
        btnRight2.setVisibility(View.GONE);
        View btnRight = $(R.id.btnRight);
        btnRight.setVisibility(View.GONE);
    }


    @Event(value = R.id.btnLeft)
    private void onLeftClick(View view) {
        finish();
    }

    /**
     * Sends lpID and cellID from the house plus the month and selection filters. Nothing is shown
     * until the callback returns.
     */
    private void getQFDetail() {
        Log.i(TAG, "获取应缴费用详细列表");
        RequestParams request = new RequestParams("http://server.example/appServer_rLife.ashx?keystr=YOUR_KEYSTR");
        request.addParameter("type", "getQFDetail_jf");
        request.addParameter("lpID", house.getLpid());
        request.addParameter("cellID", house.getCellid());
        request.addParameter("monthDate", monthDate);
        request.addParameter("detailIDs", detailIDs);
        request.addParameter("searchOrderNo", searchOrderNo);
        x.http().get(request, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // Clearing first means a repeated success never appends duplicate rows to the
                    // earlier result.
                    propertyFeeDetailList.clear();

                    // getString throws JSONException when a key is absent. Every such failure is
                    // caught below and only printed, so the screen keeps its unfilled state.
                    if (result.getString("result").equals("success")) {
                        JSONObject item = result.getJSONObject("qfDetailList");
                        // Declared final so the runnable can read it. It is shown only when at
                        // least one row parsed.
                        final String strMoneySum = item.getString("moneySum");
                        JSONArray detailList = item.getJSONArray("detailList");
                        // Any row missing one of the seven keys aborts the loop, leaving a partial
                        // list and skipping the UI update entirely.
                        for (int j = 0; j < detailList.length(); j++) {
                            JSONObject itemDetail = detailList.getJSONObject(j);
                            PropertyFeeDetail propertyFeeDetail = new PropertyFeeDetail();
                            propertyFeeDetail.setChargeId(itemDetail.getString("ChargeId"));
                            propertyFeeDetail.setName(itemDetail.getString("Name"));
                            propertyFeeDetail.setAmount(itemDetail.getString("Amount"));
                            propertyFeeDetail.setWeiyueDays(itemDetail.getString("WeiyueDays"));
                            propertyFeeDetail.setWeiyueAmount(itemDetail.getString("WeiyueAmount"));
                            propertyFeeDetail.setFeeDesc(itemDetail.getString("FeeDesc"));
                            propertyFeeDetail.setThisDate(itemDetail.getString("ThisDate"));

                            propertyFeeDetailList.add(propertyFeeDetail);
                        }
                        // runOnUiThread runs the block at once when already on the main thread and
                        // posts it otherwise, so view changes always happen on the main thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView txvRecordTitle = $(R.id.txvPropertyFeeDetailTitle);
                                // The labels are concatenated unchanged: yearName "A" and
                                // monthName "B" produce "AB" followed by the fixed suffix.
                                txvRecordTitle.setText(yearName + monthName + "缴费明细");

                                if (propertyFeeDetailList.size() > 0) {
                                    $(R.id.propertyFeeDetailListEmpty).setVisibility(View.GONE);
                                    $(R.id.propertyFeeDetailListView).setVisibility(View.VISIBLE);

                                    PropertyFeeDetailListView propertyFeeDetailListView = $(R.id.propertyFeeDetailListView);
                                    // The adapter-like view receives the shared list itself rather
                                    // than a snapshot.
                                    propertyFeeDetailListView.notifyDataSetChanged(propertyFeeDetailList);

                                    TextView txvSumInfo = $(R.id.txvSumInfo);
                                    txvSumInfo.setText("合计：¥" + strMoneySum);
                                } else {
                                    $(R.id.propertyFeeDetailListEmpty).setVisibility(View.VISIBLE);
                                    $(R.id.propertyFeeDetailListView).setVisibility(View.GONE);

                                    TextView txvSumInfo = $(R.id.txvSumInfo);
                                    // An empty detail list ignores the server's moneySum and shows
                                    // a fixed zero total.
                                    txvSumInfo.setText("合计：¥0.00");
                                }
                            }
                        });
                    } else {
                        // Any result value other than "success" is treated as failure, and the
                        // server's msg is shown as a toast.
                        final String jsonMsg = result.getString("msg");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLongToast(jsonMsg);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Network or parsing failures inside xUtils surface only as a generic
                        // error toast. The list and title stay untouched.
                        showLongToast(R.string.xutils_request_error);
                    }
                });
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                // Cancellation and completion only log and leave the screen unchanged.
                LogUtil.e("onCancelled");
            }

            @Override
            public void onFinished() {
                LogUtil.d("onFinished");
            }
        });
    }


}
