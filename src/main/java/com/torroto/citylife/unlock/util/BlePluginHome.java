/*
 * Unlocks nearby door devices when the phone is shaken, first through a remote HTTP request and,
 * if that fails, by connecting over Bluetooth LE and writing a fixed value to the device. A strong
 * accelerometer reading posts SENSOR_SHAKE to the handler, which starts an LE scan and schedules
 * STATUS_RESET five seconds later. Scan results that match a stored device id trigger remote
 * unlock requests. Failed answers fall back to offlineUnlock, which posts CONNECT_DEVICE so the
 * shared GATT callback can connect, write and disconnect. getDevices fetches the user's houses and
 * devices and replaces the stored copies that the scan looks up.
 */
package com.torroto.citylife.unlock.util;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.torroto.citylife.HomeActivity;
import com.torroto.citylife.R;
import com.torroto.citylife.unlock.Config;
import com.torroto.citylife.unlock.bean.Device;
import com.torroto.citylife.unlock.bean.House;
import com.torroto.citylife.unlock.db.DataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Acts as the HTTP callback for device-list requests and as the UnlockAnswer.Plugin that records
 * which device the current unlock is for; init must run before any shake is handled, and close
 * stops shake detection.
 */
public class BlePluginHome implements CommonCallback<JSONObject>, UnlockAnswer.Plugin {
    /**
     * One shared callback serves every GATT connection, so its device and retry count describe
     * only the latest offline unlock.
     */
    private final MyBluetoothGattCallback mCallback = new MyBluetoothGattCallback();
    private BluetoothAdapter mBluetoothAdapter;
    private Toast mToast;
    private SensorManager mSensorManager;
    private Vibrator mVibrator;
    private final Activity mContext;

    private static final int SENSOR_SHAKE = 1;
    /**
     * True from the start of a scan until STATUS_RESET, so further shakes in that window are
     * ignored.
     */
    private boolean isScanner;
    /**
     * Known devices seen in the current scan, in the order found; index 0 is the one unlocked
     * first.
     */
    private List<BluetoothDevice> devs = new ArrayList<>();
    private static final int STATUS_RESET = 2;
    /**
     * Set when a scan starts; STATUS_RESET logs the time elapsed since then.
     */
    private long startUnlockTime;
    private static final int CONNECT_DEVICE = 3;
    private static final int MAX_RECONNECTS = 3;
    /**
     * Target of the Bluetooth fallback, set through setCurrent and cleared at each new scan.
     */
    private BluetoothDevice currentBluetoothDevice;
    /**
     * Blocks a second GATT connection until STATUS_RESET clears it.
     */
    private boolean isUnlocking;
    /**
     * 1 when the pending answer is for the first device found, 0 for the extra devices unlocked at
     * reset; only the value 1 lets a failure fall back to Bluetooth.
     */
    private int isFirstDevice;


    /**
     * Created without a looper argument, so messages run on the thread that builds this object;
     * all state changes for a scan go through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SENSOR_SHAKE:
                    if (isScanner) {
                        return;
                    }
                    isScanner = true;
                    //正在搜索智能门禁设备
                    mVibrator.vibrate(200);
                    startUnlockTime = System.currentTimeMillis();
                    currentBluetoothDevice = null;
                    devs.clear();
                    // The five-second reset ends the scan even if nothing is found or no
                    // connection ever finishes.
                    mHandler.sendEmptyMessageDelayed(STATUS_RESET, 5000);
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                    Log.e(BlePlugin.class.getSimpleName(), "正在搜索门禁设备");
                    showToast("正在搜索门禁设备");
                    break;
                // Ends a scan: stops it, clears both guards, then either reports that no device
                // was found or unlocks the devices after the first.
                case STATUS_RESET:
                    //重置状态
                    isScanner = false;
                    isUnlocking = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    if (devs.isEmpty()) {
                        ((HomeActivity) mContext).createTipDialog(R.string.success_unlock_noDevice);
                    } else {
                        // Index 0 was already requested from the scan callback, so only later
                        // devices are sent here, each with flag 0 so their failures do not start a
                        // Bluetooth connection.
                        for (int i = 0; i < devs.size(); i++) {
                            if (i != 0) {
                                unlock(devs.get(i), 0);
                            }
                        }
                        // asked for once: a later reset (after an offline unlock) asks for none again
                        devs.subList(1, devs.size()).clear();
                    }
                    Log.e(BlePlugin.class.getSimpleName(), "开门耗时(10000ms左右时为超时)：" + (System.currentTimeMillis() - startUnlockTime) + "ms");
                    break;
                // Starts the offline connection with the device passed in the bundle; setDevice
                // resets the retry count before each new attempt.
                case CONNECT_DEVICE:
                    BluetoothDevice dev = msg.getData().getParcelable("device");
                    mCallback.setDevice(dev);
                    dev.connectGatt(mContext, false, mCallback);
                    break;
            }
        }
    };
    /**
     * Each scan result is kept only if DataManager knows a device id for its address.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            Log.e(BlePlugin.class.getSimpleName(), "门禁设备：[" + bluetoothDevice.getAddress() + "]");
            Log.e(BlePlugin.class.getSimpleName(), "rssi：[" + rssi + "]");
            Log.e(BlePlugin.class.getSimpleName(), "scanRecord：[" + scanRecord + "]");
            // The address is stripped of its colons before the lookup.
            String mac = bluetoothDevice.getAddress().replaceAll(":", "");
            String deviceId = DataManager.getInstance(mContext).getDeviceId(mac);
            if (deviceId != null) {
                // The check comes before the add, so only the first known device triggers an
                // unlock; later results, including repeats of that device, are just collected.
                if (devs.isEmpty()){
                    unlock(bluetoothDevice, 1);
                }
                if (!devs.contains(bluetoothDevice)) {
                    devs.add(bluetoothDevice);
                }
            }
        }
    };
    /**
     * Treats any axis reading above the threshold as a shake.
     */
    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            float x = sensorEvent.values[SensorManager.DATA_X];
            float y = sensorEvent.values[SensorManager.DATA_Y];
            float z = sensorEvent.values[SensorManager.DATA_Z];
            // Accelerometer values are in m/s², so 19 is roughly twice the 9.81 that gravity alone
            // gives.
            int medumValue = 19;
            if (Math.abs(x) > medumValue
                    || Math.abs(y) > medumValue
                    || Math.abs(z) > medumValue) {
                // Location permission is requested on each shake while it is missing, since LE
                // scans need it; the shake still goes on without waiting for the answer.
                if (ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            15);
                }
                if (mBluetoothAdapter != null) {
                    if (mBluetoothAdapter.isEnabled()) {
                        mHandler.sendEmptyMessage(SENSOR_SHAKE);
                    } else {
                        // When Bluetooth is off, this shake only turns it on; a later shake starts
                        // the scan.
                        mBluetoothAdapter.enable();
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    public BlePluginHome(Activity mContext) {
        this.mContext = mContext;
    }

    /**
     * Builds the shared toast, registers the shake listener, switches Bluetooth on and asks for
     * location permission; a missing LE feature is only reported, not acted on.
     */
    public void init() {
        mToast = new Toast(mContext);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.setDuration(Toast.LENGTH_LONG);
        //设备不支持
        if (!mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            showToast("设备不支持");
        }
        mSensorManager = (SensorManager) mContext.getSystemService(Activity.SENSOR_SERVICE);
        mVibrator = (Vibrator) mContext.getSystemService(Service.VIBRATOR_SERVICE);

        // Shakes are detected only while this listener stays registered, that is, until close.
        if (mSensorManager != null) {
            mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }

        //初始化蓝牙适配器
        BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Activity.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        //开启蓝牙
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    15);
        }
    }

    /**
     * Unregisters the shake listener; scans or connections already running are left to finish.
     */
    public void close() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    /**
     * Reuses the single toast, giving it a fresh styled view each time, so a new message replaces
     * the one shown.
     */
    private void showToast(String text) {
        TextView txvMsg = new TextView(mContext);
        txvMsg.setBackgroundResource(R.drawable.unlock_bg_toast);
        txvMsg.setPadding(15, 10, 15, 10);
        txvMsg.setTextColor(0xFFFFFFFF);
        txvMsg.setTextSize(23);
        txvMsg.setText(text);
        mToast.setView(txvMsg);
        mToast.show();
    }

    /**
     * Bluetooth fallback; a null device, such as when no setCurrent has happened since the scan
     * began, does nothing.
     */
    private void offlineUnlock(BluetoothDevice device) {
        if (device != null) {
            // The scan is stopped before connecting, even when a connection is already under way.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            if (isUnlocking) {
                return;
            }
            isUnlocking = true;
            // Hands the device to the handler so the connection starts from the handler's thread.
            Message msg = new Message();
            msg.what = CONNECT_DEVICE;
            Bundle bundle = new Bundle();
            bundle.putParcelable("device", device);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Asks the remote service to open the device whose id is stored for this address; the answer
     * goes to a new UnlockAnswer that carries the device and the first-device flag.
     */
    private void unlock(BluetoothDevice device, int isFirstDevice){
        // Overwrites the shared flag, so with several requests in flight it holds the value from
        // the latest call.
        this.isFirstDevice = isFirstDevice;
        String mac = device.getAddress().replaceAll(":", "");
        String deviceId = DataManager.getInstance(mContext).getDeviceId(mac);

        RequestParams params = new RequestParams("https://doorservice.example/RemoteDoorServiceManage/unlock");
        String phone = Config.getLoginID(mContext);
        params.addBodyParameter("phone", phone);
        params.addParameter("deviceId", deviceId);
        params.addParameter("flag", 1);
        x.http().get(params, new UnlockAnswer(this, device, isFirstDevice));
    }

    /**
     * The service's answer names its kind in unlockType, which picks between the device-list
     * handler and the unlock handler; other kinds are ignored.
     */
    @Override
    public void onSuccess(JSONObject result) {
        LogUtil.d("Result:" + result);
        try {
            if (result.isNull("unlockType")) {
                LogUtil.e("Data is not legal!");
                Toast.makeText(((HomeActivity)mContext), "Data is not legal!", Toast.LENGTH_LONG).show();
            } else {
                switch (result.getString("unlockType")) {
                    case "getDevices":
                        getDevicesResult(result);
                        break;
                    case "unlock":
                        unlockResult(result);
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开门结果
     */
    private void unlockResult(JSONObject result) {
        // Maps the result code to a dialog: 1 is success and 13 means no permission, while 0, 10
        // and any other code are failures that try the Bluetooth fallback for the first device.
        try {
            int jsonResult = result.getInt("result");
            switch (jsonResult) {
                case 0:
                    ((HomeActivity)mContext).createTipDialog(R.string.error_unlock);
                    if (isFirstDevice == 1) {
                        offlineUnlock(currentBluetoothDevice);
                    }
                    break;
                case 1:
                    ((HomeActivity)mContext).createTipDialog(R.string.success_unlock);
                    break;
                case 10:
                    ((HomeActivity)mContext).createTipDialog(R.string.error_unlock_network);
                    if (isFirstDevice == 1) {
                        offlineUnlock(currentBluetoothDevice);
                    }
                    break;
                case 13:
                    ((HomeActivity)mContext).createTipDialog(R.string.no_permission);
                    break;
                default:
                    ((HomeActivity)mContext).createTipDialog(R.string.error_unlock);
                    if (isFirstDevice == 1) {
                        offlineUnlock(currentBluetoothDevice);
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed request, for either kind, also tries the Bluetooth fallback, whatever the
     * first-device flag holds.
     */
    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        offlineUnlock(currentBluetoothDevice);
        Toast.makeText(((HomeActivity)mContext), R.string.error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCancelled(CancelledException cex) {
        LogUtil.e("onCancelled");
    }

    @Override
    public void onFinished() {
        LogUtil.d("onFinished");
    }

    /**
     * Records the device and flag of the answer being handled, so unlockResult falls back to the
     * right device.
     */
    @Override
    public void setCurrent(BluetoothDevice device, int isFirstDevice) {
        currentBluetoothDevice = device;
        this.isFirstDevice = isFirstDevice;
    }

    /**
     * Drives one offline unlock: connect, discover services, write the value, then disconnect,
     * with every disconnect ending in a quick reset.
     */
    class MyBluetoothGattCallback extends BluetoothGattCallback {
        /**
         * Ensures the value is written only once per connection; cleared on disconnect so the next
         * connection writes again.
         */
        private boolean isDiscover;
        private BluetoothDevice mDevice;
        private int reconnects;

        public void setDevice(BluetoothDevice mDevice) {
            this.mDevice = mDevice;
            reconnects = 0;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e(BlePlugin.class.getSimpleName(), "设备断开连接:" + status);
                isDiscover = false;
                // Each disconnect branch closes the GATT and swaps the pending five-second reset
                // for one in 500 ms, ending the scan sooner.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    gatt.close();
                    mHandler.removeMessages(STATUS_RESET);
                    mHandler.sendEmptyMessageDelayed(STATUS_RESET, 500);
                } else if (status == 133) {
                    gatt.close();
                    // 133, a failed connection, is tried again at most MAX_RECONNECTS times; then the state resets as after other failures
                    if (mDevice != null && reconnects++ < MAX_RECONNECTS) {
                        mDevice.connectGatt(mContext, false, this);
                    } else {
                        mHandler.removeMessages(STATUS_RESET);
                        mHandler.sendEmptyMessageDelayed(STATUS_RESET, 500);
                    }
                } else {
                    gatt.close();
                    mHandler.removeMessages(STATUS_RESET);
                    mHandler.sendEmptyMessageDelayed(STATUS_RESET, 500);
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                Log.e(BlePlugin.class.getSimpleName(), "设备正在连接");
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.e(BlePlugin.class.getSimpleName(), "设备完成连接");
                // Services are discovered only after the connection completes; the write happens
                // in onServicesDiscovered.
                gatt.discoverServices();
            } else {
                Log.e(BlePlugin.class.getSimpleName(), "未知状态");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(BlePlugin.class.getSimpleName(), "发现新服务端");
                // A repeated discovery result on the same connection writes nothing more.
                if (!isDiscover) {
                    isDiscover = true;
                    // If the device lacks this service, it disconnects, which leads to the reset.
                    BluetoothGattService service = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
                    if (service != null) {
                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                        // The value goes out without waiting for a reply from the device;
                        // onCharacteristicWrite then reports the outcome.
                        characteristic.setValue("DOOR_KEY_PLACEHOLDER".getBytes());
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        gatt.writeCharacteristic(characteristic);
                    } else {
                        gatt.disconnect();
                    }
                }
            } else {
                Log.e(BlePlugin.class.getSimpleName(), "发现新服务端失败：" + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.e(BlePlugin.class.getSimpleName(), "读取成功:" + byteArrayToHexString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.e(BlePlugin.class.getSimpleName(), "写入数据:" + byteArrayToHexString(characteristic.getValue()));
            ((HomeActivity)mContext).createTipDialog(status == BluetoothGatt.GATT_SUCCESS ? R.string.success_unlock_offline : R.string.error_unlock);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            gatt.disconnect();
        }
    }

    /**
     * Formats each byte as two lowercase hex digits followed by a space; negative bytes print
     * unsigned, so {10, -1} gives "0a ff".
     */
    public String byteArrayToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte aByte : bytes) {
            hex.append(String.format(Locale.CHINA, "%02x ", aByte));
        }
        // Drops the trailing space left by the last byte.
        return hex.substring(0, hex.length() - 1);
    }

    /**
     * 请求设备数据
     */
    public void getDevices() {
        // The answer comes back to this object's onSuccess, whose unlockType names getDevices.
        RequestParams params = new RequestParams("https://doorservice.example/RemoteDoorServiceManage/getDevices");
        String phone = Config.getLoginID((HomeActivity)mContext);
        params.addBodyParameter("phone", phone);
        x.http().get(params, this);
    }

    /**
     * Rebuilt on each device-list answer before being written to DataManager.
     */
    private List<House> houseList = new ArrayList<>();
    private List<Device> deviceList = new ArrayList<>();

    /**
     * 请求设备回复
     */
    private void getDevicesResult(JSONObject result) {
        // Parses the list only when result is 1; other results clear the in-memory lists but leave
        // stored data alone.
        try {
            houseList.clear();
            deviceList.clear();
            int jsonResult = result.getInt("result");
            if (jsonResult == 1) {
                JSONArray array = result.getJSONArray("list");
                if (array.length() > 0) {
                    for (int index = 0; index < array.length(); index++) {
                        JSONObject houseObject = array.getJSONObject(index);
                        House house = new House();
                        house.setPhone(houseObject.getString("phone"));
                        house.setName(houseObject.getString("name"));
                        house.setCommunity(houseObject.getInt("community"));
                        house.setBuilding(houseObject.getInt("building"));
                        house.setUnit(houseObject.getInt("unit"));
                        house.setRoomNumber(houseObject.getInt("house"));

                        JSONArray deviceArray = houseObject.getJSONArray("devices");
                        for (int deviceIndex = 0; deviceIndex < deviceArray.length(); deviceIndex++) {
                            JSONObject deviceObject = deviceArray.getJSONObject(deviceIndex);
                            Device device = new Device();
                            // headerId is the position of the owning house in the answer, linking
                            // each device to its house; two houses with two devices each give
                            // headerIds 0, 0, 1, 1.
                            device.setHeaderId(index);
                            device.setId(deviceObject.getString("id"));
                            device.setHouseName(houseObject.getString("name"));
                            device.setName(deviceObject.getString("name"));
                            device.setMac(deviceObject.getString("mac"));
                            deviceList.add(device);
                        }
                        houseList.add(house);
                    }
                    // What is stored is replaced only by a whole list: a failure or a malformed
                    // answer keeps it.
                    DataManager.getInstance((HomeActivity)mContext).delAllHouse();
                    DataManager.getInstance((HomeActivity)mContext).delAllDevice();
                    DataManager.getInstance((HomeActivity)mContext).saveHouses(houseList);
                    DataManager.getInstance((HomeActivity)mContext).saveDevice(deviceList);
                } else {
                    DataManager.getInstance((HomeActivity)mContext).delAllHouse();
                    DataManager.getInstance((HomeActivity)mContext).delAllDevice();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
