/*
 * Starts n.a() with a context whose a(String) is overridden to collect every line into lines, then
 * checks the value n.a().d_2 reaches. The first test opens b_2.a() with true and waits for 4 and
 * one JSON line; the second uses false and expects nothing.
 */
package com.xiaomi.metoknlp.devicediscover;

import android.os.Looper;

import com.xiaomi.metoknlp.a_2;
import com.xiaomi.metoknlp.b_2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * n's pipeline on the stand-ins, started with a(Context) on the push SDK's context; the real-IP
 * stage asks the stub server (start it with stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryTest {
    private final List<String> lines = new ArrayList<>();
    private final a_2 context = new a_2(RuntimeEnvironment.getApplication()) {
        @Override
        public void a(String line) {
            // Each handed-over line is kept for the assertions.
            lines.add(line);
        }
    };

    @After
    public void tearDown() {
        // Reset after every test, because the second test leaves b_2.a().a(false) set.
        n.a().b();
        b_2.a().a(true);
    }

    @Test
    public void reachesStageFourAndHandsOverTheReportWithTheRealIp() throws Exception {
        b_2.a().a(true);
        n.a().a(context);
        // Up to 100 rounds of 50 ms, about 5 s, idling the main looper each round; it stops early
        // once 4 is reached.
        for (int i = 0; i < 100 && n.a().d_2 < 4; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(4, n.a().d_2);
        assertEquals(1, lines.size());
        JSONObject report = new JSONObject(lines.get(0));
        // The server the stage asks runs on this machine, so the address seen is a loopback one.
        assertTrue(report.getString("realIp").startsWith("127."));
        assertTrue(report.getJSONArray("peers").length() > 0);
    }

    @Test
    public void staysAtStageZeroWhileTheGateIsClosed() throws Exception {
        b_2.a().a(false);
        n.a().a(context);
        // One short wait and idle, after which nothing has advanced and no line has been handed
        // over.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, n.a().d_2);
        assertTrue(lines.isEmpty());
    }
}
