/*
 * Stand-in for the push SDK's discovery-service client (com.xiaomi.metoknlp.devicediscover.g), a
 * plain one: b() starts it, a(h) attaches the listener and tells it the service is up, a() tells it
 * again (discover anew), c() detaches the listener and d() stops it.
 */
package com.xiaomi.metoknlp.devicediscover;

import android.content.Context;

class g {

	private boolean started;
	private h listener;

	g(Context context) {
	}

	void b() {
		started = true;
	}

	void a(h listener) {
		this.listener = listener;
		a();
	}

	void a() {
		if (started && listener != null)
			listener.c();
	}

	void c() {
		listener = null;
	}

	void d() {
		started = false;
	}
}
