/*
 * Shows the unpaid property-fee rows for one house, lets the user select a leading run of them,
 * and pays the selected total through one of two server-backed payment flows. onCreate reads the
 * user name and House from the launching Intent, sets up the title bar and list, then getQFList
 * fetches the rows into propertyFeeList and clears the selection. The inner checkbox listener
 * rebuilds sumMoney and chargeIds from that list. The charge button's popup hands those shared
 * values to wxPay or alipayPay. onPostResume reloads the list whenever the refresh flag in Config
 * is "1", so coming back from another screen can show updated rows.
 */
package com.torroto.citylife.fees.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torroto.citylife.R;
import com.torroto.citylife.fees.Config;
import com.torroto.citylife.fees.bean.House;
import com.torroto.citylife.fees.bean.PropertyFee;
import com.torroto.citylife.fees.bean.PropertyFeeItem;
import com.torroto.citylife.fees.view.PropertyFeeListView;
import com.torroto.citylife.wxapi.WXAction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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

@ContentView(R.layout.fees_activity_propertyfeelist)
public class PropertyFeeListActivity extends BaseActivity {
    private final static String TAG = PropertyFeeListActivity.class
            .getSimpleName();
    /**
     * Sent with both payment requests. It is read from the launching Intent and is not checked for
     * null.
     */
    private String userName;
    /**
     * The house whose fees are listed. Its name gives the title, and its lpid, cellid and isXsd
     * values are sent to the server. It must be present in the Intent, because intView and
     * getQFList use it immediately.
     */
    private House house;
    /**
     * getQFList fills this list. The checkbox listener reads and flags its rows, and both payment
     * methods read the searchOrderNo of row 0.
     */
    private List<PropertyFee> propertyFeeList = new ArrayList<>();
    /**
     * The selected total, rounded to two decimals after each addition. It is reset to 0.0 on every
     * reload and on every checkbox click.
     */
    private Double sumMoney = 0.0;
    /**
     * The detailIDs of the selected rows joined by "|". An empty value means nothing is selected,
     * and then the charge button only shows a toast.
     */
    private String chargeIds = "";
    /**
     * A new popup is created on each charge click. The button handlers dismiss it through this
     * field.
     */
    private PopupWindow popupWindow = null;

    /**
     * Setup order matters: injection, then the Intent extras, then the views, then the first
     * fetch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        final Intent intent = this.getIntent();
        userName = intent.getStringExtra("userName");
        // The cast assumes the extra was stored as a House. A missing extra gives null here, and
        // the next call then fails on it.
        house = (House) intent.getSerializableExtra("house");
        // The view setup runs before getQFList, so the list and its click listener exist before
        // any data arrives.
        intView();
        getQFList();
    }

    /**
     * Sets the title, shows the back button and the payment-history button, hides btnRight2, and
     * wires row taps to the detail screen.
     */
    private void intView() {
        String title = house.getFcName();
        // Cuts everything up to and including the first full-width colon. For example "A：B"
        // becomes "B". A name with no such colon is shown whole.
        if (title.indexOf("：") >= 0) {
            title = title.substring(title.indexOf("：") + 1, title.length());
        }
        ((TextView) $(R.id.txvTitle)).setText(title);

        $(R.id.btnLeft).setVisibility(View.VISIBLE);
        $(R.id.btnRight2).setVisibility(View.GONE);
        ((TextView) $(R.id.btnRight)).setText("历史缴费");
        $(R.id.btnRight).setVisibility(View.VISIBLE);

        // Row taps open the detail screen. Checkbox taps are handled separately through
        // innerItemOnclickListener, which is attached once data loads.
        PropertyFeeListView propertyFeeListView = (PropertyFeeListView) $(R.id.propertyFeeListView);
        propertyFeeListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // The row's PropertyFee is taken from the tapped view's tag, not looked up
                        // by position.
                        PropertyFee propertyFee = (PropertyFee) view.getTag();

                        Intent intent = new Intent(PropertyFeeListActivity.this,
                                PropertyFeeDetailActivity.class);
                        intent.putExtra("house", house);
                        intent.putExtra("yearName", propertyFee.getYearName());
                        intent.putExtra("monthName", propertyFee.getMonthName());
                        intent.putExtra("monthDate", propertyFee.getMonthDate());
                        // The detail screen receives this row's singleDetailIDs. The payment path
                        // uses the combined detailIDs of all selected rows instead.
                        intent.putExtra("detailIDs",
                                propertyFee.getSingleDetailIDs());
                        intent.putExtra("searchOrderNo",
                                propertyFee.getSearchOrderNo());
                        PropertyFeeListActivity.this.startActivity(intent);
                    }
                });
    }

    /**
     * Another screen can set the refresh flag to "1". The flag is reset to "0" right after the
     * reload starts, so each setting causes only one reload.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (Config.getIsRefresh(this).equals("1")) {
            getQFList();
            Config.setIsRefresh(PropertyFeeListActivity.this, "0");
        }
    }

    @Event(R.id.btnLeft)
    private void onLeftClick(View v) {
        finish();
    }

    /**
     * Opens the payment-history list for the same house. "历史缴费" is the label that intView gives
     * this button.
     */
    @Event(R.id.btnRight)
    private void onRightClick(View v) {
        Log.i(TAG, "历史缴费");
        Intent intent = new Intent(this, PaymentHistoryListActivity.class);
        intent.putExtra("house", house);
        startActivity(intent);
    }

    /**
     * Builds and shows the payment-method chooser. It is only reached when at least one fee row
     * has been selected through the checkbox listener.
     */
    @Event(R.id.btnCharge)
    private void onChargeClick(View v) {
        // chargeIds is filled only by the checkbox listener. Rows pre-checked by getQFList do not
        // enable payment until the user clicks a checkbox.
        if (chargeIds.length() <= 0) {
            showShortToast("请选择费用明细进行缴费。");
        } else {
            //初始化PopWindow
            popupWindow = new PopupWindow(PropertyFeeListActivity.this);
            // Full width with content height, anchored to the bottom of llChargeInfo, so it
            // appears as a bottom sheet.
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // A background drawable together with focusable and outside-touchable settings lets
            // taps outside the popup or the back key dismiss it.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);

            // window_paytype must contain buttons with the ids wxpay, alipay and cancel, or the
            // findViewById results below are null.
            View contentView = LayoutInflater.from(PropertyFeeListActivity.this).
                    inflate(R.layout.window_paytype, null);

            popupWindow.setContentView(contentView);

            // Each payment button starts its request and then dismisses the popup. The request
            // runs independently of the popup.
            Button wxpay = (Button) contentView.findViewById(R.id.wxpay);
            wxpay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wxPay();
                    popupWindow.dismiss();
                }
            });

            Button alipay = (Button) contentView.findViewById(R.id.alipay);
            alipay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alipayPay();
                    popupWindow.dismiss();
                }
            });

            Button cancel = (Button) contentView.findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                }
            });

            // 设置背景颜色变暗
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // The window is dimmed while the popup shows. The dismiss listener below restores
            // alpha 1, so every way of closing the popup (the three buttons, an outside tap, back)
            // brightens the window again.
            lp.alpha = 0.7f;
            getWindow().setAttributes(lp);

            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // 设置背景颜色变亮
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    lp.alpha = 1f;
                    getWindow().setAttributes(lp);
                }
            });

            // showAtLocation needs a view that is attached to this window. llChargeInfo only
            // supplies the window token and the parent for bottom gravity.
            LinearLayout llChargeInfo = (LinearLayout) $(R.id.llChargeInfo);
            popupWindow.showAtLocation(llChargeInfo, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Asks the server for payment parameters for the current selection, then hands them to
     * WXAction on the UI thread.
     */
    private void wxPay() {
        Log.i(TAG, "微信支付");
        RequestParams params = new RequestParams("https://fees.example/appServer_rLife.ashx?keystr=YOUR_KEYSTR");
        params.addParameter("type", "wxPay_jf");
        params.addParameter("userName", userName);
        params.addParameter("cellID", house.getCellid());
        params.addParameter("from", "android");
        params.addParameter("feeSourceFlag", house.getIsXsd());
        // The "|"-joined detail ids of rows 0..n that the checkbox listener selected, for example
        // "A|B".
        params.addParameter("chargeIds", chargeIds);
        // Sent as the rounded double, so a total of 8 goes out as 8.0 after the parameter is
        // turned into text.
        params.addParameter("totalFee", sumMoney);
        // The order number is taken from the first listed row only, not from every selected row.
        params.addParameter("searchOrderNo", propertyFeeList.get(0).getSearchOrderNo());
        x.http().get(params, new Callback.CommonCallback<org.json.JSONObject>() {
            @Override
            public void onSuccess(org.json.JSONObject result) {
                try {
                    // Only the exact string "success" counts as success. Any other value makes the
                    // server's "msg" appear as a long toast.
                    String jsonResult = result.getString("result");
                    if (jsonResult.equals("success")) {
                        final String parameters = result.getString("parameters");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The server returns the prepay payload Base64-encoded. It is
                                // decoded here and passed on unchanged to prepay.
                                String parametersDecode = new String(Base64.decode(
                                        parameters, Base64.DEFAULT));
                                //1、检查是否安装微信，且版本是否支持微信支付
                                if (WXAction.getInstance(PropertyFeeListActivity.this)
                                        .isWebchatAvaliable()) {
                                    // The app must be installed and support payment. Each failed
                                    // check shows its own toast, and no payment is started.
                                    if (WXAction.getInstance(PropertyFeeListActivity.this).isSupportWXPay()) {
                                        //2、调起客户端支付
                                        com.torroto.citylife.wxapi.Config.setWXPayType(PropertyFeeListActivity.this,
                                                "RYPropertyPayment2");
                                        // The payment type and an empty return URL are stored
                                        // before prepay is called. The shared wxapi Config values
                                        // are presumably read when the payment result comes back.
                                        com.torroto.citylife.wxapi.Config.setReturnURL(PropertyFeeListActivity.this, "");
                                        WXAction.getInstance(PropertyFeeListActivity.this)
                                                .prepay(PropertyFeeListActivity.this, parametersDecode);
                                    } else {
                                        showShortToast(R.string.wx_error_lowVersion2);
                                    }
                                } else {
                                    //如果没有安装微信客户端，给出提示
                                    showShortToast(R.string.wx_error_uninstalled);
                                }
                            }
                        });
                    } else {
                        // A missing "msg" key throws a JSONException. The catch below only prints
                        // it, so the user then sees nothing.
                        String jsonMsg = result.getString("msg");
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

            // Network or HTTP failures show one generic error toast. Cancellation and completion
            // are only logged.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLongToast(R.string.xutils_request_error);
                    }
                });
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogUtil.e("onCancelled");
            }

            @Override
            public void onFinished() {
                LogUtil.d("onFinished");
            }
        });
    }

    /**
     * Sends the same request fields as wxPay but with type alipayPay_jf. It expects a
     * Base64-encoded URL and opens it in AlipayWebViewActivity.
     */
    private void alipayPay() {
        Log.i(TAG, "支付宝支付");
        RequestParams params = new RequestParams("https://fees.example/appServer_rLife.ashx?keystr=YOUR_KEYSTR");
        params.addParameter("type", "alipayPay_jf");
        params.addParameter("userName", userName);
        params.addParameter("cellID", house.getCellid());
        params.addParameter("from", "android");
        params.addParameter("feeSourceFlag", house.getIsXsd());
        params.addParameter("chargeIds", chargeIds);
        params.addParameter("totalFee", sumMoney);
        params.addParameter("searchOrderNo", propertyFeeList.get(0).getSearchOrderNo());

        x.http().get(params, new Callback.CommonCallback<org.json.JSONObject>() {
            @Override
            public void onSuccess(org.json.JSONObject result) {
                try {
                    String jsonResult = result.getString("result");
                    if (jsonResult.equals("success")) {
                        // On success the payment page comes back as a Base64 string under "url".
                        final String url = result.getString("url");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The decoded URL is logged and then passed under the extra key
                                // "Url", which AlipayWebViewActivity must read under that exact
                                // name.
                                String urlDecode = new String(Base64.decode(
                                        url, Base64.DEFAULT));
                                Log.i(TAG, urlDecode);

                                //调用网页版支付宝支付
                                Intent intent = new Intent(PropertyFeeListActivity.this,
                                        AlipayWebViewActivity.class);
                                intent.putExtra("Url", urlDecode);
                                PropertyFeeListActivity.this.startActivity(intent);
                            }
                        });
                    } else {
                        // As in wxPay, a non-success result shows the server's "msg" and no
                        // activity is started.
                        String jsonMsg = result.getString("msg");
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

            // The failure path matches wxPay: one generic toast, and nothing is retried.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLongToast(R.string.xutils_request_error);
                    }
                });
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogUtil.e("onCancelled");
            }

            @Override
            public void onFinished() {
                LogUtil.d("onFinished");
            }
        });
    }

    /**
     * Fetches the unpaid fee list for the house's lpID and cellID, rebuilds propertyFeeList and
     * clears the selection. It runs on create and on each flagged resume.
     */
    private void getQFList() {
        Log.i(TAG, "获取应缴物业费列表");
        RequestParams params = new RequestParams("http://fees.example/appServer_rLife.ashx?keystr=YOUR_KEYSTR");
        params.addParameter("type", "getQFList_jf");
        // This request sends only house identifiers. It does not send userName or the current
        // selection.
        params.addParameter("lpID", house.getLpid());
        params.addParameter("cellID", house.getCellid());

        x.http().get(params, new Callback.CommonCallback<org.json.JSONObject>() {
            @Override
            public void onSuccess(org.json.JSONObject result) {
                try {
                    // The list and selection are cleared before the result is checked. A
                    // non-success response therefore leaves propertyFeeList empty as well.
                    propertyFeeList.clear();
                    sumMoney = 0.0;// 重新加载（如支付后）时清除已选的费用
                    // Clearing chargeIds here means the charge button refuses to pay until the
                    // user ticks a row again. This keeps ids from a paid list from being sent a
                    // second time.
                    chargeIds = "";
                    String jsonResult = result.getString("result");
                    if (jsonResult.equals("success")) {
                        // Each qfList entry becomes one PropertyFee with its nested detailList
                        // items. Any missing key aborts the whole parse at the JSONException
                        // catch.
                        JSONArray qfList = result.getJSONArray("qfList");
                        for (int i = 0; i < qfList.length(); i++) {
                            JSONObject item = qfList.getJSONObject(i);

                            PropertyFee propertyFee = new PropertyFee();
                            propertyFee.setYearName(item.getString("yearName"));
                            propertyFee.setMonthName(item.getString("monthName"));
                            propertyFee.setMonthDate(item.getString("monthDate"));
                            propertyFee.setSearchOrderNo(item.getString("searchOrderNo"));
                            propertyFee.setDetailIDs(item.getString("detailIDs"));
                            propertyFee.setSingleDetailIDs(item.getString("singleDetailIDs"));
                            propertyFee.setMoneySum(item.getString("moneySum"));
                            // Today is reduced to midnight by formatting and then parsing it with
                            // a day-only pattern, so the comparison below ignores the time of day.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            Date date = new Date(System.currentTimeMillis());
                            try {
                                Date today = simpleDateFormat.parse(simpleDateFormat.format(date));
                                // monthDate is expected in "yyyy-MM" form. Adding "-01" gives the
                                // first day of that month.
                                Date monthStart = simpleDateFormat.parse(propertyFee.getMonthDate() + "-01");
                                // A row is pre-checked when its month starts today or later, and
                                // left unchecked when the month began before today. So the first
                                // day of the current month is still checked that day, and the
                                // current month is unchecked on any later day.
                                if (today.getTime() <= monthStart.getTime()) {
                                    propertyFee.setChecked(true);
                                } else {
                                    propertyFee.setChecked(false);
                                }
                            } catch (ParseException e) {
                                // If either date fails to parse, setChecked is skipped and the row
                                // keeps whatever default PropertyFee has.
                                e.printStackTrace();
                            }

                            // The per-item breakdown is stored with the fee row. This method does
                            // not use these amounts for the total; the total comes from moneySum.
                            JSONArray detailList = item.getJSONArray("detailList");
                            List<PropertyFeeItem> propertyFeeItemList = new ArrayList<>();
                            for (int j = 0; j < detailList.length(); j++) {
                                JSONObject itemDetail = detailList.getJSONObject(j);

                                PropertyFeeItem propertyFeeItem = new PropertyFeeItem();
                                propertyFeeItem.setT_fiId(itemDetail.getInt("t_fiId"));
                                propertyFeeItem.setT_fiName(itemDetail.getString("t_fiName"));
                                // getInt and getDouble throw if the value is not numeric, which
                                // ends the parse the same way a missing key does.
                                propertyFeeItem.setFiMoney(itemDetail.getDouble("fiMoney"));
                                propertyFeeItemList.add(propertyFeeItem);
                            }
                            propertyFee.setPropertyFeeItemList(propertyFeeItemList);

                            propertyFeeList.add(propertyFee);
                        }
                        // The view is updated on the UI thread. The total text is reset to the
                        // empty-selection string to match the cleared sumMoney.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((TextView) $(R.id.txvChargeInfoEmpty)).setText(R.string.fees_charge_info_empty);
                                // With rows, the list is shown and refreshed, and the checkbox
                                // listener is re-attached. With none, the empty view replaces it.
                                if (propertyFeeList.size() > 0) {
                                    $(R.id.propertyFeeListEmpty).setVisibility(View.GONE);
                                    $(R.id.propertyFeeListView).setVisibility(View.VISIBLE);

                                    ((PropertyFeeListView) $(R.id.propertyFeeListView))
                                            .setOnInnerItemOnClickListener(innerItemOnclickListener)
                                            .notifyDataSetChanged(propertyFeeList);
                                } else {
                                    // An empty qfList still counts as success, so the empty
                                    // placeholder shows instead of a toast.
                                    $(R.id.propertyFeeListEmpty).setVisibility(View.VISIBLE);
                                    $(R.id.propertyFeeListView).setVisibility(View.GONE);
                                }
                            }
                        });
                    } else {
                        // This branch shows the server message but leaves the previous rows
                        // visible, even though propertyFeeList was already cleared.
                        String jsonMsg = result.getString("msg");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLongToast(jsonMsg);
                            }
                        });
                    }
                } catch (JSONException e) {
                    // Parse errors are only printed. Neither the list view nor a toast reflects
                    // them.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Same generic error toast as the payment requests. The list view is left as it
                // was.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLongToast(R.string.xutils_request_error);
                    }
                });
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogUtil.e("onCancelled");
            }

            @Override
            public void onFinished() {
                LogUtil.d("onFinished");
            }
        });
    }

    /**
     * Handles a checkbox tap on row position. It recomputes the selection from scratch, so
     * clicking the same row twice gives the same result.
     */
    PropertyFeeListView.InnerItemOnclickListener innerItemOnclickListener = new PropertyFeeListView.InnerItemOnclickListener() {
        @Override
        public void onFeesCheckBoxClick(PropertyFee propertyFee, int position) {
            //不允许断选
            sumMoney = 0.0;
            chargeIds = "";
            // Selection is always a prefix: rows 0..position are checked and all later rows
            // unchecked. The user cannot leave a gap, and row 0 stays checked after any click.
            for (int i = 0; i < propertyFeeList.size(); i++) {
                // Example: moneySum values "12.30", "45.67" and "8.00" with position 1 check the
                // first two rows and give sumMoney 57.97.
                if (i <= position) {
                    propertyFeeList.get(i).setChecked(true);
                    sumMoney += Double.parseDouble(propertyFeeList.get(i).getMoneySum());
                    // Rounds to cents after every addition, so drift such as 57.970000000000006
                    // becomes 57.97 again through Math.round(5797.0000000000006)/100.
                    sumMoney = (double) Math.round(sumMoney * 100) / 100;
                    // Each selected row adds its combined detailIDs followed by "|". For example
                    // "A" and "B" become "A|B|".
                    chargeIds += propertyFeeList.get(i).getDetailIDs() + "|";
                } else {
                    propertyFeeList.get(i).setChecked(false);
                }
            }
            // The trailing "|" is removed, so "A|B|" becomes "A|B". The total is then shown as red
            // enlarged "¥" text, and the list is redrawn with the new check states.
            if (chargeIds.length() > 0) {
                chargeIds = chargeIds.substring(0, chargeIds.length() - 1);
            }
            ((TextView) $(R.id.txvChargeInfoEmpty))
                    .setText(Html.fromHtml("合计：<font color='#FF0000'><big>¥" + String.valueOf(sumMoney) + "</big>"
                            + "</font>"));
            ((PropertyFeeListView) $(R.id.propertyFeeListView))
                    .setOnInnerItemOnClickListener(innerItemOnclickListener)
                    .notifyDataSetChanged(propertyFeeList);
        }
    };
}
