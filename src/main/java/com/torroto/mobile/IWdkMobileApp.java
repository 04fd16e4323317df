/*
 * Application-wide services: the main and worker handlers, default preferences, a local broadcast
 * manager, the current context, and a way to run work on the UI thread.
 */
package com.torroto.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

/**
 * public Interface of {@code WdkMobileApp}
 *
 */
public interface IWdkMobileApp {
    Handler getHandler();
    Handler getWorkerHandler();
    SharedPreferences getDefaultSharedPreferences();
    LocalBroadcastManager getLocalBroadcastManager();
    Context getContext();
    void runOnUiThread(Runnable action);
}
