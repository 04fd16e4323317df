/*
 * Listens for spoken wake words with the Baidu speech SDK's wake-up event manager and, when one of
 * three set phrases is heard, asks the hosting HomeActivity to show its speech popup. A single
 * shared instance registers an inner listener on construction. start sends the wake-up start event
 * with the keyword file from assets, and stop sends the stop event. release stops, unregisters the
 * listener and clears the shared instance.
 */
package com.torroto.citylife.speech;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.torroto.citylife.HomeActivity;
import com.torroto.citylife.R;

import java.util.HashMap;

import org.json.JSONObject;

public class MyWakeUp {
    public static final String TAG = MyWakeUp.class.getSimpleName();
    private static MyWakeUp instance;
    private Context context;
    private Toast mToast;

    private EventManager mWpEventManager;
    private EventListener mEventListener;

    /**
     * The context is only used on the first call, or the first after release. It must be a
     * HomeActivity, since wake events cast it to one.
     */
    public static MyWakeUp getInstance(Context context){
        if(instance==null){
            instance = new MyWakeUp(context);
        }
        return instance;
    }

    public MyWakeUp(Context context){
        try {
            this.context = context;
            // The "wp" name selects the SDK's wake-up engine; failures here are only logged.
            mWpEventManager = EventManagerFactory.create(context, "wp");
            mEventListener = new MyEventListener();
            mWpEventManager.registerListener(mEventListener);
        } catch (Exception e) {
            Log.i(TAG, "MyWakeUp: "+e.getMessage());
        }

    }

    public void start(){
        try {
            // Parameters are sent as JSON, and the single entry points the engine at the keyword
            // resource bundled in assets.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("kws-file", "assets:///WakeUp.bin"); // 设置唤醒资源
            String json = new JSONObject(params).toString();
            mWpEventManager.send("wp.start", json, null, 0, 0);
        } catch (Exception e) {
            Log.i(TAG, "----->唤醒已经开始工作了,异常信息："+ e.getMessage());
        }
    }

    public void stop(){
        mWpEventManager.send("wp.stop", null, null, 0, 0);
        Log.i(TAG, "----->唤醒已经停止");
    }

    public void release(){
        // Stops before unregistering so the engine is halted while the listener is still attached.
        // The manager is then nulled, so this instance cannot be started again.
        this.stop();
        mWpEventManager.unregisterListener(mEventListener);
        mWpEventManager = null;
        instance=null;
    }

    private void showToast(String msg) {
        TextView view = new TextView(this.context);
        view.setBackgroundResource(R.drawable.unlock_bg_toast);
        view.setPadding(15, 10, 15, 10);
        view.setTextColor(Color.WHITE);
        view.setTextSize(23);
        view.setText(msg);
        mToast.setView(view);
        mToast.show();
    }

    private class MyEventListener implements EventListener {
        @Override
        public void onEvent(String name, String params, byte[] data, int offset, int length) {
            // Events without params are ignored. JSON errors and a failed cast are caught and
            // logged rather than propagated.
            if (params != null) {
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    Log.i(TAG, "params="+params);
                    // A wp.data event carries the detected phrase in its word field. Only the
                    // three listed phrases open the popup; other phrases are only logged.
                    if ("wp.data".equals(name)) {
                        final String word = jsonObject.getString("word");
                        Log.i(TAG, "onEvent: 唤醒成功：" + word);
                        if (word.equals("城市攻略")||word.equals("管家管家")||word.equals("兜兜兜兜")) {
                            ((HomeActivity)context).showSpeechPop();
                        }
                        Log.i(TAG, word);
                    }else if("wp.exit".equals(name)){
                        Log.i(TAG, "onEvent: 唤醒停止");
                    }

                } catch (Exception e) {
                    Log.i(TAG, "onEvent: "+e.getMessage());
                }
            }
        }
    }
}
