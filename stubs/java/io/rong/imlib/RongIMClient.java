package io.rong.imlib;

/**
 * Stand-in for the RongCloud IM client, which no registry serves: it keeps who is connected (and
 * with which password and name); it carries no messages.
 */
public class RongIMClient {
    private static final RongIMClient INSTANCE = new RongIMClient();

    private String userId;
    private String password;
    private String name;

    public static RongIMClient getInstance() {
        return INSTANCE;
    }

    public synchronized void connect(String userId, String password, String name) {
        this.userId = userId;
        this.password = password;
        this.name = name;
    }

    /** The phone of the connected user, null when none is. */
    public synchronized String getCurrentUserId() {
        return userId;
    }

    public synchronized void changePassword(String oldPassword, String newPassword) {
        if (userId != null && oldPassword != null && oldPassword.equals(password)) {
            password = newPassword;
        }
    }

    public synchronized void logout() {
        userId = null;
        password = null;
        name = null;
    }
}
