// Stand-in for liblinphone's org.linphone.core.LinphoneCoreListener (SIP engine, not served by
// any registry): what the engine tells its listeners.
package org.linphone.core;

public interface LinphoneCoreListener {
    void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String smessage);
}
