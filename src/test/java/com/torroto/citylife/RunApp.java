package com.torroto.citylife;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app as a user starts it here (see README): from the manifest's launcher, against the stub
 * server, printing each screen it reaches; -Dsteps="立即体验;phone=13800000001;password=123456;登录"
 * taps texts and fills fields (by id) on the way. Not one of the tests: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        AppRunner app = new AppRunner(System.out);
        app.launch();
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.isEmpty()) {
                System.out.println("> " + step);
                app.step(step);
            }
        }
        app.close();
    }
}
