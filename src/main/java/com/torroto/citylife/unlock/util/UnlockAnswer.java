package com.torroto.citylife.unlock.util;

import android.bluetooth.BluetoothDevice;

import org.json.JSONObject;
import org.xutils.common.Callback;

/**
 * The answer to one remote unlock request of a shake plugin. Several requests may be in flight
 * while the plugin keeps one current device: the answer is handled with the device and first flag
 * it was sent for, and outside that no device is current, so no other answer unlocks a door
 * offline.
 */
public class UnlockAnswer implements Callback.CommonCallback<JSONObject> {

    /**
     * A plugin whose unlock answers act on the device of their request. It names
     * Callback.CommonCallback&lt;JSONObject&gt; itself too: xUtils reads the answer's type there.
     */
    public interface Plugin extends Callback.CommonCallback<JSONObject> {
        void setCurrent(BluetoothDevice device, int isFirstDevice);
    }

    private final Plugin plugin;
    private final BluetoothDevice device;
    private final int isFirst;

    public UnlockAnswer(Plugin plugin, BluetoothDevice device, int isFirst) {
        this.plugin = plugin;
        this.device = device;
        this.isFirst = isFirst;
    }

    @Override
    public void onSuccess(JSONObject result) {
        plugin.setCurrent(device, isFirst);
        plugin.onSuccess(result);
        plugin.setCurrent(null, 0);
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        plugin.setCurrent(device, isFirst);
        plugin.onError(ex, isOnCallback);
        plugin.setCurrent(null, 0);
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        plugin.onCancelled(cex);
    }

    @Override
    public void onFinished() {
        plugin.onFinished();
    }
}
