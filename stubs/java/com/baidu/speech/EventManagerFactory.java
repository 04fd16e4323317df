/*
 * Each manager made by create stays in a static list, so hear reaches every one ever created, but
 * only those left listening by their last start command react. A wp manager keeps listening after
 * each word, while an asr manager stops after one utterance until it is started again. A grammar
 * loaded earlier by asr.kws.load lets a later asr.start succeed without naming its own. Events are
 * posted to the main looper, so listeners run there, in the order posted.
 */
package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Baidu speech SDK (not served by any registry): a recogniser that cannot hear.
 * What a microphone would pick up is handed to hear(); each started manager turns it into the
 * events the SDK sends: "wp" (wake-up) gives wp.data with the word, "asr" (recognition) gives
 * asr.begin, asr.end, the final asr.partial, asr.finish and asr.exit. Given nothing, they send
 * nothing. The resource files named in the start parameters ("kws-file", "grammar") are read from
 * the app's assets; without them the manager does not start.
 */
public class EventManagerFactory {
    private static final String ASSETS = "assets:///";
    private static final List<StandIn> managers = new CopyOnWriteArrayList<>();

    public static EventManager create(Context context, String name) {
        StandIn manager = new StandIn(context.getApplicationContext(), name);
        managers.add(manager);
        return manager;
    }

    /**
     * The microphone: the words said near the device.
     */
    public static void hear(String words) {
        for (StandIn manager : managers) {
            manager.hear(words);
        }
    }

    private static class StandIn implements EventManager {
        private final Context context;
        private final String name;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
        private boolean grammarLoaded;
        private volatile boolean listening;

        StandIn(Context context, String name) {
            this.context = context;
            this.name = name;
        }

        @Override
        public void registerListener(EventListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(EventListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void send(String command, String params, byte[] data, int offset, int length) {
            if ((name + ".start").equals(command)) {
                String file = param(params, "wp".equals(name) ? "kws-file" : "grammar");
                listening = "wp".equals(name) ? readable(file) : grammarLoaded || readable(file);
                if (listening && "asr".equals(name)) {
                    post("asr.ready", "{}");
                }
            } else if ("asr.kws.load".equals(command)) {
                grammarLoaded = readable(param(params, "grammar"));
                post("asr.loaded", grammarLoaded ? "{\"error\":0}" : "{\"error\":2,\"desc\":\"grammar not found\"}");
            } else if ("asr.kws.unload".equals(command)) {
                grammarLoaded = false;
            } else if ((name + ".stop").equals(command) || "asr.cancel".equals(command)) {
                listening = false;
            }
        }

        void hear(String words) {
            if (!listening || words == null || words.isEmpty()) {
                return;
            }
            try {
                if ("wp".equals(name)) {
                    post("wp.data", new JSONObject().put("errorCode", 0).put("word", words).toString());
                } else {
                    listening = false;
                    JSONArray results = new JSONArray().put(words);
                    post("asr.begin", "{}");
                    post("asr.end", "{}");
                    post("asr.partial", new JSONObject().put("result_type", "final_result")
                            .put("best_result", words).put("results_recognition", results).toString());
                    post("asr.finish", "{\"error\":0}");
                    post("asr.exit", "{}");
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        private String param(String params, String key) {
            try {
                return params == null ? null : new JSONObject(params).optString(key, null);
            } catch (JSONException e) {
                return null;
            }
        }

        private boolean readable(String file) {
            if (file == null || !file.startsWith(ASSETS)) {
                return false;
            }
            try (InputStream in = context.getAssets().open(file.substring(ASSETS.length()))) {
                return in.read() >= 0;
            } catch (IOException e) {
                return false;
            }
        }

        private void post(final String event, final String params) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener listener : new ArrayList<>(listeners)) {
                        listener.onEvent(event, params, null, 0, 0);
                    }
                }
            });
        }
    }
}
