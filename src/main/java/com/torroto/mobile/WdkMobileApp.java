/*
 * An Application subclass that builds its shared services once in onCreate and exposes them
 * through a static instance. A lifecycle callback keeps a stack of resumed activities. getContext
 * returns the top of that stack, or the application itself when the stack is empty. runOnUiThread
 * sends work through that context or through the main-looper handler. getInstance returns null
 * until onCreate has finished.
 */
package com.torroto.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.annotation.CallSuper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Stack;

public class WdkMobileApp extends Application implements IWdkMobileApp {
    private static WdkMobileApp instance;

    private Handler mMainHandler;
    private Handler mWorkerHandler;
    private HandlerThread mWorkerThread;
    private SharedPreferences mPrefs;
    private LocalBroadcastManager mLocalBroadcastManager;

    @CallSuper
    @Override
    public void onCreate() {
        super.onCreate();
        mMainHandler = new Handler(getMainLooper());
        // The worker thread needs its own looper. start must come before getLooper, because
        // getLooper waits until the thread has prepared its looper.
        mWorkerThread = new HandlerThread(getPackageName() + "_WorkerThread");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The monitor is registered before instance is published. This way the activity stack
        // already exists when callers reach getContext through getInstance.
        setupActivityMonitor();
        instance = this;
    }

    @Override
    public Handler getHandler() {
        return mMainHandler;
    }

    @Override
    public Handler getWorkerHandler() {
        return mWorkerHandler;
    }

    @Override
    public SharedPreferences getDefaultSharedPreferences() {
        return mPrefs;
    }

    @Override
    public LocalBroadcastManager getLocalBroadcastManager() {
        return mLocalBroadcastManager;
    }

    @Override
    public Context getContext() {
        Context top = this;
        // With no resumed activity on the stack, the application context is returned.
        if (!activities.empty())
            top = activities.peek();
        return top;
    }

    @Override
    public void runOnUiThread(Runnable action) {
        // An activity's runOnUiThread runs the action at once when called on the UI thread and
        // queues it otherwise. Without an activity, the action is always posted to the main
        // looper.
        Context context = getContext();
        if (context instanceof Activity)
            Activity.class.cast(context).runOnUiThread(action);
        else
            mMainHandler.post(action);
    }

    public static IWdkMobileApp getInstance() {
        return instance;
    }

    /**
     * Holds resumed activities, with the most recent on top. Pausing removes the entry.
     */
    private Stack<Context> activities;
    private ActivityMonitor activityCallbacks;

    private void setupActivityMonitor() {
        // The null check makes repeated calls do nothing, so the stack is created and the
        // callbacks are registered only once.
        if (activityCallbacks == null) {
            activities = new Stack<>();
            registerActivityLifecycleCallbacks(activityCallbacks = new ActivityMonitor());
        }
    }

    class ActivityMonitor implements ActivityLifecycleCallbacks {

        @Override
        synchronized public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        synchronized public void onActivityResumed(Activity activity) {
            // Move the resumed activity to the top of the stack
            if (activities.contains(activity) && activities.peek() != activity)
                activities.remove(activity);
            activities.push(activity);
        }

        @Override
        synchronized public void onActivityPaused(Activity activity) {
            // A paused activity on top is popped. Otherwise Stack.remove drops only its first
            // matching entry further down.
            if (activities.peek() == activity)
                activities.pop();
            else
                activities.remove(activity);
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        synchronized public void onActivityDestroyed(Activity activity) {
        }
    }
}
