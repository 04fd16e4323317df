/*
 * A process-wide singleton around RongIMClient. The first getInstance call also registers a local
 * receiver for ACTION_LOGOUT that logs the client out. login and updatePassword pass their
 * arguments straight to the client.
 */
package com.torroto.citylife.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.torroto.citylife.IWKeyApp;

import io.rong.imlib.RongIMClient;

/**
 * The user's instant-messaging session: opened after the app's own login, told of password
 * changes, closed when the app logs out (ACTION_LOGOUT).
 */
public class MyIM {
    private static MyIM instance;

    private final RongIMClient client = RongIMClient.getInstance();

    /**
     * synchronized, so concurrent first calls still create one instance and register one receiver.
     */
    public static synchronized MyIM getInstance(Activity activity, Context context) {
        if (instance == null) {
            instance = new MyIM();
            // Registered on the application context, so the receiver is not tied to the calling
            // activity.
            LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // instance was assigned before registration, so it is set whenever a logout
                    // broadcast arrives.
                    instance.client.logout();
                }
            }, new IntentFilter(IWKeyApp.ACTION_LOGOUT));
        }
        return instance;
    }

    public void login(String phone, String password, String nickname) {
        client.connect(phone, password, nickname);
    }

    public void updatePassword(String oldPassword, String newPassword) {
        client.changePassword(oldPassword, newPassword);
    }
}
