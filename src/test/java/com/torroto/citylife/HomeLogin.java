package com.torroto.citylife;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reaches HomeActivity as a user does: the stub server's seed data (stubs/start.sh), a fresh app,
 * the login screen, then the home screen with the intent the login started.
 */
public final class HomeLogin {
    static final String PHONE = "13800000001";
    static final String PASSWORD = "123456";

    private HomeLogin() {
    }

    /**
     * The server's data back to its seed, and a fresh app.
     */
    static void reset() throws Exception {
        TestSupport.resetServer();
        TestSupport.freshApp();
    }

    public static ActivityController<HomeActivity> home() throws Exception {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        idle();
        ((EditText) welcome.get().findViewById(R.id.phone)).setText(PHONE);
        ((EditText) welcome.get().findViewById(R.id.password)).setText(PASSWORD);
        welcome.get().findViewById(R.id.login).performClick();
        final Intent[] started = new Intent[1];
        final WelcomeActivity activity = welcome.get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent = shadowOf(activity).getNextStartedActivity();
                if (intent != null && HomeActivity.class.getName().equals(intent.getComponent().getClassName())) {
                    started[0] = intent;
                }
                return started[0] != null;
            }
        });
        return Robolectric.buildActivity(HomeActivity.class, started[0]).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds (the server answers on other threads).
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
