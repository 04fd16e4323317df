/*
 * Runs the family screens against the stub server. Each test gets a fresh application, a server
 * reset to its seed and a recorded list of connections that is checked for https at the end. open
 * starts FamilyManageActivity with an owner's house extras. Helpers lay out the ListView to read
 * its rows as text, read the latest dialog's message, and poll the main looper until a condition
 * holds. Clicks on @Event views first clear xUtils' last-click time so they are not dropped.
 */
package com.torroto.citylife.my;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torroto.citylife.R;
import com.torroto.citylife.TestSupport;
import com.torroto.citylife.my.activity.FamilyAddActivity;
import com.torroto.citylife.my.activity.FamilyManageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The family screens against the stub server (stubs/start.sh), opened as My houses opens them for
 * the owner 张三 of house C001 01-01-0101 (members 李四 registered, 王芳 bound, 赵小明 unregistered).
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyManageActivityTest {

    /**
     * Filled by the proxy selector that recordConnections installs, in the order connections are
     * opened.
     */
    private List<URI> connections;

    @Before
    public void setUp() throws Exception {
        // The application singletons must be restarted before the server is reset and recording
        // starts.
        TestSupport.freshApp();
        TestSupport.resetServer();
        connections = TestSupport.recordConnections();
    }

    @After
    public void tearDown() {
        // Puts the default proxy selector back and clears any failing addresses for the next test.
        TestSupport.stopRecording();
    }

    /** The extras MyHousesFragment puts for an owner's row. */
    private static FamilyManageActivity open(String username) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FamilyManageActivity.class);
        intent.putExtra("region", "320102");
        intent.putExtra("community", "C001");
        intent.putExtra("building", "01");
        intent.putExtra("unit", "01");
        intent.putExtra("house", "0101");
        intent.putExtra("username", username);
        intent.putExtra("ssokey", "key");
        intent.putExtra("ownername", "张三");
        // setup() takes the activity through create, start and resume, so its list request is
        // already on its way.
        return Robolectric.buildActivity(FamilyManageActivity.class, intent).setup().get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 rounds with 20 ms sleeps, about five seconds plus the time spent idling, then
        // the test fails with "timed out".
        for (int i = 0; i < 250; i++) {
            // Runs the main-looper callbacks each round, so answers posted by network threads
            // reach the views.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** xUtils drops an @Event click that comes within 300 ms of the last one. */
    private static void click(Activity activity, int id) throws InterruptedException {
        TestSupport.afterAWhile();
        activity.findViewById(id).performClick();
    }

    private static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown. The message is read from the dialog's R.id.message
        // view.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    private static void waitForDialog(int message) throws InterruptedException {
        // The expected text comes from the resource, so the check uses the same string as the app.
        String text = RuntimeEnvironment.getApplication().getString(message);
        waitFor(() -> text.equals(dialog()));
    }

    private static List<View> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.familyListView);
        // A ListView creates its row views only when laid out, so it is measured at exactly
        // 480×800 and laid out first. Only rows that fit in 800 pixels are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Each row as "name phone state", with "+解绑" when it offers unbinding. */
    private static List<String> members(Activity activity) {
        List<String> members = new ArrayList<>();
        for (View row : rows(activity)) {
            // For example, the second seeded row reads "王芳 13800000003 已绑定" with "+解绑" appended,
            // because its unbind text is visible.
            members.add(text(row, R.id.txvFamilyName) + " " + text(row, R.id.txvFamilyPhone) + " "
                    + text(row, R.id.txvFamilyState)
                    + (row.findViewById(R.id.txvUnbundling).getVisibility() == View.VISIBLE ? "+解绑" : ""));
        }
        return members;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The seeded members in the order the list shows them. Only the bound member offers unbinding.
     */
    private static final List<String> SEEDED = Arrays.asList("李四 13800000002 未绑定",
            "王芳 13800000003 已绑定+解绑", "赵小明 13700000005 未注册");

    @Test
    public void listsTheHouseMembersOrTheErrorForAHouseNotOwned() throws Exception {
        FamilyManageActivity activity = open("13800000001");
        // Polled, because the list arrives from the server after the screen opens.
        waitFor(() -> members(activity).equals(SEEDED));
        assertEquals(View.GONE, activity.findViewById(R.id.familyListEmpty).getVisibility());

        // The same house opened by a user who does not own it: an error dialog appears, and the
        // empty view replaces the list.
        FamilyManageActivity notOwner = open("13800000002");
        waitForDialog(R.string.my_error_get_family_list);
        assertEquals(View.VISIBLE, notOwner.findViewById(R.id.familyListEmpty).getVisibility());
        assertEquals(View.GONE, notOwner.findViewById(R.id.familyListView).getVisibility());
    }

    @Test
    public void addsAMemberWhoShowsAfterTheReloadAndRefusesABadPhone() throws Exception {
        FamilyManageActivity manage = open("13800000001");
        waitFor(() -> members(manage).size() == 3);
        // The add button starts FamilyAddActivity for a result with request code 1. That screen is
        // then built from the same intent.
        click(manage, R.id.btnRight2);
        ShadowActivity.IntentForResult request = shadowOf(manage).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        FamilyAddActivity add = Robolectric.buildActivity(FamilyAddActivity.class, request.intent).setup().get();
        EditText name = add.findViewById(R.id.edtName);
        EditText phone = add.findViewById(R.id.edtPhone);

        name.setText("周八");
        phone.setText("12345678901");
        // Neither of these two refusals is waited for: each dialog is read right after the click.
        click(add, R.id.btnAdd);
        assertEquals(add.getString(R.string.my_family_error_phone_format_incorrect), dialog());
        phone.setText("13800000001");
        click(add, R.id.btnAdd);
        assertEquals(add.getString(R.string.my_family_error_add_save_fail), dialog());

        phone.setText("19900000007");
        click(add, R.id.btnAdd);
        waitForDialog(R.string.my_family_error_add_save_success);
        // After a successful save both fields are cleared, ready for another member.
        assertEquals("", name.getText().toString());
        assertEquals("", phone.getText().toString());
        // The same phone again is refused, and the earlier success stays the screen's result.
        name.setText("周八");
        phone.setText("19900000007");
        click(add, R.id.btnAdd);
        // The refusal for a repeated phone does not undo the result already set by the earlier
        // success.
        waitForDialog(R.string.my_family_error_add_save_fail3);
        add.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // Hands the add screen's result back to the list screen, which loads the list again.
        shadowOf(manage).receiveResult(request.intent, shadowOf(add).getResultCode(), null);
        List<String> expected = new ArrayList<>(SEEDED);
        // The new member is shown last and as not registered.
        expected.add("周八 19900000007 未注册");
        waitFor(() -> members(manage).equals(expected));
        TestSupport.assertOverTls(connections, "showFamilyList", "addFamily");
    }

    @Test
    public void unbindingAndDeletingChangeTheList() throws Exception {
        FamilyManageActivity activity = open("13800000001");
        waitFor(() -> members(activity).equals(SEEDED));

        // Row 1 is the bound member, the only one whose unbind view is visible.
        rows(activity).get(1).findViewById(R.id.txvUnbundling).performClick();
        waitForDialog(R.string.my_family_success_unbundling);
        // The row stays in the list, now shown as not bound.
        waitFor(() -> members(activity).get(1).equals("王芳 13800000003 未绑定"));

        // Deleting the first row leaves two rows, and the unbound member moves up to index 0.
        rows(activity).get(0).findViewById(R.id.btnFamilyMinus).performClick();
        waitForDialog(R.string.my_family_success_delete);
        waitFor(() -> members(activity).equals(Arrays.asList("王芳 13800000003 未绑定", "赵小明 13700000005 未注册")));
        TestSupport.assertOverTls(connections, "relieveFamilyBindHouse", "delFamily");
    }
}
