package com.torroto.citylife;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.torroto.citylife.unlock2.Doors;
import com.torroto.citylife.unlock.activity.MainActivity;
import com.torroto.citylife.unlock.util.BlePlugin;
import com.torroto.citylife.unlock.util.BlePlugin2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.time.Duration;
import java.util.List;

import static com.torroto.citylife.unlock2.Doors.await;
import static com.torroto.citylife.unlock2.Doors.awaitTip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
    private List<URI> connections;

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
        connections = TestSupport.recordConnections();
    }

    @After
    public void tearDown() {
        TestSupport.stopRecording();
    }

    @Test
    public void shakeNearALockTheServerRefusesWritesTheKeyOverGatt() throws Exception {
        new BlePlugin(doors).init();
        phone.shake();
        BleLock lock = new BleLock(phone.adapter, "A4:C1:38:00:00:03");
        lock.advertise();
        awaitTip(app.getString(R.string.success_unlock_offline));
        assertArrayEquals("UNLOCK_KEY_PLACEHOLDER".getBytes(), lock.written());
        TestSupport.assertOverTls(connections, "unlock");
    }

    @Test
    public void shakeNearAKnownLockUnlocksItOverHttp() throws Exception {
        new BlePlugin2(doors).init();
        phone.shake();
        BleLock lock = new BleLock(phone.adapter, "A4:C1:38:00:00:01");
        lock.advertise();
        awaitTip(app.getString(R.string.success_unlock));
        assertNull(lock.written());
        TestSupport.assertOverTls(connections, "unlock");
    }

    /**
     * Three locks in range, 西门 (first, offline on the server, so opened over GATT) advertising
     * twice: the others are asked for once each, also after the resets that follow each GATT
     * unlock, and the one whose request finds no network (南大门) is opened over GATT, not another.
     */
    private void locksInRange(Runnable plugin) throws Exception {
        TestSupport.FAILING.add("deviceId=1001");
        plugin.run();
        phone.shake();
        BleLock west = new BleLock(phone.adapter, "A4:C1:38:00:00:03");
        BleLock south = new BleLock(phone.adapter, "A4:C1:38:00:00:01");
        BleLock unit = new BleLock(phone.adapter, "A4:C1:38:00:00:11");
        west.advertise();
        west.advertise();
        south.advertise();
        unit.advertise();
        await(() -> south.written() != null || unit.written() != null);
        assertNull(unit.written());
        Doors.settle(); // the reset after the last GATT unlock, and what it might ask for
        assertEquals(1, unlocks("1003"));
        assertEquals(1, unlocks("2001"));
    }

    private long unlocks(String door) {
        return connections.stream().filter(u -> u.getPath().endsWith("/unlock") && u.getQuery().contains("deviceId=" + door)).count();
    }

    @Test
    public void locksInRangeWithBlePlugin() throws Exception {
        locksInRange(() -> new BlePlugin(doors).init());
    }

    @Test
    public void locksInRangeWithBlePlugin2() throws Exception {
        locksInRange(() -> new BlePlugin2(doors).init());
    }

    /** 西门, offline on the server, is out of range: the phone tries to connect a few times, then stops. */
    private void lockOutOfRange(Runnable plugin) throws Exception {
        plugin.run();
        phone.shake();
        BleLock west = new BleLock(phone.adapter, "A4:C1:38:00:00:03");
        west.outOfRange = true;
        west.advertise();
        awaitTip(app.getString(R.string.error_unlock_network));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(4, west.connections);
    }

    @Test
    public void lockOutOfRangeWithBlePlugin() throws Exception {
        lockOutOfRange(() -> new BlePlugin(doors).init());
    }

    @Test
    public void lockOutOfRangeWithBlePlugin2() throws Exception {
        lockOutOfRange(() -> new BlePlugin2(doors).init());
    }
}
