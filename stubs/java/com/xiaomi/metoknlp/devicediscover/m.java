/*
 * Stand-in for the push SDK's LAN device discovery (com.xiaomi.metoknlp.devicediscover.m), a plain
 * one: it finds no other device, so it answers with this device's own IPv4 addresses (address ->
 * network interface name, loopback included), sent as message `what` to the handler.
 */
package com.xiaomi.metoknlp.devicediscover;

import android.content.Context;
import android.os.Handler;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

class m {

	static void a(Context context, Handler handler, int what) {
		handler.obtainMessage(what, a()).sendToTarget();
	}

	static HashMap<String, String> a() {
		HashMap<String, String> found = new LinkedHashMap<String, String>();
		try {
			for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (InetAddress address : Collections.list(face.getInetAddresses()))
					if (address instanceof Inet4Address)
						found.put(address.getHostAddress(), face.getName());
		} catch (SocketException e) {
			// no interfaces to list: nothing found
		}
		return found;
	}
}
