/*
 * Stand-in for the push SDK's settings (com.xiaomi.metoknlp.b_2): e() is the base URL of the real-IP
 * service (host realip.example, the stub server through stubs/hosts), f() the gate of device
 * discovery, open unless a(false) closes it.
 */
package com.xiaomi.metoknlp;

public class b_2 {

	private static final b_2 INSTANCE = new b_2();

	private volatile boolean open = true;

	public static b_2 a() {
		return INSTANCE;
	}

	public String e() {
		return "http://realip.example";
	}

	public boolean f() {
		return open;
	}

	public void a(boolean open) {
		this.open = open;
	}
}
