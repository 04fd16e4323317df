/*
 * Checks the home screen after a login against the stub server. setUp waits until the
 * current-community label reads 阳光花园, so every test starts with the community loaded, and tearDown
 * ends the activity's lifecycle. Tests tap views or grid items and read the intents the home
 * activity started through nextStarted. Dialogs are found among all shown dialogs by helpers that
 * each match one distinguishing trait: a list view, a negative button or a title.
 */
package com.torroto.citylife;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torroto.citylife.fees.activity.AlipayWebViewActivity;
import com.torroto.citylife.fees.activity.FeesMainActivity;
import com.torroto.citylife.home.bean.Module;
import com.torroto.citylife.home.widget.CustomGridView;
import com.torroto.citylife.im.ui.activity.MainActivity;
import com.torroto.citylife.unlock2.activity.Unlock2MainActivity;
import com.torroto.citylife.web.RetrofitManager;
import com.torroto.citylife.widget.HomeImgScroll;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import cn.jpush.android.api.JPushInterface;
import io.rong.imlib.RongIMClient;

import static com.torroto.citylife.HomeLogin.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen, reached from a login against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        HomeLogin.reset();
        controller = HomeLogin.home();
        home = controller.get();
        // The label is filled asynchronously once the current community has loaded, so tests that
        // read community extras depend on this wait.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "阳光花园".equals(label());
            }
        });
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private String label() {
        return ((TextView) home.findViewById(R.id.txt_currentCommunity)).getText().toString();
    }

    private Intent nextStarted(Class<?> screen) {
        Intent intent;
        // Drains started intents up to and including the first one for the wanted screen, and
        // returns null when none is left; intents for other screens are lost.
        while ((intent = shadowOf(home).getNextStartedActivity()) != null) {
            if (screen.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static void tap(GridView grid, int position) {
        // Builds the row view fresh and passes the position as both position and id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** The first page of the group5 icons, once the server's banner5 has come. */
    private GridView group5Page() throws Exception {
        // Waits for the pager's adapter to have pages, then asks it to create page 0's view. Each
        // call builds that page again rather than reading one on screen.
        final ViewPager pager = (ViewPager) home.findViewById(R.id.group5_viewPager);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter().getCount() > 0;
            }
        });
        return (GridView) pager.getAdapter().instantiateItem(pager, 0);
    }

    private String ssoKey() {
        return home.getWKeyApp().getAccount().getSsoKey();
    }

    @Test
    public void bannersAndModulesShowTheServersData() throws Exception {
        final ViewPager group5 = (ViewPager) home.findViewById(R.id.group5_viewPager);
        final HomeImgScroll slides = (HomeImgScroll) home.findViewById(R.id.homeBannerSlide);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait is for both server answers: two group5 pages and three banner slides.
                return group5.getAdapter().getCount() == 2 && slides.getAdapter() != null && slides.getAdapter().getCount() == 3;
            }
        });
        assertEquals(View.VISIBLE, home.findViewById(R.id.group5_indicator).getVisibility());
        // One navigation dot is expected per slide, three in all.
        assertEquals(3, ((LinearLayout) home.findViewById(R.id.homeBannerSlideNav)).getChildCount());
        assertEquals("物业电话", ((TextView) group5Page().getAdapter().getView(0, null, group5Page()).findViewById(R.id.text1)).getText().toString());
        CustomGridView modules = (CustomGridView) home.findViewById(R.id.gvModule);
        // Six modules, of which position 2 is the fee module and position 4 the unlock module
        // tapped below.
        assertEquals(6, modules.getAdapter().getCount());
        assertEquals("缴费", ((Module) modules.getAdapter().getItem(2)).getName());
        TestSupport.assertOverTls("getCityZXBanner", "getCityGGBanner");
    }

    @Test
    public void feeAndUnlockModulesOpenTheirScreensWithTheExtras() {
        CustomGridView modules = (CustomGridView) home.findViewById(R.id.gvModule);
        // The fee screen gets its community, wuye code, user and key as extras; the unlock screen
        // gets the community's name as well.
        tap(modules, 2);
        HomeLogin.idle();
        Intent fee = nextStarted(FeesMainActivity.class);
        assertEquals("C001", fee.getStringExtra("communityCode"));
        assertEquals("WY001", fee.getStringExtra("wuyeCode"));
        assertEquals(HomeLogin.PHONE, fee.getStringExtra("userName"));
        assertEquals(ssoKey(), fee.getStringExtra("ssokey"));

        tap(modules, 4);
        HomeLogin.idle();
        Intent unlock = nextStarted(Unlock2MainActivity.class);
        assertEquals("C001", unlock.getStringExtra("communityCode"));
        assertEquals("阳光花园", unlock.getStringExtra("communityName"));
        assertEquals(HomeLogin.PHONE, unlock.getStringExtra("username"));
        assertEquals(ssoKey(), unlock.getStringExtra("ssokey"));
    }

    @Test
    public void aTileOpensItsWebPageWithTheUsersParameters() {
        home.findViewById(R.id.homeMenuPay).performClick();
        Intent page = nextStarted(AlipayWebViewActivity.class);
        // Unlike the fee banner's address, this tile's address carries no community parameter and
        // names the key ssoKey.
        assertEquals("http://wx.vendor.example/rLife/jfPage.aspx?wuyeCode=WY001&username=" + HomeLogin.PHONE
                + "&ssoKey=" + ssoKey(), page.getStringExtra("Url"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theServiceButtonShowsItsLabelAndGlyphAtTheirSizes() {
        View kefu = home.findViewById(R.id.icon_kefu);
        TextView label = kefu.findViewById(R.id.textView);
        assertEquals("客服", label.getText().toString());
        assertEquals(20f, label.getTextSize(), 0.5f); // 10sp
        assertEquals(40f, ((TextView) kefu.findViewById(R.id.iconfont_imageView)).getTextSize(), 0.5f); // 20dp
    }

    @Test
    public void theImButtonOpensTheImScreenWithTheUserAndNoPlainPassword() {
        home.findViewById(R.id.btnIM).performClick();
        assertNotNull(nextStarted(MainActivity.class));
        // The IM button stores the login phone under "loginphone" in the "config" preferences; the
        // "loginpassword" value must differ from the plain password.
        SharedPreferences config = home.getSharedPreferences("config", Context.MODE_PRIVATE);
        assertEquals(HomeLogin.PHONE, config.getString("loginphone", null));
        assertNotEquals(HomeLogin.PASSWORD, config.getString("loginpassword", null));
    }

    @Test
    public void thePhoneBookWithTwoNumbersOffersBoth() throws Exception {
        // Binding a second house in building 02 before tapping the first group5 icon, 物业电话, gives
        // a phone book of two entries, one number per building.
        assertEquals(1, RetrofitManager.getInstance().getSsoService()
                .bindHouse("C001", "02", "01", "1101", HomeLogin.PHONE, "张三").execute().body().getCode());
        tap(group5Page(), 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return phoneBook() != null;
            }
        });
        CharSequence[] items = shadowOf(phoneBook()).getItems();
        assertEquals(2, items.length);
        assertEquals("1号楼1单元 -- 13900000011", items[0].toString());
        assertEquals("2号楼1单元 -- 13900000021", items[1].toString());
    }

    @Test
    public void aC001PushLogsOut() throws Exception {
        assertNotNull(RongIMClient.getInstance().getCurrentUserId());
        // A push with pushAction C001 must show a dialog joining title and message with a newline
        // and clear the IM user. Its negative button then opens WelcomeActivity and finishes the
        // home screen.
        JPushInterface.receiveMessage(home, "通知", "您的账号已在别处登录",
                "{\"pushAction\":\"C001\",\"title\":\"下线通知\",\"url\":\"\"}");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pushDialog() != null;
            }
        });
        Dialog dialog = pushDialog();
        assertEquals("下线通知\n您的账号已在别处登录", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        assertNull(RongIMClient.getInstance().getCurrentUserId());
        dialog.findViewById(R.id.negativeButton).performClick();
        assertNotNull(nextStarted(WelcomeActivity.class));
        assertTrue(home.isFinishing());
    }

    @Test
    public void aNewerVersionOnTheServerOffersTheUpdate() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return updateDialog() != null;
            }
        });
        AlertDialog dialog = updateDialog();
        // The update dialog's message and button labels are checked before the positive button
        // starts the download.
        assertEquals("修复问题，提升体验", shadowOf(dialog).getMessage().toString());
        assertEquals("立即下载", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("以后再说", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // the package the version JSON names, downloaded whole, goes to the installer
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Intent[] install = new Intent[1];
        // Each poll reads one started intent and drops it unless it is an ACTION_VIEW.
        waitFor(() -> {
            Intent next = shadowOf(home).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) {
                install[0] = next;
            }
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals(new File(home.getExternalCacheDir(), "update.apk").getPath(), install[0].getData().getPath());
        // 1048576 bytes is the package's full size, so a partly written file fails here.
        assertEquals(1048576, new File(install[0].getData().getPath()).length());
    }

    private static AlertDialog phoneBook() {
        // Returns the first shown AlertDialog that has a list view, or null.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static Dialog pushDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // isShowing skips dialogs already dismissed; the negative button tells the push dialog
            // apart from the others.
            if (dialog.isShowing() && dialog.findViewById(R.id.negativeButton) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static AlertDialog updateDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The update dialog is told apart by its exact title.
            if (dialog instanceof AlertDialog && ("版本更新 1.1").equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}
