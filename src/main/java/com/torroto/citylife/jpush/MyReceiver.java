package com.torroto.citylife.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torroto.citylife.HomeActivity;

import cn.jpush.android.api.JPushInterface;

/**
 * Receives the push service's custom messages and, while the home screen is in front, hands them
 * to it (HomeActivity.MessageReceiver) with their title, message and extras.
 */
public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()) && HomeActivity.Companion.isForeground()) {
            Intent msgIntent = new Intent(HomeActivity.Companion.getMESSAGE_RECEIVED_ACTION());
            msgIntent.putExtra(HomeActivity.Companion.getKEY_TITLE(), intent.getStringExtra(JPushInterface.EXTRA_TITLE));
            msgIntent.putExtra(HomeActivity.Companion.getKEY_MESSAGE(), intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
            msgIntent.putExtra(HomeActivity.Companion.getKEY_EXTRAS(), intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
            LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
        }
    }
}
