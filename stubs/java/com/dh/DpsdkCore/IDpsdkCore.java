// Stand-in for Dahua DPSDK's com.dh.DpsdkCore.IDpsdkCore (camera platform SDK, not served by any
// registry). A plain camera platform: the stub server's SIP account service (getSipAccount) is its
// server. A session logs in when that service gives the community the same camera account; its
// device-group tree is one root group ("001") holding the community's cameras as the service lists
// them, one device per camera (id: the callee) with one encoder channel (id: callee + "$1$0$0"). A
// live stream feeds its callback with packets it makes itself until it is closed. Every call
// returns 0 on success and an error code otherwise; strings are NUL-padded in fixed-size buffers.
package com.dh.DpsdkCore;

import com.torroto.citylife.web.RetrofitManager;
import com.torroto.citylife.web.model.Camera;
import com.torroto.citylife.web.model.SipConfigResult;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IDpsdkCore {
    private static final int ERROR_SESSION = 1;
    private static final int ERROR_LOGIN = 2;
    private static final int ERROR_NOT_FOUND = 3;
    private static final int ERROR_NETWORK = 4;
    private static final String ROOT = "001";
    private static final String CHANNEL = "$1$0$0";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final Map<Integer, Session> sessions = new HashMap<>();
    private static final Set<Integer> streams = new HashSet<>();
    private static int lastHandle;
    private static int lastSeq;

    private static class Session {
        Login_Info_t login;
        List<Camera> cameras = Collections.emptyList();
    }

    private static String text(byte[] buffer) {
        int end = 0;
        while (end < buffer.length && buffer[end] != 0) {
            end++;
        }
        return new String(buffer, 0, end, UTF8);
    }

    private static void put(String value, byte[] buffer) {
        byte[] bytes = (value == null ? "" : value).getBytes(UTF8);
        int length = Math.min(bytes.length, buffer.length - 1);
        System.arraycopy(bytes, 0, buffer, 0, length);
        java.util.Arrays.fill(buffer, length, buffer.length, (byte) 0);
    }

    private static synchronized Session loggedIn(int handle) {
        Session session = sessions.get(handle);
        return session != null && session.login != null ? session : null;
    }

    /**
     * Asks the service for the community's SIP account and, when its camera account matches the
     * login, takes its cameras.
     */
    private static int fetch(Session session, Login_Info_t login) {
        SipConfigResult config;
        try {
            config = RetrofitManager.getInstance().getSipService()
                    .getSipConifg(text(login.szCommunity), text(login.szPhone)).execute().body();
        } catch (Exception e) {
            return ERROR_NETWORK;
        }
        if (config == null || config.getCode() != 1 || !text(login.szUsername).equals(config.getDssUserName())
                || !text(login.szPassword).equals(config.getDssPassword())) {
            return ERROR_LOGIN;
        }
        synchronized (IDpsdkCore.class) {
            session.login = login;
            session.cameras = config.getCameras() != null ? config.getCameras() : Collections.<Camera>emptyList();
        }
        return 0;
    }

    private static synchronized Camera camera(int handle, String id, String suffix) {
        Session session = loggedIn(handle);
        if (session != null) {
            for (Camera camera : session.cameras) {
                if ((camera.getCallee() + suffix).equals(id)) {
                    return camera;
                }
            }
        }
        return null;
    }

    public static synchronized int DPSDK_Create(int nType, Return_Value_Info_t handle) {
        handle.nReturnValue = ++lastHandle;
        sessions.put(handle.nReturnValue, new Session());
        return 0;
    }

    /**
     * nTimeout is not used, so the login waits as long as the SIP service call takes, unlike the
     * SDK, which limits the login by this timeout.
     */
    public static int DPSDK_Login(int nPDLLHandle, Login_Info_t login, int nTimeout) {
        Session session;
        synchronized (IDpsdkCore.class) {
            session = sessions.get(nPDLLHandle);
        }
        return session == null ? ERROR_SESSION : fetch(session, login);
    }

    public static int DPSDK_LoadDGroupInfo(int nPDLLHandle, Return_Value_Info_t groupLength, int nTimeout) {
        Session session = loggedIn(nPDLLHandle);
        return session == null ? ERROR_SESSION : fetch(session, session.login);
    }

    public static int DPSDK_GetDGroupRootInfo(int nPDLLHandle, Dep_Info_t root) {
        if (loggedIn(nPDLLHandle) == null) {
            return ERROR_SESSION;
        }
        put(ROOT, root.szCoding);
        return 0;
    }

    public static synchronized int DPSDK_GetDGroupCount(int nPDLLHandle, Get_Dep_Count_Info_t count) {
        Session session = loggedIn(nPDLLHandle);
        if (session == null || !ROOT.equals(text(count.szCoding))) {
            return session == null ? ERROR_SESSION : ERROR_NOT_FOUND;
        }
        count.nDepCount = 0;
        count.nDeviceCount = session.cameras.size();
        return 0;
    }

    public static synchronized int DPSDK_GetDGroupInfo(int nPDLLHandle, Get_Dep_Info_t group) {
        Session session = loggedIn(nPDLLHandle);
        if (session == null || !ROOT.equals(text(group.szCoding))) {
            return session == null ? ERROR_SESSION : ERROR_NOT_FOUND;
        }
        group.nDepCount = 0;
        for (int i = 0; i < group.pDeviceInfo.length && i < session.cameras.size(); i++) {
            Camera camera = session.cameras.get(i);
            put(camera.getCallee(), group.pDeviceInfo[i].szId);
            put(camera.getName(), group.pDeviceInfo[i].szName);
            group.pDeviceInfo[i].nEncChannelChildCount = 1;
        }
        return 0;
    }

    public static int DPSDK_GetChannelInfoEx(int nPDLLHandle, Get_Channel_Info_Ex_t channels) {
        Camera camera = camera(nPDLLHandle, text(channels.szDeviceId), "");
        if (camera == null || channels.pEncChannelnfo.length == 0) {
            return ERROR_NOT_FOUND;
        }
        put(camera.getCallee() + CHANNEL, channels.pEncChannelnfo[0].szId);
        put(camera.getName(), channels.pEncChannelnfo[0].szName);
        return 0;
    }

    public static int DPSDK_GetChannelInfoById(int nPDLLHandle, byte[] szChannelId, Enc_Channel_Info_Ex_t channel) {
        Camera camera = camera(nPDLLHandle, text(szChannelId), CHANNEL);
        if (camera == null) {
            return ERROR_NOT_FOUND;
        }
        put(camera.getCallee() + CHANNEL, channel.szId);
        put(camera.getName(), channel.szName);
        return 0;
    }

    /**
     * nTimeout is not used here, unlike the SDK, which limits the wait for the stream by it.
     */
    public static int DPSDK_GetRealStream(final int nPDLLHandle, Return_Value_Info_t seq, final Get_RealStream_Info_t info,
                                          final fMediaDataCallback callback, int nTimeout) {
        final String id = text(info.szCameraId);
        if (camera(nPDLLHandle, id, CHANNEL) == null) {
            return ERROR_NOT_FOUND;
        }
        final int nSeq;
        synchronized (IDpsdkCore.class) {
            nSeq = ++lastSeq;
            streams.add(nSeq);
        }
        seq.nReturnValue = nSeq;
        Thread feeder = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int frame = 0; isOpen(nSeq); frame++) {
                    byte[] packet = ("frame " + frame + " of " + id).getBytes(UTF8);
                    callback.invoke(nPDLLHandle, nSeq, info.nMediaType, info.szCameraId, 0, packet, packet.length);
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "DPSDK stream " + nSeq);
        feeder.setDaemon(true);
        feeder.start();
        return 0;
    }

    private static synchronized boolean isOpen(int nSeq) {
        return streams.contains(nSeq);
    }

    public static synchronized int DPSDK_CloseRealStreamBySeq(int nPDLLHandle, int nSeq, int nTimeout) {
        return streams.remove(nSeq) ? 0 : ERROR_NOT_FOUND;
    }
}
