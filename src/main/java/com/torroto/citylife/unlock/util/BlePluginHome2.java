/*
 * Runs a shake-to-unlock flow for door devices. An accelerometer listener detects a shake and
 * posts SENSOR_SHAKE to a Handler. The Handler starts a Bluetooth LE scan and schedules
 * STATUS_RESET 3000 ms later. The first scanned device whose colon-stripped address is in
 * DataManager is sent to a server unlock request. Depending on the answer, an offline path
 * connects over GATT and writes fixed bytes to characteristic ffe1 of service ffe0. The flags
 * isScanner and isUnlocking, shared by the Handler, scan, GATT and sensor callbacks, keep only one
 * scan and one connection in flight.
 */
package com.torroto.citylife.unlock.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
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
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class BlePluginHome2 implements Callback.CommonCallback<JSONObject>, UnlockAnswer.Plugin {
    private final Activity mContext;
    private static final int STATUS_RESET = 2;
    private static final int SENSOR_SHAKE = 1;
    private static final int CONNECT_DEVICE = 3;
    private static final int MAX_RECONNECTS = 3;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True from the shake that starts a scan until STATUS_RESET or a server success clears it;
     * while true, further shakes are ignored.
     */
    private boolean isScanner;
    /**是否在开门状态*/
    private boolean isUnlocking;
    /**
     * A single callback instance is reused for every connection, so its device, reconnect count
     * and discovery flag are reset through setDevice and on disconnect.
     */
    private final MyBluetoothGattCallback mCallback = new MyBluetoothGattCallback();
    private BluetoothDevice currentBluetoothDevice;
    /**开始开门的时间*/
    private long startUnlockTime;
    /**
     * Known door devices seen during the current scan, in arrival order; an empty list at reset
     * time means nothing matched.
     */
    private List<BluetoothDevice> devs = new ArrayList<>();
    /**
     * Compared with the scaled speed computed in the sensor listener; raising it needs a harder
     * shake.
     */
    public int shakeThreshold = 3000;
    private Toast mToast;
    private List<House> houseList = new ArrayList<>();
    private List<Device> deviceList = new ArrayList<>();
    /**
     * 1 lets a failed or unreachable online unlock fall back to offlineUnlock; any other value
     * skips that fallback except in onError.
     */
    private int isFirstDevice;
    private SensorManager mSensorManager;
    /**
     * Previous accelerometer reading and its time, both starting at 0; they are shared between
     * sensor events to compute change per interval.
     */
    float mLastX;
    float mLastY;
    float mLastZ;
    private Vibrator mVibrator;
    long mLastUpdateTime;
    /**
     * Minimum milliseconds between two evaluated sensor events; events arriving sooner are
     * dropped.
     */
    static final int UPDATE_INTERVAL = 100;
    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that builds this
     * object, which must therefore have one (the activity's main thread).
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //摇晃手机
                case SENSOR_SHAKE:
                    // A repeated SENSOR_SHAKE during a running scan is dropped.
                    if (!isScanner) {
                        isScanner = true;
                        isUnlocking = false;
                        List<Device> allDeviceList = DataManager.getInstance(mContext).getDeviceList();
                        //震动器（先获取deviceList是为了检查数据库中是否有设备，以免不必要使用震动器）

                        if (allDeviceList.size() > 0) {
                            mVibrator.vibrate(200);
                        }

                        // Kept only to log the elapsed time when STATUS_RESET runs.
                        startUnlockTime = System.currentTimeMillis();
                        // Cleared so the offline fallback of an earlier attempt cannot target a
                        // stale device; it is filled again only through setCurrent.
                        currentBluetoothDevice = null;
                        devs.clear();
                        // Bounds the scan at 3000 ms unless a GATT disconnect replaces this
                        // message with a 500 ms reset.
                        sendEmptyMessageDelayed(STATUS_RESET, 3000);
                        mBluetoothAdapter.startLeScan(mLeScanCallback);
                        Log.e(BlePlugin.class.getSimpleName(), "正在搜索门禁设备");
                    }
                    break;
                //停止搜索蓝牙
                case STATUS_RESET:
                    // After a server success has already cleared isScanner, the pending reset only
                    // logs the elapsed time and shows no tip.
                    if (isScanner) {
                        isScanner = false;
                        isUnlocking = false;
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);

                        List<Device> allDeviceList = DataManager.getInstance(mContext).getDeviceList();
                        //超时，但未搜索到设备(通过devs是否有蓝牙设备和allDeviceList判断，避免当前社区没有门禁的时候无意义的提示)
                        if (allDeviceList.size() > 0 && devs.isEmpty()) {
                            ((HomeActivity) mContext).createTipDialog(R.string.success_unlock_noDevice);
                        }
                    }
                    Log.e(BlePlugin.class.getSimpleName(), "开门耗时(10000ms左右时为超时)：" +(System.currentTimeMillis() - startUnlockTime) +"ms");
                    break;
                case CONNECT_DEVICE:
                    // The device travels in the message Bundle under "device", as put there by
                    // offlineUnlock.
                    BluetoothDevice device = msg.getData().getParcelable("device");
                    mCallback.setDevice(device);
                        device.connectGatt(mContext, false, mCallback);
                    break;
            }
        }
    };
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            Log.e(BlePlugin.class.getSimpleName(), "门禁设备：[" + bluetoothDevice.getAddress() + "]");
            Log.e(BlePlugin.class.getSimpleName(), "rssi：[" + rssi + "]");
            Log.e(BlePlugin.class.getSimpleName(), "scanRecord：[" + scanRecord + "]");
            // Addresses are stored without separators, so "AA:BB:CC:DD:EE:FF" is looked up as
            // "AABBCCDDEEFF".
            String address = bluetoothDevice.getAddress().replaceAll(":", "");
            String devId = DataManager.getInstance(mContext).getDeviceId(address);
            //如果该设备存在于设备列表
            if (devId != null) {
                // Only the first matching device starts an unlock; later reports, including
                // repeats of the same device, are just appended.
                if (devs.isEmpty()) {
                    unlock(bluetoothDevice, 1);
                }
                devs.add(bluetoothDevice);
            }
        }
    };

    public BlePluginHome2(Activity activity) {
        mContext = activity;
    }

    /**
     * Safe to call again after close: getDevicesResult does close then init so the sensor listener
     * is not registered twice.
     */
    public void init() {
        mToast = new Toast(mContext);
        // 显示位置
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.setDuration(Toast.LENGTH_LONG);

        // Missing BLE support only shows a toast; setup continues.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showToast("设备不支持");
        }
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (mSensorManager != null) {
            // Shake detection starts here; without a sensor service no shakes are ever reported.
            mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Bluetooth is switched on if it is off, so a later shake finds it enabled.
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }

    /**
     * Only the sensor listener is released; a running scan or connection is left as is.
     */
    public void close() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    /**
     * Reuses the one Toast from init, replacing its view each call, so init must have run first.
     */
    private void showToast(String msg) {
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
     * 脱机开门
     *
     * @param bluetoothDevice 蓝牙设备
     */
    private void offlineUnlock(BluetoothDevice bluetoothDevice) {
        // A null device is ignored; this happens when setCurrent has not been called since the
        // shake cleared currentBluetoothDevice.
        if (bluetoothDevice != null) {
            // The scan is stopped before connecting, even when a connection is already in
            // progress.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            //防止多次连接
            if (!isUnlocking) {
                isUnlocking = true;
                // The connection is posted to mHandler so connectGatt runs on the Handler's
                // thread, not the scan callback's.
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
     * 联网开门
     *
     * @param bluetoothDevice 蓝牙设备
     * @param isFirst         为1时联网开门失败后尝试脱机开门
     */
    private void unlock(BluetoothDevice bluetoothDevice, int isFirst) {
        // Stored here as well as passed to UnlockAnswer, so unlockResult reads the same value.
        isFirstDevice = isFirst;
        String address = bluetoothDevice.getAddress().replaceAll(":", "");
        String devId = DataManager.getInstance(mContext).getDeviceId(address);
        RequestParams params = new RequestParams("https://doorservice.example/RemoteDoorServiceManage/unlock");
        String phone = Config.getLoginID(mContext);
        params.addBodyParameter("phone", phone);
        params.addParameter("deviceId", devId);
        params.addParameter("flag", 1);
        // The answer object gets this plugin, the device and the flag.
        x.http().get(params, new UnlockAnswer(this, bluetoothDevice, isFirstDevice));
    }

    @Override
    public void onSuccess(JSONObject result) {
        LogUtil.d("Result:" + result);
        try {
            // An answer without unlockType only shows a toast.
            if (result.isNull("unlockType")) {
                LogUtil.e("Data is not legal!");
                Toast.makeText((HomeActivity) mContext, "Data is not legal!", Toast.LENGTH_LONG).show();
            } else {
                // Answers with any other unlockType are ignored.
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

    private void unlockResult(JSONObject result) {
        try {
            // 0, 10 and unknown codes fall back to offline unlock when isFirstDevice is 1; 13
            // shows a permission tip without fallback; 1 is success.
            int jsonResult = result.getInt("result");
            switch (jsonResult) {
                case 0:
                    ((HomeActivity) mContext).createTipDialog(R.string.error_unlock);
                    if (isFirstDevice == 1) {
                        offlineUnlock(currentBluetoothDevice);
                    }
                    break;
                case 1:
                    ((HomeActivity) mContext).createTipDialog(R.string.success_unlock);
                    // On success the scan stops and, after a 1000 ms pause of the calling thread,
                    // isScanner is cleared so the pending STATUS_RESET does nothing but log.
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                    isScanner = false;
                    break;
                case 10:
                    ((HomeActivity) mContext).createTipDialog(R.string.error_unlock_network);
                    if (isFirstDevice == 1) {
                        offlineUnlock(currentBluetoothDevice);
                    }
                    break;
                // No offline attempt for this code, whatever isFirstDevice holds.
                case 13:
                    ((HomeActivity) mContext).createTipDialog(R.string.no_permission);
                    break;
                default:
                    ((HomeActivity) mContext).createTipDialog(R.string.error_unlock);
                    if (isFirstDevice == 1) {
                        offlineUnlock(currentBluetoothDevice);
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        // A failed request always tries offline, without checking isFirstDevice; it does nothing
        // if no current device is set.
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

    @Override
    public void setCurrent(BluetoothDevice device, int isFirstDevice) {
        // Supplies the device that offlineUnlock targets after the server answer.
        currentBluetoothDevice = device;
        this.isFirstDevice = isFirstDevice;
    }

    /**
     * Drives one offline unlock: connect, discover services, write once, then disconnect, with
     * every disconnect ending in a 500 ms STATUS_RESET.
     */
    class MyBluetoothGattCallback extends BluetoothGattCallback {
        private BluetoothDevice mDevice;
        private boolean isDiscover;
        private int reconnects;

        /**
         * Must be called before each new connection so the reconnect budget starts at 0 again.
         */
        public void setDevice(BluetoothDevice device) {
            mDevice = device;
            reconnects = 0;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                Log.e(BlePlugin.class.getSimpleName(), "设备完成连接");
                // The write happens only after discovery completes, in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_CONNECTING) {
                Log.e(BlePlugin.class.getSimpleName(), "设备正在连接");
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.e(BlePlugin.class.getSimpleName(), "设备断开连接:" + status);
                // Cleared so the next connection may write again.
                isDiscover = false;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    gatt.close();
                    // Removing first leaves only one pending reset, so the 3000 ms scan reset is
                    // replaced by a 500 ms one.
                    mHandler.removeMessages(STATUS_RESET);
                    mHandler.sendEmptyMessageDelayed(STATUS_RESET, 500);
                } else if (status == 133) {
                    //连接失败时重新连接
                    gatt.close();
                    // 133, a failed connection, is tried again at most MAX_RECONNECTS times; then the state resets as after other failures
                    if (mDevice != null && reconnects++ < MAX_RECONNECTS) {
                        // reconnects is tested before it is incremented: values 0, 1 and 2 pass
                        // and reconnect, so the fourth 133 in a row, with reconnects at 3, goes to
                        // the reset branch; the retry calls connectGatt from the callback thread
                        // directly.
                        mDevice.connectGatt(mContext, false, this);
                    } else {
                        mHandler.removeMessages(STATUS_RESET);
                        mHandler.sendEmptyMessageDelayed(STATUS_RESET, 500);
                    }
                } else {
                    // Any other disconnect status ends the attempt the same way as a clean
                    // disconnect.
                    gatt.close();
                    mHandler.removeMessages(STATUS_RESET);
                    mHandler.sendEmptyMessageDelayed(STATUS_RESET, 500);
                }
            } else {
                Log.e(BlePlugin.class.getSimpleName(), "未知状态");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(BlePlugin.class.getSimpleName(), "发现新服务端");
                //每次连接只写入一次
                if (!isDiscover) {
                    isDiscover = true;
                    // Both UUIDs use the Bluetooth base UUID form, naming 16-bit service ffe0 and
                    // characteristic ffe1.
                    BluetoothGattService service = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
                    //解决获取服务为空时的错误
                    if (service != null) {
                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                        // Without response, onCharacteristicWrite follows the local write rather
                        // than a reply from the lock.
                        characteristic.setValue("UNLOCK_KEY_PLACEHOLDER".getBytes());
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        gatt.writeCharacteristic(characteristic);
                    } else {
                        // A missing service leads to a disconnect, whose callback schedules the
                        // reset.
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
            // Only logs; nothing in this flow requests a read.
            Log.e(BlePlugin.class.getSimpleName(), "读取成功:" +byteArrayToHexString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.e(BlePlugin.class.getSimpleName(), "写入数据:" + status);
            ((HomeActivity) mContext).createTipDialog(status == BluetoothGatt.GATT_SUCCESS ? R.string.success_unlock_offline : R.string.error_unlock);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The disconnect triggers onConnectionStateChange, which closes gatt and schedules the
            // 500 ms reset; the 500 ms pause before it blocks the callback thread.
            gatt.disconnect();
        }
    }

    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {

            // On the first event mLastUpdateTime and the last axis values are 0, so the interval
            // is the whole clock value and the speed is near zero; that event only seeds the
            // stored values.
            long currentUpdateTime = System.currentTimeMillis();

            // 两次检测的时间间隔

            long timeInterval = currentUpdateTime - mLastUpdateTime;

            // 判断是否达到了检测时间间隔

            if (timeInterval < UPDATE_INTERVAL)
                return;

            // 现在的时间变成last时间

            mLastUpdateTime = currentUpdateTime;

            // 获取x,y,z坐标

            float x = sensorEvent.values[0];

            float y = sensorEvent.values[1];

            float z = sensorEvent.values[2];

            // 获取x,y,z的变化值

            float deltaX = x - mLastX;

            float deltaY = y - mLastY;

            float deltaZ = z - mLastZ;

            // 将现在的坐标变成last坐标

            mLastX = x;

            mLastY = y;

            mLastZ = z;

            // 计算摇晃速度

            float speed = (float) (Math.sqrt(deltaX * deltaX + deltaY * deltaY

                    + deltaZ * deltaZ) / timeInterval * 10000);

            // 达到速度阀值，发出提示， shakeThreshold可以自己根据需要进行设定

            if (speed > shakeThreshold) {
                // speed is the length of the change vector over the interval, times 10000: change
                // (3, 4, 0) in 100 ms gives 5 / 100 * 10000 = 500, below 3000, while a change of
                // length 40 in 100 ms gives 4000 and counts as a shake.
                if (!isScanner) {
                    // A scan is only started with ACCESS_FINE_LOCATION granted; without it shakes
                    // are silently ignored.
                    int permissionCheck = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        if (mBluetoothAdapter != null) {
                            if (mBluetoothAdapter.isEnabled()) {
                                mHandler.sendEmptyMessage(SENSOR_SHAKE);
                            } else {
                                // When Bluetooth is off, this shake only switches it on; a later
                                // shake starts the scan.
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
     * 将字节数组转换为16进制的字符串表示
     *
     * @param src 字节数组
     * @return 十六进制的字符串表示
     */
    public String byteArrayToHexString(byte[] src) {
        // Each byte becomes two lowercase hex digits and a space, so {0x0a, (byte) 0xff} gives "0a
        // ff"; a negative byte is shown as its unsigned value.
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : src) {
            String hex = String.format(Locale.CHINA, "%02x ", b);
            stringBuilder.append(hex);
        }
        // Drops the trailing space; src must hold at least one byte, since the end index would
        // otherwise be -1.
        return stringBuilder.substring(0, stringBuilder.length() - 1);
    }

    public void getDevices() {
        // The JSON answer returns to this object's onSuccess, which routes it by its unlockType.
        RequestParams params = new RequestParams("https://doorservice.example/RemoteDoorServiceManage/getDevices");
        String phone = Config.getLoginID((HomeActivity) mContext);
        params.addBodyParameter("phone", phone);
        x.http().get(params, this);
    }

    private void getDevicesResult(JSONObject result) {
        try {
            // The in-memory lists are emptied even when the answer fails, but the stored data is
            // not.
            houseList.clear();
            deviceList.clear();
            int jsonResult = result.getInt("result");
            // A result other than 1 leaves the stored houses and devices unchanged.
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
                            // Links each device to the index of its house in the answer, so
                            // devices of the second house get headerId 1.
                            device.setHeaderId(i);
                            device.setId(devItem.getString("id"));
                            device.setHouseName(item.getString("name"));
                            device.setName(devItem.getString("name"));
                            device.setMac(devItem.getString("mac"));
                            device.setEnable(devItem.getInt("state") == 1);
                            // The community code comes from the house item, so every device of a
                            // house carries the same code.
                            device.setCommunityCode(item.getString("communityCode"));
                            deviceList.add(device);
                        }
                        houseList.add(house);
                    }
                    // What is stored is replaced only by a whole list: a failure or a malformed
                    // answer keeps it.
                    DataManager.getInstance((HomeActivity) mContext).delAllHouse();
                    DataManager.getInstance((HomeActivity) mContext).delAllDevice();
                    DataManager.getInstance((HomeActivity) mContext).saveHouses(houseList);
                    DataManager.getInstance((HomeActivity) mContext).saveDevice(deviceList);

                    // Restarts shake detection only when the current community has devices;
                    // otherwise the listener stays unregistered and shakes are ignored.
                    close();
                    String communityCode = Config.getCommunityCode((HomeActivity) mContext);
                    List<Device> communityDeviceList = DataManager.getInstance((HomeActivity) mContext).getDeviceList(communityCode);
                    if (!communityDeviceList.isEmpty()) {
                        init();
                    }
                } else {
                    // An empty list from a successful answer wipes all stored houses and devices.
                    DataManager.getInstance((HomeActivity) mContext).delAllHouse();
                    DataManager.getInstance((HomeActivity) mContext).delAllDevice();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
