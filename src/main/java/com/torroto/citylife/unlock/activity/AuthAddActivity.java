/*
 * Screen for granting another phone number access to one house, which the caller chooses by
 * passing a serialized User under "user". Tapping Add checks the typed number, copies the house
 * location from the passed User into a new User, and sends a saveAuthorizedUser GET with this
 * activity as the callback. onSuccess routes the reply by its "unlockType" field. The result
 * handler then sets RESULT_OK or RESULT_CANCELED for the launching activity and shows a tip
 * dialog. The screen stays open after a save, and on success its inputs are cleared so another
 * number can be entered.
 */
package com.torroto.citylife.unlock.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torroto.citylife.R;
import com.torroto.citylife.unlock.Config;
import com.torroto.citylife.unlock.bean.House;
import com.torroto.citylife.unlock.bean.User;
import com.torroto.citylife.unlock.view.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.unlock_activity_auth_add)
public class AuthAddActivity extends BaseActivity implements CommonCallback<JSONObject> {

    @ViewInject(R.id.edtPhone)
    private EditText edtPhone;
    @ViewInject(R.id.tvFCName)
    private TextView tvFCName;
    @ViewInject(R.id.edtRemark)
    private EditText edtRemark;

    private List<House> houseList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the @ViewInject fields and @Event handlers; without it edtPhone, tvFCName and the
        // click methods are never connected.
        x.view().inject(this);
        initView();
    }

    private void initView() {
        ((TextView) $(R.id.txvTitle)).setText(R.string.add_authorize_user);
        $(R.id.btnLeft).setVisibility(View.VISIBLE);

        // The launching intent must carry a User under "user"; if it is missing, getHeaderName
        // throws and the screen fails to open. The header name labels which house is being shared.
        User user = (User) getIntent().getSerializableExtra("user");
        tvFCName.setText(user.getHeaderName());
    }

    @Event(R.id.btnLeft)
    private void onLeftClick(View v) {
        finish();
    }

    @Event(R.id.btnAdd)
    private void onAddClick(View v) {
        saveAuthorizedUser();
    }


    private void saveAuthorizedUser() {
        // The signed-in phone, stored in Config by AuthManageActivity; it is sent as the owner and
        // compared below so that owners cannot authorise themselves.
        String phone = Config.getLoginID(this);

        //验证手机号
        if (edtPhone.getText().toString().equals("")) {
            createTipDialog(R.string.error_phone_is_not_empty);
            return;
        }

        //验证手机号
        if (edtPhone.getText().length() != 11) {
            createTipDialog(R.string.error_phone_format_incorrect);
            return;
        }

        if (edtPhone.getText().toString().equals("00000000000")) {
            createTipDialog(R.string.error_phone_format_incorrect);
            return;
        }
        if (edtPhone.getText().toString().equals(phone)) {
            createTipDialog(R.string.unlock_authadd_save_fail6);
            return;
        }

        // Only the four location fields come from the passed User; phone and remark come from the
        // inputs, so the row's existing phone is never sent.
        User userParam = (User) getIntent().getSerializableExtra("user");
        User user = new User();
        user.setCommunity(userParam.getCommunity());
        user.setBuilding(userParam.getBuilding());
        user.setUnit(userParam.getUnit());
        user.setRoomNumber(userParam.getRoomNumber());
        user.setPhone(edtPhone.getText().toString());
        user.setRemark(edtRemark.getText().toString());

        // The request type is the URL path; the owner goes as "phone", the new number as "uPhone",
        // and community, building, unit and house identify the house.
        RequestParams params = new RequestParams(Config.SERVER_URL+Config.TYPE_SAVE_AUTHORIZED_USER);
        params.addBodyParameter("phone", phone);
        params.addParameter("uPhone", user.getPhone());
        params.addParameter("community", user.getCommunity());
        params.addParameter("building", user.getBuilding());
        params.addParameter("unit", user.getUnit());
        params.addParameter("house", user.getRoomNumber());
        try {
            URLEncoder.encode(user.getRemark(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.addParameter("remark", user.getRemark());
        // Asynchronous: the outcome arrives in onSuccess or onError, followed by onFinished.
        x.http().get(params, this);
    }


    @Override
    public void onSuccess(JSONObject result) {
        LogUtil.d("Result:"+ result);
        try {
            // Replies without "unlockType" are rejected with a toast; a reply of any type other
            // than saveAuthorizedUser falls through the switch and is ignored.
            if (result.isNull("unlockType")) {
                LogUtil.e("Data is not legal!");
                Toast.makeText(this, "Data is not legal!", Toast.LENGTH_LONG).show();
                return;
            }
            String unlockType = result.getString("unlockType");
            switch (unlockType) {
                case Config.TYPE_SAVE_AUTHORIZED_USER:
                    saveAuthorizedUserResult(result);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveAuthorizedUserResult(JSONObject result) {
        try {
            // Code 1 means saved; 13, 14 and 15 each have their own message, and 0 or any other
            // code gets the generic failure message. setResult runs first on every path, so the
            // launcher sees the latest outcome when this screen closes.
            int jsonResult = result.getInt("result");
            switch (jsonResult) {
                case 1:
                    // RESULT_OK makes AuthManageActivity reload its first list when this screen
                    // finishes; a later failed save in the same visit overwrites it with
                    // RESULT_CANCELED.
                    setResult(RESULT_OK);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            edtPhone.setText("");
                            edtRemark.setText("");
                        }
                    });
                    createTipDialog(R.string.unlock_authadd_save_success);
                    break;
                case 15:
                    setResult(RESULT_CANCELED);
                    createTipDialog(R.string.unlock_authadd_save_fail15);
                    break;
                case 14:
                    setResult(RESULT_CANCELED);
                    createTipDialog(R.string.unlock_authadd_save_fail14);
                    break;
                case 13:
                    setResult(RESULT_CANCELED);
                    createTipDialog(R.string.unlock_authadd_save_fail13);
                    break;
                case 0:
                    setResult(RESULT_CANCELED);
                    createTipDialog(R.string.unlock_authadd_save_fail);
                    break;
                default:
                    setResult(RESULT_CANCELED);
                    createTipDialog(R.string.unlock_authadd_save_fail);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        // Network or parse failures show only a generic toast and leave any result code set
        // earlier unchanged.
        Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCancelled(CancelledException cex) {
        LogUtil.e("onCancelled");
    }

    @Override
    public void onFinished() {
        LogUtil.d("onFinished");
    }
}
