// Stand-in for liblinphone's org.linphone.core.LinphoneCall (SIP engine, not served by any
// registry): a call that LinphoneCore placed or received.
package org.linphone.core;

public class LinphoneCall {
    private final LinphoneCallLog log;
    private final String remoteUserAgent;
    long answeredAt;

    LinphoneCall(LinphoneCallLog log, String remoteUserAgent) {
        this.log = log;
        this.remoteUserAgent = remoteUserAgent;
    }

    public LinphoneCallLog getCallLog() {
        return log;
    }

    /**
     * The User-Agent the other party sent; null when it sent none.
     */
    public String getRemoteUserAgent() {
        return remoteUserAgent;
    }
}
