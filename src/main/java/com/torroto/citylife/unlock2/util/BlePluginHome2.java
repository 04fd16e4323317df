/*
 * Turns a phone shake into a door unlock. The accelerometer listener detects a shake, mHandler
 * starts a 3-second BLE scan, and the first scanned device whose colon-free MAC maps to a stored
 * device id goes to the server in an unlock request. Request errors and some answers fall back to
 * an offline path that connects over GATT to the device given by setCurrent and writes a fixed
 * value to it. isScanner blocks new scans while one runs, and isUnlocking limits offlineUnlock to
 * one connection per scan. init must run before shakes count; getDevices refreshes the stored
 * device list.
 */
package com.torroto.citylife.unlock2.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.torroto.citylife.HomeActivity;
import com.torroto.citylife.R;
import com.torroto.citylife.unlock2.Config;
import com.torroto.citylife.unlock2.bean.DeviceRemote;
import com.torroto.citylife.unlock.util.UnlockAnswer;
import com.torroto.citylife.unlock2.db.DataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 蓝牙相关插件,主要监听摇一摇动作以及重新获取设备的请求和处理
 */
public class BlePluginHome2 implements Callback.CommonCallback<JSONObject>, UnlockAnswer.Plugin {

    /**
     * Message codes for mHandler: SENSOR_SHAKE starts a scan, STATUS_RESET ends it, and
     * CONNECT_DEVICE opens a GATT connection to the device carried in the message bundle.
     */
    private static final int CONNECT_DEVICE = 3;
    /**
     * 触发摇一摇所需的最小加速度变化量
     */
    public int shakeThreshold = 3000;
    /**
     * One GATT callback object is reused for every connection; setDevice records which device a
     * reconnect attempt targets.
     */
    private final MyBluetoothGattCallback mCallback = new MyBluetoothGattCallback();
    private BluetoothAdapter mBluetoothAdapter;
    private SensorManager mSensorManager;
    private Vibrator mVibrator;
    private Toast mToast;
    private final Activity mContext;
    /**
     * Set only through setCurrent and cleared at each shake; offlineUnlock does nothing while it
     * is null.
     */
    private BluetoothDevice currentBluetoothDevice;
    /**
     * Devices matched during the current scan, in arrival order, with repeats included. Whether it
     * is empty decides both whether a match starts the unlock request and whether the reset
     * reports that nothing was found.
     */
    private List<BluetoothDevice> devs = new ArrayList<>();
    /**
     * True from a shake until STATUS_RESET or a successful unlock answer clears it; while it is
     * set, further shakes are ignored.
     */
    private boolean isScanner;

    /**
     * Lets offlineUnlock post at most one CONNECT_DEVICE until the next shake or reset clears it.
     */
    private boolean isUnlocking;
    /**
     * Read only for the elapsed-time log in STATUS_RESET.
     */
    private long startUnlockTime;
    /**
     * Offline fallback after an unlock answer happens only while this equals 1; unlock and
     * setCurrent both write it.
     */
    private int isFirstDevice;
    private static final int SENSOR_SHAKE = 1;
    //两次检测的最小时间间隔(毫秒)
    static final int UPDATE_INTERVAL = 100;
    //用于降低刷新率
    long mLastUpdateTime;
    /**
     * Previous accepted accelerometer reading; all three start at zero.
     */
    float mLastX, mLastY, mLastZ;
    private static final int STATUS_RESET = 2;
    /**
     * The default Handler constructor binds to the looper of the thread that builds the plugin, so
     * all three message cases run there, one at a time and in order.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SENSOR_SHAKE: {
                    // A shake message that arrives while a scan is already running is dropped.
                    if (!isScanner) {
                        isScanner = true;
                        isUnlocking = false;
                        List<DeviceRemote> allDeviceList = DataManager.getInstance(mContext).getDeviceRemoteList();
                        if (allDeviceList.size() > 0) {
                            // The phone vibrates only when at least one device is stored; the scan
                            // starts either way.
                            mVibrator.vibrate(200);
                        }
                        startUnlockTime = System.currentTimeMillis();
                        currentBluetoothDevice = null;
                        devs.clear();
                        // The scan deadline is 3000 ms. A GATT disconnect later replaces it with a
                        // 500 ms reset.
                        mHandler.sendEmptyMessageDelayed(STATUS_RESET, 3000);
                        mBluetoothAdapter.startLeScan(mLeScanCallback);
                        Log.e(BlePluginHome2.class.getSimpleName(), "正在搜索门禁设备");
                    }
                }
                break;
                case STATUS_RESET: {
                    // Only a running scan is stopped. When a success answer has already cleared
                    // isScanner, the pending reset only logs.
                    if (isScanner) {
                        isScanner = false;
                        isUnlocking = false;
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        List<DeviceRemote> allDeviceList = DataManager.getInstance(mContext).getDeviceRemoteList();
                        // The tip appears only when devices are stored but none was matched in
                        // this scan. Any exception, such as a host that is not HomeActivity, is
                        // swallowed.
                        if (allDeviceList.size() > 0 && devs.isEmpty()) {
                            try {
                                ((HomeActivity) mContext).createTipDialog(R.string.success_unlock_noDevice);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    Log.e(BlePluginHome2.class.getSimpleName(), "开门耗时(10000ms左右时为超时)：" + (System.currentTimeMillis() - startUnlockTime) + "ms");
                }
                break;
                case CONNECT_DEVICE: {
                    // offlineUnlock put the device under the key "device".
                    BluetoothDevice device = msg.getData().getParcelable("device");
                    mCallback.setDevice(device);
                    // With autoConnect set to false this is a direct connection attempt; every
                    // state change arrives in mCallback.
                    device.connectGatt(mContext, false, mCallback);
                }
                break;
            }
        }
    };
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            Log.e(BlePluginHome2.class.getSimpleName(), "门禁设备：[" + bluetoothDevice.getAddress() + "]");
            Log.e(BlePluginHome2.class.getSimpleName(), "rssi：[" + rssi + "]");
            Log.e(BlePluginHome2.class.getSimpleName(), "scanRecord：[" + scanRecord + "]");
            // For example, "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", the form used as the lookup
            // key. A null id means the device is not stored and is ignored.
            String address = bluetoothDevice.getAddress().replaceAll(":", "");
            String devId = DataManager.getInstance(mContext).getDeviceIdByMac(address);
            if (devId != null) {
                // Only the first match starts an unlock request, with isFirst set to 1. Later
                // matches, including repeat reports of the same device, are only appended.
                if (devs.isEmpty()) {
                    unlock(bluetoothDevice, 1);
                }
                devs.add(bluetoothDevice);
            }

        }
    };

    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            long currentTime = System.currentTimeMillis();
            // On the first event mLastUpdateTime is 0, so diffTime is the whole epoch time. The
            // delta from the zero start values therefore comes out near 0 and cannot trigger.
            long diffTime = currentTime - mLastUpdateTime;
            // Readings less than 100 ms apart are dropped without updating the stored values, so
            // each delta spans at least 100 ms.
            if (diffTime < UPDATE_INTERVAL) {
                return;
            }
            mLastUpdateTime = currentTime;
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];


            //加速度的差从而判断运动的方向
            float deltaX = x - mLastX;
            float deltaY = y - mLastY;
            float deltaZ = z - mLastZ;
            // The reading is stored before the threshold test, so every delta is taken against the
            // previous accepted reading, whether or not that one triggered.
            mLastX = x;
            mLastY = y;
            mLastZ = z;

            /**
             * 因为认为晃动手机是一个运动,所以这里我使用三个加速度的平方想加除以时间作为摇一摇的判断标准
             */
            float delta = (float) (Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / diffTime * 10000);

            // Example: a change of 40 on x alone, 120 ms after the last accepted reading, gives 40
            // / 120 × 10000 ≈ 3333, above the default 3000. The same change after 200 ms gives
            // 2000 and is ignored.
            if (delta > shakeThreshold) {
                //当有摇一摇的时候进行开门蓝牙扫描的处理
                //摇一摇的时候进行门禁蓝牙的连接
                if (!isScanner) {
                    // Without fine location permission or an adapter the shake is dropped. A
                    // disabled adapter is switched on but that shake is not acted on, so the user
                    // must shake again.
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        if (mBluetoothAdapter != null) {
                            if (mBluetoothAdapter.isEnabled()) {
                                mHandler.sendEmptyMessage(SENSOR_SHAKE);
                            } else {
                                mBluetoothAdapter.enable();
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Working buffer that getDevicesResult refills from a server answer before saving it.
     */
    private List<DeviceRemote> deviceList = new ArrayList<>();

    /**
     * @param context 宿主页面
     */
    public BlePluginHome2(Activity context) {
        this.mContext = context;
    }

    /**
     * 初始化操作,主要是设置参数
     */
    public void init() {
        // The toast must exist before showToast, which runs just below when BLE is missing; setup
        // still continues in that case.
        mToast = new Toast(mContext);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.setDuration(Toast.LENGTH_LONG);

        /**
         * 因为触发扫描时是进入插件触发所以在这里直接进行设备的判断
         * 以及初始化蓝牙的工作
         */
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showToast("设备不支持");
        }
        /**
         * 初始化所需工具
         * 一个是震动器
         * 一个是传感器管理
         */
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Calling init again, as getDevicesResult does after close, registers the listener anew.
        if (mSensorManager != null) {
            //给传感器注册监听事件以及相关采集数据的类型
            mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        }
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        this.mBluetoothAdapter = bluetoothManager.getAdapter();
        // A null adapter is tolerated here and in the shake listener, which then never scans.
        if (this.mBluetoothAdapter != null) {
            if (!this.mBluetoothAdapter.isEnabled()) {
                this.mBluetoothAdapter.enable();
            }
        }
    }

    /**
     * 页面关闭时需要做的一些处理
     */
    public void close() {
        // Only the shake listener is removed; a running scan or GATT connection goes on.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    private void showToast(String msg) {
        // A new TextView replaces the toast's view on each call, so the single toast shows only
        // the latest message.
        TextView txvMsg = new TextView(mContext);
        txvMsg.setBackgroundResource(R.drawable.unlock_bg_toast);
        txvMsg.setPadding(15, 10, 15, 10);
        txvMsg.setTextColor(Color.WHITE);
        txvMsg.setTextSize(23);
        txvMsg.setText(msg);
        mToast.setView(txvMsg);
        mToast.show();
    }

    /**
     * 离线脱机蓝牙开门
     *
     * @param bluetoothDevice 被链接的设备
     */
    private void offlineUnlock(BluetoothDevice bluetoothDevice) {
        // A null device, such as one not yet given by setCurrent, makes the call do nothing.
        if (bluetoothDevice != null) {
            // Scanning stops before connecting, even when a connection is already pending.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            if (!isUnlocking) {
                isUnlocking = true;
                // The connect goes through mHandler so that connectGatt runs on the handler's
                // thread; the device travels in the bundle as a Parcelable.
                Message msg = new Message();
                msg.what = CONNECT_DEVICE;
                Bundle data = new Bundle();
                data.putParcelable("device", bluetoothDevice);
                msg.setData(data);
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * 开门
     *
     * @param bluetoothDevice 被链接的设备
     * @param isFirst         是否是扫描到的第一个设备
     */
    private void unlock(BluetoothDevice bluetoothDevice, int isFirst) {
        // Stored so the answer handling knows whether offline fallback applies; the same value is
        // handed to UnlockAnswer.
        isFirstDevice = isFirst;
        // The id is looked up again from the colon-free MAC, as in the scan callback, which calls
        // here only after a hit.
        String address = bluetoothDevice.getAddress().replaceAll(":", "");
        String devId = DataManager.getInstance(mContext).getDeviceIdByMac(address);
        RequestParams params = new RequestParams("https://open.doorservice.example/RemoteDoorServiceManage/unlock");
        String phone = Config.getLoginID(mContext);
        params.addBodyParameter("phone", phone);
        params.addParameter("deviceId", devId);
        params.addParameter("flag", 1);
        // The GET is asynchronous and this method returns at once. UnlockAnswer receives this
        // plugin, the device and the flag.
        x.http().get(params, new UnlockAnswer(this, bluetoothDevice, isFirstDevice));
    }

    /////////////////////////////////////////////////网络回调函数处理区域////////////////////////////////////////////////////

    @Override
    public void onSuccess(JSONObject result) {
        LogUtil.d("Result:" + result);
        try {
            // A missing or JSON-null unlockType only shows a toast. Types other than "getDevices"
            // and "unlock" fall to the empty default and are ignored.
            if (result.isNull("unlockType")) {
                LogUtil.e("Data is not legal!");
                Toast.makeText((HomeActivity) mContext, "Data is not legal!", Toast.LENGTH_LONG).show();
            } else {
                switch (result.getString("unlockType")) {
                    case "getDevices":
                        getDevicesResult(result);
                        break;
                    case "unlock":
                        unlockResult(result);
                        break;
                    default:
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void unlockResult(JSONObject result) {
        try {
            // A missing or non-numeric result makes getInt throw; the exception is printed and
            // nothing else happens.
            int jsonResult = result.getInt("result");
            switch (jsonResult) {
                case 1:
                    ((HomeActivity) mContext).createTipDialog(R.string.success_unlock);
                    // The scan stops, the calling thread sleeps one second, then isScanner is
                    // cleared, so the next shake can scan without waiting for STATUS_RESET.
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignored) {
                    }
                    isScanner = false;
                    break;
                case 0:
                    ((HomeActivity) mContext).createTipDialog(R.string.error_unlock);
                    // Fallback applies only to the first device and uses the device from
                    // setCurrent, so it does nothing if setCurrent has not run since the shake.
                    if (isFirstDevice == 1) {
                        offlineUnlock(currentBluetoothDevice);
                    }
                    break;
                case 10:
                    ((HomeActivity) mContext).createTipDialog(R.string.error_unlock_network);
                    if (isFirstDevice == 1) {
                        offlineUnlock(currentBluetoothDevice);
                    }
                    break;
                // Code 13 shows the no_permission tip with no offline fallback.
                case 13:
                    ((HomeActivity) mContext).createTipDialog(R.string.no_permission);
                    break;
                // Any other code is handled like 0: error tip, then fallback for the first device.
                default:
                    ((HomeActivity) mContext).createTipDialog(R.string.error_unlock);
                    if (isFirstDevice == 1) {
                        offlineUnlock(currentBluetoothDevice);
                    }
            }
        } catch (JSONException e) {

            e.printStackTrace();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        // Any request failure tries the offline path without checking isFirstDevice; a null
        // currentBluetoothDevice makes it a no-op.
        offlineUnlock(currentBluetoothDevice);
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        LogUtil.e("onCancelled");
    }

    @Override
    public void onFinished() {
        LogUtil.d("onFinished");
    }

    /////////////////////////////////////////////////网络回调函数处理区域////////////////////////////////////////////////////


    ///////////////////////////////////////////////////蓝牙开门相关////////////////////////////////////////////////////
    public String byteArrayToHexString(byte[] src) {
        // Example: bytes 0x0a and 0xff give "0a ff"; negative bytes format as their unsigned
        // value, and the trailing space is cut below.
        StringBuilder sb = new StringBuilder();
        for (byte b : src) {
            // 以两位小写十六进制形式追加每个字节,以空格分隔
            sb.append(String.format(Locale.CHINA, "%02x ", b));
        }
        int index = sb.length();
        // The input must be non-empty: for an empty array index is 0 and substring(0, -1) throws.
        return sb.substring(0, index - 1);
    }

    /**
     * 获取门禁设备列表
     */
    public void getDevices() {
        // Sends the login phone in the body and the community code as a parameter.
        RequestParams params = new RequestParams("https://open.doorservice.example/RemoteDoorServiceManage/getCommunityDevices");
        String phone = Config.getLoginID((HomeActivity) mContext);
        params.addBodyParameter("phone", phone);
        params.addParameter("community", Config.getCommunityCode((HomeActivity) mContext));
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // The answer goes straight to getDevicesResult, without the unlockType check that
                // onSuccess makes.
                getDevicesResult(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failed list request also tries the offline path with the device from
                // setCurrent.
                offlineUnlock(currentBluetoothDevice);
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

    private void getDevicesResult(JSONObject result) {
        try {
            // Cleared first so the buffer holds only this answer's devices.
            deviceList.clear();
            String jsonResult = result.getString("result");
            // Compared as a string; getString turns a numeric 1 into "1".
            if (jsonResult.equals("1")) {
                String strCommunityCode = result.getString("communityCode");
                JSONArray communityDevices = result.getJSONArray("communityDevices");
                JSONArray unitDevices = result.getJSONArray("unitDevices");

                if (communityDevices.length() > 0 || unitDevices.length() > 0) {
                    for (int i = 0; i < communityDevices.length(); i++) {
                        JSONObject itemCommunityDevice = communityDevices.getJSONObject(i);
                        DeviceRemote deviceRemote = new DeviceRemote();
                        deviceRemote.setDevId(itemCommunityDevice.getString("id"));
                        deviceRemote.setMac(itemCommunityDevice.getString("mac"));
                        deviceRemote.setName(itemCommunityDevice.getString("name"));
                        deviceRemote.setState(itemCommunityDevice.getInt("state"));
                        // Community devices get type 1, header id 1 and an empty unit name.
                        deviceRemote.setDeviceType(1);
                        deviceRemote.setHeaderId(1);
                        deviceRemote.setCommunityCode(strCommunityCode);
                        deviceRemote.setUnitName("");
                        deviceList.add(deviceRemote);
                    }
                    for (int i = 0; i < unitDevices.length(); i++) {
                        JSONObject itemUnitDevice = unitDevices.getJSONObject(i);
                        String strUnitName = itemUnitDevice.getString("name");
                        JSONArray devices = itemUnitDevice.getJSONArray("devices");

                        for (int j = 0; j < devices.length(); j++) {
                            JSONObject itemDevice = devices.getJSONObject(j);
                            DeviceRemote deviceRemote = new DeviceRemote();
                            deviceRemote.setDevId(itemDevice.getString("id"));
                            deviceRemote.setMac(itemDevice.getString("mac"));
                            deviceRemote.setName(itemDevice.getString("name"));
                            deviceRemote.setState(itemDevice.getInt("state"));
                            deviceRemote.setDeviceType(2);
                            // Unit devices get type 2 and the unit's index as header id, so the
                            // first unit's devices get 0 and the second unit's get 1.
                            deviceRemote.setHeaderId(i);
                            deviceRemote.setCommunityCode(strCommunityCode);
                            deviceRemote.setUnitName(strUnitName);
                            deviceList.add(deviceRemote);
                        }
                    }
                    // What is stored is replaced only by a whole list: a failure or a malformed
                    // answer keeps it.
                    DataManager.getInstance((HomeActivity) mContext).delAllDeviceRemote();
                    DataManager.getInstance((HomeActivity) mContext).saveDeviceRemote(deviceList);

                    // The listener is removed and re-registered only if devices were saved.
                    // Example: no community devices and one unit with an empty devices array leave
                    // the list empty, so the listener stays off.
                    close();
                    Config.getCommunityCode((HomeActivity) mContext);
                    List<DeviceRemote> storedDeviceList = DataManager.getInstance((HomeActivity) mContext).getDeviceRemoteList();
                    if (!storedDeviceList.isEmpty()) {
                        init();
                    }
                } else {
                    // Both arrays empty clears the stored list; the listener is left as it was.
                    DataManager.getInstance((HomeActivity) mContext).delAllDeviceRemote();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setCurrent(BluetoothDevice device, int isFirstDevice) {
        // Records the device and flag that unlockResult and onError use for offline fallback.
        currentBluetoothDevice = device;
        this.isFirstDevice = isFirstDevice;
    }

    class MyBluetoothGattCallback extends BluetoothGattCallback {
        /**
         * Allows only one write per connection; it is cleared on every disconnect.
         */
        private boolean isDiscover;
        private BluetoothDevice mDevice;

        public void setDevice(BluetoothDevice device) {
            this.mDevice = device;
        }


        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e(BlePluginHome2.class.getSimpleName(), "设备断开连接:" + status);
                isDiscover = false;
                //正常断开
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    //断开连接时候关闭连接
                    gatt.close();
                    // Replaces any pending reset, including the 3-second one from the shake, with
                    // one 500 ms away.
                    mHandler.removeMessages(STATUS_RESET);
                    mHandler.sendEmptyMessageDelayed(STATUS_RESET, 500);
                } else if (status == 133) {
                    // Status 133 closes and reconnects the same device with this callback instead
                    // of rescheduling the reset.
                    gatt.close();
                    if (mDevice != null) {
                        mDevice.connectGatt(mContext, false, this);
                    }
                } else {
                    gatt.close();
                    mHandler.removeMessages(STATUS_RESET);
                    mHandler.sendEmptyMessageDelayed(STATUS_RESET, 500);
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                Log.e(BlePluginHome2.class.getSimpleName(), "设备正在连接");
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery starts right after connecting; its result arrives in
                // onServicesDiscovered.
                Log.e(BlePluginHome2.class.getSimpleName(), "设备完成连接");
                //连接上设备的时候立刻进行服务的发现
                gatt.discoverServices();
            } else {
                Log.e(BlePluginHome2.class.getSimpleName(), "未知状态");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(BlePluginHome2.class.getSimpleName(), "发现新服务端");
                if (!isDiscover) {
                    isDiscover = true;
                    // Both UUIDs are the 16-bit values ffe0 (service) and ffe1 (characteristic) in
                    // the Bluetooth base UUID.
                    BluetoothGattService service = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
                    if (service != null) {
                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                        // A fixed byte string is written with no response requested;
                        // onCharacteristicWrite then ends the connection.
                        characteristic.setValue("UNLOCK_KEY_PLACEHOLDER".getBytes());
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        gatt.writeCharacteristic(characteristic);
                    } else {
                        // A device without the service is disconnected, which leads to the reset
                        // path in onConnectionStateChange.
                        gatt.disconnect();
                    }
                }
            } else {
                // A failed discovery is only logged; no disconnect is requested here.
                Log.e(BlePluginHome2.class.getSimpleName(), "发现新服务端失败：" + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.e(BlePluginHome2.class.getSimpleName(), "读取成功:" + byteArrayToHexString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Logs the written value in the spaced hex form from byteArrayToHexString.
            Log.e(BlePluginHome2.class.getSimpleName(), "写入数据:" + byteArrayToHexString(characteristic.getValue()));
            try {
                ((HomeActivity) mContext).createTipDialog(R.string.success_unlock_offline);
            } catch (Exception ignored) {
            }
            try {
                // After the tip and a 500 ms sleep on the callback thread, disconnect leads to
                // onConnectionStateChange, which closes gatt and schedules the reset.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            gatt.disconnect();
        }
    }
}
