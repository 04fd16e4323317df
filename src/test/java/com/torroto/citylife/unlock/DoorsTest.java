/*
 * Drives the unlock package's MainActivity, GetPwdActivity and HouseSpinner under Robolectric
 * against the stub server, checking what the screens show and which requests go out. Each test
 * starts from setUp: a reset server, an app signed in through Doors.signedIn, and a fresh record
 * of connections. The doors() helper builds MainActivity and waits for its grid to fill. The
 * cell() and tapCell() helpers find grid cells by name and click them. getPassword() chains a
 * long-press, the popup menu and the started intent into a built GetPwdActivity, which both
 * password tests use. The last test calls the packet-length readers of both Utils classes
 * directly.
 */
package com.torroto.citylife.unlock;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.torroto.citylife.MWKeyApp;
import com.torroto.citylife.R;
import com.torroto.citylife.unlock2.Doors;
import com.torroto.citylife.TestSupport;
import com.torroto.citylife.unlock.activity.GetPwdActivity;
import com.torroto.citylife.unlock.activity.MainActivity;
import com.torroto.citylife.unlock.view.DeviceListView;
import com.torroto.citylife.unlock.view.HouseSpinner;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static com.torroto.citylife.unlock2.Doors.await;
import static com.torroto.citylife.unlock.DoorScreens.awaitDialog;
import static com.torroto.citylife.unlock.DoorScreens.find;
import static com.torroto.citylife.unlock.DoorScreens.tap;
import static com.torroto.citylife.unlock.DoorScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older door screen (unlock MainActivity, started by intent), its temporary passwords
 * (GetPwdActivity) and the house picker, against the stub server (stubs/start.sh), for 13800000001
 * of house 1号楼1单元0101 in 阳光花园, who may open 南大门 (1001).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // room for the whole grid
public class DoorsTest {
    /**
     * Signed-in app used as the intent context, for getString lookups and for system services such
     * as the clipboard.
     */
    private MWKeyApp app;
    /**
     * URIs gathered between setUp and tearDown; TestSupport.assertOverTls checks the named calls
     * against them.
     */
    private List<URI> connections;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetServer();
        app = Doors.signedIn("13800000001");
        // Recording starts after the reset and sign-in, so only requests made by the test body are
        // checked.
        connections = TestSupport.recordConnections();
    }

    @After
    public void tearDown() {
        // Ends the recording begun in setUp, so recording starts over for each test.
        TestSupport.stopRecording();
    }

    /** MainActivity with the extras it reads, once its grid shows the house's doors and the cameras. */
    private MainActivity doors() throws Exception {
        // Same user and community code as Doors.signedIn, so the screen asks the server about the
        // signed-in user's house.
        Intent intent = new Intent(app, MainActivity.class).putExtra("username", "13800000001")
                .putExtra("ssokey", "key").putExtra("communityCode", "C001");
        // setup() runs create, start and resume, but the device list arrives later, so the grid is
        // still empty here.
        MainActivity doors = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        View grid = doors.findViewById(R.id.deviceListView);
        // Six names: four doors plus two cameras, as the first test spells out. await idles the
        // main looper every 20 ms and fails after 10 s.
        await(() -> texts(grid, R.id.txvName).size() == 6);
        return doors;
    }

    /** The first (or, with last, the last) grid cell showing this name: a door comes before a camera. */
    private static View cell(MainActivity doors, String name, boolean last) {
        // Only laid-out children are scanned, so a cell off screen is not found; the h800dp
        // qualifier gives room for all six.
        AdapterView<?> grid = doors.findViewById(R.id.deviceListView);
        View found = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View text = find(grid.getChildAt(i), R.id.txvName, name);
            // Without last, the first match is kept. With last, each later match overwrites it.
            // Example: 南大门 is both a door and a camera, so last=false gives the door cell and
            // last=true gives the camera cell. Returns null if no cell matches.
            if (text != null && (found == null || last)) {
                // The cell is the TextView's parent, which is the view performItemClick and
                // getPositionForView expect.
                found = (View) text.getParent();
            }
        }
        return found;
    }

    private static void tapCell(MainActivity doors, String name, boolean last) {
        AdapterView<?> grid = doors.findViewById(R.id.deviceListView);
        View cell = cell(doors, name, last);
        // performItemClick needs the adapter position, which getPositionForView works out from the
        // cell view.
        grid.performItemClick(cell, grid.getPositionForView(cell), 0);
    }

    @Test
    public void gridShowsTheHousesDoorsAndCamerasAndATapUnlocks() throws Exception {
        MainActivity doors = doors();
        DeviceListView grid = doors.findViewById(R.id.deviceListView);

        // Doors come before cameras, which is why 南大门 appears twice.
        assertEquals(Arrays.asList("南大门", "北门", "西门", "1单元门禁", "南大门", "门口"), texts(grid, R.id.txvName));
        List<String> headers = new ArrayList<>(); // the grid draws them; its header rows hold them
        // Several cells share one header row, so each header text is kept only the first time it
        // is seen, in order.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View header = grid.getHeaderAt(i);
            if (header != null && !headers.contains(((TextView) header).getText().toString())) {
                headers.add(((TextView) header).getText().toString());
            }
        }
        assertEquals(Arrays.asList("阳光花园1号楼1单元0101", "阳光花园0号楼0单元", "阳光花园1号楼1单元"), headers);
        // The offline gate's picture is disabled, which is why tapping it below raises no dialog.
        assertFalse(cell(doors, "西门", false).findViewById(R.id.imgPic).isEnabled());

        tapCell(doors, "西门", false); // offline: nothing to confirm
        assertEquals(null, ShadowDialog.getLatestDialog());
        tapCell(doors, "南大门", false);
        // The confirmation joins the community, the house and the door name into one question.
        Dialog confirm = awaitDialog("确定打开阳光花园1号楼1单元0101南大门吗？");
        confirm.findViewById(R.id.positiveButton).performClick();
        awaitDialog(app.getString(R.string.success_unlock));
        // Both the device list and the unlock request must have gone out over TLS.
        TestSupport.assertOverTls(connections, "getDevices", "unlock");
    }

    @Test
    public void cameraTapSendsTheDoorMessageOrSaysItCannotWithoutARoomCode() throws Exception {
        Robolectric.buildService(LinphoneService.class).create(); // the SIP engine's service, as MWKeyApp starts it
        MainActivity doors = doors();

        // Only one cell is named 门口, so last makes no difference here.
        tapCell(doors, "门口", true);
        await(() -> "指令发送成功!".equals(ShadowToast.getTextOfLatestToast()));
        // Whatever dialog the send raised is dismissed once the toast has appeared.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        tapCell(doors, "南大门", true); // the main gate's camera has no room code
        // Checked without await: the refusal toast is shown during the tap itself.
        assertEquals("未能成功发送指令,请稍候再试~", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Long-press on 南大门, the pop menu's item, then GetPwdActivity as it was started. */
    private GetPwdActivity getPassword() throws Exception {
        MainActivity doors = doors();
        AdapterView<?> grid = doors.findViewById(R.id.deviceListView);
        View cell = cell(doors, "南大门", false);
        // The listener is called directly with the cell and its position, rather than through a
        // simulated long touch.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, grid.getPositionForView(cell), 0);
        // The pop menu is the app's latest PopupWindow, and its content is a ListView.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        shadowOf(Looper.getMainLooper()).idle(); // the menu lays out its item
        // The first and only menu item starts GetPwdActivity; its intent is caught and replayed
        // below.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        Intent next = shadowOf(doors).getNextStartedActivity();
        // 1001 is the id of 南大门, the door this user may open.
        assertEquals("1001", next.getStringExtra("id"));
        return Robolectric.buildActivity(GetPwdActivity.class, next).setup().get();
    }

    @Test
    public void temporaryPasswordShowsInADialogToCopy() throws Exception {
        GetPwdActivity getPwd = getPassword();
        // tap waits before clicking, so an earlier tap cannot make this one be dropped.
        tap(getPwd.findViewById(R.id.btnGetNow));
        // The password is six digits after the door's full name.
        await(() -> ShadowDialog.getLatestDialog() != null && Doors.message(ShadowDialog.getLatestDialog())
                .matches("阳光花园1号楼1单元0101南大门的临时开门密码是：\\d{6}"));
        // Kept to compare with what the positive button puts on the clipboard.
        String text = Doors.message(ShadowDialog.getLatestDialog());

        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
        TestSupport.assertOverTls(connections, "getOpenPwdToWX");
    }

    @Test
    public void temporaryPasswordGoesBySmsToAWellFormedNumber() throws Exception {
        GetPwdActivity getPwd = getPassword();
        EditText phone = getPwd.findViewById(R.id.edtPhone);
        // The phone field stays disabled until the send-to-phone option is checked.
        assertFalse(phone.isEnabled());
        ((RadioButton) getPwd.findViewById(R.id.rdoSendToPhone)).setChecked(true);
        assertTrue(phone.isEnabled());

        // Seven digits are not a well-formed number, so the format error is expected instead of a
        // send.
        phone.setText("1391234");
        tap(getPwd.findViewById(R.id.btnGetNow));
        awaitDialog(app.getString(R.string.error_phone_format_incorrect));

        // nextInt(90000000) gives 0 to 89999999, and adding 10000000 makes eight digits. The
        // number is 11 digits long, for example 19910000000 when nextInt returns 0. The random
        // part keeps old sms.log lines from matching a new run.
        String number = "199" + (10000000 + new Random().nextInt(90000000));
        phone.setText(number);
        tap(getPwd.findViewById(R.id.btnGetNow));
        awaitDialog(app.getString(R.string.success_getPwd_SMS));
        List<String> sent = new ArrayList<>();
        // The log path is relative to the working directory the tests run from.
        for (String line : Files.readAllLines(Paths.get("stubs/sms.log"), StandardCharsets.UTF_8)) {
            if (line.startsWith(number + " ")) {
                // The substring keeps the space after the number, which is why the pattern below
                // starts with a space.
                sent.add(line.substring(number.length()));
            }
        }
        // Exactly one message to this number proves a single send.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).matches(" \\d{6} door 1001"));
        TestSupport.assertOverTls(connections, "getOpenPwdToSMS");
    }

    private static List<String> items(HouseSpinner spinner) {
        List<String> items = new ArrayList<>();
        SpinnerAdapter adapter = spinner.getAdapter();
        // The adapter is null before the first load, which gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            items.add((String) adapter.getItem(i));
        }
        return items;
    }

    @Test
    public void housePickerCascadesFromCommunityToHouse() throws Exception {
        // Fully qualified because the simple name Config here means Robolectric's annotation. It
        // is set before the spinner is built.
        com.torroto.citylife.unlock.Config.setLoginID(app, "13800000001");
        HouseSpinner spinner = new HouseSpinner(Robolectric.buildActivity(GetPwdActivity.class).setup().get());
        // Row k is the path of ids loaded at level k; row k+1 adds the id expected after picking
        // index 1 at level k. Example: at level 1, load("C001") lists buildings, and picking 01号楼
        // must give levels[2][1], "01".
        String[][] levels = {{}, {"C001"}, {"C001", "01"}, {"C001", "01", "01"}};
        List<List<String>> shown = Arrays.asList(Arrays.asList("请选择", "阳光花园", "翠湖苑", "锦绣家园"),
                Arrays.asList("请选择", "01号楼", "02号楼"), Arrays.asList("请选择", "01单元", "02单元"),
                Arrays.asList("请选择", "0101", "0102"));
        for (int level = 0; level < levels.length; level++) {
            spinner.load(levels[level]);
            final List<String> expected = shown.get(level);
            await(() -> items(spinner).equals(expected));
            // Index 0 is the 请选择 placeholder, so 1 is the first real entry.
            spinner.setSelection(1);
            // The last level has no next row; its selection is checked after the loop instead.
            if (level + 1 < levels.length) {
                assertEquals(levels[level + 1][level], spinner.getSelectedId());
            }
        }
        assertEquals("0101", spinner.getSelectedId());

        spinner.load("C003"); // a community with no buildings yet
        awaitDialog(app.getString(R.string.error_verification_getBuildings_empty));
        shadowOf(Looper.getMainLooper()).idle();
        spinner.measure(0, 0); // the next frame lays the spinner out on its new entries
        spinner.layout(0, 0, 200, 50);
        assertEquals(Arrays.asList("请选择"), items(spinner));
        // "-" is the id when only the placeholder remains.
        assertEquals("-", spinner.getSelectedId());
    }

    @Test
    public void packetLengthReadsItsTwoBytesUnsigned() {
        byte[] packet = new byte[20];
        // 40000 is above 32767, so reading these two bytes as a signed 16-bit value would give a
        // negative length.
        System.arraycopy(Utils.intToByteArray(40000), 0, packet, 3, 2); // both bytes 0x80 or more
        assertEquals(40000, Utils.getPackageLength(packet));
        // Both packages' readers must agree on the same packet.
        assertEquals(40000, com.torroto.citylife.unlock2.Utils.getPackageLength(packet));
    }
}
