// Stand-in for liblinphone's org.linphone.core.LinphoneCoreListenerBase (SIP engine, not served by
// any registry): a listener that ignores every event unless overridden.
package org.linphone.core;

public class LinphoneCoreListenerBase implements LinphoneCoreListener {
    @Override
    public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String smessage) {
    }
}
