package com.torroto.citylife;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a BLE door lock (a device), driven through Robolectric's Bluetooth shadows: it
 * advertises its address to every running LE scan and, when a phone connects over GATT, offers
 * service FFE0 with characteristic FFE1, which accepts a write without response; it keeps the
 * bytes written and, once written to, drops the connection.
 */
final class BleLock {
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID KEY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    /** Out of range, each connection fails with status 133 a moment later. */
    boolean outOfRange;
    /** How many times a phone connected, or tried to. */
    int connections;

    BleLock(BluetoothAdapter adapter, String address) {
        this.adapter = adapter;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(connection -> {
            connections++;
            if (outOfRange) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> shadowOf(connection).getGattCallback()
                        .onConnectionStateChange(connection, 133, BluetoothProfile.STATE_DISCONNECTED), 100);
                return;
            }
            gatt = connection;
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(KEY,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(connection).addDiscoverableService(service);
            // the lock accepts the connection once the phone's connectGatt has returned
            Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> shadowOf(device)
                    .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (shadowOf(connection).getLatestWrittenBytes() != null) {
                        shadowOf(connection).getGattCallback()
                                .onConnectionStateChange(connection, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                    } else if (!shadowOf(connection).isClosed()) {
                        main.postDelayed(this, 100);
                    }
                }
            }, 100);
        });
    }

    void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, -50, new byte[0]);
        }
    }

    /** What was written to FFE1, or null. */
    byte[] written() {
        return gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
    }
}
