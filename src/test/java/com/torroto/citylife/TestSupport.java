package com.torroto.citylife;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * OxmManager is a process-wide singleton; Robolectric makes a new application for every test, so
 * each test starts it again on that application, as a new process would.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static MWKeyApp freshApp() {
        resetOxmManager();
        resetLinphone();
        MWKeyApp app = (MWKeyApp) RuntimeEnvironment.getApplication();
        OxmManager.getInstance(app);
        return app;
    }

    /**
     * The SIP engine and its files manager are process-wide too, and keep the application they
     * started with.
     */
    public static void resetLinphone() {
        org.linphone.LinphoneManager.destroy();
        try {
            Field instance = org.linphone.LinphoneFilesManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void resetOxmManager() {
        try {
            Field instance = OxmManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
