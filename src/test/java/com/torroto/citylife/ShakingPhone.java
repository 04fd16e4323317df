/*
 * Sets up a Robolectric phone for the shake-to-unlock tests. The constructor grants both location
 * permissions, reports Bluetooth LE as a feature, adds an accelerometer and turns the Bluetooth
 * adapter on, so it must run before the plugin code checks any of these. shake() then sends two
 * accelerometer readings to the registered listeners and returns once an LE scan callback has been
 * registered on the adapter.
 */
package com.torroto.citylife;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import static com.torroto.citylife.unlock2.Doors.await;
import static org.robolectric.Shadows.shadowOf;

/**
 * A phone with Bluetooth LE on and an accelerometer, whose user granted the location permission,
 * for the shake-to-unlock plugins.
 */
final class ShakingPhone {
    final SensorManager sensors;
    final BluetoothAdapter adapter;

    ShakingPhone(MWKeyApp app) {
        // Granted on the application's shadow, so permission checks made through the app pass
        // without a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        sensors = app.getSystemService(SensorManager.class);
        // Without this sensor, getDefaultSensor in shake() would find no accelerometer to attach
        // the events to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /** Shakes the phone, then waits until a plugin scans for locks. */
    void shake() throws Exception {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A resting reading with gravity on the z axis, then a large reading on all three axes.
        for (float[] values : new float[][]{{0, 0, 9.8f}, {60, 60, -50}}) {
            // Each reading comes 150 ms after the one before, on the real clock and on the paused
            // main looper's clock, and whatever the looper has due runs before the event is sent.
            Thread.sleep(150);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
        }
        // Polls until the adapter's shadow holds at least one LE scan callback.
        await(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
