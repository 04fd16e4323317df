// Stand-in for liblinphone's org.linphone.core.LinphoneChatMessage (SIP engine, not served by any
// registry): a text message of a chat room, which reports its delivery state to its listener.
package org.linphone.core;

public class LinphoneChatMessage {
    public enum State {
        Idle,
        InProgress,
        Delivered,
        NotDelivered,
        DeliveredToUser
    }

    public interface LinphoneChatMessageListener {
        void onLinphoneChatMessageStateChanged(LinphoneChatMessage msg, State state);

        void onLinphoneChatMessageFileTransferReceived(LinphoneChatMessage msg, LinphoneContent content, LinphoneBuffer buffer);

        void onLinphoneChatMessageFileTransferSent(LinphoneChatMessage msg, LinphoneContent content, int offset, int size, LinphoneBuffer bufferToFill);

        void onLinphoneChatMessageFileTransferProgressChanged(LinphoneChatMessage msg, LinphoneContent content, int offset, int total);
    }

    final String text;
    private LinphoneChatMessageListener listener;

    LinphoneChatMessage(String text) {
        this.text = text;
    }

    public void setListener(LinphoneChatMessageListener listener) {
        this.listener = listener;
    }

    void setState(State state) {
        if (listener != null) {
            listener.onLinphoneChatMessageStateChanged(this, state);
        }
    }
}
