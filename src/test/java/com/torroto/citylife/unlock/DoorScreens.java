package com.torroto.citylife.unlock;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torroto.citylife.R;
import com.torroto.citylife.TestSupport;
import com.torroto.citylife.unlock2.Doors;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What the unlock tests share (beside unlock2's Doors): a user signed in to 阳光花园 (C001 on the
 * stub server's seed), texts on screen, tip dialogs and a direct call to the door service.
 */
public final class DoorScreens {
    private DoorScreens() {
    }

    /** Taps a button that xUtils' @Event binds: it drops a tap that comes within 300 ms of the last. */
    static void tap(View button) throws InterruptedException {
        TestSupport.afterAWhile();
        button.performClick();
    }

    /** Waits for a shown tip dialog with this message, and gives it. */
    public static Dialog awaitDialog(final String text) throws Exception {
        Doors.awaitTip(text);
        return ShadowDialog.getLatestDialog();
    }

    /** The texts of the shown TextViews with this id under view, in order. */
    static List<String> texts(View view, int id) {
        List<String> found = new ArrayList<>();
        if (view.getId() == id && view.isShown()) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    /** The shown TextView under view with this id and text, or null. */
    static View find(View view, int id, String text) {
        if (view.getId() == id && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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

    /** Each of these service methods (a path's end, or its "type") was called, and every time over TLS. */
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

    /** Calls the door service as the app's authorisation screens do, e.g. "saveAuthorizedUser?phone=...". */
    static String doorService(String query) throws Exception {
        try (InputStream in = new URL(Config.SERVER_URL + query).openStream()) {
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }
}
