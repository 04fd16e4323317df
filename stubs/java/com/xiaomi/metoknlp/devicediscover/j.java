/*
 * Stand-in for the push SDK's device helper (com.xiaomi.metoknlp.devicediscover.j), on the
 * platform's values: a(ctx, 1) the SDK level, a(ctx, 2) the OS version, b() the Wi-Fi address,
 * c() the first IPv4 address of a network interface other than loopback, d() "tablet" or "phone"
 * by screen size.
 */
package com.xiaomi.metoknlp.devicediscover;

import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.Locale;

class j {

	static String a(Context context, int kind) {
		switch (kind) {
		case 1:
			return String.valueOf(Build.VERSION.SDK_INT);
		case 2:
			return Build.VERSION.RELEASE;
		default:
			return null;
		}
	}

	static String b(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int ip = wifi == null ? 0 : wifi.getConnectionInfo().getIpAddress();
		if (ip == 0)
			return null;
		return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >>> 24);
	}

	static String c(Context context) {
		for (String address : m.a().keySet())
			if (!address.startsWith("127."))
				return address;
		return null;
	}

	static String d(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
	}
}
