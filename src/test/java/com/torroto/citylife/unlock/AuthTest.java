/*
 * Runs the door authorisation screens against the stub server, with connections recorded so the
 * end of a test can check the service calls were made over https. open signs the given phone in
 * through Doors and starts AuthManageActivity. add presses the first house's add button and builds
 * AuthAddActivity from the intent that was started, and save fills in and submits the form.
 * doorService changes the server's data directly before a test, and await and awaitDialog poll
 * until the screens show the expected state.
 */
package com.torroto.citylife.unlock;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torroto.citylife.MWKeyApp;
import com.torroto.citylife.R;
import com.torroto.citylife.unlock2.Doors;
import com.torroto.citylife.TestSupport;
import com.torroto.citylife.unlock.activity.AuthAddActivity;
import com.torroto.citylife.unlock.activity.AuthManageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import static com.torroto.citylife.unlock2.Doors.await;
import static com.torroto.citylife.unlock.DoorScreens.awaitDialog;
import static com.torroto.citylife.unlock.DoorScreens.doorService;
import static com.torroto.citylife.unlock.DoorScreens.find;
import static com.torroto.citylife.unlock.DoorScreens.tap;
import static com.torroto.citylife.unlock.DoorScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Door authorisations as the Me screen opens them (AuthManageActivity, then AuthAddActivity),
 * against the stub server (stubs/start.sh). 13800000001 owns 1号楼1单元0101 and has authorised
 * 13800000002 (李四) there; 13800000002 owns 1号楼2单元0201 and has authorised 13800000001.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * Filled by the proxy selector installed in setUp.
     */
    private List<URI> connections;

    @Before
    public void setUp() throws Exception {
        // The server goes back to its seed before connections start being recorded.
        TestSupport.resetServer();
        connections = TestSupport.recordConnections();
    }

    @After
    public void tearDown() {
        TestSupport.stopRecording();
    }

    /**
     * The query suffix that identifies the first house, used when the server's data is changed
     * directly.
     */
    private static final String HOUSE = "community=1&building=1&unit=1&house=101";
    private MWKeyApp app;

    /** AuthManageActivity with the extras MeActivity.itemAuthMangeClick puts. */
    private AuthManageActivity open(String phone) throws Exception {
        // Kept in a field so the tests can read string resources from the signed-in application.
        app = Doors.signedIn(phone);
        Intent intent = new Intent(app, AuthManageActivity.class).putExtra("community", "WY001")
                .putExtra("username", phone).putExtra("ssokey", "key");
        return Robolectric.buildActivity(AuthManageActivity.class, intent).setup().get();
    }

    /** The add button of the first house, then AuthAddActivity as it was started. */
    private ActivityController<AuthAddActivity> add(AuthManageActivity manage) throws Exception {
        View list = manage.findViewById(R.id.userListView);
        // The add button exists only once the list has loaded, so the test waits for a house
        // header first.
        await(() -> !texts(list, R.id.txvHeader).isEmpty());
        // findViewById returns the first matching view in the tree, which is the first house's
        // button.
        list.findViewById(R.id.btnAuthAdd).performClick();
        Intent next = shadowOf(manage).getNextStartedActivity();
        // Built from the intent that was actually started, so it carries the extras the list
        // screen put.
        return Robolectric.buildActivity(AuthAddActivity.class, next).setup();
    }

    private void save(Activity add, String phone) throws InterruptedException {
        ((EditText) add.findViewById(R.id.edtPhone)).setText(phone);
        ((EditText) add.findViewById(R.id.edtRemark)).setText("保姆");
        // tap is used rather than performClick.
        tap(add.findViewById(R.id.btnAdd));
    }

    @Test
    public void listsShowWhomIAuthorisedPerHouseEvenNobodyAndWhoAuthorisedMe() throws Exception {
        AuthManageActivity manage = open("13800000002");
        View list = manage.findViewById(R.id.userListView);
        View list2 = manage.findViewById(R.id.userListView2);
        // Both lists load separately, so the test waits for a header in each.
        await(() -> !texts(list, R.id.txvHeader).isEmpty() && !texts(list2, R.id.txvHeader).isEmpty());

        // 0201 has nobody authorised: its header and add button show, no user row
        assertEquals(Arrays.asList("阳光花园1号楼2单元0201"), texts(list, R.id.txvHeader));
        assertTrue(list.findViewById(R.id.btnAuthAdd).isShown());
        // A house with nobody authorised still lists its header but has no phone rows.
        assertEquals(Arrays.asList(), texts(list, R.id.txvPhone));
        // 张三 authorised me on 0101, with no remark: his name shows
        assertEquals(Arrays.asList("阳光花园1号楼1单元0101"), texts(list2, R.id.txvHeader));
        assertEquals(Arrays.asList("张三"), texts(list2, R.id.txvName));
        assertEquals(Arrays.asList("13800000001"), texts(list2, R.id.txvPhone));
    }

    @Test
    public void addedUserShowsInTheListOnReturn() throws Exception {
        AuthManageActivity manage = open("13800000001");
        // Removes this user first, so the add starts from that user not being authorised, whatever
        // the seed holds.
        doorService("delAuthorizedUser?phone=13800000001&uPhone=13800000005&" + HOUSE);
        ActivityController<AuthAddActivity> add = add(manage);
        assertEquals("阳光花园1号楼1单元0101", ((TextView) add.get().findViewById(R.id.tvFCName)).getText().toString());

        save(add.get(), "13800000005");
        awaitDialog(app.getString(R.string.unlock_authadd_save_success));
        // The result is set as soon as the save succeeds, before the screen closes, and the phone
        // field is cleared.
        assertEquals(Activity.RESULT_OK, shadowOf(add.get()).getResultCode());
        assertEquals("", ((EditText) add.get().findViewById(R.id.edtPhone)).getText().toString());

        // Returns the result to the list screen, which loads the list again.
        shadowOf(manage).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        View list = manage.findViewById(R.id.userListView);
        await(() -> texts(list, R.id.txvPhone).contains("13800000005"));
        // The remark entered in save shows in the name column.
        assertTrue(texts(list, R.id.txvName).contains("保姆"));
        TestSupport.assertOverTls(connections, "getUserDeviceHouses", "saveAuthorizedUser");
    }

    @Test
    public void deletedUserLeavesTheList() throws Exception {
        // The user is authorised before the screen opens, so the first load already shows the row.
        doorService("saveAuthorizedUser?phone=13800000001&uPhone=13800000005&remark=x&" + HOUSE);
        AuthManageActivity manage = open("13800000001");
        View list = manage.findViewById(R.id.userListView);
        await(() -> find(list, R.id.txvPhone, "13800000005") != null);

        // The phone text's parent is the row that holds that row's delete button.
        View row = (View) find(list, R.id.txvPhone, "13800000005").getParent();
        row.findViewById(R.id.btnAuthMinus).performClick();
        awaitDialog(app.getString(R.string.success_delete));
        // Also requires an existing user's row to remain, so a reloaded list is told apart from an
        // empty one.
        await(() -> find(list, R.id.txvPhone, "13800000005") == null && find(list, R.id.txvPhone, "13800000002") != null);
    }

    @Test
    public void refusedAddsShowTheirMessages() throws Exception {
        AuthAddActivity add = add(open("13800000001")).get();
        // Each pair is a phone to submit and the name of the string resource expected in the
        // dialog. The names are resolved with getIdentifier, so a mistyped name yields id 0 and
        // fails the lookup.
        String[][] refusals = {{"", "error_phone_is_not_empty"}, {"1380000", "error_phone_format_incorrect"},
                {"13800000001", "unlock_authadd_save_fail6"}, {"13800000007", "unlock_authadd_save_fail15"},
                {"13800000002", "unlock_authadd_save_fail14"}};
        for (String[] refusal : refusals) {
            save(add, refusal[0]);
            awaitDialog(app.getString(app.getResources().getIdentifier(refusal[1], "string", app.getPackageName())));
        }
        // None of the attempts succeeded, so the screen's result stays cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
    }
}
