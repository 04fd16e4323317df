/*
 * Shows the family members bound to a house and lets the user unbind or delete them, or open
 * FamilyAddActivity to add one. The house address and account come from the launching Intent and
 * are reused in every request. The list, unbind and delete requests all use this activity as their
 * callback, so onSuccess tells replies apart by the "myType" field the server echoes and passes
 * each to its own result method. A successful unbind or delete, or a RESULT_OK return from the add
 * screen, sends a new list request, which rebuilds familyList and refreshes FamilyListView.
 */
package com.torroto.citylife.my.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torroto.citylife.R;
import com.torroto.citylife.my.Config;
import com.torroto.citylife.my.bean.Family;
import com.torroto.citylife.my.view.FamilyListView;
import com.torroto.citylife.unlock.view.BaseActivity;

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

@ContentView(R.layout.my_activity_family_manage)
public class FamilyManageActivity extends BaseActivity implements Callback.CommonCallback<JSONObject>, FamilyListView.InnerItemOnclickListener {

    private String region;
    private String community;
    private String building;
    private String unit;
    private String house;
    private String username;
    private String ssokey;
    private String ownername;
    /**
     * Owned by this activity and handed to FamilyListView; a successful list reply clears and
     * refills it, and no other code changes it.
     */
    private List<Family> familyList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        // initView only sets the title and buttons, so it can run before the extras are read;
        // getFamilyList must come last because it reads those fields.
        initView();
        Intent intent = getIntent();
        region = intent.getStringExtra("region");
        community = intent.getStringExtra("community");
        building = intent.getStringExtra("building");
        unit = intent.getStringExtra("unit");
        house = intent.getStringExtra("house");
        username = intent.getStringExtra("username");
        ssokey = intent.getStringExtra("ssokey");
        ownername = intent.getStringExtra("ownername");
        getFamilyList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the one passed in onRight2Click; any other code, or a cancelled
        // add screen, leaves the list as it is.
        if (requestCode == 1){
            if (resultCode == RESULT_OK){
                getFamilyList();
            }
        }
    }

    private void initView(){
        ((TextView)$(R.id.txvTitle)).setText(R.string.my_family_manager_title);
        $(R.id.btnLeft).setVisibility(View.VISIBLE);
        $(R.id.btnRight2).setVisibility(View.VISIBLE);
    }

    @Event(R.id.btnLeft)
    private void onLeftClick(View view){
        finish();
    }

    @Event(R.id.btnRight2)
    private void onRight2Click(View view){
        // Forwards the same eight extras, so the add screen builds its request for the same house
        // and account.
        Intent intent = new Intent(this,FamilyAddActivity.class);
        intent.putExtra("region",region);
        intent.putExtra("community",community);
        intent.putExtra("building",building);
        intent.putExtra("unit",unit);
        intent.putExtra("house",house);
        intent.putExtra("username",username);
        intent.putExtra("ssokey",ssokey);
        intent.putExtra("ownername",ownername);
        startActivityForResult(intent,1);
    }

    private void getFamilyList(){
        RequestParams params = new RequestParams(Config.SERVER_URL + Config.TYPE_GET_FAMILYS);
        params.addBodyParameter("region",region);
        params.addParameter("community",community);
        params.addParameter("building",building);
        params.addParameter("unit",unit);
        params.addParameter("house",house);
        params.addParameter("phone",username);
        // Only the list request sends ownerName; unbind and delete identify the member by
        // familyPhone and familyName instead.
        params.addParameter("ownerName",ownername);
        x.http().get(params, this);
    }

    /**
     * Unbind and delete send identical parameters and differ only in endpoint, so the server tells
     * the two actions apart by the URL alone.
     */
    private void unbundlingFamily(Family family){
        RequestParams params = new RequestParams(Config.SERVER_URL + Config.TYPE_UNBUNDLING_FAMILY);
        params.addBodyParameter("region",region);
        params.addParameter("community",community);
        params.addParameter("building",building);
        params.addParameter("unit",unit);
        params.addParameter("house",house);
        params.addParameter("phone",username);
        params.addParameter("familyPhone",family.getPhone());
        params.addParameter("familyName",family.getName());
        x.http().get(params, this);
    }

    private void delFamily(Family family){
        RequestParams params = new RequestParams(Config.SERVER_URL + Config.TYPE_DEL_FAMILY);
        params.addBodyParameter("region",region);
        params.addParameter("community",community);
        params.addParameter("building",building);
        params.addParameter("unit",unit);
        params.addParameter("house",house);
        params.addParameter("phone",username);
        params.addParameter("familyPhone",family.getPhone());
        params.addParameter("familyName",family.getName());
        x.http().get(params, this);
    }

    @Override
    public void onSuccess(JSONObject result) {
        LogUtil.d("Result:" + result);
        try {
            if (result.isNull("myType")){
                LogUtil.e("Data is not legal!");
                Toast.makeText(this , "Data is not legal!" , Toast.LENGTH_LONG).show();
            }else {
                // A "myType" that matches none of the three endpoints is ignored without any
                // message.
                switch (result.getString("myType")) {
                    case Config.TYPE_GET_FAMILYS://获取家庭列表
                        getFamilyListResult(result);
                        break;
                    case Config.TYPE_UNBUNDLING_FAMILY://解绑家庭成员
                        unbundlingFamilyResult(result);
                        break;
                    case Config.TYPE_DEL_FAMILY://删除家庭成员
                        delFamilyResult(result);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getFamilyListResult(JSONObject result){
        try {
            int r = result.getInt("result");
            if (r == 1){
                // Clearing before parsing makes a reload replace the entries rather than append to
                // them.
                familyList.clear();
                final JSONArray list = result.getJSONArray("familyList");
                if (list.length() > 0){
                    $(R.id.familyListEmpty).setVisibility(View.GONE);
                    $(R.id.familyListView).setVisibility(View.VISIBLE);
                    // Each array item becomes one Family, with its name taken from "owner". A
                    // missing or mistyped key throws, which leaves the items parsed so far in
                    // familyList and skips the refresh below.
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        Family family = new Family();
                        family.setId(item.getInt("id"));
                        family.setName(item.getString("owner"));
                        family.setPhone(item.getString("phone"));
                        family.setCreateDate(item.getString("createDate"));
                        family.setState(item.getInt("state"));
                        family.setRegState(item.getInt("regState"));
                        family.setType(item.getInt("type"));
                        familyList.add(family);
                    }
                    // On every reload this registers the activity again for row button taps and
                    // passes the refilled familyList to the view to redraw.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((FamilyListView)$(R.id.familyListView)).setOnInnerItemOnClickListener(FamilyManageActivity.this).notifyDataSetChanged(familyList);
                        }
                    });
                }else {
                    // An empty array shows the empty-state view; familyList is already cleared but
                    // is not passed to the list view.
                    $(R.id.familyListEmpty).setVisibility(View.VISIBLE);
                    $(R.id.familyListView).setVisibility(View.GONE);
                }
            }else {
                // Any result other than 1 shows the empty state and an error dialog without
                // clearing familyList, so it keeps the entries from the last good load.
                $(R.id.familyListEmpty).setVisibility(View.VISIBLE);
                $(R.id.familyListView).setVisibility(View.GONE);
                createTipDialog(R.string.my_error_get_family_list);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void unbundlingFamilyResult(JSONObject result){
        try {
            int r = result.getInt("result");
            // Result 1 shows success and reloads the list, 0 and 2 each show their own error
            // dialog, and any other value does nothing.
            if (r == 1){
                createTipDialog(R.string.my_family_success_unbundling);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getFamilyList();
                    }
                });
            }else if (r == 0){
                createTipDialog(R.string.my_family_error_unbundling);
            }else if (r == 2){
                createTipDialog(R.string.my_family_error_unbundling_fail);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void delFamilyResult(JSONObject result){
        try {
            int r = result.getInt("result");
            // This follows the same result scheme as unbind: 1 reloads, 0 and 2 show distinct
            // dialogs, and other values are silent.
            if (r == 1){
                createTipDialog(R.string.my_family_success_delete);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getFamilyList();
                    }
                });
            }else if (r == 0){
                createTipDialog(R.string.my_family_error_delete);
            }else if (r == 2){
                createTipDialog(R.string.my_family_error_delete_fail);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        // The three requests share this one toast, so it does not say which request failed, and
        // the list is left unchanged.
        Toast.makeText(this , R.string.error , Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        LogUtil.e("onCancelled");
    }

    @Override
    public void onFinished() {
        LogUtil.d("onFinished");
    }

    @Override
    public void onUnbundlingClick(Family family,int position) {
        unbundlingFamily(family);
    }

    @Override
    public void onDeleteClick(Family family,int position) {
        delFamily(family);
    }
}
