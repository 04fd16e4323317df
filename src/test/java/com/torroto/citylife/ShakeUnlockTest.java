package com.torroto.citylife;



import com.torroto.citylife.unlock.Config;
import com.torroto.citylife.unlock.db.DataManager;
import com.torroto.citylife.unlock.util.BlePluginHome;
import com.torroto.citylife.unlock2.Doors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;


import static com.torroto.citylife.unlock2.Doors.await;
import static com.torroto.citylife.unlock2.Doors.awaitTip;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shake-to-unlock on the home screen (BlePluginHome2) after a login, against the stub server
 * (stubs/start.sh) and a BLE lock near the phone: 南大门 (A4:C1:38:00:00:01) opens over HTTP; 西门
 * (A4:C1:38:00:00:03) is offline on the server, which refuses it, so the phone writes to the lock.
 */
@RunWith(RobolectricTestRunner.class)
public class ShakeUnlockTest {
    private MWKeyApp app;
    private ShakingPhone phone;

    @Before
    public void setUp() throws Exception {
        HomeLogin.reset();
        app = (MWKeyApp) RuntimeEnvironment.getApplication();
        phone = new ShakingPhone(app);
    }

    /** Opens the home screen, waits until its plugin has the doors and listens, then shakes the phone. */
    private ActivityController<HomeActivity> shakeAtHome() throws Exception {
        // On a first login the current community arrives after the screen opened; the plugin asks
        // for its doors when the screen comes back to the front.
        ActivityController<HomeActivity> home = HomeLogin.home();
        await(() -> app.getCurrentCommunity() != null);
        home.pause().resume();
        await(() -> !shadowOf(phone.sensors).getListeners().isEmpty());
        phone.shake();
        return home;
    }

    @Test
    public void shakeNearAKnownLockUnlocksItOverHttp() throws Exception {
        shakeAtHome();
        BleLock lock = new BleLock(phone.adapter, "A4:C1:38:00:00:01");
        lock.advertise();
        awaitTip(app.getString(R.string.success_unlock));
        assertNull(lock.written());
    }

    @Test
    public void shakeNearALockTheServerRefusesWritesTheKeyOverGatt() throws Exception {
        shakeAtHome();
        BleLock lock = new BleLock(phone.adapter, "A4:C1:38:00:00:03");
        lock.advertise();
        awaitTip(app.getString(R.string.success_unlock_offline));
        assertNotNull(lock.written());
    }

    @Test
    public void doorListsThatFailAfterAShakeUnlockOpenNothingAndKeepTheDoors() throws Exception {
        List<URI> connections = TestSupport.recordConnections();
        try {
            ActivityController<HomeActivity> home = shakeAtHome();
            BleLock lock = new BleLock(phone.adapter, "A4:C1:38:00:00:01");
            lock.advertise();
            awaitTip(app.getString(R.string.success_unlock));

            TestSupport.FAILING.add("getCommunityDevices?phone=" + HomeLogin.PHONE);
            home.pause().resume(); // the doors again, with no network
            com.torroto.citylife.unlock2.Config.setLoginID(home.get(), "13800000005");
            home.pause().resume(); // and for a phone with no house, which the server refuses
            await(() -> connections.stream().anyMatch(u -> u.toString().contains("getCommunityDevices?phone=13800000005")));
            Doors.settle(); // both answers, and what they might set off
            assertNull(lock.written());
            assertNotNull(com.torroto.citylife.unlock2.db.DataManager.getInstance(app).getDeviceIdByMac("A4C138000001"));
            TestSupport.assertOverTls(connections, "unlock", "getCommunityDevices");
        } finally {
            TestSupport.stopRecording();
        }
    }

    /**
     * A home plugin of the older door screens (unlock/util), on the home screen: it stores the
     * house's doors and opens 南大门 over HTTP on a shake; then device lists that fail (no network,
     * then the server's failure for a phone with no house) keep the doors stored and open nothing.
     */
    private void olderHomePlugin(Function<HomeActivity, Runnable> plugin) throws Exception {
        List<URI> connections = TestSupport.recordConnections();
        try {
            HomeActivity home = HomeLogin.home().get();
            await(() -> app.getCurrentCommunity() != null);
            Config.setLoginID(home, HomeLogin.PHONE);
            Config.setCommunityCode(home, "C001");
            Runnable getDevices = plugin.apply(home);
            getDevices.run();
            await(() -> DataManager.getInstance(home).getDeviceId("A4C138000001") != null);
            phone.shake();
            BleLock south = new BleLock(phone.adapter, "A4:C1:38:00:00:01");
            south.advertise();
            awaitTip(app.getString(R.string.success_unlock));

            TestSupport.FAILING.add("getDevices?phone=" + HomeLogin.PHONE);
            getDevices.run();
            Config.setLoginID(home, "13800000005");
            getDevices.run();
            await(() -> connections.stream().anyMatch(u -> u.toString().contains("getDevices?phone=13800000005")));
            Doors.settle(); // both answers, and what they might set off
            assertNull(south.written());
            assertNotNull(DataManager.getInstance(home).getDeviceId("A4C138000001"));
            TestSupport.assertOverTls(connections.stream().filter(u -> "doorservice.example".equals(u.getHost()))
                    .collect(Collectors.toList()), "getDevices", "unlock");
        } finally {
            TestSupport.stopRecording();
        }
    }

    @Test
    public void olderHomePluginKeepsItsDoorsAndOpensNothingWhenTheListFails() throws Exception {
        olderHomePlugin(home -> {
            BlePluginHome plugin = new BlePluginHome(home);
            plugin.init();
            return plugin::getDevices;
        });
    }

    @Test
    public void olderHomePlugin2KeepsItsDoorsAndOpensNothingWhenTheListFails() throws Exception {
        olderHomePlugin(home -> {
            com.torroto.citylife.unlock.util.BlePluginHome2 plugin = new com.torroto.citylife.unlock.util.BlePluginHome2(home);
            plugin.init();
            return plugin::getDevices;
        });
    }
}
