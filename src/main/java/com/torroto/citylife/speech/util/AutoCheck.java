package com.torroto.citylife.speech.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks, off the main thread, what recognition needs (the microphone permission, and for offline
 * recognition the grammar file), then posts what = 100 with itself as obj to the handler.
 */
public class AutoCheck {
    private static final String ASSETS = "assets:///";
    private final Context context;
    private final Handler handler;
    private final boolean enableOffline;
    /**
     * Filled under this object's lock on the worker thread and never cleared, so a second checkAsr
     * adds to the errors of the first.
     */
    private final List<String> errors = new ArrayList<>();

    public AutoCheck(Context context, Handler handler, boolean enableOffline) {
        this.context = context;
        this.handler = handler;
        this.enableOffline = enableOffline;
    }

    public void checkAsr(final Map<String, Object> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (AutoCheck.this) {
                    if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        errors.add("缺少权限：" + Manifest.permission.RECORD_AUDIO);
                    }
                    Object grammar = params.get("grammar");
                    if (enableOffline && grammar instanceof String && ((String) grammar).startsWith(ASSETS)) {
                        try (InputStream in = context.getAssets().open(((String) grammar).substring(ASSETS.length()))) {
                            // Reading one byte is only a probe. An IOException from open or read
                            // is what records the file as missing.
                            in.read();
                        } catch (IOException e) {
                            errors.add("离线语法文件不存在：" + grammar);
                        }
                    }
                }
                // Posted after the lock is released, so the handler gets the object with every
                // check finished.
                Message.obtain(handler, 100, AutoCheck.this).sendToTarget();
            }
        }).start();
    }

    public String obtainErrorMessage() {
        return errors.isEmpty() ? "自动检查：没有发现问题" : errors.toString();
    }
}
