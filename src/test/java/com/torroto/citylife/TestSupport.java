package com.torroto.citylife;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's singletons live as long as the process, and Robolectric makes a new application for
 * every test in one process: each test starts them again on its application, as a new process
 * would.
 */
public final class TestSupport {
    private static final String[] SINGLETONS = {
            "com.torroto.citylife.OxmManager",
            "com.torroto.citylife.im.MyIM",
            "com.torroto.citylife.im.SealUserInfoManager",
            "com.torroto.citylife.jpush.LocalBroadcastManager",
            "com.torroto.citylife.speech.MyOffline",
            "com.torroto.citylife.speech.MyWakeUp",
            "com.torroto.citylife.tts.MyTTs",
            "com.torroto.citylife.unlock.db.DataManager",
            "com.torroto.citylife.unlock2.db.DataManager",
            "com.torroto.citylife.wxapi.WXAction",
            "org.linphone.LinphoneFilesManager",
    };

    private TestSupport() {
    }

    public static MWKeyApp freshApp() {
        org.linphone.LinphoneManager.destroy();
        for (String singleton : SINGLETONS) {
            setStatic(singleton, "instance", null);
        }
        afterAWhile();
        // AsyncTask.execute runs one task at a time in the process: a countdown left by an earlier
        // test would hold up this one's tasks.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        // The support library's broadcast manager is one per process too: earlier tests' receivers
        // go; those this test's application registered (as a new process's onCreate would) stay.
        MWKeyApp app = (MWKeyApp) RuntimeEnvironment.getApplication();
        for (Object receiver : new java.util.ArrayList<>(((java.util.Map<?, ?>) getField(app.getLocalBroadcastManager(), "mReceivers")).keySet())) {
            if (!registeredBy(receiver, app)) {
                app.getLocalBroadcastManager().unregisterReceiver((android.content.BroadcastReceiver) receiver);
            }
        }
        OxmManager.getInstance(app);
        return app;
    }

    /**
     * xUtils drops a click on an @Event view that comes within 300 ms of the one before, across
     * activities: a test's next click is then as a user's, some time later.
     */
    public static void afterAWhile() {
        setStatic("org.xutils.view.EventListenerManager$DynamicHandler", "lastClickTime", 0L);
    }

    /**
     * The stub server's data back to its seed (stubs/start.sh).
     */
    public static void resetServer() throws java.io.IOException {
        java.net.HttpURLConnection reset = (java.net.HttpURLConnection) new java.net.URL("http://sso.example/stub/reset").openConnection();
        reset.setRequestMethod("POST");
        if (reset.getResponseCode() != 200) {
            throw new java.io.IOException("stub server: " + reset.getResponseCode());
        }
    }

    /**
     * Each of these service methods was asked through Retrofit, and every time over TLS (the app's
     * OkHttp client logs each request as "--> METHOD url").
     */
    public static void assertOverTls(String... methods) {
        for (String method : methods) {
            boolean sent = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.msg != null && item.msg.matches("--> [A-Z]+ \\S+/" + method + "(\\?.*)?")) {
                    assertTrue(item.msg, item.msg.split(" ")[2].startsWith("https://"));
                    sent = true;
                }
            }
            assertTrue(method + " not asked", sent);
        }
    }

    private static final ProxySelector DIRECT = ProxySelector.getDefault();
    /** While recording, a connection whose address holds one of these texts fails, as with no network. */
    public static final List<String> FAILING = new CopyOnWriteArrayList<>();

    /**
     * The address of each connection opened from now on (HttpURLConnection, under xUtils, asks the
     * default proxy selector for every one), until {@link #stopRecording()}.
     */
    public static List<URI> recordConnections() {
        List<URI> seen = new CopyOnWriteArrayList<>();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                seen.add(uri);
                for (String text : FAILING) {
                    if (uri.toString().contains(text)) {
                        return Collections.singletonList(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("nowhere.invalid", 1)));
                    }
                }
                return DIRECT.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return seen;
    }

    public static void stopRecording() {
        FAILING.clear();
        ProxySelector.setDefault(DIRECT);
    }

    /**
     * Each of these service methods (a path's end, or its "type") was called through xUtils, as
     * {@link #recordConnections()} saw, and every time over TLS.
     */
    public static void assertOverTls(List<URI> seen, String... methods) {
        for (String method : methods) {
            boolean called = false;
            for (URI uri : seen) {
                if (String.valueOf(uri.getPath()).endsWith("/" + method) || String.valueOf(uri.getQuery()).contains("type=" + method)) {
                    assertEquals(uri.toString(), "https", uri.getScheme());
                    called = true;
                }
            }
            assertTrue(method + " not called", called);
        }
    }

    public static void resetOxmManager() {
        setStatic("com.torroto.citylife.OxmManager", "instance", null);
    }

    /** Whether the receiver is one of the owner's own (an inner class of it). */
    private static boolean registeredBy(Object receiver, Object owner) {
        try {
            Field outer = receiver.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            return outer.get(receiver) == owner;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    private static Object getField(Object target, String fieldName) {
        try {
            Field field = target.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(String className, String fieldName, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
