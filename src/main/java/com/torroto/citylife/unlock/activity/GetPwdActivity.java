/*
 * Requests a temporary door password for one device, either sent by SMS to a phone number the user
 * types or returned to the app for display. The device id, name and house name arrive as intent
 * extras and fill the header views. The Get Now button is disabled when a request goes out, and
 * the result handlers or onError turn it back on. Both requests report to this activity as their
 * xUtils callback, and onSuccess picks the handler from the reply's unlockType field.
 */
package com.torroto.citylife.unlock.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torroto.citylife.R;
import com.torroto.citylife.unlock.Config;
import com.torroto.citylife.unlock.view.BaseActivity;
import com.torroto.citylife.unlock.view.CustomDialog;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.x;

@ContentView(R.layout.unlock_activity_get_pwd)
public class GetPwdActivity extends BaseActivity implements Callback.CommonCallback<JSONObject> {

    /**
     * Kept as a field so the radio listener and the click handler both reach the same phone input.
     */
    private EditText edtPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initView: it applies the @ContentView layout and binds the @Event
        // handlers, and initView reads views from that layout.
        x.view().inject(this);
        initView();
    }

    private void initView() {
        ((TextView) $(R.id.txvTitle)).setText(R.string.get_password);
        $(R.id.btnLeft).setVisibility(View.VISIBLE);

        // These are the keys that MainActivity's long-press menu puts into the intent.
        String id = getIntent().getStringExtra("id");
        String name = getIntent().getStringExtra("name");
        String houseName = getIntent().getStringExtra("houseName");

        edtPhone = (EditText) $(R.id.edtPhone);

        ((TextView) $(R.id.txvId)).setText(id);
        ((TextView) $(R.id.txvName)).setText(name);
        ((TextView) $(R.id.txvHouseName)).setText(houseName);

        ((RadioButton) $(R.id.rdoSendToPhone)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The phone field is editable only while the send-to-phone option is checked,
                // since only the SMS request uses it.
                if (isChecked) {
                    edtPhone.setEnabled(true);
                } else {
                    edtPhone.setEnabled(false);
                }
            }
        });
    }

    @Event(R.id.btnLeft)
    private void onLeftClick(View v) {
        finish();
    }

    @Event(R.id.btnGetNow)
    private void onGetNowClick(View v) {
        // The device id is read from the intent again here rather than kept from initView.
        String id = getIntent().getStringExtra("id");

        if (((RadioButton) $(R.id.rdoSendToPhone)).isChecked()) {
            // matches() tests the whole text: 11 digits, a leading 1, then a digit from 3 to 9,
            // then nine more digits. For example, "13812345678" passes, "12812345678" fails on its
            // second digit, and "1381234567" fails for being one digit short.
            if (!edtPhone.getText().toString().matches("1(3|4|5|6|7|8|9)\\d{9}")) {
                // an empty number and a malformed one each get their own message
                createTipDialog(edtPhone.getText().length() == 0 ? R.string.error_phone_is_not_empty : R.string.error_phone_format_incorrect);
            } else {
                // Disabling the button blocks repeat requests until a response handler or onError
                // enables it again.
                v.setEnabled(false);
                getTempPasswordBySMS(id, edtPhone.getText().toString());
            }
        } else {
            v.setEnabled(false);
            getTempPassword(id);
        }
    }

    /**
     * Sends the logged-in user's ID as phone, plus the device ID and the number that should
     * receive the SMS. The reply's unlockType names this request, so onSuccess routes it to
     * getTempPasswordBySMSResult.
     */
    private void getTempPasswordBySMS(String deviceID, String phone) {
        RequestParams params = new RequestParams("https://open.doorservice.example/RemoteDoorServiceManage/getOpenPwdToSMS");
        String loginUserID = Config.getLoginID(this);
        params.addBodyParameter("phone", loginUserID);
        params.addParameter("deviceId", deviceID);
        params.addParameter("smsPhone", phone);
        params.addParameter("flag", 1);
        x.http().get(params, this);
    }

    /**
     * Same request as getTempPasswordBySMS but without smsPhone; the reply carries the password
     * itself, which getTempPasswordResult shows.
     */
    private void getTempPassword(String deviceID) {
        RequestParams params = new RequestParams("https://open.doorservice.example/RemoteDoorServiceManage/getOpenPwdToWX");
        String loginUserID = Config.getLoginID(this);
        params.addBodyParameter("phone", loginUserID);
        params.addParameter("deviceId", deviceID);
        params.addParameter("flag", 1);
        x.http().get(params, this);
    }


    @Override
    public void onSuccess(JSONObject result) {
        LogUtil.d("Result:" + result);
        try {
            // A reply without unlockType cannot be routed to a result handler, so the button is
            // re-enabled here instead.
            if (result.isNull("unlockType")) {
                LogUtil.e("Data is not legal!");
                Toast.makeText(this, "Data is not legal!", Toast.LENGTH_LONG).show();
                $(R.id.btnGetNow).setEnabled(true);
                return;
            }
            // Any other unlockType value matches no case; the reply is then only logged above.
            switch (result.getString("unlockType")) {
                case "getOpenPwdToSMS":
                    getTempPasswordBySMSResult(result);
                    break;
                case "getOpenPwdToWX":
                    getTempPasswordResult(result);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getTempPasswordBySMSResult(JSONObject result) {
        // Re-enabled before parsing, so a reply that lacks the result key still leaves the button
        // usable.
        $(R.id.btnGetNow).setEnabled(true);
        try {
            int jsonResult = result.getInt("result");
            // Result codes: 1 means sent, 2 gives the over-limit message, 13 means no permission,
            // and 0 or any other code gives the generic SMS failure.
            switch (jsonResult) {
                case 1:
                    createTipDialog(R.string.success_getPwd_SMS);
                    break;
                case 0:
                    createTipDialog(R.string.error_getPwd_SMS);
                    break;
                case 2:
                    super.createTipDialog(R.string.error_getPwd_SMS_outnumbering);
                    break;
                case 13:
                    super.createTipDialog(R.string.no_permission);
                    break;
                default:
                    super.createTipDialog(R.string.error_getPwd_SMS);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getTempPasswordResult(JSONObject result) {
        $(R.id.btnGetNow).setEnabled(true);
        try {
            int jsonResult = result.getInt("result");
            switch (jsonResult) {
                case 1:
                    // Read before the Runnable is built; a missing password key throws here and no
                    // dialog appears.
                    String password = result.getString("password");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomDialog.Builder builder = new CustomDialog.Builder(GetPwdActivity.this);
                            // The your_pwd_is format takes the house name, the device name and the
                            // password, in that order, read back from the header views.
                            final String text = String.format(Locale.CHINA, getString(R.string.your_pwd_is), ((TextView) $(R.id.txvHouseName)).getText(), ((TextView) $(R.id.txvName)).getText(), password);
                            builder.setMessage(text);
                            builder.setPositiveButton(R.string.copy_content,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            ClipboardManager cm = (ClipboardManager) getSystemService(GetPwdActivity.this.CLIPBOARD_SERVICE);
                                            // The whole formatted message is copied, not the
                                            // password alone.
                                            cm.setPrimaryClip(ClipData.newPlainText("text", text));
                                            Toast.makeText(GetPwdActivity.this,
                                                    R.string.copy_success,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                            builder.setNegativeButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            CustomDialog customDialog = builder.create();
                            // The dialog cannot be cancelled, so only its two buttons close it.
                            customDialog.setCancelable(false);
                            customDialog.show();
                        }
                    });
                    break;
                case 0:
                    createTipDialog(R.string.error_getPwd);
                    break;
                case 2:
                    super.createTipDialog(R.string.error_getPwd_WX_outnumbering);
                    break;
                case 13:
                    super.createTipDialog(R.string.no_permission);
                    break;
                default:
                    super.createTipDialog(R.string.error_getPwd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        // Re-enables the button so that a failed request can be retried.
        $(R.id.btnGetNow).setEnabled(true);
        Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        LogUtil.e("onCancelled");
    }

    @Override
    public void onFinished() {
        LogUtil.d("onFinished");
    }

}
