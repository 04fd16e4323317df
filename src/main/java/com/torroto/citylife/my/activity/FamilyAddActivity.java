/*
 * Lets the user add a family member to a house. onCreate copies the house address and account
 * values from the launching Intent. saveFamilyInfo validates the name and phone, then sends a GET
 * to the save endpoint with this activity as the callback. onSuccess routes the reply by its
 * "myType" field to saveFamilyInfoResult, which shows an outcome dialog; on success it also clears
 * the inputs and sets RESULT_OK so the caller can reload its list.
 */
package com.torroto.citylife.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torroto.citylife.R;
import com.torroto.citylife.my.Config;
import com.torroto.citylife.unlock.view.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.my_activity_family_add)
public class FamilyAddActivity extends BaseActivity implements Callback.CommonCallback<JSONObject> {

    @ViewInject(R.id.tvFCName)
    private TextView tvFCName;
    @ViewInject(R.id.spinnerType)
    private Spinner spinnerType;
    @ViewInject(R.id.edtName)
    private EditText edtName;
    @ViewInject(R.id.edtPhone)
    private EditText edtPhone;
    @ViewInject(R.id.spinnerSex)
    private Spinner spinnerSex;

    /**
     * These are filled from Intent extras in onCreate and are null for any extra the caller left
     * out; saveFamilyInfo forwards most of them unchanged in its request.
     */
    private String region;
    private String community;
    private String building;
    private String unit;
    private String house;
    private String username;
    private String ssokey;
    private String ownername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding must run before initView, because the injected spinners are null until then.
        x.view().inject(this);
        Intent intent = getIntent();
        region = intent.getStringExtra("region");
        community = intent.getStringExtra("community");
        building = intent.getStringExtra("building");
        unit = intent.getStringExtra("unit");
        house = intent.getStringExtra("house");
        username = intent.getStringExtra("username");
        ssokey = intent.getStringExtra("ssokey");
        ownername = intent.getStringExtra("ownername");
        initView();
    }

    private void initView(){
        ((TextView)$(R.id.txvTitle)).setText(R.string.my_family_add_title);
        $(R.id.btnLeft).setVisibility(View.VISIBLE);

        // The spinner labels come from array resources, and saveFamilyInfo compares the selected
        // label text against literals, so changing those array entries changes the codes sent.
        ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(this,R.array.familyType, R.layout.smarthome_adapter_spiner_item);
        spinnerType.setAdapter(adapterType);
        ArrayAdapter<CharSequence> adapterSex = ArrayAdapter.createFromResource(this,R.array.sex, R.layout.smarthome_adapter_spiner_item);
        spinnerSex.setAdapter(adapterSex);
    }

    @Event(R.id.btnLeft)
    private void onLeftClick(View view){
        finish();
    }

    @Event(R.id.btnAdd)
    private void onAddClick(View view){
        saveFamilyInfo();
    }

    private void saveFamilyInfo(){
        // The checks run in order and the first failure shows its dialog and sends nothing; only a
        // form passing all four reaches the request.
        if (edtName.getText().toString().equals("")){
            createTipDialog(R.string.my_family_error_name_is_not_empty);
        }else if (edtPhone.getText().toString().equals("")){
            createTipDialog(R.string.my_family_error_phone_is_not_empty);
        }else if (!edtPhone.getText().toString().matches("(13[0-9]|14[0-9]|15[0-9]|16[0-9]|17[0-9]|18[0-9]|19[0-9])\\d{8}")){
            createTipDialog(R.string.my_family_error_phone_format_incorrect);
        }else if (edtPhone.getText().toString().equals(username)){
            createTipDialog(R.string.my_family_error_add_save_fail);
        }else {
            RequestParams params = new RequestParams(Config.SERVER_URL + Config.TYPE_SAVE_FAMILY);
            params.addBodyParameter("region",region);
            params.addParameter("community",community);
            params.addParameter("building",building);
            params.addParameter("unit",unit);
            params.addParameter("house",house);
            params.addParameter("phone",username);
            params.addParameter("familyName",edtName.getText().toString());
            params.addParameter("familyPhone",edtPhone.getText().toString());
            // sex is sent as 1 only when the selected label equals the literal, and any other
            // label gives 2; type is likewise 2 or 3.
            params.addParameter("sex",spinnerSex.getSelectedItem().toString().equals("男")?1:2);
            params.addParameter("type",spinnerType.getSelectedItem().toString().equals("家庭成员")?2:3);
            // The call returns at once; the reply arrives later in onSuccess, or in onError if the
            // request fails.
            x.http().get(params, this);
        }
    }

    @Override
    public void onSuccess(JSONObject result) {
        LogUtil.d("Result:" + result);
        try {
            // A reply without "myType" only gets a toast; a "myType" other than the save endpoint
            // falls through the switch and is ignored.
            if (result.isNull("myType")){
                LogUtil.e("Data is not legal!");
                Toast.makeText(this , "Data is not legal!" , Toast.LENGTH_LONG).show();
            }else {
                switch (result.getString("myType")) {
                    case Config.TYPE_SAVE_FAMILY://保存家庭信息
                        saveFamilyInfoResult(result);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveFamilyInfoResult(JSONObject result){
        try {
            // A missing or non-numeric "result" throws here and is only logged, so the user sees
            // no dialog.
            int r = result.getInt("result");
            // A failure leaves the result alone: after an earlier success here the list still reloads.
            switch (r){
                case 1:
                    // RESULT_OK is set before the dialog, so leaving by any route after one
                    // success makes the caller reload.
                    setResult(RESULT_OK);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            edtName.setText("");
                            edtPhone.setText("");
                        }
                    });
                    createTipDialog(R.string.my_family_error_add_save_success);
                    break;
                case 2:
                    createTipDialog(R.string.my_family_error_add_save_fail3);
                    break;
                case 3:
                    createTipDialog(R.string.my_family_error_add_save_fail4);
                    break;
                // Code 0 and any code not listed share the generic failure dialog.
                case 0:
                default:
                    createTipDialog(R.string.my_family_error_add_save_fail2);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        // Any network or parse failure shows the same toast, and the form keeps its input for a
        // retry.
        Toast.makeText(this , R.string.error , Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        LogUtil.e("onCancelled");
    }

    @Override
    public void onFinished() {
        // In xUtils this runs after success, error or cancellation alike, and here it only logs.
        LogUtil.d("onFinished");
    }
}
