/*
 * Wraps a MyRecognizer configured for offline speech recognition behind a single shared instance,
 * sending recognizer status to the caller's Handler through a MessageStatusRecogListener.
 * Construction builds the recognizer and the offline parameter object, then loads the offline
 * engine. start reads parameters from the default shared preferences, launches an asynchronous
 * parameter check whose result is only logged, and starts recognition at once. release tears down
 * the recognizer and clears the shared instance so the next getInstance builds a fresh one.
 */
package com.torroto.citylife.speech;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torroto.citylife.speech.control.MyRecognizer;
import com.torroto.citylife.speech.recognization.CommonRecogParams;
import com.torroto.citylife.speech.recognization.IStatus;
import com.torroto.citylife.speech.recognization.MessageStatusRecogListener;
import com.torroto.citylife.speech.recognization.StatusRecogListener;
import com.torroto.citylife.speech.recognization.offline.OfflineRecogParams;
import com.torroto.citylife.speech.util.AutoCheck;

import java.util.Map;

public class MyOffline implements IStatus {
    public static final String TAG = MyOffline.class.getSimpleName();
    private static MyOffline instance;
    private Activity activity;
    private Context context;
    protected MyRecognizer myRecognizer;

    protected Handler handler;

    protected int status;

    protected boolean enableOffline = true;

    protected CommonRecogParams apiParams;

    /**
     * Arguments are only used on the first call, or the first after release. Later calls return
     * the existing instance and ignore them.
     */
    public static MyOffline getInstance(Activity activity,Context context,Handler handler){
        if(instance==null){
            instance = new MyOffline(activity,context,handler);
        }
        return instance;
    }

    public MyOffline(Activity activity,Context context, Handler handler) {
        // Any failure during setup is logged and swallowed, so the object is still returned even
        // if the engine did not load.
        try {
            this.activity = activity;
            this.context = context;
            this.handler = handler;
            StatusRecogListener listener = new MessageStatusRecogListener(handler);
            myRecognizer = new MyRecognizer(context, listener);
            // activity must already be set here because getApiParams passes it to
            // OfflineRecogParams.
            apiParams = getApiParams();
            status = STATUS_NONE;
            myRecognizer.loadOfflineEngine(OfflineRecogParams.fetchOfflineParams());
        } catch (Exception e) {
            Log.i(TAG, "MyOffline: " + e.getMessage());
        }

    }

    /**
     * 开始识别，先异步检查识别参数。
     */
    public void start() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        Map<String, Object> params = apiParams.fetch(sp);

        // Only messages whose what equals 100 are acted on. Their obj is the AutoCheck, which is
        // locked while its error message is read and logged.
        AutoCheck autoCheck = new AutoCheck(context.getApplicationContext(), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 100) {
                    AutoCheck autoCheck = (AutoCheck) msg.obj;
                    synchronized (autoCheck) {
                        String message = autoCheck.obtainErrorMessage();
                        Log.i(TAG, "handleMessage: " + message);
                    }
                }
            }
        }, enableOffline);
        autoCheck.checkAsr(params);


        // Recognition starts immediately and does not wait for the check above to finish.
        myRecognizer.start(params);
    }

    /**
     * 停止录音。
     */
    public void stop() {
        myRecognizer.stop();
    }

    /**
     * 释放识别器并清除单例。
     */
    public void release() {
        myRecognizer.release();
        // After release this object has no recognizer, so start, stop and cancel must not be
        // called on it again; obtain a new one from getInstance.
        myRecognizer=null;
        instance=null;
    }

    public void cancel() {
        myRecognizer.cancel();
    }



    protected CommonRecogParams getApiParams() {
        return new OfflineRecogParams(activity);
    }
}
