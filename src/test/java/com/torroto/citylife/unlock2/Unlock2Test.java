/*
 * Opens unlock2's Unlock2MainActivity from an intent, clicks one of its buttons, and builds the
 * activity that click started with the intent it carries. The tests then check the gate and
 * unit-door lists, remote unlock, temporary passwords and elevator calls against the stub server.
 * setUp gives each test a reset server, a signed-in app and a fresh connection record. Dialogs are
 * waited for by class or by message, and await idles the main looper while answers arrive on other
 * threads.
 */
package com.torroto.citylife.unlock2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.torroto.citylife.HomeActivity;
import com.torroto.citylife.HomeLogin;
import com.torroto.citylife.MWKeyApp;
import com.torroto.citylife.R;
import com.torroto.citylife.TestSupport;
import com.torroto.citylife.unlock2.activity.ElevatorActivity;
import com.torroto.citylife.unlock2.activity.EntranceGuardActivity;
import com.torroto.citylife.unlock2.activity.Unlock2MainActivity;
import com.torroto.citylife.unlock2.view.CustomDialog_getPassword;
import com.torroto.citylife.unlock2.view.CustomDialog_unlock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.torroto.citylife.unlock2.Doors.await;
import static com.torroto.citylife.unlock2.Doors.awaitTip;
import static com.torroto.citylife.unlock2.Doors.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The door and elevator screens as the home screen's unlock tile opens them, against the stub
 * server (stubs/start.sh), for the user of Doors.signedIn (house 1号楼1单元0101).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // room for every unit door
public class Unlock2Test {
    /**
     * Signed-in app shared by the helpers, used for intents, strings and the current community.
     */
    private MWKeyApp app;
    /**
     * URIs recorded during the test body for TLS checks.
     */
    private List<URI> connections;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetServer();
        app = Doors.signedIn("13800000001");
        // Recording starts last, so setup traffic is not among the checked connections.
        connections = TestSupport.recordConnections();
    }

    @After
    public void tearDown() {
        // Ends the recording begun in setUp.
        TestSupport.stopRecording();
    }

    /** Unlock2MainActivity with the extras HomeActivity.oneKeyUnlock puts, then one of its buttons. */
    private <T extends Activity> T open(int button, Class<T> screen) {
        // Delegates to the intent form of open. The elevator test calls that form with the intent
        // the home screen really started.
        return open(new Intent(app, Unlock2MainActivity.class).putExtra("communityCode", "C001")
                .putExtra("wuyeCode", "WY001").putExtra("username", "13800000001")
                .putExtra("ssokey", "key").putExtra("communityName", "阳光花园"), button, screen);
    }

    private <T extends Activity> T open(Intent menu, int button, Class<T> screen) {
        Activity main = Robolectric.buildActivity(Unlock2MainActivity.class, menu).setup().get();
        // The click starts the next screen only as a recorded intent, so it is read back and built
        // by hand.
        main.findViewById(button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Fails if the button started a different screen than expected.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static List<String> texts(View view, int id) {
        List<String> found = new ArrayList<>();
        // Unlike DoorScreens.texts, this one also collects hidden TextViews, and a view matches
        // its own id. The banner check below relies on this.
        if (view.getId() == id && view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    private static Dialog awaitDialog(final Class<? extends Dialog> type) throws Exception {
        // Checking both class and isShowing keeps an older dialog, or a dismissed one of the right
        // class, from ending the wait.
        await(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static GridView gates(final Activity doors) throws Exception {
        final GridView grid = doors.findViewById(R.id.gvcommunityDevice);
        // Three gates are listed by the server for this community.
        await(() -> grid.getChildCount() == 3);
        return grid;
    }

    @Test
    public void doorListShowsTheServersGatesAndUnitDoors() throws Exception {
        EntranceGuardActivity doors = open(R.id.btnEntranceGuard, EntranceGuardActivity.class);
        final View units = doors.findViewById(R.id.unitDeviceListView);
        final GridView grid = doors.findViewById(R.id.gvcommunityDevice);
        // The gates and the unit doors load separately, so the test waits for both.
        await(() -> texts(units, R.id.txvName).size() == 3 && grid.getChildCount() == 3);

        assertEquals(Arrays.asList("南大门", "北门", "西门"), texts(grid, R.id.txvName));
        assertEquals(Arrays.asList("1单元门禁", "东门", "西门"), texts(units, R.id.txvName));
        assertEquals(View.VISIBLE, doors.findViewById(R.id.llCDevice).getVisibility());
        assertEquals(View.VISIBLE, doors.findViewById(R.id.llUDevice).getVisibility());
        assertEquals(View.GONE, doors.findViewById(R.id.deviceListEmpty).getVisibility());
        // signedIn left the callee unset, so loading this screen is what stored it on the app's
        // current community.
        assertEquals("1010000000", app.getCurrentCommunity().getCentraCallee());
    }

    @Test
    public void remoteUnlockOpensAnAllowedGateRefusesAForbiddenOneAndNotAnOfflineOne() throws Exception {
        GridView grid = gates(open(R.id.btnEntranceGuard, EntranceGuardActivity.class));
        // tips[gate] is the expected answer for each gate: gate 0 is allowed and gate 1 is
        // forbidden.
        String[] tips = {app.getString(R.string.success_unlock), app.getString(R.string.no_permission)};
        for (int gate = 0; gate < 2; gate++) {
            grid.performItemClick(grid.getChildAt(gate), gate, gate);
            Dialog confirm = awaitDialog(CustomDialog_unlock.class);
            // Unlike the older screen, the confirmation here shows only the gate's name.
            assertEquals(gate == 0 ? "南大门" : "北门", message(confirm));
            confirm.findViewById(R.id.positiveButton).performClick();
            awaitTip(tips[gate]);
        }

        // The third gate is offline: a toast appears at once and no confirmation is shown.
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals("设备为离线状态，不能进行开锁操作。", ShadowToast.getTextOfLatestToast());
        TestSupport.assertOverTls(connections, "unlock");
    }

    @Test
    public void temporaryPasswordAppearsInItsDialogAndGoesToSmsOrWeChat() throws Exception {
        Activity doors = open(R.id.btnEntranceGuard, EntranceGuardActivity.class);
        GridView grid = gates(doors);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        Dialog dialog = awaitDialog(CustomDialog_getPassword.class);

        assertEquals("南大门", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // The message is a fixed prefix followed by the password.
        String password = message(dialog).substring("临时密码：".length());
        assertTrue(password, password.matches("\\d{6}"));
        TestSupport.assertOverTls(connections, "getOpenPwdToWX");
        // The negative button hands the password to an SMS app through an ACTION_VIEW intent with
        // sms_body.
        dialog.findViewById(R.id.negativeButton).performClick();
        Intent sms = shadowOf(doors).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("南大门的临时开门密码是：" + password, sms.getStringExtra("sms_body"));

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        final Dialog first = dialog;
        // The second long-press must raise a new dialog, so the earlier dialog object is excluded
        // by identity.
        await(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // No app for the positive button is installed under Robolectric, so the not-installed
        // toast is expected.
        assertEquals(app.getString(R.string.wx_error_uninstalled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void elevatorCallSendsItsMessageAndShowsTheArrival() throws Exception {
        Robolectric.buildService(LinphoneService.class).create();
        // Going through the home screen uses the intent its unlock tile really builds, not one
        // made by hand as in open.
        HomeActivity home = HomeLogin.home().get();
        await(() -> app.getCurrentCommunity().getCentraCallee() != null); // the home screen's getSipAccount
        // The tile records Unlock2MainActivity as started; the next lines check it and continue
        // from there.
        home.findViewById(R.id.homeMenuUnlock).performClick();
        Intent menu = shadowOf(home).getNextStartedActivity();
        assertEquals(Unlock2MainActivity.class.getName(), menu.getComponent().getClassName());
        ElevatorActivity elevators = open(menu, R.id.btnElevator, ElevatorActivity.class);
        final ViewGroup list = elevators.findViewById(R.id.elevatorListView);
        // Two cells, both named A梯 as the next line checks.
        await(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("A梯", "A梯"), texts(list, R.id.txvElevatorNameA));

        list.getChildAt(0).findViewById(R.id.txvElevatorNameA).performClick();
        // the arrival banner of the cell's floor slides in once the message is delivered
        final View banner = list.getChildAt(0).findViewById(R.id.tvElevatorName);
        // The banner's own text is read, including while it is still hidden.
        await(() -> texts(banner, R.id.tvElevatorName).equals(Arrays.asList("电梯马上到达负一楼~")));
        // Any dialog shown while sending is closed by the time the banner appears.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // once the banner has slid in it stays 800 ms more, then goes, and the screen runs on meanwhile
        View background = list.getChildAt(0).findViewById(R.id.llBackground);
        // The slide-in animation is cleared once it ends, which starts the stay.
        await(() -> background.getAnimation() == null);
        assertEquals(View.VISIBLE, background.getVisibility());
        // 900 ms of looper time covers the stay with 100 ms to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(View.GONE, background.getVisibility());
    }
}
