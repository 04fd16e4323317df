/*
 * Landing screen of the fees flow. It takes the community code, property code, user name and
 * session key from the launching intent and asks the server for the user's houses. It then shows a
 * banner and the house list or, when there are none, a dialog leading to the binding screen.
 * Parsing happens in the request callback, and all view changes are posted to the UI thread.
 * Picking a house opens PropertyFeeListActivity, and tapping the banner opens
 * AlipayWebViewActivity with a URL carrying the four intent values.
 */
package com.torroto.citylife.fees.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.torroto.citylife.MeActivity;
import com.torroto.citylife.R;
import com.torroto.citylife.fees.Config;
import com.torroto.citylife.fees.bean.House;
import com.torroto.citylife.fees.view.HouseListView;
import com.torroto.citylife.unlock.view.CustomDialog;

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

@ContentView(R.layout.fees_activity_main)
public class FeesMainActivity extends BaseActivity {
    private static final String TAG = FeesMainActivity.class.getSimpleName();
    /**
     * These four extras are read once in onCreate and reused for the request, the banner URL and
     * the house screen; a missing extra leaves its field null.
     */
    private String communityCode;
    private String wuyeCode;
    private String userName;
    private String ssokey;
    /**
     * Filled by getFCList and handed to the list view; cleared at the start of every onSuccess.
     */
    private List<House> houseList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection sets the content view from @ContentView and binds the @Event handlers, so it
        // must run before intView looks up views.
        x.view().inject(this);

        Intent intent = getIntent();
        communityCode = intent.getStringExtra("communityCode");
        wuyeCode = intent.getStringExtra("wuyeCode");
        userName = intent.getStringExtra("userName");
        ssokey = intent.getStringExtra("ssokey");

        // Fields are read before getFCList because the request sends userName.
        intView();
        getFCList();
    }

    /*
     * 初始化控件 *
     */
    private void intView() {
        ((TextView) $(R.id.txvTitle)).setText(R.string.fees_index_title);
        $(R.id.btnLeft).setVisibility(View.VISIBLE);
        $(R.id.btnRight2).setVisibility(View.GONE);
    }

    /**
     * 左按钮点击
     */
    @Event(value = R.id.btnLeft)
    private void onLeftClick(View view) {
        finish();
    }

    /*
     * 根据用户信息获取房产列表信息 *
     */
    private void getFCList() {
        Log.i(TAG, "");
        RequestParams requestParams = new RequestParams(Config.SERVER_URL);
        // A GET to the shared endpoint, selected by the type parameter and filtered by userName.
        requestParams.addParameter("type", Config.TYPE_GETFCLIST);
        requestParams.addParameter("userName", userName);
        x.http().get(requestParams, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // Cleared first so a repeated response does not append to earlier houses. Any
                    // missing key below throws JSONException, which is only printed, so the UI is
                    // then left unchanged.
                    houseList.clear();
                    if (result.getString("result").equals("success")) {
                        // Captured as finals for the UI runnable: imgPath is loaded into the
                        // banner and imgURL is the page a banner tap opens.
                        final String imgPath = result.getString("imgPath");
                        final String imgURL = result.getString("imgURL");
                        JSONArray houseListJSONArray = result.getJSONArray("fcList");
                        int length = houseListJSONArray.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject houseJSONObject = houseListJSONArray.getJSONObject(i);
                            House house = new House();
                            house.setLpid(houseJSONObject.getInt("lpid"));
                            house.setCellid(houseJSONObject.getInt("cellid"));
                            house.setFcName(houseJSONObject.getString("fcName"));
                            house.setIsXsd(houseJSONObject.getInt(""));
                            houseList.add(house);
                        }

                        // runOnUiThread runs the block at once when already on the main thread and
                        // posts it otherwise.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageView ivBanner = $(R.id.ivBanner);
                                ivBanner.setScaleType(ImageView.ScaleType.FIT_XY);
                                // The bundled fees_banner drawable shows while the remote image
                                // loads.
                                Picasso.with(FeesMainActivity.this).load(imgPath).placeholder(R.drawable.fees_banner).into(ivBanner);
                                ivBanner.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A null, empty or "#" link makes the banner tap do
                                        // nothing.
                                        if (imgURL != null && !"".equals(imgURL) && !"#".equals(imgURL)) {
                                            String webUrl = FeesMainActivity.this.buildWebPageUrl(imgURL, communityCode, wuyeCode, userName, ssokey);

                                            Bundle bundle = new Bundle();
                                            bundle.putString("Url", webUrl);
                                            startActivity(new Intent(FeesMainActivity.this, AlipayWebViewActivity.class).putExtras(bundle));
                                        }
                                    }
                                });

                                // A non-empty list hides the empty view, shows the list, sets the
                                // row callback and refreshes the list with houseList through the
                                // chained notifyDataSetChanged.
                                if (houseList.size() > 0) {
                                    $(R.id.fcListEmpty).setVisibility(View.GONE);
                                    $(R.id.fcListView).setVisibility(View.VISIBLE);
                                    ((HouseListView) $(R.id.fcListView)).setOnInnerItemOnClickListener(new HouseListView.InnerItemOnclickListener() {
                                        @Override
                                        public void onSearchClick(House house, int position) {
                                            // The house screen gets the user name and the tapped
                                            // House object.
                                            Intent intent = new Intent(FeesMainActivity.this, PropertyFeeListActivity.class);
                                            intent.putExtra("userName", userName);
                                            intent.putExtra("house", house);
                                            startActivity(intent);
                                        }
                                    }).notifyDataSetChanged(houseList);
                                } else {
                                    // With no houses the empty view is shown along with a
                                    // non-cancelable dialog. Its button, the only way out of the
                                    // dialog, opens MeActivity with sourceFlag "htmlGotoBindFC".
                                    $(R.id.fcListEmpty).setVisibility(View.VISIBLE);
                                    $(R.id.fcListView).setVisibility(View.GONE);

                                    CustomDialog.Builder builder = new CustomDialog.Builder(FeesMainActivity.this);
                                    builder.setMessage(R.string.fees_index_fclist_empty_dialog);
                                    builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(FeesMainActivity.this, MeActivity.class);
                                            intent.putExtra("sourceFlag", "htmlGotoBindFC");
                                            FeesMainActivity.this.startActivity(intent);
                                            dialog.dismiss();
                                        }
                                    });
                                    CustomDialog customDialog = builder.create();
                                    customDialog.setCancelable(false);
                                    customDialog.show();
                                }
                            }
                        });
                    } else {
                        // A result other than "success" shows the server's msg text as a long
                        // toast; a missing msg throws JSONException and nothing is shown.
                        final String jsonMsg= result.getString("msg");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FeesMainActivity.this.showLongToast(jsonMsg);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network or server failures show a generic request error toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FeesMainActivity.this.showLongToast(R.string.xutils_request_error);
                    }
                });
            }

            @Override
            public void onCancelled(CancelledException cex) {
                // Cancellation and completion only log; no loading state is kept to reset.
                LogUtil.e("onCancelled");
            }

            @Override
            public void onFinished() {
                LogUtil.d("onFinished");
            }
        });
    }
}
