// Stand-in for liblinphone's org.linphone.core.LinphoneAddress (SIP engine, not served by any
// registry): a SIP address sip:user[@domain] with an optional display name.
package org.linphone.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinphoneAddress {
    private static final Pattern URI = Pattern.compile("(?i:sip:)?([\\w.~+\\-]+)(?:@([\\w.\\-]+(?::\\d+)?))?");

    private final String userName;
    private final String domain;
    private String displayName;

    LinphoneAddress(String userName, String domain) {
        this.userName = userName;
        this.domain = domain;
    }

    /**
     * Reads "sip:user@domain", "user@domain" or a bare user or number, which takes defaultDomain;
     * null when the text is none of these.
     */
    static LinphoneAddress parse(String url, String defaultDomain) {
        Matcher m = url == null ? null : URI.matcher(url.trim());
        if (m == null || !m.matches()) {
            return null;
        }
        return new LinphoneAddress(m.group(1), m.group(2) != null ? m.group(2) : defaultDomain);
    }

    public String getUserName() {
        return userName;
    }

    public String getDomain() {
        return domain;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String asStringUriOnly() {
        return domain == null ? "sip:" + userName : "sip:" + userName + "@" + domain;
    }

    @Override
    public String toString() {
        return asStringUriOnly();
    }
}
