// Stand-in for liblinphone's org.linphone.core.LinphoneProxyConfig (SIP engine, not served by any
// registry): a SIP account of the engine's config and its registration state.
package org.linphone.core;

public class LinphoneProxyConfig {
    final LinphoneAddress identity;
    final boolean register;
    LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

    LinphoneProxyConfig(LinphoneAddress identity, boolean register) {
        this.identity = identity;
        this.register = register;
    }

    public LinphoneCore.RegistrationState getState() {
        return state;
    }

    public String getDomain() {
        return identity.getDomain();
    }
}
