package com.torroto.citylife;


import com.torroto.citylife.unlock2.Doors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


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
    private void shakeAtHome() throws Exception {
        // On a first login the current community arrives after the screen opened; the plugin asks
        // for its doors when the screen comes back to the front.
        ActivityController<HomeActivity> home = HomeLogin.home();
        await(() -> app.getCurrentCommunity() != null);
        home.pause().resume();
        await(() -> !shadowOf(phone.sensors).getListeners().isEmpty());
        phone.shake();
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
}
