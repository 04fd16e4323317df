// Stand-in for liblinphone's org.linphone.core.LinphoneChatRoom (SIP engine, not served by any
// registry): messages to one peer. There is no network here: a message counts as delivered when
// the peer address is a well-formed SIP address or user name, and as not delivered otherwise.
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

public class LinphoneChatRoom {
    private final LinphoneAddress peer;

    LinphoneChatRoom(LinphoneAddress peer) {
        this.peer = peer;
    }

    public LinphoneChatMessage createLinphoneChatMessage(String message) {
        return new LinphoneChatMessage(message);
    }

    /**
     * Reports InProgress at once, then Delivered or NotDelivered on the main thread, as the engine
     * reports what the network answers.
     */
    public void sendChatMessage(final LinphoneChatMessage message) {
        message.setState(LinphoneChatMessage.State.InProgress);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                message.setState(peer != null && message.text != null
                        ? LinphoneChatMessage.State.Delivered : LinphoneChatMessage.State.NotDelivered);
            }
        });
    }
}
