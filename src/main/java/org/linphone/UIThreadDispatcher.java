package org.linphone;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main thread, from any thread.
 */
public class UIThreadDispatcher {
    public static void dispatch(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
