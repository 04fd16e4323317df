/*
 * Lists the logged-in user's door devices and lets the user open doors, request temporary
 * passwords or send a command to a camera. onCreate stores the login ID, SSO key and community
 * code from the intent in Config, then reloadSipConfig fetches the SIP settings. On success it
 * updates the current community, stores the cameras under the "camera" banner and calls
 * getDevices. The device reply is parsed into houseList and deviceList, persisted through
 * DataManager and pushed to DeviceListView; unlock replies reach the same xUtils callback and are
 * told apart by unlockType. Tapping a device asks to unlock it, tapping a camera sends an
 * encrypted Linphone chat message, and long-pressing a device opens GetPwdActivity.
 */
package com.torroto.citylife.unlock.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.TypeReference;
import com.torroto.citylife.IWKeyApp;
import com.torroto.citylife.R;
import com.torroto.citylife.WKeyApp;
import com.torroto.citylife.common.SimpleCallback;
import com.torroto.citylife.unlock.Config;
import com.torroto.citylife.unlock.bean.Device;
import com.torroto.citylife.unlock.bean.House;
import com.torroto.citylife.unlock.db.DataManager;
import com.torroto.citylife.unlock.view.BaseActivity;
import com.torroto.citylife.unlock.view.CustomDialog;
import com.torroto.citylife.unlock.view.DeviceListView;
import com.torroto.citylife.web.ISipManager;
import com.torroto.citylife.web.RetrofitManager;
import com.torroto.citylife.web.model.Camera;
import com.torroto.citylife.web.model.Community;
import com.torroto.citylife.web.model.SipConfigResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneUtils;
import org.linphone.core.LinphoneBuffer;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneContent;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import retrofit2.Call;
import retrofit2.Response;

@ContentView(R.layout.unlock_activity_main)
public class MainActivity extends BaseActivity implements Callback.CommonCallback<JSONObject>,
        NavigationView.OnNavigationItemSelectedListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    /**
     * Bound by the xUtils injection in onCreate; intView turns it into the refresh button.
     */
    @ViewInject(R.id.btnRight2)
    private ImageView btnRight2;

    /**
     * Progress dialog for the latest camera command, held in a field so the message state listener
     * can close it once delivery is known.
     */
    private AlertDialog dialog;
    /**
     * Both lists are rebuilt from scratch on each getDevices reply; deviceList is what
     * DeviceListView shows.
     */
    private List<House> houseList = new ArrayList<>();
    private List<Device> deviceList = new ArrayList<>();

    private ISipManager sipService;

    {
        // The instance initializer runs during construction, so sipService is ready before
        // onCreate calls reloadSipConfig.
        sipService = RetrofitManager.getInstance().getSipService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);
        intView();
        Intent intent = getIntent();
        String username = intent.getStringExtra("username");
        String ssokey = intent.getStringExtra("ssokey");
        String communityCode = intent.getStringExtra("communityCode");
        // The Config values must be stored before reloadSipConfig runs. It reads the community
        // code and login ID from Config, and so do the later device, unlock and password requests.
        Config.setLoginID(this, username);
        Config.setSSOKey(this, ssokey);
        Config.setCommunityCode(this, communityCode);
        reloadSipConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The activity itself listens for taps and long-presses on the list; the row view's tag
     * decides between device and camera handling.
     */
    private void intView() {
        ((TextView) $(R.id.txvTitle)).setText(R.string.device_list);
        $(R.id.btnLeft).setVisibility(View.VISIBLE);
        $(R.id.btnRight2).setVisibility(View.VISIBLE);
        ((ImageView) $(R.id.btnRight2)).setImageResource(R.drawable.unlock_btn_refresh);
        ((DeviceListView) $(R.id.deviceListView)).setOnItemLongClickListener(this);
        ((DeviceListView) $(R.id.deviceListView)).setOnItemClickListener(this);
    }

    @Event(R.id.btnLeft)
    private void onLeftClick(View v) {
        finish();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // No navigation item is handled, and returning false leaves the item unselected.
        return false;
    }

    @Event(R.id.btnRight2)
    private void onRefreshClick(View v) {
        LogUtil.d("刷新按钮点击");
        // Refresh repeats the whole chain: SIP config first, then the device list.
        reloadSipConfig();
    }

    private void reloadSipConfig() {
        Call<SipConfigResult> call = sipService.getSipConifg(Config.getCommunityCode(this), Config.getLoginID(this));
        call.enqueue(new SimpleCallback<SipConfigResult>() {
            @Override
            public void onResponse(@NotNull Call<SipConfigResult> call, @NotNull Response<SipConfigResult> response) {
                super.onResponse(call, response);
                SipConfigResult result = response.body();
                IWKeyApp wKeyApp = (IWKeyApp) getApplicationContext();
                // Only code 1 updates the community's SIP credentials and central callee and goes
                // on to getDevices. Otherwise the camera banner is emptied and no device request
                // is made, so the list keeps what it showed before.
                if (result != null && result.getCode() == 1) {
                    Community community = wKeyApp.getCurrentCommunity();
                    community.setDssUserName(result.getDssUserName());
                    community.setDssPassword(result.getDssPassword());
                    community.setCentraCallee(result.getCentraCallee());
                    // getDevicesResult reads this banner back to decide whether an empty device
                    // list deserves a tip.
                    wKeyApp.setBanner("camera", result.getCameras(), System.currentTimeMillis());
                    getDevices();
                } else {
                    wKeyApp.setBanner("camera", new ArrayList<>(), System.currentTimeMillis());
                }
            }
        });
    }

    /**
     * 获得设备
     */
    private void getDevices() {
        RequestParams params = new RequestParams("https://open.doorservice.example/RemoteDoorServiceManage/getDevices");
        String phone = Config.getLoginID(this);
        // The login ID is sent as the phone parameter, and the reply's unlockType of getDevices
        // routes it to getDevicesResult.
        params.addBodyParameter("phone", phone);
        x.http().get(params, this);
    }

    /**
     * 开门
     *
     * @param deviceID 设备ID
     */
    private void unlock(String deviceID) {
        // Called only from the confirm dialog in onItemClick; the reply is routed to unlockResult.
        RequestParams params = new RequestParams("https://open.doorservice.example/RemoteDoorServiceManage/unlock");
        String phone = Config.getLoginID(this);
        params.addBodyParameter("phone", phone);
        params.addParameter("deviceId", deviceID);
        params.addParameter("flag", 1);
        x.http().get(params, this);
    }

    @Override
    public void onSuccess(JSONObject result) {
        LogUtil.d("Result:" + result);
        try {
            // A reply without unlockType is dropped with a toast, and an unknown value matches no
            // case.
            if (result.isNull("unlockType")) {
                LogUtil.e("Data is not legal!");
                Toast.makeText(this, "Data is not legal!", Toast.LENGTH_LONG).show();
                return;
            }
            switch (result.getString("unlockType")) {
                case "getDevices":
                    getDevicesResult(result);
                    break;
                case "unlock":
                    unlockResult(result);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles every getDevices reply; the camera banner decides whether a tip dialog accompanies
     * an empty result.
     */
    private void getDevicesResult(JSONObject result) {
        try {
            // Both lists and both stored tables are cleared before the result code is checked, so
            // any code other than 1, or an empty list, ends with no devices on screen or in
            // storage.
            houseList.clear();
            deviceList.clear();
            DataManager.getInstance(this).delAllHouse();
            DataManager.getInstance(this).delAllDevice();

            int jsonResult = result.getInt("result");
            IWKeyApp wKeyApp = (IWKeyApp) getApplicationContext();
            ArrayList<Camera> cameras = wKeyApp.getBanner("camera", new TypeReference<ArrayList<Camera>>() {
            });
            // For code 1 with entries, each list entry becomes a House and each entry in its
            // devices array becomes a Device.
            if (jsonResult == 1) {
                JSONArray list = result.getJSONArray("list");
                if (list.length() > 0) {
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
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
                            // headerId is the index of the house, which groups devices under their
                            // house. With two houses holding two devices and one device, the
                            // headerIds are 0, 0, 1.
                            device.setHeaderId(i);
                            device.setId(devItem.getString("id"));
                            device.setHouseName(item.getString("name"));
                            device.setName(devItem.getString("name"));
                            device.setMac(devItem.getString("mac"));
                            // Only state 1 marks a device enabled; onItemClick ignores taps on the
                            // others.
                            device.setEnable(devItem.getInt("state") == 1);
                            device.setCommunityCode(item.getString("communityCode"));
                            deviceList.add(device);
                        }
                        houseList.add(house);
                    }
                    // Storage is written after the loop, so it receives only a fully parsed list.
                    DataManager.getInstance(this).saveHouses(houseList);
                    DataManager.getInstance(this).saveDevice(deviceList);
                    // Each branch updates the list view through runOnUiThread; when nothing was
                    // parsed, it passes the emptied list.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((DeviceListView) $(R.id.deviceListView)).notifyDataSetChanged(deviceList);
                        }
                    });
                } else {
                    // The tip appears only when there are no cameras either. Each branch has its
                    // own text: list3 for an empty list, list2 for code 2 and the plain one for
                    // other codes.
                    if (cameras.size() <= 0) {
                        createTipDialog(R.string.error_get_device_list3);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((DeviceListView) $(R.id.deviceListView)).notifyDataSetChanged(deviceList);
                        }
                    });
                }
            } else if (jsonResult == 2) {
                if (cameras.size() <= 0) {
                    createTipDialog(R.string.error_get_device_list2);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((DeviceListView) $(R.id.deviceListView)).notifyDataSetChanged(deviceList);
                    }
                });
            } else {
                if (cameras.size() <= 0) {
                    createTipDialog(R.string.error_get_device_list);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((DeviceListView) $(R.id.deviceListView)).notifyDataSetChanged(deviceList);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void unlockResult(JSONObject result) {
        try {
            int jsonResult = result.getInt("result");
            // 1 means opened, 10 is a network failure, 13 means no permission, and 0 or any other
            // code is the generic unlock failure.
            switch (jsonResult) {
                case 1:
                    super.createTipDialog(R.string.success_unlock);
                    break;
                case 0:
                    createTipDialog(R.string.error_unlock);
                    break;
                case 10:
                    super.createTipDialog(R.string.error_unlock_network);
                    break;
                case 13:
                    super.createTipDialog(R.string.no_permission);
                    break;
                default:
                    super.createTipDialog(R.string.error_unlock);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        // Device-list and unlock requests share this single generic toast, and no control state is
        // reset.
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A Device tag marks a door row; any other tag is treated as a Camera.
        Serializable tag = (Serializable) view.getTag();
        if (tag instanceof Device) {
            final Device device = (Device) tag;
            // Tapping a disabled device does nothing; an enabled one asks for confirmation before
            // unlock is sent.
            if (device.isEnable()) {
                CustomDialog.Builder builder = new CustomDialog.Builder(this);
                builder.setMessage(String.format(Locale.CHINA, getString(R.string.unlock_device), device.getHouseName(), device.getName()));
                builder.setPositiveButton(R.string.unlock,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                unlock(device.getId());
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(R.string.cancel,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                CustomDialog customDialog = builder.create();
                // The dialog cannot be cancelled, so only Unlock or Cancel closes it.
                customDialog.setCancelable(false);
                customDialog.show();
            }
        } else {
            final Camera camera = (Camera) tag;
            // Shown before any check, so the no-room branch, the catch block and the state
            // listener all have a dialog to close.
            dialog = new AlertDialog.Builder(this).setMessage("正在发送指令……").show();
            try {
                String rooms = camera.getRoomCode();
                Log.e("ROOMS", String.valueOf(rooms));
                // A null or blank room code means no message is sent.
                if (null != rooms && rooms.trim().length() > 0) {
                    Community currentCommunity = ((WKeyApp) getApplication()).getCurrentCommunity();
                    // The message goes to the community's central callee, which reloadSipConfig
                    // set; the camera's callee and the room code travel inside the JSON.
                    LinphoneChatRoom chatRoom = LinphoneManager.getLc().getOrCreateChatRoom(currentCommunity.getCentraCallee());
                    Log.e("ROOMS", rooms);
                    com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
                    json.put("target", camera.getCallee());
                    json.put("targetCaller", rooms);
                    json.put("message", 2);
                    // The JSON text is encrypted before it becomes the chat message body.
                    String text = LinphoneUtils.encryptMessage(json.toJSONString());
                    LinphoneChatMessage message = chatRoom.createLinphoneChatMessage(text);
                    final MainActivity activity = this;
                    message.setListener(new LinphoneChatMessage.LinphoneChatMessageListener() {
                        @Override
                        public void onLinphoneChatMessageStateChanged(LinphoneChatMessage linphoneChatMessage, LinphoneChatMessage.State state) {
                            Log.i("MessageState", state.toString());
                            // Delivered and DeliveredToUser count as success and NotDelivered as
                            // failure; any other state is only logged and leaves the dialog open.
                            if (LinphoneChatMessage.State.Delivered == state || LinphoneChatMessage.State.DeliveredToUser == state) {
                                dialog.dismiss();
                                Toast.makeText(activity, "指令发送成功!", Toast.LENGTH_SHORT).show();
                            } else if (LinphoneChatMessage.State.NotDelivered == state) {
                                dialog.dismiss();
                                Toast.makeText(activity, "未能成功发送指令,请稍候再试~", Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Only text is sent, so the file transfer callbacks need no handling.
                        @Override
                        public void onLinphoneChatMessageFileTransferReceived(LinphoneChatMessage linphoneChatMessage, LinphoneContent linphoneContent, LinphoneBuffer linphoneBuffer) {
                        }

                        @Override
                        public void onLinphoneChatMessageFileTransferSent(LinphoneChatMessage linphoneChatMessage, LinphoneContent linphoneContent, int offset, int size, LinphoneBuffer linphoneBuffer) {
                        }

                        @Override
                        public void onLinphoneChatMessageFileTransferProgressChanged(LinphoneChatMessage linphoneChatMessage, LinphoneContent linphoneContent, int offset, int total) {
                        }
                    });
                    chatRoom.sendChatMessage(message);
                } else {
                    // Nothing is sent without a room code: close the sending dialog and say so.
                    dialog.dismiss();
                    Toast.makeText(this, "未能成功发送指令,请稍候再试~", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Any exception while building or sending the message closes the dialog if it
                // exists and shows the failure toast.
                e.printStackTrace();
                if (dialog != null) dialog.dismiss();
                Toast.makeText(this, "未能成功发送指令,请稍候再试~", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only device rows return true, which consumes the long-press; camera rows return false.
        boolean flag = false;
        Serializable tag = (Serializable) view.getTag();
        if (tag instanceof Device) {
            flag = true;
            PopupMenu popup = new PopupMenu(this, view);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.unlock_pop_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Every menu item opens GetPwdActivity, since the item is not checked. The
                    // extras use the keys that GetPwdActivity reads.
                    Device device = (Device) view.getTag();
                    Intent intent = new Intent(MainActivity.this, GetPwdActivity.class);
                    intent.putExtra("id", device.getId());
                    intent.putExtra("name", device.getName());
                    intent.putExtra("houseName", device.getHouseName());
                    startActivityForResult(intent, 4);
                    return false;
                }
            });
            popup.show();
        }
        return flag;
    }
}
