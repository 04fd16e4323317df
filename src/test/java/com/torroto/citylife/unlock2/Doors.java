package com.torroto.citylife.unlock2;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.torroto.citylife.MWKeyApp;
import com.torroto.citylife.R;
import com.torroto.citylife.TestSupport;
import com.torroto.citylife.web.model.Account;
import com.torroto.citylife.web.model.Community;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the door tests share: the user as login leaves the app (13800000001 of 阳光花园, C001, on
 * the stub server's seed), waiting on the main looper, and the tip dialogs.
 */
public final class Doors {
    private Doors() {
    }

    /** The user as login leaves the app: the phone's account and 阳光花园 (C001) as current community. */
    public static MWKeyApp signedIn(String phone) {
        MWKeyApp app = TestSupport.freshApp();
        Account account = new Account();
        account.setUserName(phone);
        account.setSsoKey("key");
        app.setAccount(account);
        Community community = new Community();
        community.setCode("C001");
        community.setName("阳光花园");
        community.setWuyeCode("WY001");
        app.setCurrentCommunity(community);
        return app;
    }

    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the app for two seconds of its clock while answers come in on other threads. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
    }

    /** Waits for a shown tip dialog with this text. */
    public static void awaitTip(final String text) throws Exception {
        await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(R.id.message) != null && text.equals(message(dialog))) {
                    return true;
                }
            }
            return false;
        });
    }
}
