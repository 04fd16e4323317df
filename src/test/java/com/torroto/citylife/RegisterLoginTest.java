/*
 * Registers a random new phone and logs in with it, calling the sign-on service directly through
 * the client the app builds. The SMS code is read from the log the stub server writes.
 */
package com.torroto.citylife;

import com.torroto.citylife.web.ISingleSignOn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Register and log in against the stub server (start it with stubs/start.sh), through the client
 * that MWKeyApp.getWebRequest gives for a host the app uses.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterLoginTest {
    private ISingleSignOn sso;

    @Before
    public void setUp() {
        sso = TestSupport.freshApp().getWebRequest(ISingleSignOn.class, "http://sso.example/SuperKeySSOServiceManage/");
    }

    /**
     * Replies are JSON maps whose "result" is some Number, read as an int.
     */
    private static int result(Map<String, Object> reply) {
        return ((Number) reply.get("result")).intValue();
    }

    /**
     * Each log line is split on spaces into phone, code and type; the code is taken only from
     * lines of type "1", and the last match wins, so "p c 1" gives c. With no match it returns
     * null.
     */
    private static String smsCode(String phone) throws Exception {
        String code = null;
        List<String> lines = Files.readAllLines(Paths.get("stubs/sms.log"), StandardCharsets.UTF_8);
        for (String line : lines) {
            String[] f = line.split(" ");
            if (f[0].equals(phone) && f[2].equals("1")) code = f[1];
        }
        return code;
    }

    @Test
    public void registersWithTheTextedCodeThenLogsInOnlyWithThePassword() throws Exception {
        // "139" plus a number from 10000000 to 99999999 always makes 11 digits.
        String phone = "139" + (10000000 + new Random().nextInt(90000000));

        assertEquals(1, result(sso.getVerification(phone, 1).execute().body()));
        // The wrong code "xxxxxx" gets result 0; only the texted code registers.
        assertEquals(0, result(sso.register(phone, "secret1", phone, "xxxxxx", 1).execute().body()));
        assertEquals(1, result(sso.register(phone, "secret1", phone, smsCode(phone), 1).execute().body()));

        Map<String, Object> login = sso.ssoioslogin(phone, "secret1", "127.0.0.1", 1, "device").blockingFirst();
        assertEquals(1, result(login));
        assertTrue(((String) login.get("secretKey")).length() > 0);
        // A wrong password gets result 2 rather than 1.
        assertEquals(2, result(sso.ssoioslogin(phone, "wrong1", "127.0.0.1", 1, "device").blockingFirst()));
    }
}
