/*
 * Tests LinphoneActivity's call history, contact editor, camera tab and online status, plus
 * LinphoneManager's config files, UserData's header parsing and LinphoneGenericActivity, under
 * Robolectric. Each test starts from a reset server and a fresh app. Calls are placed and ended on
 * LinphoneManager.getLc(), then controller.pause().resume() makes the activity show the new
 * history. rows, row and contextMenu idle the main looper before reading views, and waitFor polls
 * for changes that arrive through other threads or the server.
 */
package org.linphone;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torroto.citylife.MWKeyApp;
import com.torroto.citylife.R;
import com.torroto.citylife.TestSupport;
import com.torroto.citylife.web.ISingleSignOn;
import com.torroto.citylife.web.model.Account;
import com.torroto.citylife.web.model.Community;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinphoneActivityTest {
    private MWKeyApp app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetServer();
        app = TestSupport.freshApp();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 500 rounds of idle plus 20 ms, about 10 s. It throws AssertionError so JUnit reports a
     * timeout as a failure.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static List<String> rows(LinphoneActivity activity) {
        // Idling first lets the list lay out its rows; only laid-out rows are read.
        idle();
        ListView list = activity.findViewById(R.id.history_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.call_address)).getText().toString());
        }
        return rows;
    }

    private static View row(LinphoneActivity activity, int position) {
        idle();
        return ((ListView) activity.findViewById(R.id.history_list)).getChildAt(position);
    }

    /**
     * Long-presses the row and returns the ids its context menu offers, choosing the given one.
     */
    private static List<Integer> contextMenu(View row, int choice) {
        // The long-press opens the context menu as the latest AlertDialog, whose list items are
        // MenuItems.
        row.performLongClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            ids.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getItemId());
        }
        // The choice is clicked only if offered. Passing 0 just lists the ids, as no resource id
        // is 0.
        if (ids.contains(choice)) {
            shadowOf(menu).clickOnItem(ids.indexOf(choice));
        }
        idle();
        return ids;
    }

    private String phoneBook() throws IOException {
        // Reads the contacts.vcf the editor writes into the app's contacts cache folder.
        return new String(Files.readAllBytes(new File(app.getContactsCacheDir(), "contacts.vcf").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void historyListsCallsFiltersMissedDeletesAndCallsBack() throws Exception {
        ActivityController<LinphoneActivity> controller = Robolectric.buildActivity(LinphoneActivity.class).setup();
        final LinphoneActivity activity = controller.get();
        LinphoneCore lc = LinphoneManager.getLc();
        // Three calls: one outgoing, one incoming ended without answering (missed), and one
        // answered then ended.
        LinphoneManager.getInstance().newOutgoingCall("13800000001", null);
        lc.terminateCall(lc.receiveCall(lc.interpretUrl("sip:13900000002@sip.example"), null));
        LinphoneCall answered = lc.receiveCall(lc.interpretUrl("13700000003"), null);
        lc.acceptCall(answered);
        lc.terminateCall(answered);
        // The activity reloads the history on resume; rows come newest first.
        controller.pause().resume();
        assertEquals(Arrays.asList("13700000003", "13900000002", "13800000001"), rows(activity));

        // Only the unanswered incoming call remains in the missed view.
        activity.findViewById(R.id.history_missed).performClick();
        waitFor(() -> rows(activity).equals(Arrays.asList("13900000002")));
        // A call placed after a toggle is in both lists once the history comes back.
        LinphoneManager.getInstance().newOutgoingCall("13800000004", null);
        controller.pause().resume();
        activity.findViewById(R.id.history_missed).performClick();
        waitFor(() -> rows(activity).equals(Arrays.asList("13900000002")));
        activity.findViewById(R.id.history_all).performClick();
        // The call placed while the filter was on shows in the full list, newest first.
        waitFor(() -> rows(activity).equals(Arrays.asList("13800000004", "13700000003", "13900000002", "13800000001")));

        // Row 2 is the missed call; deleting it removes it from both the list and the core's call
        // logs.
        contextMenu(row(activity, 2), R.id.history_call_delete);
        assertEquals(Arrays.asList("13800000004", "13700000003", "13800000001"), rows(activity));
        assertEquals(3, lc.getCallLogs().length);

        // The detail button opens a dialog titled with that row's address.
        row(activity, 0).findViewById(R.id.call_detail).performClick();
        assertEquals("13800000004", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ListView list = activity.findViewById(R.id.history_list);
        // Tapping a row calls its address back; the new call becomes log 0, bringing the count
        // back to four.
        list.performItemClick(row(activity, 1), 1, 1);
        assertEquals("13700000003", lc.getCallLogs()[0].getTo().getUserName());
        assertEquals(4, lc.getCallLogs().length);
    }

    /**
     * Needs the stub server (stubs/start.sh), which keeps the phone book uploaded for 13800000001.
     */
    @Test
    public void contactEditorSavesTheAddressOfACallAsAContact() throws Exception {
        // An account is set because the saved phone book is uploaded for this user.
        Account account = new Account();
        account.setUserName("13800000001");
        app.setAccount(account);
        ActivityController<LinphoneActivity> controller = Robolectric.buildActivity(LinphoneActivity.class).setup();
        LinphoneActivity activity = controller.get();
        LinphoneManager.getInstance().newOutgoingCall("sip:13812345678@sip.example", null);
        controller.pause().resume();
        contextMenu(row(activity, 0), R.id.history_to_contact);

        // The top bar is hidden while the editor is open and comes back after saving.
        assertEquals(View.GONE, activity.findViewById(R.id.top_bar).getVisibility());
        // The editor is filled with the call's address without the sip: prefix.
        assertEquals("13812345678@sip.example", ((EditText) activity.findViewById(R.id.numoraddr)).getText().toString());
        ((EditText) activity.findViewById(R.id.contactLastName)).setText("张");
        ((EditText) activity.findViewById(R.id.contactFirstName)).setText("三");
        activity.findViewById(R.id.ok).performClick();

        final String saved = phoneBook();
        // vCard lines end in CRLF; the address is stored as an IMPP entry.
        assertTrue(saved.contains("N:张;三;;;\r\nIMPP:sip:13812345678@sip.example\r\n"));
        final ISingleSignOn sso = app.getWebRequest(ISingleSignOn.class, ISingleSignOn.BASE_URL);
        // The upload happens asynchronously, so the server's copy is polled until it equals the
        // local file.
        waitFor(() -> {
            try {
                return saved.equals(sso.downloadVCards("13800000001", 0).execute().body().get("phoneBook"));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_bar).getVisibility());
        // The row now shows the contact's name instead of the number.
        assertEquals(Arrays.asList("张三"), rows(activity));
        // Known now, the address is no longer offered as a new contact.
        assertEquals(Arrays.asList(R.id.history_call_delete), contextMenu(row(activity, 0), 0));
    }

    @Test
    public void contactEditorRefusesAShortNumberAndDropsTheCountryCode() throws Exception {
        LinphoneActivity activity = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
        // A five-digit address is too short to save.
        activity.addContact(null, "sip:12345@sip.example");
        idle();
        EditText number = activity.findViewById(R.id.numoraddr);
        ((EditText) activity.findViewById(R.id.contactLastName)).setText("李");
        activity.findViewById(R.id.ok).performClick();
        assertEquals("请输入完整的呼叫号码~", ShadowToast.getTextOfLatestToast());
        // The refused save wrote no file.
        assertFalse(new File(app.getContactsCacheDir(), "contacts.vcf").exists());

        // The field drops the +86 prefix as the text is set.
        number.setText("+8613812345678");
        assertEquals("13812345678", number.getText().toString());
        activity.findViewById(R.id.ok).performClick();
        // Without a domain in the entered number, the IMPP entry has none.
        assertTrue(phoneBook().contains("IMPP:sip:13812345678\r\n"));
    }

    private static List<String> cameras(LinphoneActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        List<String> names = new ArrayList<>();
        // The list is null until the cameras tab has built it.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.cameraName)).getText().toString());
        }
        return names;
    }

    /**
     * Needs the stub server (stubs/start.sh): community C001 lists two cameras for 13800000001.
     */
    @Test
    public void camerasListTheCommunitysCamerasAndATapPlaysLiveVideo() throws Exception {
        Account account = new Account();
        account.setUserName("13800000001");
        app.setAccount(account);
        Community community = new Community();
        community.setCode("C001");
        app.setCurrentCommunity(community);
        ActivityController<LinphoneActivity> controller = Robolectric.buildActivity(LinphoneActivity.class).setup();
        final LinphoneActivity activity = controller.get();
        // Waits until the holder's nReturnValue leaves 0.
        waitFor(() -> activity.getDssSDKHolder().nReturnValue != 0);
        // Starting the activity stores the same callee on the current community as the door
        // screens do.
        assertEquals("1010000000", app.getCurrentCommunity().getCentraCallee());

        activity.findViewById(R.id.cameras_tab).performClick();
        waitFor(() -> cameras(activity).equals(Arrays.asList("1号楼1单元门口", "南大门")));
        ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(1).performClick();
        idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof RealPlayFragment);
        // Success is seen only through the fragment's log line, so the logs are polled.
        waitFor(() -> ShadowLog.getLogsForTag("RealPlayFragment").stream().anyMatch(log -> log.msg.startsWith("playing success")));
        // No toast means no error was reported while starting playback.
        assertNull(ShadowToast.getLatestToast());
        controller.pause();
    }

    @Test
    public void onlineStatusShowsAnAccountWithoutCredentialsAsUnusable() {
        LinphoneActivity activity = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
        idle();
        // With no credentials in the user config, the status reads offline with the account
        // unusable.
        assertEquals("离线-账户不可用", ((TextView) activity.findViewById(R.id.online_status)).getText().toString());
    }

    @Test
    public void onlineStatusShowsTheRegisteredAccountOfTheUserConfig() throws Exception {
        // Written before the activity starts, so this proxy and its credentials are loaded at
        // startup.
        Files.write(new File(app.getFilesDir(), ".linphonerc").toPath(), ("[proxy_0]\nreg_identity=sip:13800000001@sip.example\n"
                + "reg_sendregister=1\n[auth_info_0]\nusername=13800000001\npasswd=secret\n").getBytes(StandardCharsets.UTF_8));
        LinphoneActivity activity = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
        idle();
        assertEquals("在线", ((TextView) activity.findViewById(R.id.online_status)).getText().toString());
    }

    @Test
    public void filesManagerRewritesTheFactoryConfigAndKeepsTheUsers() throws Exception {
        LinphoneManager.createAndStart(app);
        File factory = new File(app.getFilesDir(), "linphonerc");
        File user = new File(app.getFilesDir(), ".linphonerc");
        // More than the 44-byte header a WAV file starts with, so the ringback holds audio data.
        assertTrue(new File(app.getFilesDir(), "ringback.wav").length() > 44);
        String packaged = new String(Files.readAllBytes(factory.toPath()), StandardCharsets.UTF_8);
        Files.write(factory.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        Files.write(user.toPath(), "changed".getBytes(StandardCharsets.UTF_8));

        // A restart must rewrite the factory file from the packaged copy while leaving the user
        // file as edited.
        LinphoneManager.destroy();
        LinphoneManager.createAndStart(app);
        assertEquals(packaged, new String(Files.readAllBytes(factory.toPath()), StandardCharsets.UTF_8));
        assertEquals("changed", new String(Files.readAllBytes(user.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void userDataReadsTheFeaturesThePeersUserAgentOffers() {
        LinphoneManager.createAndStart(app);
        LinphoneCore lc = LinphoneManager.getLc();
        // The second argument is the peer's user agent, from which the version and features are
        // read.
        LinphoneCall call = lc.receiveCall(lc.interpretUrl("8001"), "Acmephone/3.2.1 (7ffffffd) Android");
        UserData data = new UserData();
        data.parseSupportInfoFromCall(call);
        assertEquals("3.2.1", data.getSupportVersion());
        // The feature set parsed from that agent is exactly LOCK.
        assertEquals(EnumSet.of(UserData.SupportFeature.LOCK), data.getSupportFeatures());
    }

    @Test
    public void genericActivityHandsItsIntentToTheServiceUntilItIsReady() {
        // Cleared so that the next started service is the one this activity starts.
        shadowOf(app).clearStartedServices();
        LinphoneGenericActivity activity = Robolectric.buildActivity(LinphoneGenericActivity.class, new Intent().putExtra("to", "8001")).create().get();
        // The activity finishes itself in create and passes its extras on to LinphoneService.
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LinphoneService.class.getName(), started.getComponent().getClassName());
        assertEquals("8001", started.getStringExtra("to"));
    }
}
