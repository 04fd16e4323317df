// Stand-in for liblinphone's org.linphone.core.LinphoneAuthInfo (SIP engine, not served by any
// registry): credentials of the engine's config.
package org.linphone.core;

public class LinphoneAuthInfo {
    final String username;
    final String password;

    LinphoneAuthInfo(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
