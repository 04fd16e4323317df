package com.torroto.citylife;

import android.content.Intent;
import android.widget.GridView;

import com.torroto.citylife.unlock2.Doors;
import com.torroto.citylife.unlock.activity.MainActivity;
import com.torroto.citylife.unlock.util.BlePlugin;
import com.torroto.citylife.unlock.util.BlePlugin2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import static com.torroto.citylife.unlock2.Doors.await;
import static com.torroto.citylife.unlock2.Doors.awaitTip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shake-to-unlock of the unlock screens (BlePlugin, BlePlugin2) hosted by the door screen, which
 * keeps the doors of 13800000001's house, against the stub server (stubs/start.sh) and a BLE lock
 * near the phone: 南大门 (A4:C1:38:00:00:01) opens over HTTP; 西门 (A4:C1:38:00:00:03) is offline
 * on the server, so the phone writes the key to the lock.
 */
@RunWith(RobolectricTestRunner.class)
public class BlePluginTest {
    private MWKeyApp app;
    private ShakingPhone phone;
    private MainActivity doors;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetServer();
        app = Doors.signedIn("13800000001");
        phone = new ShakingPhone(app);
        Intent intent = new Intent(app, MainActivity.class).putExtra("username", "13800000001")
                .putExtra("ssokey", "key").putExtra("communityCode", "C001");
        doors = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        GridView grid = doors.findViewById(R.id.deviceListView);
        await(() -> grid.getCount() > 0); // the house's doors are stored
    }

    @Test
    public void shakeNearALockTheServerRefusesWritesTheKeyOverGatt() throws Exception {
        new BlePlugin(doors).init();
        phone.shake();
        BleLock lock = new BleLock(phone.adapter, "A4:C1:38:00:00:03");
        lock.advertise();
        awaitTip(app.getString(R.string.success_unlock_offline));
        assertArrayEquals("UNLOCK_KEY_PLACEHOLDER".getBytes(), lock.written());
    }

    @Test
    public void shakeNearAKnownLockUnlocksItOverHttp() throws Exception {
        new BlePlugin2(doors).init();
        phone.shake();
        BleLock lock = new BleLock(phone.adapter, "A4:C1:38:00:00:01");
        lock.advertise();
        awaitTip(app.getString(R.string.success_unlock));
        assertNull(lock.written());
    }
}
