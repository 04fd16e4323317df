/*
 * Screen that lists who may use the signed-in account's houses and lets the owner add or remove
 * them. onCreate stores the username and SSO key from the intent in Config, then sends two GET
 * requests. Every request uses this activity as its callback, so onSuccess receives all replies
 * and sends each to a result method based on its "unlockType" field. The first list groups users
 * under their house and reports row add and delete taps through InnerItemOnclickListener; the
 * second list only displays. Adding goes through AuthAddActivity with request code 1, and a
 * successful add or delete loads the first list again.
 */
package com.torroto.citylife.unlock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torroto.citylife.R;
import com.torroto.citylife.unlock.Config;
import com.torroto.citylife.unlock.bean.Device;
import com.torroto.citylife.unlock.bean.House;
import com.torroto.citylife.unlock.bean.User;
import com.torroto.citylife.unlock.db.DataManager;
import com.torroto.citylife.unlock.view.BaseActivity;
import com.torroto.citylife.unlock.view.UserListView;
import com.torroto.citylife.unlock.view.UserListView2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.x;

@ContentView(R.layout.unlock_activity_auth_manage)
public class AuthManageActivity extends BaseActivity implements CommonCallback<JSONObject>, UserListView.InnerItemOnclickListener {

    /**
     * Flattened rows for the two list views; each list is cleared and rebuilt on every successful
     * reply of its own type.
     */
    private List<User> userList = new ArrayList<>();
    private List<User> userList2 = new ArrayList<>();

    private int delItem;

    /**
     * Filled only by getDevicesResult and then stored through DataManager.
     */
    private List<House> houseList = new ArrayList<>();
    private List<Device> deviceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        initView();
        Intent intent = getIntent();
        String username = intent.getStringExtra("username");
        String ssokey = intent.getStringExtra("ssokey");
        // Must run before the requests below, because each request method reads the phone back
        // from Config; a missing "username" extra clears the key, and the requests then send an
        // empty phone.
        Config.setLoginID(this,username);
        Config.setSSOKey(this,ssokey);
        // The two requests run concurrently and may reply in either order; each reply updates only
        // its own list.
        getAuthUserList();
        getAuthUserList2();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from AuthAddActivity triggers a reload, and only the first list is
        // fetched again; the second list keeps its old rows.
        if (requestCode == 1) { //添加用户后，获取最新的用户列表
            if(resultCode == RESULT_OK) {
                getAuthUserList();
            }
        }
    }

    private void initView() {
        ((TextView) $(R.id.txvTitle)).setText(R.string.authorize_manager);
        $(R.id.btnLeft).setVisibility(View.VISIBLE);
        $(R.id.btnRight2).setVisibility(View.GONE);
    }

    @Event(R.id.btnLeft)
    private void onLeftClick(View v) {
        finish();
    }

    @Event(R.id.btnRight2)
    private void onRight2Click(View v) {
        Intent intent = new Intent(this, AuthAddActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * 获取可授权用户列表
     */
    private void getAuthUserList() {

        // Each fetch sends only the stored login phone as "phone".
        RequestParams params = new RequestParams(Config.SERVER_URL+Config.TYPE_GET_AUTHORIZED_USERS);
        String phone = Config.getLoginID(this);
        params.addBodyParameter("phone", phone);
        x.http().get(params, this);
    }

    private void getAuthUserList2() {

        RequestParams params = new RequestParams(Config.SERVER_URL+Config.TYPE_GET_AUTHORIZED_USERS2);
        String phone = Config.getLoginID(this);
        params.addBodyParameter("phone", phone);
        x.http().get(params, this);
    }

    private void getDevices() {
        RequestParams params = new RequestParams(Config.SERVER_URL+Config.TYPE_GETDEVICES);
        String phone = Config.getLoginID(this);
        params.addBodyParameter("phone", phone);
        x.http().get(params, this);
    }

    private void delAuthUser(User user) {
        // Identifies the authorisation by owner phone, authorised phone ("uPhone") and the house
        // location taken from the tapped row.
        RequestParams params = new RequestParams(Config.SERVER_URL+Config.TYPE_DEL_AUTHORIZED_USER);
        String phone = Config.getLoginID(this);
        params.addBodyParameter("phone", phone);
        params.addParameter("uPhone", user.getPhone());
        params.addParameter("community", user.getCommunity());
        params.addParameter("building", user.getBuilding());
        params.addParameter("unit", user.getUnit());
        params.addParameter("house", user.getRoomNumber());
        x.http().get(params, this);
    }


    @Override
    public void onSuccess(JSONObject result) {
        LogUtil.d("Result:"+ result);
        try {
            // Replies without "unlockType" get a toast; unknown types fall through the switch and
            // are ignored.
            if (result.isNull("unlockType")) {
                LogUtil.e("Data is not legal!");
                Toast.makeText(this, "Data is not legal!", Toast.LENGTH_LONG).show();
                return;
            }
            String unlockType = result.getString("unlockType");
            switch (unlockType) {
                case Config.TYPE_GET_AUTHORIZED_USERS:
                    getAuthUserListResult(result);
                    break;
                case Config.TYPE_GET_AUTHORIZED_USERS2:
                    getAuthUserListResult2(result);
                    break;
                case Config.TYPE_DEL_AUTHORIZED_USER:
                    delAuthUserResult(result);
                    break;
                case Config.TYPE_GETDEVICES:
                    getDevicesResult(result);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getAuthUserListResult(JSONObject result) {
        try {
            int jsonResult = result.getInt("result");
            // Only result 1 rebuilds the list; any other code shows the empty view and a tip and
            // leaves userList as it was.
            if (jsonResult == 1) {
                userList.clear();
                JSONArray list;
                list = result.getJSONArray("list");
                JSONObject item;
                // Each house becomes one row per user, with headerId set to the house's index so
                // that rows of one house share a header; houses A with two users and B with none
                // give three rows with headerIds 0, 0 and 1.
                if (list.length() > 0) {
                    $(R.id.userListEmpty).setVisibility(View.GONE);
                    $(R.id.userListView).setVisibility(View.VISIBLE);
                    for (int i = 0; i < list.length(); i ++) {
                        item = list.getJSONObject(i);
                        JSONArray users = item.getJSONArray("users");
                        for (int j = 0; j < users.length(); j++) {
                            JSONObject jsonUser = users.getJSONObject(j);
                            User user = new User();
                            user.setCommunity(item.getInt("community"));
                            user.setBuilding(item.getInt("building"));
                            user.setUnit(item.getInt("unit"));
                            user.setRoomNumber(item.getInt("house"));
                            user.setHeaderId(i);
                            user.setHeaderName(item.getString("houseName"));
                            user.setPhone(jsonUser.getString("phone"));
                            user.setName(jsonUser.getString("name"));
                            user.setRemark(jsonUser.getString("remark"));
                            userList.add(user);
                        }
                        // A house with no users still adds one row with empty phone, name and
                        // remark, so the house remains listed.
                        if (users.length() == 0 ) {
                            User user = new User();
                            user.setCommunity(item.getInt("community"));
                            user.setBuilding(item.getInt("building"));
                            user.setUnit(item.getInt("unit"));
                            user.setRoomNumber(item.getInt("house"));
                            user.setHeaderId(i);
                            user.setHeaderName(item.getString("houseName"));
                            user.setPhone("");
                            user.setName("");
                            user.setRemark("");
                            userList.add(user);
                        }
                    }
                    // Registers this activity for the row buttons, then passes the rows on through
                    // the listener setter's return value.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((UserListView) $(R.id.userListView)).setOnInnerItemOnClickListener(AuthManageActivity.this).notifyDataSetChanged(userList);
                        }
                    });
                } else {
                    $(R.id.userListEmpty).setVisibility(View.VISIBLE);
                    $(R.id.userListView).setVisibility(View.GONE);
                }
            } else {
                $(R.id.userListEmpty).setVisibility(View.VISIBLE);
                $(R.id.userListView).setVisibility(View.GONE);
                createTipDialog(R.string.error_get_auth_list);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same parsing as the first list, except that houses without users add no row, so they do not
     * appear in the second list.
     */
    private void getAuthUserListResult2(JSONObject result) {
        try {
            int jsonResult = result.getInt("result");
            if (jsonResult == 1) {
                userList2.clear();
                JSONArray list;
                list = result.getJSONArray("list");
                JSONObject item;
                if (list.length() > 0) {
                    $(R.id.userListEmpty2).setVisibility(View.GONE);
                    $(R.id.userListView2).setVisibility(View.VISIBLE);
                    for (int i = 0; i < list.length(); i ++) {
                        item = list.getJSONObject(i);
                        JSONArray users = item.getJSONArray("users");
                        for (int j = 0; j < users.length(); j++) {
                            JSONObject jsonUser = users.getJSONObject(j);
                            User user = new User();
                            user.setCommunity(item.getInt("community"));
                            user.setBuilding(item.getInt("building"));
                            user.setUnit(item.getInt("unit"));
                            user.setRoomNumber(item.getInt("house"));
                            user.setHeaderId(i);
                            user.setHeaderName(item.getString("houseName"));
                            user.setPhone(jsonUser.getString("phone"));
                            user.setName(jsonUser.getString("name"));
                            user.setRemark(jsonUser.getString("remark"));
                            userList2.add(user);
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((UserListView2) $(R.id.userListView2)).notifyDataSetChanged(userList2);
                        }
                    });
                } else {
                    $(R.id.userListEmpty2).setVisibility(View.VISIBLE);
                    $(R.id.userListView2).setVisibility(View.GONE);
                }
            } else {
                $(R.id.userListEmpty2).setVisibility(View.VISIBLE);
                $(R.id.userListView2).setVisibility(View.GONE);
                createTipDialog(R.string.error_get_auth_list2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getDevicesResult(JSONObject result) {
        try {
            int jsonResult = result.getInt("result");
            // On result 1, both the in-memory lists and the DataManager copies are wiped before
            // refilling, so stored houses and devices are replaced, not merged; any other code
            // leaves everything unchanged.
            if (jsonResult == 1) {
                houseList.clear();
                deviceList.clear();
                DataManager.getInstance(this).delAllHouse();
                DataManager.getInstance(this).delAllDevice();
                JSONArray list;
                list = result.getJSONArray("list");
                JSONObject item;
                if (list.length() > 0) {
                    for (int i = 0; i < list.length(); i ++) {
                        item = list.getJSONObject(i);
                        House house = new House();
                        house.setPhone(item.getString("phone"));
                        house.setName(item.getString("name"));
                        house.setCommunity(item.getInt("community"));
                        house.setBuilding(item.getInt("building"));
                        house.setUnit(item.getInt("unit"));
                        house.setRoomNumber(item.getInt("house"));

                        JSONArray devices = item.getJSONArray("devices");
                        for (int j = 0; j < devices.length(); j++) {
                            JSONObject devItem = devices.getJSONObject(j);
                            Device device = new Device();
                            // headerId ties each device to its house's index in the reply (devices
                            // of the second house get 1), and houseName is taken from the house's
                            // "name" field.
                            device.setHeaderId(i);
                            device.setId(devItem.getString("id"));
                            device.setHouseName(item.getString("name"));
                            device.setName(devItem.getString("name"));
                            device.setMac(devItem.getString("mac"));

                            deviceList.add(device);
                        }
                        houseList.add(house);
                    }
                    // Saved only when the reply list is non-empty; the deletions above have
                    // already run, so an empty list leaves nothing stored.
                    DataManager.getInstance(this).saveHouses(houseList);
                    DataManager.getInstance(this).saveDevice(deviceList);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void delAuthUserResult(JSONObject result) {
        try {
            int jsonResult = result.getInt("result");
            // On success the first list is fetched again rather than the row being removed
            // locally; codes other than 1, 0 and 13 show nothing.
            if (jsonResult == 1) {
                createTipDialog(R.string.success_delete);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getAuthUserList();
                    }
                });
            } else if (jsonResult == 0) {
                createTipDialog(R.string.error_delete);
            } else if (jsonResult == 13) {
                createTipDialog(R.string.error_delAuthUser13);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        // Any failed request, whichever list or action it served, gets the same generic toast.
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

    @Override
    public void onDeleteClick(User user, int position) {
        delItem = position;
        delAuthUser(user);
    }

    @Override
    public void onAddClick(User user, int position) {
        Intent intent = new Intent(this, AuthAddActivity.class);
        intent.putExtra("user", user);
        startActivityForResult(intent, 1);
    }

}
