// Stand-in for liblinphone's org.linphone.core.CallDirection (SIP engine, not served by any
// registry).
package org.linphone.core;

public enum CallDirection {
    Incoming,
    Outgoing
}
