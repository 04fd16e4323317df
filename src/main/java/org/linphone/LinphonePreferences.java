package org.linphone;

/**
 * The SIP engine's settings.
 */
public class LinphonePreferences {
    private static final LinphonePreferences instance = new LinphonePreferences();

    public static LinphonePreferences instance() {
        return instance;
    }

    /**
     * The SIP accounts the engine's config holds.
     */
    public int getAccountCount() {
        return LinphoneManager.getLc().getProxyConfigList().length;
    }
}
