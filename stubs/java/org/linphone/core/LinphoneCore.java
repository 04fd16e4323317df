// Stand-in for liblinphone's org.linphone.core.LinphoneCore (the SIP engine, not served by any
// registry). A plain engine with no network that runs on what it is given:
// - its config files (ini sections) give its SIP accounts, [proxy_N] reg_identity and
//   reg_sendregister, and their credentials, [auth_info_N] username and passwd. Each account
//   registers on the main thread after the engine starts: Ok when credentials for its user are
//   there, Failed otherwise; the listeners hear each state.
// - the calls it places or receives become call logs, newest first. receiveCall stands for an
//   INVITE arriving from the network; acceptCall answers an incoming call, and on an outgoing one
//   stands for the peer answering.
// - chat rooms carry messages to a peer (see LinphoneChatRoom).
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinphoneCore {
    public enum RegistrationState {
        RegistrationNone,
        RegistrationProgress,
        RegistrationOk,
        RegistrationFailed
    }

    private final List<LinphoneCoreListener> listeners = new CopyOnWriteArrayList<>();
    private final List<LinphoneProxyConfig> proxies = new ArrayList<>();
    private final List<LinphoneAuthInfo> authInfos = new ArrayList<>();
    private final List<LinphoneCallLog> logs = new ArrayList<>();
    private final Map<String, LinphoneChatRoom> rooms = new HashMap<>();

    /**
     * Reads the factory config, then the user config, whose entries win.
     */
    public LinphoneCore(File factoryConfig, File userConfig) {
        Map<String, Map<String, String>> config = new LinkedHashMap<>();
        read(factoryConfig, config);
        read(userConfig, config);
        for (Map.Entry<String, Map<String, String>> section : config.entrySet()) {
            Map<String, String> entries = section.getValue();
            if (section.getKey().startsWith("proxy_")) {
                LinphoneAddress identity = LinphoneAddress.parse(entries.get("reg_identity"), null);
                if (identity != null) {
                    proxies.add(new LinphoneProxyConfig(identity, !"0".equals(entries.get("reg_sendregister"))));
                }
            } else if (section.getKey().startsWith("auth_info_") && entries.get("username") != null) {
                authInfos.add(new LinphoneAuthInfo(entries.get("username"), entries.get("passwd")));
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                register();
            }
        });
    }

    private static void read(File file, Map<String, Map<String, String>> config) {
        Map<String, String> section = null;
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.startsWith("[") && line.endsWith("]")) {
                    String name = line.substring(1, line.length() - 1);
                    section = config.get(name);
                    if (section == null) {
                        config.put(name, section = new HashMap<>());
                    }
                } else if (section != null && eq > 0 && !line.startsWith("#")) {
                    section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            // A missing config file counts as an empty one.
        }
    }

    private void register() {
        for (LinphoneProxyConfig cfg : proxies) {
            if (!cfg.register) {
                continue;
            }
            setState(cfg, RegistrationState.RegistrationProgress, "Registration in progress");
            boolean credentials = false;
            for (LinphoneAuthInfo info : authInfos) {
                credentials |= info.username.equals(cfg.identity.getUserName()) && info.password != null && !info.password.isEmpty();
            }
            setState(cfg, credentials ? RegistrationState.RegistrationOk : RegistrationState.RegistrationFailed,
                    credentials ? "Registration successful" : "Unauthorized");
        }
    }

    private void setState(LinphoneProxyConfig cfg, RegistrationState state, String message) {
        cfg.state = state;
        for (LinphoneCoreListener listener : listeners) {
            listener.registrationState(this, cfg, state, message);
        }
    }

    public void addListener(LinphoneCoreListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LinphoneCoreListener listener) {
        listeners.remove(listener);
    }

    /**
     * The first account of the config; null when there is none.
     */
    public LinphoneProxyConfig getDefaultProxyConfig() {
        return proxies.isEmpty() ? null : proxies.get(0);
    }

    public LinphoneProxyConfig[] getProxyConfigList() {
        return proxies.toArray(new LinphoneProxyConfig[0]);
    }

    public LinphoneAuthInfo[] getAuthInfosList() {
        return authInfos.toArray(new LinphoneAuthInfo[0]);
    }

    /**
     * Reads a SIP address or a bare user name or number; a bare one takes the default account's
     * domain. Null when the text is neither.
     */
    public LinphoneAddress interpretUrl(String url) {
        LinphoneProxyConfig cfg = getDefaultProxyConfig();
        return LinphoneAddress.parse(url, cfg != null ? cfg.getDomain() : null);
    }

    private LinphoneAddress self() {
        LinphoneProxyConfig cfg = getDefaultProxyConfig();
        return cfg != null ? cfg.identity : new LinphoneAddress("anonymous", "localhost");
    }

    private synchronized LinphoneCall startCall(LinphoneCallLog log, String userAgent) {
        logs.add(0, log);
        return new LinphoneCall(log, userAgent);
    }

    /**
     * Places a call. Its log reads Aborted until the peer answers.
     */
    public LinphoneCall inviteAddress(LinphoneAddress to) {
        return startCall(new LinphoneCallLog(CallDirection.Outgoing, self(), to, LinphoneCallLog.CallStatus.Aborted), null);
    }

    /**
     * A call arriving from the network. Its log reads Missed until it is accepted.
     */
    public LinphoneCall receiveCall(LinphoneAddress from, String userAgent) {
        return startCall(new LinphoneCallLog(CallDirection.Incoming, from, self(), LinphoneCallLog.CallStatus.Missed), userAgent);
    }

    public synchronized void acceptCall(LinphoneCall call) {
        if (call.answeredAt == 0) {
            call.answeredAt = System.currentTimeMillis();
            call.getCallLog().status = LinphoneCallLog.CallStatus.Success;
        }
    }

    public synchronized void terminateCall(LinphoneCall call) {
        if (call.answeredAt != 0) {
            call.getCallLog().duration = (int) ((System.currentTimeMillis() - call.answeredAt) / 1000);
        }
    }

    public synchronized LinphoneCallLog[] getCallLogs() {
        return logs.toArray(new LinphoneCallLog[0]);
    }

    public synchronized void removeCallLog(LinphoneCallLog log) {
        logs.remove(log);
    }

    public synchronized LinphoneChatRoom getOrCreateChatRoom(String to) {
        LinphoneChatRoom room = rooms.get(to);
        if (room == null) {
            rooms.put(to, room = new LinphoneChatRoom(interpretUrl(to)));
        }
        return room;
    }
}
