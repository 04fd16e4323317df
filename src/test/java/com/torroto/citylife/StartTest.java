/*
 * Drives the app from the launcher through the guide, login, registration and password reset
 * against the stub server, using AppRunner to launch, click, type and wait for screens and toasts.
 * Each test gets a new AppRunner, resets it before running and closes it afterwards. Codes sent by
 * text message are read back from stubs/sms.log by smsCode. TestSupport.freshApp re-reads stored
 * state as a new process would, and TestSupport.assertOverTls checks which service calls went out
 * over https.
 */
package com.torroto.citylife;

import android.webkit.WebView;
import android.widget.EditText;

import com.torroto.citylife.web.ISingleSignOn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Start, guide, login, register and password reset, from the launcher against the stub
 * server (stubs/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own runner.
     */
    private final AppRunner app = new AppRunner(null);

    @Before
    public void setUp() throws Exception {
        AppRunner.reset();
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** The last code the SMS stand-in recorded for the phone and flag (1 register, 2 reset). */
    private static String smsCode(String phone, int flag) throws Exception {
        // Stays null when no line matches.
        String code = null;
        // Each line is split on spaces as "phone code flag". A later match overwrites an earlier
        // one, so the newest code wins. For example, the lines "p 1111 1" then "p 2222 1" give
        // 2222 for smsCode("p", 1).
        for (String line : Files.readAllLines(Paths.get("stubs/sms.log"), StandardCharsets.UTF_8)) {
            String[] f = line.split(" ");
            // A line with fewer than three fields would throw here.
            if (f[0].equals(phone) && f[2].equals(String.valueOf(flag))) {
                code = f[1];
            }
        }
        return code;
    }

    private void login(String phone, String password) throws Exception {
        app.type(R.id.phone, phone);
        app.type(R.id.password, password);
        app.click(R.id.login);
    }

    private void requestCode(int flag) throws Exception {
        app.click(R.id.request_code);
        // The request counts as sent only once the confirming toast shows, and the button then
        // shows the start of its countdown.
        app.waitForToast("已发送");
        assertEquals("60s", app.text(R.id.request_code));
    }

    @Test
    public void firstStartShowsTheGuideThenTheLoginScreen() throws Exception {
        assertTrue(app.launch() instanceof GuideActivity);
        app.click(R.id.enter);
        app.waitForScreen(WelcomeActivity.class);
        assertEquals("", app.text(R.id.phone));

        assertTrue(app.launch() instanceof WelcomeActivity);
    }

    @Test
    public void badPhoneAndShortPasswordAreRefused() throws Exception {
        app.launch();
        app.click(R.id.enter);
        login("12800000001", "123456");
        assertEquals("请输入正确的手机号码", AppRunner.toast());
        login("13800000001", "12345");
        assertEquals("密码长度最小需要6位!", AppRunner.toast());
        assertTrue(app.screen instanceof WelcomeActivity);
    }

    @Test
    public void loginFailuresShowTheirMessages() throws Exception {
        app.launch();
        app.click(R.id.enter);
        login("13800000001", "wrong-password");
        // These three refusals come back from the server, so each one is waited for.
        app.waitForToast("手机号或密码错误");
        login("13800000009", "123456");
        app.waitForToast("账户已锁定,请修改密码");
        login("13900000000", "123456");
        app.waitForToast("帐号不存在");
        assertTrue(app.screen instanceof WelcomeActivity);
    }

    @Test
    public void registerWithTheTextedCodeThenLogInReachesHome() throws Exception {
        // nextInt gives 0 to 89999999, so the suffix always has eight digits. For example, 5 gives
        // 13910000005, an eleven-digit number that is unlikely to be registered already.
        String phone = "139" + (10000000 + new Random().nextInt(90000000));
        app.launch();
        app.click(R.id.enter);
        app.click(R.id.register);
        app.click(R.id.agree_agreement);
        // The agreement link opens a WebView page, and back returns to the form.
        assertTrue(app.<WebView>view(R.id.webView).isShown());
        app.click(R.id.back);
        app.type(R.id.phone, phone);
        requestCode(1);
        app.type(R.id.code, smsCode(phone, 1));
        app.type(R.id.password, "secret1");
        app.click(R.id.agree);
        app.click(R.id.register);
        assertEquals("1", app.waitForScreen(HomeActivity.class).getStringExtra("isLogin"));
        // A fresh application reads the stored account, which proves the registration persisted.
        assertEquals(phone, TestSupport.freshApp().getAccount().getUserName());
        TestSupport.assertOverTls("getVerification", "register");
    }

    @Test
    public void leavingBeforeTheCodeIsSentKeepsTheLoginScreen() throws Exception {
        app.launch();
        app.click(R.id.enter);
        // Runs once for the register screen and once for the reset screen. Back is pressed right
        // after the code request with no settling in between; settle then runs what is pending,
        // and the app must stay on the login screen.
        for (int screen : new int[]{R.id.register, R.id.forget_password}) {
            app.click(screen);
            app.type(R.id.phone, "13812345678");
            app.view(R.id.request_code).performClick();
            app.view(R.id.back).performClick();
            app.settle();
        }
        assertTrue(app.screen instanceof WelcomeActivity);
    }

    @Test
    public void passwordResetWithACodeThenLoginWithTheNewPassword() throws Exception {
        app.launch();
        app.click(R.id.enter);
        app.click(R.id.forget_password);
        app.type(R.id.phone, "13800000002");
        requestCode(2);
        app.click(R.id.back);

        // a second code within the minute: refused, and the button counts 30 s down
        app.click(R.id.forget_password);
        app.type(R.id.phone, "13800000002");
        app.click(R.id.request_code);
        app.waitForToast("请求验证码太过频繁");
        // Either 30 or 29 is accepted, in case one tick has already passed before the check.
        app.waitFor(() -> app.text(R.id.request_code).matches("(30|29)s"));

        // The code from the first request is still valid.
        app.type(R.id.code, smsCode("13800000002", 2));
        app.type(R.id.new_pwd, "newpass1");
        app.click(R.id.ok);
        app.waitForToast("新密码设置成功!");
        login("13800000002", "newpass1");
        app.waitForScreen(HomeActivity.class);
        TestSupport.assertOverTls("backPwd");
    }

    @Test
    public void theNextStartLogsInByItself() throws Exception {
        app.launch();
        app.click(R.id.enter);
        login("13800000001", "123456");
        app.waitForScreen(HomeActivity.class);

        // A second launch logs in on its own and goes straight to home.
        app.launch();
        app.waitForScreen(HomeActivity.class);

        // the password changed elsewhere: the login screen, filled in (not the guide)
        assertEquals(1, ((Number) TestSupport.freshApp().getWebRequest(ISingleSignOn.class, ISingleSignOn.BASE_URL)
                .updatePwd("13800000001", "123456", "654321").execute().body().get("result")).intValue());
        // The stored password is now stale, so the automatic login fails.
        app.launch();
        app.waitForScreen(WelcomeActivity.class);
        // The phone field comes back filled from the stored account.
        assertEquals("13800000001", ((EditText) app.view(R.id.phone)).getText().toString());
        TestSupport.assertOverTls("ssoioslogin");
    }
}
