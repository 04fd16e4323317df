/*
 * Opens a door over Bluetooth LE when the phone is shaken. An accelerometer listener turns sudden
 * motion into a SENSOR_SHAKE message, and the handler then starts a five-second LE scan. Scanned
 * devices that DataManager maps to a device id are sent to a remote unlock request: the first at
 * once with flag 1, the rest at the STATUS_RESET step with flag 0. When a request errors, or the
 * first device gets a failing result, the device is opened directly: CONNECT_DEVICE connects GATT,
 * the inner callback writes a fixed value to one characteristic and disconnects, and the
 * disconnect schedules STATUS_RESET. init must run before any shake so that the toast and the
 * adapter exist.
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

public class BlePlugin2 implements Callback.CommonCallback<JSONObject>, UnlockAnswer.Plugin {

    /**
     * Message codes handled by mHandler. A shake starts a scan, STATUS_RESET ends the scan and
     * unlocks the remaining devices, and CONNECT_DEVICE opens a GATT connection to the device
     * carried in the message bundle.
     */
    private static final int SENSOR_SHAKE = 1;
    private static final int STATUS_RESET = 2;
    private static final int CONNECT_DEVICE = 3;
    private static final int MAX_RECONNECTS = 3;

    /**
     * Held as an Activity because the code casts it to BaseActivity for dialogs and uses it for
     * permission requests and connectGatt.
     */
    private final Activity mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private final MyBluetoothGattCallback mCallback = new MyBluetoothGattCallback();
    /**
     * Devices found during the current scan that DataManager knows, in discovery order. Index 0 is
     * the one unlocked with flag 1, and duplicates are skipped by equals, which BluetoothDevice
     * bases on the address.
     */
    private List<BluetoothDevice> devs = new ArrayList<>();
    private Toast mToast;
    /**
     * Compared against the scaled speed in onSensorChanged. A higher value needs a harder shake.
     */
    public int shakeThreshold = 3000;// 摇一摇灵敏度调节
    /**
     * Stays true from the shake message until STATUS_RESET, so repeated shakes during a scan start
     * no second scan.
     */
    private boolean isScanner;// 手机是否处于扫描状态
    private SensorManager mSensorManager;// 传感器管理器
    private Vibrator mVibrator;// 震动器
    /**
     * Minimum spacing, in milliseconds, between accelerometer samples that are evaluated. Closer
     * events are dropped without updating the stored values.
     */
    static final int UPDATE_INTERVAL = 100;
    /**
     * Previous evaluated accelerometer reading and its time, used to compute the change per
     * interval.
     */
    float mLastX;
    float mLastY;
    float mLastZ;
    long mLastUpdateTime;
    private long startUnlockTime;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so scan
     * start, reset and GATT connect all run there in order.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SENSOR_SHAKE:// 检测到摇晃,执行操作!

                    if (!isScanner) {
                        isScanner = true;

                        // The reset is queued before the scan starts, so the scan ends after about
                        // 5000 ms unless a disconnect replaces that message with a 500 ms one.
                        mVibrator.vibrate(200);

                        // 开始计时
                        startUnlockTime = System.currentTimeMillis();

                        // Cleared so that a fallback from an earlier attempt cannot act on a
                        // device from the last scan.
                        currentBluetoothDevice = null;
                        devs.clear();
                        mHandler.sendEmptyMessageDelayed(STATUS_RESET, 5000);
                        mBluetoothAdapter.startLeScan(mLeScanCallback);
                        Log.e(BlePlugin2.class.getSimpleName(), "正在搜索门禁设备");
                        showToast("正在搜索门禁设备");
                    }
                    break;
                case STATUS_RESET:
                    isScanner = false;
                    isUnlocking = false;

                    // Scanning stops here whether or not an offline connection already stopped it.
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);

                    // 最后弹出结果
                    if (devs.isEmpty()) {
                        ((BaseActivity) mContext).createTipDialog(R.string.success_unlock_noDevice);
                    } else {
                        // Index 0 was already requested from the scan callback. For example, with
                        // [A, B, C], B and C are requested here with flag 0, and the list is
                        // trimmed to [A].
                        for (int i = 0; i < devs.size(); i++) {
                            if (i != 0) {
                                unlock(devs.get(i), 0);
                            }
                        }
                        // asked for once: a later reset (after an offline unlock) asks for none again
                        devs.subList(1, devs.size()).clear();
                    }

                    Log.e(BlePlugin2.class.getSimpleName(), "开门耗时(10000ms左右时为超时)：" + (System.currentTimeMillis() - startUnlockTime) + "ms");

                    break;
                case CONNECT_DEVICE:
                    // The device was put in the bundle by offlineUnlock. The shared callback takes
                    // it first so that retries after status 133 can reconnect it.
                    BluetoothDevice device = msg.getData().getParcelable("device");
                    mCallback.setDevice(device);
                    device.connectGatt(mContext, false, mCallback);
                    break;
            }
        }
    };
    /**
     * Runs for every advertisement seen while scanning, so the same device can arrive many times.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            Log.e(BlePlugin2.class.getSimpleName(), "门禁设备：[" + bluetoothDevice.getAddress() + "]");
            Log.e(BlePlugin2.class.getSimpleName(), "rssi：[" + rssi + "]");
            Log.e(BlePlugin2.class.getSimpleName(), "scanRecord：[" + scanRecord + "]");
            // Colons are stripped because DataManager is looked up by the bare address. Devices
            // with no stored id are ignored.
            String address = bluetoothDevice.getAddress().replaceAll(":", "");
            String devId = DataManager.getInstance(mContext).getDeviceId(address);
            if (null != devId) {
                // The emptiness check comes before the add, so only the first known device
                // triggers a request with flag 1, and it does so once per scan.
                if (devs.isEmpty()) {
                    unlock(bluetoothDevice, 1);// first device with network
                }
                if (!devs.contains(bluetoothDevice)) {
                    devs.add(bluetoothDevice);
                }
            }
        }
    };
    /**
     * Device that a failed first request falls back to. It is set through setCurrent and is null
     * right after a shake.
     */
    private BluetoothDevice currentBluetoothDevice;
    /**
     * Guards offlineUnlock so that only one GATT connection is started until STATUS_RESET clears
     * it.
     */
    private boolean isUnlocking;
    /**
     * 1 marks the first scanned device, whose failed request may fall back to a direct connection.
     * Both unlock and setCurrent overwrite it.
     */
    private int isFirstDevice;

    public BlePlugin2(Activity context) {
        mContext = context;
    }

    /**
     * Builds the shared toast, registers the shake listener, turns Bluetooth on if it is off and
     * asks for location permission. Everything else relies on these fields.
     */
    public void init() {

        mToast = new Toast(mContext);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.setDuration(Toast.LENGTH_LONG);

        // Only a toast is shown when LE is missing; setup still continues.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showToast("设备不支持");
        }
        // 初始化传感器管理器
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        if (mSensorManager != null)
            mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);

        final BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
        // Checked here and again on every shake, because the scan depends on this permission being
        // granted.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mContext,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    15);
        }
    }


    /**
     * Only the sensor listener is removed. Scanning and pending handler messages are left as they
     * are.
     */
    public void close() {
        if (mSensorManager != null) {
            // 取消监听
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    /**
     * 传感器监听
     */
    private SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // 现在检测时间
            long currentUpdateTime = System.currentTimeMillis();
            // On the first event, mLastUpdateTime is 0, so the interval is huge and the computed
            // speed is near zero.
            long timeInterval = currentUpdateTime - mLastUpdateTime;
            // 两次检测的时间间隔
            if (timeInterval < UPDATE_INTERVAL)
                return;
            // 现在的时间变成last时间
            mLastUpdateTime = currentUpdateTime;

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            float disX = x - mLastX;
            float disY = y - mLastY;
            float disZ = z - mLastZ;

            mLastX = x;
            mLastY = y;
            mLastZ = z;
            // Magnitude of the change, divided by the elapsed milliseconds and scaled by 10000.
            // For example, a change of (18, 24, 0) over 100 ms gives 30 / 100 × 10000 = 3000,
            // which is not above the default 3000, so it is not a shake.
            float speed = (float) (Math.sqrt(disX * disX + disY * disY + disZ * disZ) / timeInterval * 10000);
            if (speed > shakeThreshold) {
                // 摇一摇
                if (!isScanner) {
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(mContext,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION},
                                15);
                    }
                    // If Bluetooth is off, this shake only turns it on, and a later shake starts
                    // the scan.
                    if (null != mBluetoothAdapter) {

                        if (mBluetoothAdapter.isEnabled()) {
                            mHandler.sendEmptyMessage(SENSOR_SHAKE);
                        } else {
                            mBluetoothAdapter.enable();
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
     * Reuses the single toast from init and swaps in a freshly styled TextView each time, so a new
     * message replaces the one on screen.
     */
    private void showToast(String string) {
        TextView textView = new TextView(mContext);
        textView.setBackgroundResource(R.drawable.unlock_bg_toast);
        textView.setPadding(15, 10, 15, 10);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(23);
        textView.setText(string);
        mToast.setView(textView);
        mToast.show();
    }

    /**
     * A null device is ignored. The connection is posted to the handler rather than made here, so
     * it runs on the handler's thread.
     */
    private void offlineUnlock(BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            if (!isUnlocking) {
                isUnlocking = true;
                Message message = new Message();
                message.what = CONNECT_DEVICE;
                Bundle bundle = new Bundle();
                bundle.putParcelable("device", bluetoothDevice);
                message.setData(bundle);
                mHandler.sendMessage(message);
            }
        }
    }

    /**
     * 有网情况下向服务器发送开门
     */
    private void unlock(BluetoothDevice bluetoothDevice, int isFirst) {
        // The flag is stored on the plugin and also passed to UnlockAnswer together with the
        // device for this request.
        isFirstDevice = isFirst;
        String address = bluetoothDevice.getAddress().replaceAll(":", "");
        String devId = DataManager.getInstance(mContext).getDeviceId(address);

        // The device id is looked up again from the colon-free address, and the login phone is
        // sent with it.
        RequestParams params = new RequestParams("https://open.service.example/RemoteDoorServiceManage/unlock");
        String phone = Config.getLoginID(mContext);
        params.addBodyParameter("phone", phone);
        params.addParameter("deviceId", devId);
        params.addParameter("flag", 1);
        x.http().get(params, new UnlockAnswer(this, bluetoothDevice, isFirstDevice));
    }


    @Override
    public void onSuccess(JSONObject result) {
        LogUtil.d("Result:" + result);
        try {
            if (result.isNull("unlockType")) {
                LogUtil.e("Data is not legal!");
                Toast.makeText((BaseActivity) mContext, "Data is not legal!", Toast.LENGTH_LONG).show();
            } else {
                switch (result.getString("unlockType")) {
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
            // 解析
            int jsonResult = result.getInt("result");
            // Result 1 is success and 13 is no permission, with no fallback. Results 0, 10 and any
            // other value show an error and, for the first device, try the direct connection. For
            // example, 10 with isFirstDevice 1 shows the network error and then calls
            // offlineUnlock(currentBluetoothDevice).
            switch (jsonResult) {
                case 1:
                    ((BaseActivity) mContext).createTipDialog(R.string.success_unlock);
                    break;
                case 0:
                    ((BaseActivity) mContext).createTipDialog(R.string.error_unlock);
                    if (isFirstDevice == 1) {
                        offlineUnlock(currentBluetoothDevice);
                    }
                    break;
                case 10:
                    ((BaseActivity) mContext).createTipDialog(R.string.error_unlock_network);
                    if (isFirstDevice == 1) {
                        offlineUnlock(currentBluetoothDevice);
                    }
                    break;
                case 13:
                    ((BaseActivity) mContext).createTipDialog(R.string.no_permission);
                    break;
                default:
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

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        // On a transport error, the fallback runs whatever isFirstDevice is, and it is skipped
        // only when no current device is set.
        offlineUnlock(currentBluetoothDevice);

        Toast.makeText((BaseActivity) mContext, R.string.error, Toast.LENGTH_LONG).show();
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
        currentBluetoothDevice = device;
        this.isFirstDevice = isFirstDevice;
    }

    /**
     * A single instance serves every connection. setDevice resets its retry count, and isDiscover
     * keeps the write from happening twice per connection.
     */
    class MyBluetoothGattCallback extends BluetoothGattCallback {

        private BluetoothDevice mDevice;
        private boolean isDiscover;
        private int reconnects;

        public void setDevice(BluetoothDevice device) {
            mDevice = device;
            reconnects = 0;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // Each disconnect path closes the gatt, and every path except a 133 retry replaces the
            // pending reset with one due in 500 ms.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                Log.e(BlePlugin2.class.getSimpleName(), "设备断开连接:" + status);
                isDiscover = false;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    gatt.close();
                    mHandler.removeMessages(STATUS_RESET);
                    mHandler.sendEmptyMessageDelayed(STATUS_RESET, 500);
                } else if (status == 133) {
                    gatt.close();
                    // 133, a failed connection, is tried again at most MAX_RECONNECTS times; then the state resets as after other failures
                    if (mDevice != null && reconnects++ < MAX_RECONNECTS) {
                        mDevice.connectGatt(mContext, false, MyBluetoothGattCallback.this);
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
                Log.e(BlePlugin2.class.getSimpleName(), "设备正在连接");
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.e(BlePlugin2.class.getSimpleName(), "设备完成连接");
                // Nothing is written until service discovery reports back in onServicesDiscovered.
                gatt.discoverServices();
            } else {
                Log.e(BlePlugin2.class.getSimpleName(), "未知状态");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(BlePlugin2.class.getSimpleName(), "发现新服务端");
                if (!isDiscover) {
                    isDiscover = true;
                    // If the service is absent, the device is disconnected, which leads to the
                    // reset.
                    BluetoothGattService service = gatt.getService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"));
                    if (service != null) {
                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                        characteristic.setValue("BLE_UNLOCK_KEY".getBytes());
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        // The write uses no-response mode, and its outcome arrives in
                        // onCharacteristicWrite.
                        gatt.writeCharacteristic(characteristic);
                    } else {
                        gatt.disconnect();
                    }
                }
            } else {
                // A failed discovery is only logged here. This path neither disconnects nor
                // schedules a reset.
                Log.e(BlePlugin2.class.getSimpleName(), "发现新服务端失败：" + status);
            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            Log.e(BlePlugin2.class.getSimpleName(), "读取成功:" + byteArrayToHexString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.e(BlePlugin2.class.getSimpleName(), "写入数据:" + byteArrayToHexString(characteristic.getValue()));
            // 开门成功，关闭蓝牙
            // 写入完成后，等待一段时间关闭
            ((BaseActivity) mContext).createTipDialog(status == BluetoothGatt.GATT_SUCCESS ? R.string.success_unlock_offline : R.string.error_unlock);
            try {
                // Blocks the callback thread for 500 ms between the write and the disconnect.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            gatt.disconnect();

        }
    }

    /**
     * Each byte becomes two lowercase hex digits followed by a space, and the trailing space is
     * cut. For example, {0x0A, -1} gives "0a ff", since a negative byte is formatted as its
     * unsigned 8-bit value.
     */
    public String byteArrayToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte aSrc : src) {
            stringBuilder.append(String.format(Locale.CHINA, "%02x ", aSrc));
        }
        return stringBuilder.substring(0, stringBuilder.length() - 1);
    }
}
