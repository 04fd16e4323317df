/*
 * Drives the Me screen through an AppRunner as a user would. setUp resets, launches, logs in with
 * the seed phone and password, waits for a current community, presses back until the home screen
 * is in front, then opens Me and waits for the score "120" before any test runs. The tests cover
 * the profile values, nickname and password edits, adding and unbinding a house, the house picker,
 * the avatar chosen through the gallery and crop apps, the rows that open other screens, the home
 * tab, exit and logout. Several tests ask the server directly through sso() and check with
 * TestSupport.assertOverTls which calls went over TLS.
 */
package com.torroto.citylife;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.torroto.citylife.fees.activity.AlipayWebViewActivity;
import com.torroto.citylife.unlock.activity.AuthManageActivity;
import com.torroto.citylife.web.ISingleSignOn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import io.rong.imlib.RongIMClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Me screen, reached as the seed user 张三 logs in, against the stub server
 * (stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
    private static final String PHONE = "13800000001";
    /**
     * Built with null where RunApp passes System.out.
     */
    private final AppRunner app = new AppRunner(null);
    private MWKeyApp mwKeyApp;

    @Before
    public void setUp() throws Exception {
        // The reset comes before launch so the app starts from the seed state.
        AppRunner.reset();
        app.launch();
        app.click(R.id.enter);
        app.type(R.id.phone, PHONE);
        app.type(R.id.password, "123456");
        app.click(R.id.login);
        app.waitForScreen(HomeActivity.class);
        mwKeyApp = (MWKeyApp) RuntimeEnvironment.getApplication();
        app.waitFor(() -> mwKeyApp.getCurrentCommunity() != null);
        // The login may leave a screen other than home in front, so back is pressed until home
        // shows, because the Me tab clicked next is looked up on the screen in front.
        while (!(app.screen instanceof HomeActivity)) {
            app.step("back");
        }
        app.click(R.id.me);
        app.waitForScreen(MeActivity.class);
        // A score of "120" means the Me screen has the server's values; the profile assertions
        // depend on that.
        app.waitFor(() -> "120".equals(app.text(R.id.scores)));
    }

    @After
    public void tearDown() {
        app.close();
    }

    /**
     * A client for the same service the app uses, so a test can read what the server stored
     * without going through the screens.
     */
    private ISingleSignOn sso() {
        return mwKeyApp.getWebRequest(ISingleSignOn.class, ISingleSignOn.BASE_URL);
    }

    @Test
    public void profileShowsTheServersValues() {
        assertEquals("2", app.text(R.id.hbCount));
        assertEquals(3, app.<RatingBar>view(R.id.ratingBar).getNumStars());
        assertEquals("张三", app.text(R.id.nickname));
        assertEquals(PHONE, app.text(R.id.mobile));
        assertEquals("版本: 1.0", app.text(R.id.item_about));
    }

    @Test
    public void aNicknameIsRefusedWhenEmptyOrTooLongAndSavedOtherwise() throws Exception {
        app.click(R.id.item_me);
        app.click(R.id.item_nickname);
        app.type(R.id.nickname, "");
        app.click(R.id.finish);
        assertEquals("请输入昵称！", AppRunner.toast());
        app.type(R.id.nickname, "一二三四五六七八九十一");
        app.click(R.id.finish);
        assertEquals("昵称长度不允许超过10个字符！", AppRunner.toast());
        app.type(R.id.nickname, "小张");
        app.click(R.id.finish);
        app.waitFor(() -> "小张".equals(app.text(R.id.nickname)));
        assertEquals("小张", mwKeyApp.getAccount().getNickname());
        // A fresh login through the API returns the nickname as the server now holds it.
        assertEquals("小张", sso().ssoioslogin(PHONE, "123456", "127.0.0.1", 1, "id").blockingFirst().get("nickname"));
        TestSupport.assertOverTls("updateLoginPersonelInfo");
    }

    @Test
    public void aPasswordChangeNeedsTheOldPasswordAndTheNextLoginUsesTheNewOne() throws Exception {
        app.click(R.id.item_me);
        app.click(R.id.item_password);
        // 654321 differs from the seed password 123456, so the first try must be refused before
        // anything is sent.
        app.type(R.id.old_pwd, "654321");
        app.type(R.id.new_pwd, "abcdef");
        app.type(R.id.verfy_pwd, "abcdef");
        app.click(R.id.ok);
        assertEquals("输入密码与原密码不一致!", AppRunner.toast());
        app.type(R.id.old_pwd, "123456");
        app.click(R.id.ok);
        app.waitFor(() -> "abcdef".equals(mwKeyApp.getAccount().getPassword()));
        // The IM session keeps the same user after the password changes.
        assertEquals(PHONE, RongIMClient.getInstance().getCurrentUserId());
        TestSupport.assertOverTls("updatePwd");

        // Launching again must reach home, which means the stored login now works with the new
        // password.
        app.launch();
        app.waitForScreen(HomeActivity.class);
    }

    /**
     * Building items are maps read by "name". The picker waits until more than one building is
     * listed, selects the one whose name matches, then waits until the room spinner has moved to
     * the expected room. If no building matches, nothing is selected and the last wait fails.
     */
    private void pickHouse(final String building, final String room) throws Exception {
        app.waitFor(() -> app.<Spinner>view(R.id.buildings).getCount() > 1);
        Spinner buildings = app.view(R.id.buildings);
        for (int i = 0; i < buildings.getCount(); i++) {
            if (building.equals(((Map<?, ?>) buildings.getItemAtPosition(i)).get("name"))) {
                buildings.setSelection(i);
            }
        }
        app.waitFor(() -> room.equals(((Map<?, ?>) app.<Spinner>view(R.id.rooms).getSelectedItem()).get("name")));
    }

    @Test
    public void aHouseIsAddedWithThePhoneOnRecordAndUnbound() throws Exception {
        app.click(R.id.item_my_house);
        app.waitFor(() -> app.texts(R.id.location).contains("1号楼1单元101"));
        app.click(R.id.add_house);
        pickHouse("2号楼", "1101");
        // 13800000002 is not the phone on record for the house, so the server refuses the binding
        // with the failure toast.
        app.type(R.id.phone, "13800000002");
        app.click(R.id.bindHouse);
        app.waitForToast("添加房产失败，请确认手机号是否为物业备案号码。");
        app.type(R.id.phone, PHONE);
        app.click(R.id.bindHouse);
        app.waitForToast("添加房产成功。");
        app.waitFor(() -> app.texts(R.id.location).contains("2号楼1单元1101"));

        RecyclerView houses = app.view(R.id.houses);
        // Only the rows laid out as the list's children are scanned, and the unbind button is
        // pressed on the one showing 2号楼1单元1101.
        for (int i = 0; i < houses.getChildCount(); i++) {
            View row = houses.getChildAt(i);
            if (((TextView) row.findViewById(R.id.location)).getText().toString().equals("2号楼1单元1101")) {
                row.findViewById(R.id.unbundling).performClick();
            }
        }
        // Unbinding asks for a confirmation first; the positive button confirms it.
        app.click(R.id.positiveButton);
        app.waitForToast("解绑成功!");
        app.waitFor(() -> !app.texts(R.id.location).contains("2号楼1单元1101"));
        assertTrue(app.texts(R.id.location).contains("1号楼1单元101"));
        TestSupport.assertOverTls("getBuildings", "bindHouse", "relieveBindHouse");
    }

    @Test
    public void theHousePickerMayBeLeftWhileLoadingAndShowsTheRoomsOfTheUnitShown() throws Exception {
        app.click(R.id.item_my_house);
        // The add button is clicked directly, then pending fragment transactions run, so back is
        // pressed while the picker is still loading.
        app.view(R.id.add_house).performClick();
        ((android.support.v4.app.FragmentActivity) app.screen).getSupportFragmentManager().executePendingTransactions();
        app.step("back");

        app.click(R.id.add_house);
        pickHouse("1号楼", "101");
        app.settle();
        // Choosing the second unit of 1号楼 moves the rooms to 201.
        app.<Spinner>view(R.id.units).setSelection(1);
        app.waitFor(() -> "201".equals(((Map<?, ?>) app.<Spinner>view(R.id.rooms).getSelectedItem()).get("name")));
        // After switching to 2号楼, the unit must read 1单元 and the room 1101, not carry over the
        // earlier second unit.
        pickHouse("2号楼", "1101");
        app.settle();
        assertEquals("1单元", ((Map<?, ?>) app.<Spinner>view(R.id.units).getSelectedItem()).get("name"));
        assertEquals("1101", ((Map<?, ?>) app.<Spinner>view(R.id.rooms).getSelectedItem()).get("name"));
    }

    /** The latest request the app sent to another app (gallery, crop). */
    private Intent outside(String action) {
        // Scans from the end, so the latest intent with the action wins; with none it throws an
        // AssertionError.
        for (int i = app.outside.size() - 1; i >= 0; i--) {
            if (action.equals(app.outside.get(i).getAction())) {
                return app.outside.get(i);
            }
        }
        throw new AssertionError("no " + action);
    }

    /** A picture picked in the gallery, and the crop app's answer: the cropped file, or none. */
    private void cropAvatar(boolean cropped) throws Exception {
        app.click(R.id.item_avatar);
        app.click(R.id.gallery);
        // The gallery's answer is a media content URI, after which the screen is expected to ask
        // the crop app.
        Intent pick = outside(Intent.ACTION_PICK);
        shadowOf(app.screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        app.settle();
        Intent crop = outside("com.android.camera.action.CROP");
        // small.jpg is deleted first, so in the uncropped case no file left by an earlier run can
        // pass for a crop.
        File file = new File(Environment.getExternalStorageDirectory(), "small.jpg");
        file.delete();
        if (cropped) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                // A blank 192×192 picture saved as JPEG at quality 90 stands as the cropped file.
                Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The crop answer is RESULT_OK with no data, so only whether small.jpg exists separates
        // success from failure.
        shadowOf(app.screen).receiveResult(crop, Activity.RESULT_OK, null);
    }

    private ImageView meAvatar() {
        return (ImageView) app.screen.findViewById(R.id.avatar);
    }

    /**
     * Bitmaps are compared by pixels with sameAs, since a drawable loaded again from resources is
     * a different object.
     */
    private boolean showsLauncherIcon(ImageView avatar) {
        return ((BitmapDrawable) avatar.getDrawable()).getBitmap().sameAs(
                ((BitmapDrawable) app.screen.getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap());
    }

    @Test
    public void anAvatarFromTheGalleryIsUploadedAndShown() throws Exception {
        app.click(R.id.item_me);
        // Without a cropped file the upload fails with a toast; the next try with a file then
        // succeeds.
        cropAvatar(false);
        app.waitForToast("修改头像失败！");
        cropAvatar(true);
        app.waitFor(() -> !mwKeyApp.getAccount().getAvatar().isEmpty());

        assertEquals(mwKeyApp.getAccount().getAvatar(), sso().getHeadPortrait(PHONE).blockingFirst().get("headportrait"));
        // the uploaded picture, here and on the Me screen under it
        Bitmap shown = ((BitmapDrawable) app.<ImageView>view(R.id.avatar).getDrawable()).getBitmap();
        // The profile screen and the Me screen below it must show the very same Bitmap instance,
        // not two decodes of it.
        assertSame(shown, ((BitmapDrawable) meAvatar().getDrawable()).getBitmap());
    }

    @Test
    public void anAvatarAnsweredAfterTheUserLeftShowsOnTheMeScreen() throws Exception {
        app.click(R.id.item_me);
        cropAvatar(true);
        // Back is pressed before the upload answers; the Me screen must still get the picture when
        // the answer arrives.
        app.step("back");
        app.waitFor(() -> !mwKeyApp.getAccount().getAvatar().isEmpty());
        assertTrue(meAvatar().getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void anAvatarThatIsNotBase64ShowsTheLauncherIcon() throws Exception {
        // The avatar is set on the server directly; code 1 is the success the test requires before
        // going on.
        assertEquals(1, sso().updateLoginPersonelInfo(PHONE, "", "iVBORw0KG").execute().body().getCode());
        app.step("back");
        app.click(R.id.me);
        // Reopening Me reloads the account, so the stored avatar becomes the string just sent.
        app.waitFor(() -> "iVBORw0KG".equals(mwKeyApp.getAccount().getAvatar()));
        assertTrue(showsLauncherIcon(meAvatar()));
        app.click(R.id.item_me);
        assertTrue(showsLauncherIcon(app.view(R.id.avatar)));
    }

    @Test
    public void theRowsOpenTheirScreens() throws Exception {
        app.click(R.id.my_dd);
        String url = app.waitForScreen(AlipayWebViewActivity.class).getStringExtra("Url");
        // The order page URL must carry the phone and, after ssoKey, end with &project=rlife.
        assertTrue(url, url.startsWith("http://www.vendor-shop.example/main/superKey/m_myOrder.aspx?wuyeCode=WY001&username=" + PHONE + "&ssoKey="));
        assertTrue(url, url.endsWith("&project=rlife"));
        app.step("back");

        app.click(R.id.item_qrCode);
        assertEquals("APP二维码下载", app.text(R.id.message));
        app.click(R.id.close);

        app.click(R.id.item_authManage);
        Intent auth = app.waitForScreen(AuthManageActivity.class);
        assertEquals(PHONE, auth.getStringExtra("username"));
        assertEquals(mwKeyApp.getAccount().getSsoKey(), auth.getStringExtra("ssokey"));
        app.step("back");

        app.click(R.id.exit);
        // Only the FLAG_ACTIVITY_CLEAR_TASK bit is masked out of the intent's flags and tested.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, app.waitForScreen(ExitActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertNull(app.screen);
    }

    @Test
    public void theHomeTabBringsBackTheOneHomeScreenAndTheAppExits() throws Exception {
        // The home screen is remembered so the home tab can be shown to bring back this same
        // instance, not a new one.
        app.step("back");
        Activity home = app.screen;
        app.click(R.id.calling);
        app.waitForScreen(FirstActivity.class);
        app.click(R.id.home);
        assertSame(home, app.screen);
        app.click(R.id.me);
        app.click(R.id.exit);
        app.waitForScreen(ExitActivity.class);
        assertNull(app.screen);
    }

    @Test
    public void logoutReturnsToTheLoginScreenEndsTheImSessionAndTheNextStartAsksForALogin() throws Exception {
        // The IM session belongs to the seed phone before logout and has no user after it.
        assertEquals(PHONE, RongIMClient.getInstance().getCurrentUserId());
        app.click(R.id.logout);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, app.waitForScreen(WelcomeActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertTrue(app.screen instanceof WelcomeActivity);
        assertNull(RongIMClient.getInstance().getCurrentUserId());
        assertFalse(app.texts(R.id.login).isEmpty());

        // After logout, a new launch must stop at the login screen.
        app.launch();
        app.waitForScreen(WelcomeActivity.class);
        assertTrue(app.screen instanceof WelcomeActivity);
    }
}
