/*
 * Drives the speech SDK's recognition engine. The constructor creates the "asr" event manager and
 * registers one listener that turns each named event into a call on the given StatusRecogListener.
 * The public methods send commands whose parameter maps are serialised as JSON. release cancels
 * recognition, unloads the offline engine, unregisters the listener and clears the manager field,
 * so no other call may follow it.
 */
package com.torroto.citylife.speech.control;

import android.content.Context;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.torroto.citylife.speech.recognization.StatusRecogListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The speech recogniser ("asr" of the speech SDK): sends its commands and turns its events into
 * the listener's calls.
 */
public class MyRecognizer {
    private static final String TAG = "MyRecognizer";
    private EventManager asr;
    private final EventListener eventListener;

    public MyRecognizer(Context context, final StatusRecogListener listener) {
        asr = EventManagerFactory.create(context, "asr");
        eventListener = new EventListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length) {
                Log.i(TAG, name + " " + params);
                try {
                    // A missing or empty params string becomes an empty object, so the opt lookups
                    // below return their defaults instead of throwing.
                    JSONObject json = params == null || params.isEmpty() ? new JSONObject() : new JSONObject(params);
                    if ("asr.ready".equals(name)) {
                        listener.onAsrReady();
                    } else if ("asr.begin".equals(name)) {
                        listener.onAsrBegin();
                    } else if ("asr.end".equals(name)) {
                        listener.onAsrEnd();
                    } else if ("asr.partial".equals(name) && "final_result".equals(json.optString("result_type"))) {
                        JSONArray array = json.getJSONArray("results_recognition");
                        String[] results = new String[array.length()];
                        for (int i = 0; i < results.length; i++) {
                            results[i] = array.getString(i);
                        }
                        listener.onAsrFinalResult(results);
                    } else if ("asr.finish".equals(name)) {
                        // optInt gives 0 when error is absent, so a finish event with no error
                        // field counts as success. A non-zero code such as 7 goes to
                        // onAsrFinishError with desc, which is empty if absent.
                        if (json.optInt("error") != 0) {
                            listener.onAsrFinishError(json.optInt("error"), json.optString("desc"));
                        } else {
                            listener.onAsrFinish();
                        }
                    } else if ("asr.exit".equals(name)) {
                        listener.onAsrExit();
                    } else if ("asr.loaded".equals(name)) {
                        listener.onOfflineLoaded();
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "bad event " + name, e);
                }
            }
        };
        asr.registerListener(eventListener);
    }

    public void loadOfflineEngine(Map<String, Object> params) {
        // The map becomes the command's JSON body. No audio is passed, hence null data with offset
        // and length 0.
        asr.send("asr.kws.load", new JSONObject(params).toString(), null, 0, 0);
    }

    public void start(Map<String, Object> params) {
        asr.send("asr.start", new JSONObject(params).toString(), null, 0, 0);
    }

    public void stop() {
        asr.send("asr.stop", null, null, 0, 0);
    }

    public void cancel() {
        asr.send("asr.cancel", null, null, 0, 0);
    }

    public void release() {
        // Cancels first so that a running recognition stops before the offline engine is unloaded
        // and the listener is removed.
        cancel();
        asr.send("asr.kws.unload", null, null, 0, 0);
        asr.unregisterListener(eventListener);
        asr = null;
    }
}
