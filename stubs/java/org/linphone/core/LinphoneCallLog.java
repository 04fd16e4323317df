// Stand-in for liblinphone's org.linphone.core.LinphoneCallLog (SIP engine, not served by any
// registry): the record the engine keeps of each call.
package org.linphone.core;

public class LinphoneCallLog {
    public enum CallStatus {
        Success,
        Aborted,
        Missed
    }

    private final CallDirection direction;
    private final LinphoneAddress from;
    private final LinphoneAddress to;
    private final long timestamp = System.currentTimeMillis();
    CallStatus status;
    int duration;

    LinphoneCallLog(CallDirection direction, LinphoneAddress from, LinphoneAddress to, CallStatus status) {
        this.direction = direction;
        this.from = from;
        this.to = to;
        this.status = status;
    }

    public CallDirection getDirection() {
        return direction;
    }

    public LinphoneAddress getFrom() {
        return from;
    }

    public LinphoneAddress getTo() {
        return to;
    }

    public CallStatus getStatus() {
        return status;
    }

    /**
     * Seconds between the answer and the end of the call; 0 for a call never answered.
     */
    public int getCallDuration() {
        return duration;
    }

    /**
     * When the call started, in milliseconds since the epoch.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
