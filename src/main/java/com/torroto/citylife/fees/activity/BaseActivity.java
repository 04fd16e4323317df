/*
 * Base class for the fees screens. It offers a typed findViewById shortcut, a shared Utils
 * instance, a static slot for one activity instance, a single reusable tip dialog and toast
 * helpers. It also builds web page URLs that carry the community, property, user and session
 * values.
 */
package com.torroto.citylife.fees.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.torroto.citylife.R;
import com.torroto.citylife.fees.Utils;
import com.torroto.citylife.unlock.view.CustomDialog;

/**
 * acitivity基类
 */

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Static, so it holds whatever activity was last passed to setInstance and stays set after
     * that activity finishes; it is null until then.
     */
    private static BaseActivity instance = null;// activity实例
    private CustomDialog customDialog;
    public Utils utils = Utils.getInstance();

    public static BaseActivity getInstance() {
        return instance;
    }

    public void setInstance(BaseActivity instance) {
        BaseActivity.instance = instance;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T $(int id) {
        // The unchecked cast means a wrong type T fails with ClassCastException where the result
        // is assigned, not here.
        return (T) findViewById(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 显示提示对话框
     */
    public void createTipDialog(final int resid) {

        // Posted to the UI thread so the dialog can be requested from background threads such as
        // network callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomDialog.Builder builder = new CustomDialog.Builder(BaseActivity.this);
                builder.setMessage(resid);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                // 清除已有的dialog，显示新的Dialog
                if (customDialog != null && customDialog.isShowing()) {
                    customDialog.dismiss();
                }

                customDialog = builder.create();
                // Not cancelable, so only the OK button closes it.
                customDialog.setCancelable(false);
                customDialog.show();
            }
        });

    }

    /**
     * 短时间显示Toast
     *
     * @param info 显示的内容
     */
    public void showShortToast(String info) {
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }

    /**
     * 短时间显示Toast
     *
     * @param info 显示的内容
     */
    public void showShortToast(int info) {
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }

    /**
     * 长时间显示Toast
     *
     * @param info 显示的内容
     */
    public void showLongToast(String info) {
        Toast.makeText(this, info, Toast.LENGTH_LONG).show();
    }

    public void showLongToast(int info) {
        Toast.makeText(this, info, Toast.LENGTH_LONG).show();
    }

    /**
     * 构造URL
     *
     * @param url           网页链接
     * @param communityCode 社区编码
     * @param wuyeCode      物业编码
     * @param userName      用户信息
     * @param ssokey        证书(sessionID)
     * @return 结果
     */
    public String buildWebPageUrl(String url, String communityCode, String wuyeCode, String userName, String ssokey) {
        String getStr = "";
        if (!url.endsWith("?")) {
            getStr = url.contains("?") ? "&" : "?";
        }
        // Values are concatenated as given, so a null argument appears as the text null.
        return url + getStr + "community=" + communityCode + "&wuyeCode=" + wuyeCode + "" + "&username=" + userName + "&ssokey=" + ssokey;
    }

}
