/*
 * Stand-in for the push SDK's discovery-service listener (com.xiaomi.metoknlp.devicediscover.h):
 * each time the service g says it is up, c() counts it (a()), notes the time (b()) and starts the
 * pipeline of n again from stage 0 (message 1 to n's handler).
 */
package com.xiaomi.metoknlp.devicediscover;

class h {

	private final n controller;
	private int starts;
	private long since;

	h(n controller) {
		this.controller = controller;
	}

	void c() {
		starts++;
		since = System.currentTimeMillis();
		controller.j_2.sendEmptyMessage(1);
	}

	int a() {
		return starts;
	}

	long b() {
		return since;
	}
}
