/*
 * Opens doors when the phone is shaken: the accelerometer listener posts SENSOR_SHAKE to mHandler,
 * which starts a Bluetooth LE scan and schedules STATUS_RESET five seconds later. Each scanned
 * device whose address is known to DataManager is collected in devs, and the first one is unlocked
 * at once by an HTTP request. On a failed answer or an error, unlockResult and onError fall back
 * to an offline unlock, which connects over GATT and writes to the door's characteristic. mHandler
 * orders these steps: CONNECT_DEVICE starts the connection, and each disconnect path schedules
 * STATUS_RESET, which clears the flags, stops the scan and sends online requests for the other
 * devices found. init must run before a shake, because it creates mToast and registers the
 * listener; close unregisters it.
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

import com.torroto.citylife.R;
import com.torroto.citylife.unlock.Config;
import com.torroto.citylife.unlock.db.DataManager;
import com.torroto.citylife.unlock.view.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Serves as the HTTP callback and as UnlockAnswer.Plugin; through setCurrent it receives the
 * device and flag that later results and errors refer to.
 */
public class BlePlugin implements Callback.CommonCallback<JSONObject>, UnlockAnswer.Plugin {
    private final Activity mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private final MyBluetoothGattCallback mCallback = new MyBluetoothGattCallback();
    /**
     * True from a shake until STATUS_RESET, so shakes during a scan do not start another one.
     */
    private boolean isScanner;
    /**
     * Set when an offline unlock is queued and cleared by STATUS_RESET, so each scan starts at
     * most one GATT connection.
     */
    private boolean isUnlocking;
    private BluetoothDevice currentBluetoothDevice;//当前开锁设备
    /**
     * Holds 1 when the current request is for the first known device of a scan and 0 for the extra
     * devices unlocked at reset; only 1 lets unlockResult fall back to an offline unlock.
     */
    private int isFirstDevice;
    private SensorManager mSensorManager;
    private Vibrator mVibrator;
    /**
     * Message codes handled by mHandler.
     */
    private static final int SENSOR_SHAKE = 1;
    private static final int STATUS_RESET = 2;
    private static final int CONNECT_DEVICE = 3;
    /**
     * Number of extra connection attempts allowed after status 133 before the state is reset.
     */
    private static final int MAX_RECONNECTS = 3;
    private Toast mToast;

    public BlePlugin(Activity context) {
        mContext = context;
    }

    /**
     * Does not wait for the permission answer or for Bluetooth to finish turning on; enable() only
     * starts that, and a shake while the adapter is still off just calls enable again.
     */
    public void init() {
        mToast = new Toast(mContext);//创建一个Toast提示消息
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.setDuration(Toast.LENGTH_LONG);
        // On phones without BLE it only shows a toast and goes on with setup.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showToast("设备不支持");
        }

        //获取传感器管理服务
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        //震动监听
        if (mSensorManager != null) {
            //为加速度传感器注册监听器
            mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(
                    Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        //蓝牙打开
        if (mBluetoothAdapter != null) {
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
        }
        //定位权限
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 0x0F);
        }
    }

    /**
     * Only stops shake detection; a scan or GATT connection that has already started is left to
     * run.
     */
    public void close() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    /**
     * Gives the one shared mToast a freshly styled TextView each time; mToast is null until init
     * has run.
     */
    private void showToast(String msg) {
        TextView tv = new TextView(mContext);
        tv.setBackgroundResource(R.drawable.unlock_bg_toast);
        tv.setPadding(15, 10, 15, 10);
        tv.setTextColor(0xffffffff);
        tv.setTextSize(23);
        tv.setText(msg);
        mToast.setView(tv);
        mToast.show();
    }

    /**
     * Stops the scan first so no more devices are collected. The isUnlocking guard drops further
     * requests until STATUS_RESET clears it, and a null device, such as an error before
     * setCurrent, is ignored. The device goes to mHandler in a Bundle because CONNECT_DEVICE is
     * handled there.
     */
    private void offlineUnlock(BluetoothDevice device) {
        if (device != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            if (!isUnlocking) {
                isUnlocking = true;
                Message message = new Message();
                message.what = CONNECT_DEVICE;
                Bundle bundle = new Bundle();
                bundle.putParcelable("device", device);
                message.setData(bundle);
                mHandler.sendMessage(message);
            }
        }
    }

    /**
     * Finds the device ID by the colon-free MAC and sends the login ID, that ID and flag 1 as a
     * GET. The answer goes to a new UnlockAnswer, not straight to this object. Each call
     * overwrites isFirstDevice, so after reset's extra requests it holds 0.
     */
    private void unlock(BluetoothDevice device, int isFirstDevice) {
        this.isFirstDevice = isFirstDevice;
        String mac = device.getAddress().replaceAll(":", "");
        String deviceId = DataManager.getInstance(mContext).getDeviceId(mac);
        RequestParams params = new RequestParams("https://open.doorservice.example/RemoteDoorServiceManage/unlock");
        String loginID = Config.getLoginID(mContext);
        params.addBodyParameter("phone", loginID);
        params.addParameter("deviceId", deviceId);
        params.addParameter("flag", 1);
        x.http().get(params, new UnlockAnswer(this, device, isFirstDevice));
    }

    /**
     * Only an unlockType of "unlock" is acted on, and other types are ignored. A missing or null
     * unlockType shows a toast, and JSON errors are only logged.
     */
    @Override
    public void onSuccess(JSONObject result) {
        LogUtil.d("Result:" + result);
        try {
            if (!result.isNull("unlockType")) {
                String unlockType = result.getString("unlockType");
                switch (unlockType) {
                    case "unlock":
                        unlockResult(result);
                        break;
                }
            } else {
                LogUtil.e("Data is not legal!");
                Toast.makeText(((BaseActivity) mContext), "Data is not legal!", Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Codes 1 and 13 only show a dialog. Codes 0, 10 and any other code show a failure dialog and,
     * when the request was for the first device, try the offline unlock on currentBluetoothDevice.
     * For example, result 10 with isFirstDevice 1 shows the network error and posts
     * CONNECT_DEVICE, while the same code with 0 only shows it. A missing "result" key is logged
     * and shows nothing.
     */
    private void unlockResult(JSONObject result) {
        try {
            int rs = result.getInt("result");
            switch (rs) {
                case 0://失败
                    ((BaseActivity) mContext).createTipDialog(R.string.error_unlock);
                    if (isFirstDevice == 1) {
                        offlineUnlock(currentBluetoothDevice);
                    }
                    break;
                case 1://成功
                    ((BaseActivity) mContext).createTipDialog(R.string.success_unlock);
                    break;
                case 10://网络失败
                    ((BaseActivity) mContext).createTipDialog(R.string.error_unlock_network);
                    if (isFirstDevice == 1) {
                        offlineUnlock(currentBluetoothDevice);
                    }
                    break;
                case 13://无开锁权限
                    ((BaseActivity) mContext).createTipDialog(R.string.no_permission);
                    break;
                default://默认失败
                    ((BaseActivity) mContext).createTipDialog(R.string.error_unlock);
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
     * Falls back to the offline unlock whatever isFirstDevice holds; offlineUnlock ignores a null
     * current device.
     */
    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        offlineUnlock(currentBluetoothDevice);
        Toast.makeText(((BaseActivity) mContext), R.string.error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        LogUtil.e("onCancelled");
    }

    @Override
    public void onFinished() {
        LogUtil.d("onFinished");
    }

    /**
     * Set at each shake and used only to log the elapsed time at reset.
     */
    private long startUnlockTime;//开始开锁时间

    /**
     * Handler() binds to the looper of the thread that builds this plugin, so the scan, GATT and
     * sensor callbacks pass their state changes to that thread as messages.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Clears currentBluetoothDevice and devs before scanning, and queues STATUS_RESET
                // so the scan ends after 5000 ms even when nothing connects.
                case SENSOR_SHAKE:
                    if (!isScanner) {
                        isScanner = true;
                        mVibrator.vibrate(200);
                        startUnlockTime = System.currentTimeMillis();
                        currentBluetoothDevice = null;//保证每次开锁前状态值都已恢复
                        devs.clear();
                        this.sendEmptyMessageDelayed(STATUS_RESET, 5000);
                        mBluetoothAdapter.startLeScan(mLeScanCallback);
                        Log.e(BlePlugin.class.getSimpleName(), "正在搜索门禁设备");
                        showToast("正在搜索门禁设备");
                    }
                    break;
                // Runs after the 5000 ms timeout, or 500 ms after a GATT disconnect, which first
                // removes the pending reset so that only the latest one fires.
                case STATUS_RESET:
                    isScanner = false;
                    isUnlocking = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    if (devs.isEmpty()) {
                        ((BaseActivity) mContext).createTipDialog(R.string.success_unlock_noDevice);
                    } else {
                        // Index 0 was already requested from onLeScan, so only the later devices
                        // are sent, each with flag 0 so that their failures do not start an
                        // offline unlock. For example, devs [A, B, C] sends B and C, then keeps
                        // [A].
                        for (int i = 0; i < devs.size(); i++) {
                            if (i != 0) {
                                unlock(devs.get(i), 0);
                            }
                        }
                        // asked for once: a later reset (after an offline unlock) asks for none again
                        devs.subList(1, devs.size()).clear();
                    }
                    Log.e(BlePlugin.class.getSimpleName(), "开门耗时(10000ms左右时为超时)：" +
                            (System.currentTimeMillis() - startUnlockTime) + "ms");
                    break;
                // setDevice runs before connectGatt so the reconnect counter starts at zero for
                // this device; autoConnect false asks for a direct connection attempt.
                case CONNECT_DEVICE:
                    BluetoothDevice device = msg.getData().getParcelable("device");
                    mCallback.setDevice(device);
                    device.connectGatt(mContext, false, mCallback);
                    break;
            }
        }
    };

    @Override
    public void setCurrent(BluetoothDevice device, int isFirstDevice) {
        currentBluetoothDevice = device;
        this.isFirstDevice = isFirstDevice;
    }

    /**
     * One shared instance serves every connection, so mDevice, reconnects and isDiscover describe
     * the device most recently set by CONNECT_DEVICE.
     */
    class MyBluetoothGattCallback extends BluetoothGattCallback {
        private boolean isDiscover;
        private BluetoothDevice mDevice;
        private int reconnects;

        public void setDevice(BluetoothDevice device) {
            mDevice = device;
            reconnects = 0;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Each disconnect closes the gatt, and each branch except a retried 133 schedules
            // STATUS_RESET 500 ms later after dropping any pending reset.
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Log.e(BlePlugin.class.getSimpleName(), "设备断开连接:" + status);
                isDiscover = false;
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
            } else if (newState == BluetoothGatt.STATE_CONNECTING) {
                Log.e(BlePlugin.class.getSimpleName(), "设备正在连接");
            } else if (newState == BluetoothGatt.STATE_CONNECTED) {
                Log.e(BlePlugin.class.getSimpleName(), "设备完成连接");
                // Discovery answers in onServicesDiscovered, which does the write.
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
                // Makes the write happen once per connection; the flag is cleared on disconnect.
                if (!isDiscover) {
                    isDiscover = true;
                    // A device without this service is disconnected, which leads on to
                    // STATUS_RESET.
                    BluetoothGattService service = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
                    if (service != null) {
                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                        characteristic.setValue("UNLOCK_KEY_PLACEHOLDER".getBytes());
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        // The write is asynchronous, and its outcome arrives in
                        // onCharacteristicWrite.
                        gatt.writeCharacteristic(characteristic);
                    } else {
                        gatt.disconnect();
                    }
                }
            } else {
                Log.e(BlePlugin.class.getSimpleName(), "发现新服务端失败：" + status);
            }
        }

        /**
         * Only logs; this class never requests a read.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.e(BlePlugin.class.getSimpleName(), "读取成功:" + byteArrayToHexString(characteristic.getValue()));
        }

        /**
         * Picks the offline success or failure dialog from status, pauses 500 ms on the callback
         * thread, then disconnects; the disconnect callback then schedules STATUS_RESET.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.e(BlePlugin.class.getSimpleName(), "写入数据:" + byteArrayToHexString(characteristic.getValue()));
            ((BaseActivity) mContext).createTipDialog(status == BluetoothGatt.GATT_SUCCESS ? R.string.success_unlock_offline : R.string.error_unlock);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            gatt.disconnect();
        }
    }

    /**
     * Known devices found in the current scan, in the order they were found; index 0 is the one
     * unlocked first.
     */
    private List<BluetoothDevice> devs = new ArrayList<>();
    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    Log.e(BlePlugin.class.getSimpleName(), "门禁设备：[" + device.getAddress() + "]");
                    Log.e(BlePlugin.class.getSimpleName(), "rssi：[" + rssi + "]");
                    Log.e(BlePlugin.class.getSimpleName(), "scanRecord：[" + scanRecord + "]");
                    String address = device.getAddress().replaceAll(":", "");
                    String devicesId = DataManager.getInstance(mContext).getDeviceId(address);
                    if (devicesId != null) {
                        if (devs.isEmpty()) {
                            unlock(device, 1);
                        }
                        if (!devs.contains(device)) {
                            devs.add(device);
                        }
                    }
                }
            };

    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            float ax = sensorEvent.values[0];
            float ay = sensorEvent.values[1];
            float az = sensorEvent.values[2];
            int medumValue = 19;
            if (Math.abs(ax) > medumValue || Math.abs(ay) > medumValue || Math.abs(az) > medumValue) {
                if (ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 0x0F);
                }
                if (mBluetoothAdapter != null) {
                    if (mBluetoothAdapter.isEnabled()) {
                        mHandler.sendEmptyMessage(SENSOR_SHAKE);
                    } else {
                        mBluetoothAdapter.enable();
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Formats each byte as two lowercase hex digits and a space, then drops the last space; for
     * example, {0x0A, -1} gives "0a ff". An empty array makes the end index -1, so substring
     * throws.
     */
    public String byteArrayToHexString(byte[] src) {
        StringBuilder sb = new StringBuilder();
        for (byte b : src) {
            sb.append(String.format(Locale.CHINA, "%02x ", b));
        }
        return sb.substring(0, sb.length() - 1);
    }
}
