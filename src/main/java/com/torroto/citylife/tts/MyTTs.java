package com.torroto.citylife.tts;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;

/**
 * Speaks the voice assistant's replies through the platform's TextToSpeech. It reports to the
 * handler as MainHandlerConstant.PRINT messages whose obj is a text; the end of a reply is
 * "播放结束回调".
 */
public class MyTTs implements TextToSpeech.OnInitListener {
    private static MyTTs instance;
    private final Handler handler;
    private final TextToSpeech tts;
    private boolean ready;
    private String pending;
    private int utteranceId;

    /**
     * The arguments are used only on the first call, until release.
     */
    public static MyTTs getInstance(Activity activity, Context context, Handler handler) {
        if (instance == null) {
            instance = new MyTTs(context, handler);
        }
        return instance;
    }

    private MyTTs(Context context, Handler handler) {
        this.handler = handler;
        tts = new TextToSpeech(context.getApplicationContext(), this);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
                print("播放开始回调, 序列号:" + id);
            }

            @Override
            public void onDone(String id) {
                print("播放结束回调, 序列号:" + id);
            }

            @Override
            public void onError(String id) {
                print("错误发生, 序列号:" + id);
            }
        });
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            tts.setLanguage(Locale.CHINA);
            ready = true;
            print("初始化成功");
            if (pending != null) {
                speak(pending);
            }
        } else {
            print("初始化失败：" + status);
        }
    }

    /**
     * Before the engine is ready the text waits, and the last one is spoken once it is.
     */
    public void speak(String text) {
        if (!ready) {
            pending = text;
            return;
        }
        pending = null;
        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(++utteranceId));
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
    }

    public void stop() {
        pending = null;
        tts.stop();
    }

    public void release() {
        stop();
        tts.shutdown();
        instance = null;
    }

    private void print(String text) {
        Message.obtain(handler, MainHandlerConstant.PRINT, text).sendToTarget();
    }
}
