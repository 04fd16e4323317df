/*
 * Wraps the support library's LocalBroadcastManager in a lazily created process-wide singleton.
 * getInstance builds it once, and the other methods pass straight through to the wrapped manager,
 * so receivers registered here get the intents sent here.
 */
package com.torroto.citylife.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The push messages' in-process broadcasts. It goes through the support library's
 * LocalBroadcastManager, so it is the same bus as the app's (IWdkMobileApp.getLocalBroadcastManager).
 */
public class LocalBroadcastManager {
    /**
     * Set by the first getInstance call and kept for the life of the process. getInstance is
     * synchronized so two threads can't each build a wrapper.
     */
    private static LocalBroadcastManager instance;
    private final android.support.v4.content.LocalBroadcastManager manager;

    private LocalBroadcastManager(Context context) {
        manager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so this long-lived object
            // doesn't hold an activity.
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        manager.unregisterReceiver(receiver);
    }

    public boolean sendBroadcast(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}
