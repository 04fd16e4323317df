package com.torroto.citylife;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.torroto.citylife.unlock2.Doors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import static com.torroto.citylife.unlock2.Doors.await;
import static com.torroto.citylife.unlock2.Doors.awaitTip;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shake-to-unlock on the home screen (BlePluginHome2) after a login, against the stub server
 * (stubs/start.sh) and a BLE lock near the phone: 南大门 (A4:C1:38:00:00:01) opens over HTTP; 西门
 * (A4:C1:38:00:00:03) is offline on the server, which refuses it, so the phone writes to the lock.
 */
@RunWith(RobolectricTestRunner.class)
public class ShakeUnlockTest {
    private MWKeyApp app;
    private SensorManager sensors;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        HomeLogin.reset();
        Doors.forgetDoorCache();
        app = (MWKeyApp) RuntimeEnvironment.getApplication();
        // a phone with Bluetooth LE on and an accelerometer, whose user granted the location permission
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /** Opens the home screen, waits until its plugin has the doors and listens, then shakes the phone. */
    private void shakeAtHome() throws Exception {
        // On a first login the current community arrives after the screen opened; the plugin asks
        // for its doors when the screen comes back to the front.
        ActivityController<HomeActivity> home = HomeLogin.home();
        await(() -> app.getCurrentCommunity() != null);
        home.pause().resume();
        await(() -> !shadowOf(sensors).getListeners().isEmpty());
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (float[] values : new float[][]{{0, 0, 9.8f}, {60, 60, -50}}) {
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
        }
        await(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void shakeNearAKnownLockUnlocksItOverHttp() throws Exception {
        shakeAtHome();
        BleLock lock = new BleLock(adapter, "A4:C1:38:00:00:01");
        lock.advertise();
        awaitTip(app.getString(R.string.success_unlock));
        assertNull(lock.written());
    }

    @Test
    public void shakeNearALockTheServerRefusesWritesTheKeyOverGatt() throws Exception {
        shakeAtHome();
        BleLock lock = new BleLock(adapter, "A4:C1:38:00:00:03");
        lock.advertise();
        awaitTip(app.getString(R.string.success_unlock_offline));
        assertNotNull(lock.written());
    }
}
