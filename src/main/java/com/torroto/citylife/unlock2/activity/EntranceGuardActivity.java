/*
 * Shows the door devices of the user's current community and lets the user open them. On creation
 * it binds the views, wires the click handlers of the gate grid and the unit list, then starts
 * three independent requests: one refreshes the community's SIP settings, one loads remote-unlock
 * devices (gates and unit doors), one loads SIP intercom unit doors. Each device fetch replaces
 * its rows in DataManager, and the show methods read back from DataManager, so what is displayed
 * comes from storage rather than the in-memory list fields. Taps on remote devices call the unlock
 * service and long taps request a temporary password to share. Taps on SIP devices send an
 * encrypted chat command through Linphone to the community's central callee.
 */
package com.torroto.citylife.unlock2.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.torroto.citylife.IWKeyApp;
import com.torroto.citylife.R;
import com.torroto.citylife.WKeyApp;
import com.torroto.citylife.common.SimpleCallback;
import com.torroto.citylife.unlock2.Config;
import com.torroto.citylife.unlock2.adapter.CommunityDeviceAdapter;
import com.torroto.citylife.unlock2.bean.DeviceRemote;
import com.torroto.citylife.unlock2.bean.DeviceSIP;
import com.torroto.citylife.unlock2.db.DataManager;
import com.torroto.citylife.unlock2.view.CustomDialog_getPassword;
import com.torroto.citylife.unlock2.view.CustomDialog_unlock;
import com.torroto.citylife.unlock2.view.UnitDeviceListView;
import com.torroto.citylife.web.ISipManager;
import com.torroto.citylife.web.RetrofitManager;
import com.torroto.citylife.web.model.Community;
import com.torroto.citylife.web.model.IconFontView;
import com.torroto.citylife.web.model.SipConfigResult;
import com.torroto.citylife.widget.WIconicsTextView;
import com.torroto.citylife.wxapi.WXAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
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
import org.xutils.x;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The layout is bound through the xUtils ContentView annotation, so it only exists after
 * x.view().inject runs in onCreate; every $(...) lookup depends on that.
 */
@ContentView(R.layout.unlock2_activity_entrance_guard)
public class EntranceGuardActivity extends BaseActivity {
    private final static String TAG = EntranceGuardActivity.class.getSimpleName();
    /**
     * Remote-unlock devices from the last successful device response, gates and unit doors
     * together; cleared at the start of each success callback, then refilled and persisted.
     */
    private List<DeviceRemote> deviceRemoteList = new ArrayList<>();
    /**
     * SIP intercom devices from the last successful SIP response; handled like deviceRemoteList,
     * cleared first, then refilled and persisted.
     */
    private List<DeviceSIP> deviceSIPList = new ArrayList<>();
    /**
     * Created the first time a non-empty gate list is shown and reused for every later refresh.
     */
    private CommunityDeviceAdapter communityDeviceAdapter;
    /**
     * Retrofit service used here only by reloadSipConfig; it is obtained when the activity object
     * is constructed.
     */
    private ISipManager sipService = RetrofitManager.getInstance().getSipService();//单元门对讲服务
    /**
     * Progress dialog for a SIP command; shared between the tap handler that shows it and the chat
     * message listener or error paths that dismiss it.
     */
    private AlertDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before intView, which looks up views by id and would find none without the
        // injection.
        x.view().inject(this);
        intView();
        // The three requests are asynchronous and independent, so their responses may arrive in
        // any order; that is why both device fetches end by refreshing the unit list.
        reloadSipConfig();
        getCommunityDevices();
        getCommunityDevices_sip();
    }

    /**
     * Sets up the title bar and the short and long click handlers of both device lists; each
     * handler reads the device object from the tapped item view's tag.
     */
    private void intView() {
        String title = Config.getCommunityName(this);
        ((WIconicsTextView) $(R.id.txvTitle)).setIconFontView(new IconFontView(title, '\ue6bf', ""));
        ((WIconicsTextView) $(R.id.txvTitle)).compoundLeftIconicsDrawable(15);
        // The left button closes the screen through onLeftClick; the second right button has no
        // use on this screen and is hidden.
        $(R.id.btnLeft).setVisibility(View.VISIBLE);
        $(R.id.btnRight2).setVisibility(View.GONE);

        ((GridView) $(R.id.gvcommunityDevice)).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press on a gate always requests a temporary password; returning true
                // consumes the event so no normal click follows it.
                DeviceRemote deviceRemote = (DeviceRemote) view.getTag();
                getTempPassword(deviceRemote);
                return true;
            }
        });

        ((GridView) $(R.id.gvcommunityDevice)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final DeviceRemote deviceRemote = (DeviceRemote) view.getTag();
                // State 1 is the only value that allows unlocking; any other state shows the
                // offline toast and no dialog.
                if (deviceRemote.getState() == 1) {
                    CustomDialog_unlock.Builder builder = new CustomDialog_unlock.Builder(EntranceGuardActivity.this);
                    builder.setMessage(deviceRemote.getName());
                    builder.setPositiveButton(R.string.unlock, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            unlock(deviceRemote.getDevId());
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    // The confirm dialog is not cancelable, so the user must press unlock or
                    // cancel; only unlock sends a request.
                    CustomDialog_unlock customDialog = builder.create();
                    customDialog.setCancelable(false);
                    customDialog.show();
                } else {
                    showShortToast("设备为离线状态，不能进行开锁操作。");
                }
            }
        });

        ((UnitDeviceListView) $(R.id.unitDeviceListView)).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The unit list mixes DeviceRemote and DeviceSIP items; only remote devices go to
                // the password service, SIP items get a toast instead.
                Serializable serializable = (Serializable) view.getTag();
                if (serializable instanceof DeviceRemote) {
                    final DeviceRemote deviceRemote = (DeviceRemote) view.getTag();
                    getTempPassword(deviceRemote);
                } else {
                    showShortToast("该设备不支持长按获取开锁密码操作。");
                }
                // True consumes the long press, so the item click handler below does not run after
                // it.
                return true;
            }
        });

        ((UnitDeviceListView) $(R.id.unitDeviceListView)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Serializable serializable = (Serializable) view.getTag();
                // Remote unit doors follow the same unlock flow as gates, differing only in the
                // dialog text.
                if (serializable instanceof DeviceRemote) {
                    final DeviceRemote deviceRemote = (DeviceRemote) serializable;

                    if (deviceRemote.getState() == 1) {
                        CustomDialog_unlock.Builder builder = new CustomDialog_unlock.Builder(EntranceGuardActivity.this);
                        // The unit name and device name fill the two placeholders of unlock_device
                        // in that order, for example unit "A" and device "Door 1".
                        builder.setMessage(String.format(Locale.CHINA,
                                getString(R.string.unlock_device),
                                deviceRemote.getUnitName(), deviceRemote.getName()));
                        builder.setPositiveButton(R.string.unlock, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                unlock(deviceRemote.getDevId());
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        CustomDialog_unlock customDialog = builder.create();
                        customDialog.setCancelable(false);
                        customDialog.show();
                    } else {
                        showShortToast("设备为离线状态，不能进行开锁操作。");
                    }
                } else {
                    // Any item that is not a DeviceRemote is handled as a SIP intercom device,
                    // which is opened by a chat command instead of the unlock service.
                    DeviceSIP deviceSIP = (DeviceSIP) serializable;
                    EntranceGuardActivity activity = EntranceGuardActivity.this;
                    // The progress dialog is shown before sending; the listener closes it only on
                    // a delivered or not-delivered state, and the else and catch branches close it
                    // directly.
                    EntranceGuardActivity.this.dialog = new AlertDialog.Builder(activity).setMessage("正在发送指令……").show();
                    try {
                        String rooms = deviceSIP.getRoomCode();
                        Log.e("ROOMS", rooms);
                        // A missing or blank room code skips sending: there would be no
                        // targetCaller for the command.
                        if (rooms != null && rooms.trim().length() > 0) {
                            Community community = ((WKeyApp) activity.getApplication()).getCurrentCommunity();
                            // The chat room address is the central callee stored on the current
                            // Community; reloadSipConfig updates it when its response arrives, so
                            // until then the value already held by the Community is used.
                            LinphoneChatRoom linphoneChatRoom = LinphoneManager.getLc().getOrCreateChatRoom(community.getCentraCallee());
                            Log.e("ROOMS", rooms);
                            // Payload example: callee "x" and room code "101" give
                            // {"target":"x","targetCaller":"101","message":2}, which is then
                            // encrypted before being put in the chat message.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("target", deviceSIP.getCallee());
                            jsonObject.put("targetCaller",rooms);
                            jsonObject.put("message", 2);
                            String str= LinphoneUtils.encryptMessage(jsonObject.toJSONString());
                            LinphoneChatMessage linphoneChatMessage = linphoneChatRoom.createLinphoneChatMessage(str);
                            // Only the state change callback matters here; the three file transfer
                            // callbacks are left empty because the message carries no file.
                            linphoneChatMessage.setListener(new LinphoneChatMessage.LinphoneChatMessageListener() {
                                @Override
                                public void onLinphoneChatMessageFileTransferReceived(LinphoneChatMessage linphoneChatMessage, LinphoneContent linphoneContent, LinphoneBuffer linphoneBuffer) {

                                }

                                @Override
                                public void onLinphoneChatMessageFileTransferSent(LinphoneChatMessage linphoneChatMessage, LinphoneContent linphoneContent, int offset, int size, LinphoneBuffer linphoneBuffer) {

                                }

                                @Override
                                public void onLinphoneChatMessageFileTransferProgressChanged(LinphoneChatMessage linphoneChatMessage, LinphoneContent linphoneContent, int offset, int total) {

                                }

                                @Override
                                public void onLinphoneChatMessageStateChanged(LinphoneChatMessage linphoneChatMessage, LinphoneChatMessage.State state) {
                                    Log.i("MessageState", state.toString());
                                    // Both delivery states count as success and NotDelivered as
                                    // failure; any other state is only logged and leaves the
                                    // progress dialog open.
                                    if (LinphoneChatMessage.State.Delivered == state
                                            || LinphoneChatMessage.State.DeliveredToUser == state) {
                                        EntranceGuardActivity.this.dialog.dismiss();
                                        Toast.makeText(activity, "指令发送成功!", Toast.LENGTH_SHORT).show();
                                    } else if (LinphoneChatMessage.State.NotDelivered == state) {
                                        EntranceGuardActivity.this.dialog.dismiss();
                                        Toast.makeText(activity, "未能成功发送指令,请稍候再试~", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            // Sending is asynchronous: the outcome is reported later through the
                            // listener set above, not by this call.
                            linphoneChatRoom.sendChatMessage(linphoneChatMessage);
                        } else {
                            // Nothing is sent without a room code: close the sending dialog and say so.
                            EntranceGuardActivity.this.dialog.dismiss();
                            Toast.makeText(activity, "未能成功发送指令,请稍候再试~", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception ex) {
                        // Any exception while building or sending, for example a missing current
                        // Community or Linphone core, closes the dialog if one exists and shows
                        // the same failure toast.
                        ex.printStackTrace();

                        if (EntranceGuardActivity.this.dialog != null) {
                            EntranceGuardActivity.this.dialog.dismiss();
                        }

                        Toast.makeText(activity, "未能成功发送指令,请稍候再试~", Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });
    }


    @Event(R.id.btnLeft)
    private void onLeftClick(View view) {
        // Closes this screen and returns to the previous activity.
        finish();
    }

    /**
     * Fetches the SIP settings for the community code and login ID, then copies the DSS user name,
     * DSS password and central callee into the current Community and writes it back with
     * setCurrentCommunity.
     */
    private void reloadSipConfig() {
        Call<SipConfigResult> call = sipService.getSipConifg(Config.getCommunityCode(this), Config.getLoginID(this));
        call.enqueue(new SimpleCallback<SipConfigResult>() {
            @Override
            public void onResponse(@NotNull Call<SipConfigResult> call, @NotNull Response<SipConfigResult> response) {
                super.onResponse(call, response);
                SipConfigResult sipConfigResult = response.body();
                IWKeyApp app = (IWKeyApp) getApplicationContext();
                // A null body or any code other than 1 leaves the current Community unchanged, so
                // later SIP commands keep the old central callee.
                if (sipConfigResult != null && sipConfigResult.getCode() == 1) {
                    Community community = app.getCurrentCommunity();
                    community.setDssUserName(sipConfigResult.getDssUserName());
                    community.setDssPassword(sipConfigResult.getDssPassword());
                    community.setCentraCallee(sipConfigResult.getCentraCallee());
                    app.setCurrentCommunity(community);
                }
            }
        });
    }

    /**
     * Loads gate and unit-door remote devices for the logged-in phone and community; on result "1"
     * it rebuilds deviceRemoteList, replaces the stored copy and refreshes both views, otherwise
     * it shows the server's msg.
     */
    private void getCommunityDevices() {
        Log.i(TAG, "获取小区设备列表");

        RequestParams params = new RequestParams("http://open.doorservice.example/RemoteDoorServiceManage/getCommunityDevices");
        params.addParameter("phone", Config.getLoginID(this));
        params.addParameter("community", Config.getCommunityCode(this));

        x.http().get(params, new Callback.CommonCallback<org.json.JSONObject>() {
            @Override
            public void onSuccess(org.json.JSONObject response) {
                try {

                    // The memory list and stored rows are cleared before the result is checked, so
                    // a failed result or a JSON error leaves storage empty while the screen keeps
                    // whatever it showed before.
                    deviceRemoteList.clear();

                    DataManager.getInstance(EntranceGuardActivity.this).delAllDeviceRemote();

                    // The result is compared as a string; org.json getString also turns a numeric
                    // 1 into "1", so both forms pass.
                    String resultCode = response.getString("result");
                    if (resultCode.equals("1")) {

                        String strCommunityCode = response.getString("communityCode");

                        JSONArray communityDevices = response.getJSONArray("communityDevices");
                        JSONArray unitDevices = response.getJSONArray("unitDevices");

                        //添加小区大门列表
                        for (int i = 0; i < communityDevices.length(); i++) {
                            org.json.JSONObject deviceObj = communityDevices.getJSONObject(i);

                            DeviceRemote deviceRemote = new DeviceRemote();
                            deviceRemote.setDevId(deviceObj.getString("id"));
                            deviceRemote.setMac(deviceObj.getString("mac"));
                            deviceRemote.setName(deviceObj.getString("name"));
                            deviceRemote.setState(deviceObj.getInt("state"));
                            // Gates get deviceType 1 and header 1; unit doors below get deviceType
                            // 2 and their unit's index as header, which groups them in the unit
                            // list.
                            deviceRemote.setDeviceType(1);
                            deviceRemote.setHeaderId(1);
                            deviceRemote.setCommunityCode(strCommunityCode);
                            deviceRemote.setUnitName("");
                            deviceRemoteList.add(deviceRemote);
                        }

                        //遍历单元门列表
                        for (int i = 0; i < unitDevices.length(); i++) {
                            org.json.JSONObject unitDevice = unitDevices.getJSONObject(i);
                            String strUnitName = unitDevice.getString("name");
                            JSONArray devices = unitDevice.getJSONArray("devices");
                            for (int j = 0; j < devices.length(); j++) {
                                org.json.JSONObject deviceObj = devices.getJSONObject(j);
                                DeviceRemote deviceRemote = new DeviceRemote();
                                deviceRemote.setDevId(deviceObj.getString("id"));
                                deviceRemote.setMac(deviceObj.getString("mac"));
                                deviceRemote.setName(deviceObj.getString("name"));
                                deviceRemote.setState(deviceObj.getInt("state"));
                                deviceRemote.setDeviceType(2);
                                // Example: units [{name "A", devices d1, d2}, {name "B", devices
                                // d3}] give d1 and d2 header 0 and unit name "A", and d3 header 1
                                // and unit name "B".
                                deviceRemote.setHeaderId(i);
                                deviceRemote.setCommunityCode(strCommunityCode);
                                deviceRemote.setUnitName(strUnitName);
                                deviceRemoteList.add(deviceRemote);
                            }
                        }

                        // Saved before the show calls because both of them read the devices back
                        // from DataManager, not from deviceRemoteList.
                        DataManager.getInstance(EntranceGuardActivity.this).saveDeviceRemote(deviceRemoteList);

                        showCommunityDevices();
                        showUnitDevices();

                    } else {
                        // A non-"1" result carries a msg that is shown as is; a missing msg throws
                        // JSONException and only the stack trace is printed.
                        final String jsonMsg = response.getString("msg");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLongToast(jsonMsg);
                            }
                        });
                    }

                } catch (
                        JSONException e)

                {
                    // A parse error leaves a partly filled list that is never saved or shown; the
                    // user sees no message.
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // Transport or server errors only show a generic toast; the lists keep their
                // current content.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLongToast(R.string.xutils_request_error);
                    }
                });
            }

            @Override
            public void onCancelled(CancelledException e) {
                // Cancellation and completion only log, so nothing on screen changes in either
                // case.
                LogUtil.e("onCancelled");
            }

            @Override
            public void onFinished() {
                LogUtil.d("onFinished");
            }
        });
    }

    /**
     * Loads SIP intercom unit doors; on result "1" it rebuilds deviceSIPList, replaces the stored
     * copy and refreshes the unit list, otherwise it shows the server's msg.
     */
    private void getCommunityDevices_sip() {
        Log.i(TAG, "获取楼宇对讲单元门口设备列表");

        RequestParams params = new RequestParams("http://mgt.sipservice.example:9090/SipManager/getSipUnitDevices");
        params.addParameter("phone", Config.getLoginID(this));
        params.addParameter("community", Config.getCommunityCode(this));

        x.http().get(params, new Callback.CommonCallback<org.json.JSONObject>() {
            @Override
            public void onSuccess(org.json.JSONObject response) {
                try {

                    deviceSIPList.clear();

                    // Storage is cleared before the result is checked, as in getCommunityDevices,
                    // so a failed response leaves no stored SIP devices.
                    DataManager.getInstance(EntranceGuardActivity.this).delAllDeviceSIP();

                    String resultCode = response.getString("result");
                    if (resultCode.equals("1")) {

                        JSONArray unitDevices = response.getJSONArray("devices");


                        //遍历单元门列表
                        for (int i = 0; i < unitDevices.length(); i++) {
                            org.json.JSONObject unitDevice = unitDevices.getJSONObject(i);
                            // Each group's villageName becomes the unit name, and its index
                            // becomes the header of every device in the group, numbered from 0.
                            String strUnitName = unitDevice.getString("villageName");
                            JSONArray listDevice = unitDevice.getJSONArray("list");
                            for (int j = 0; j < listDevice.length(); j++) {
                                org.json.JSONObject deviceObj = listDevice.getJSONObject(j);
                                DeviceSIP deviceSIP = new DeviceSIP();
                                deviceSIP.setUnitName(strUnitName);
                                deviceSIP.setPosition(deviceObj.getInt("position"));
                                // The room code and callee saved here are later sent as
                                // targetCaller and target in the SIP unlock command.
                                deviceSIP.setRoomCode(deviceObj.getString("roomcode"));
                                deviceSIP.setCallee(deviceObj.getString("callee"));
                                deviceSIP.setName(deviceObj.getString("name"));
                                deviceSIP.setHeaderId(i);
                                deviceSIPList.add(deviceSIP);
                            }
                        }

                        DataManager.getInstance(EntranceGuardActivity.this).saveDeviceSIP(deviceSIPList);

                        // Only the unit list is refreshed: SIP devices never appear in the gate
                        // grid.
                        showUnitDevices();

                    } else {
                        final String jsonMsg = response.getString("msg");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showLongToast(jsonMsg);
                            }
                        });
                    }

                } catch (
                        JSONException e)

                {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // Same generic error toast as the remote device fetch; stored and shown lists stay
                // unchanged.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLongToast(R.string.xutils_request_error);
                    }
                });
            }

            @Override
            public void onCancelled(CancelledException e) {
                LogUtil.e("onCancelled");
            }

            @Override
            public void onFinished() {
                LogUtil.d("onFinished");
            }
        });
    }


    /**
     * Reads the gates back from DataManager with key "1" and shows them in the grid, hiding the
     * gate section when the list is empty.
     */
    private void showCommunityDevices() {
        final List<DeviceRemote> communityDeviceList = DataManager.getInstance(EntranceGuardActivity.this).getDeviceRemoteList("1");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (communityDeviceList.size() > 0) {
                    ((LinearLayout) $(R.id.llCDevice)).setVisibility(View.VISIBLE);

                    GridView gridView = (GridView) findViewById(R.id.gvcommunityDevice);
                    // The adapter is created and attached once; later calls hand the new list to
                    // its notifyDataSetChanged overload instead of replacing it.
                    if (communityDeviceAdapter == null) {
                        communityDeviceAdapter = new CommunityDeviceAdapter(EntranceGuardActivity.this, communityDeviceList);
                        gridView.setAdapter(communityDeviceAdapter);
                    } else {
                        communityDeviceAdapter.notifyDataSetChanged(communityDeviceList);
                    }
                } else {
                    ((LinearLayout) $(R.id.llCDevice)).setVisibility(View.GONE);
                }
            }
        });
    }


    private void showUnitDeivcesRemote() {
    }

    private void showUnitDeivcesSIP() {
    }

    /**
     * Merges the stored remote unit doors (key "2") and the stored SIP devices into one list,
     * remote doors first, and decides which sections are visible.
     */
    private void showUnitDevices() {
        final List<DeviceRemote> unitDeviceRemoteList = DataManager.getInstance(EntranceGuardActivity.this).getDeviceRemoteList("2");
        final List<DeviceSIP> unitDeviceSIPList = DataManager.getInstance(EntranceGuardActivity.this).getDeviceSIPList();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Visibility rules: the empty message shows only when both the unit list and the
                // gate grid are empty; the unit section shows whenever it has items; otherwise
                // both are hidden, for example 0 unit items and 3 gates.
                List<Serializable> dataList = new ArrayList<>();
                dataList.addAll(unitDeviceRemoteList);
                dataList.addAll(unitDeviceSIPList);
                ((UnitDeviceListView) $(R.id.unitDeviceListView)).notifyDataSetChanged(dataList);

                // The gate grid's item count, not its child views: right after setAdapter it has none yet.
                if (dataList.size() <= 0 && ((GridView) $(R.id.gvcommunityDevice)).getCount() <= 0) {
                    ((LinearLayout) $(R.id.llUDevice)).setVisibility(View.GONE);
                    ((TextView) $(R.id.deviceListEmpty)).setVisibility(View.VISIBLE);
                } else if (dataList.size() > 0) {
                    ((LinearLayout) $(R.id.llUDevice)).setVisibility(View.VISIBLE);
                    ((TextView) $(R.id.deviceListEmpty)).setVisibility(View.GONE);
                } else {
                    ((LinearLayout) $(R.id.llUDevice)).setVisibility(View.GONE);
                    ((TextView) $(R.id.deviceListEmpty)).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Asks the remote door service to open deviceID for the logged-in phone; result 1 shows
     * success, 10 a network error, 13 no permission, and 0 or any other value a generic unlock
     * error, all as tip dialogs.
     */
    private void unlock(String deviceID) {
        RequestParams params = new RequestParams("https://open.doorservice.example/RemoteDoorServiceManage/unlock");
        String phone = Config.getLoginID(this);
        params.addBodyParameter("phone", phone);
        params.addParameter("deviceId", deviceID);
        params.addParameter("flag", 1);

        x.http().get(params, new Callback.CommonCallback<org.json.JSONObject>() {
            @Override
            public void onSuccess(org.json.JSONObject response) {
                try {

                    // A missing or non-numeric result throws JSONException, which is only logged,
                    // so the user then sees no dialog at all.
                    int resultCode = response.getInt("result");

                    switch (resultCode) {
                        case 1:
                            createTipDialog(R.string.success_unlock);
                            break;
                        case 10:
                            createTipDialog(R.string.error_unlock_network);
                            break;
                        case 13:
                            createTipDialog(R.string.no_permission);
                            break;
                        case 0:
                            createTipDialog(R.string.error_unlock);
                            break;
                        default:
                            createTipDialog(R.string.error_unlock);
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // Request failures show the generic request error toast instead of a tip dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLongToast(R.string.xutils_request_error);
                    }
                });
            }

            @Override
            public void onCancelled(CancelledException e) {
                LogUtil.e("onCancelled");
            }

            @Override
            public void onFinished() {
                LogUtil.d("onFinished");
            }
        });
    }

    /**
     * Requests a temporary open password for the device; result 1 shows it with two share buttons,
     * 13 shows no permission, 2 the error_getPwd_WX_outnumbering tip, and 0 or any other value a
     * generic error.
     */
    private void getTempPassword(DeviceRemote deviceRemote) {
        RequestParams params = new RequestParams("https://open.doorservice.example/RemoteDoorServiceManage/getOpenPwdToWX");
        String loginUserID = Config.getLoginID(this);
        params.addBodyParameter("phone", loginUserID);
        params.addParameter("deviceId", deviceRemote.getDevId());
        params.addParameter("flag", 1);

        x.http().get(params, new Callback.CommonCallback<org.json.JSONObject>() {
            @Override
            public void onSuccess(org.json.JSONObject response) {
                try {

                    int resultCode = response.getInt("result");

                    switch (resultCode) {
                        case 1:
                            // The password is read before switching to the UI thread; if it is
                            // missing, JSONException skips the dialog entirely.
                            final String password = response.getString("password");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final CustomDialog_getPassword.Builder builder = new CustomDialog_getPassword.Builder(EntranceGuardActivity.this);
                                    // The share text fills your_pwd_is2 with community name,
                                    // device name and password; gates have unit name "" and get an
                                    // empty community name, while unit doors get the current
                                    // community name.
                                    final String text = String.format(Locale.CHINA,
                                            getString(R.string.your_pwd_is2),
                                            deviceRemote.getUnitName().equals("") ? "" : Config.getCommunityName(EntranceGuardActivity.this),
                                            deviceRemote.getName(), password);
                                    // The dialog shows the device name as title and a separate
                                    // line with the password, while the longer formatted text is
                                    // kept for sharing.
                                    String strPasswordText = "临时密码：" + password;
                                    builder.setMessage(deviceRemote.getName(), strPasswordText);
                                    builder.setPositiveButton("发送至微信", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            //send link to wechat
                                            if (WXAction.getInstance(EntranceGuardActivity.this).isWebchatAvaliable()) {
                                                WXAction.getInstance(EntranceGuardActivity.this)
                                                        .shareText(text, 0);
                                            } else {
                                                Toast.makeText(EntranceGuardActivity.this, R.string.wx_error_uninstalled, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    builder.setNegativeButton("发送至手机",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    //send message
                                                    Intent intentFinalMessage = new Intent(Intent.ACTION_VIEW);
                                                    intentFinalMessage.setType("vnd.android-dir/mms-sms");
                                                    intentFinalMessage.putExtra("sms_body", text);
                                                    startActivity(intentFinalMessage);
                                                }
                                            });
                                    CustomDialog_getPassword customDialog = builder.create();
                                    customDialog.setCancelable(false);
                                    customDialog.show();
                                }
                            });

                            break;

                        case 13:
                            createTipDialog(R.string.no_permission);
                            break;
                        case 2:
                            createTipDialog(R.string.error_getPwd_WX_outnumbering);
                            break;
                        case 0:
                            createTipDialog(R.string.error_getPwd);
                            break;
                        default:
                            createTipDialog(R.string.error_getPwd);
                            break;
                    }
                } catch (JSONException e) {
                    // A parse error is only logged; no dialog or toast tells the user the request
                    // failed.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // Transport or server errors show the generic request error toast, and no password
                // dialog opens.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLongToast(R.string.xutils_request_error);
                    }
                });
            }

            @Override
            public void onCancelled(CancelledException e) {
                LogUtil.e("onCancelled");
            }

            @Override
            public void onFinished() {
                LogUtil.d("onFinished");
            }
        });
    }
}
