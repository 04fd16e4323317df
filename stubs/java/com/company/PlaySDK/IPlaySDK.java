// Stand-in for Dahua PlaySDK's com.company.PlaySDK.IPlaySDK (video player SDK, not served by any
// registry). A plain player: a port opens a stream, plays it on a view and takes the data fed to
// it while open; it decodes and shows nothing. Calls return nonzero on success, 0 otherwise.
package com.company.PlaySDK;

import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

public class IPlaySDK {
    private static final Map<Integer, Port> ports = new HashMap<>();
    private static int lastPort;

    private static class Port {
        boolean open;
        boolean playing;
        boolean sound;
    }

    public static synchronized int PLAYGetFreePort() {
        ports.put(++lastPort, new Port());
        return lastPort;
    }

    public static synchronized int InitSurface(int port, SurfaceView view) {
        return ports.containsKey(port) ? 1 : 0;
    }

    public static synchronized int PLAYOpenStream(int port, byte[] fileHeader, int headerLength, int bufferSize) {
        Port p = ports.get(port);
        if (p == null || p.open || bufferSize <= 0) {
            return 0;
        }
        p.open = true;
        return 1;
    }

    public static synchronized int PLAYPlay(int port, SurfaceView view) {
        Port p = ports.get(port);
        if (p == null || !p.open || view == null) {
            return 0;
        }
        p.playing = true;
        return 1;
    }

    public static synchronized int PLAYPlaySoundShare(int port) {
        Port p = ports.get(port);
        if (p == null || !p.playing) {
            return 0;
        }
        p.sound = true;
        return 1;
    }

    public static synchronized int PLAYInputData(int port, byte[] data, int length) {
        Port p = ports.get(port);
        return p != null && p.open && data != null && length > 0 && length <= data.length ? 1 : 0;
    }

    public static synchronized int PLAYStopSoundShare(int port) {
        Port p = ports.get(port);
        if (p == null || !p.sound) {
            return 0;
        }
        p.sound = false;
        return 1;
    }

    public static synchronized int PLAYStop(int port) {
        Port p = ports.get(port);
        if (p == null || !p.playing) {
            return 0;
        }
        p.playing = false;
        return 1;
    }

    public static synchronized int PLAYCloseStream(int port) {
        Port p = ports.get(port);
        if (p == null || !p.open) {
            return 0;
        }
        p.open = false;
        return 1;
    }
}
