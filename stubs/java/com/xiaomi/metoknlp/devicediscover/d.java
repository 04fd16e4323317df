/*
 * Stand-in for the push SDK's report builder (com.xiaomi.metoknlp.devicediscover.d): keeps the
 * device's values and the discovery results under names, in order; a() gives them as a report f.
 */
package com.xiaomi.metoknlp.devicediscover;

import java.util.ArrayList;
import java.util.LinkedHashMap;

class d {

	private final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

	private d put(String name, Object value) {
		values.put(name, value);
		return this;
	}

	d a(String model) {
		return put("model", model);
	}

	d b(String id) {
		return put("id", id);
	}

	d c(String deviceFlag) {
		return put("device", deviceFlag);
	}

	d f(String osVersion) {
		return put("os", osVersion);
	}

	d e(String sdkVersion) {
		return put("sdk", sdkVersion);
	}

	d a(int serviceStarts) {
		return put("serviceStarts", serviceStarts);
	}

	d b(long serviceSince) {
		return put("serviceSince", serviceSince);
	}

	d a(ArrayList<String> peers) {
		return put("peers", peers);
	}

	d g(String address) {
		return put("address", address);
	}

	d h(String addressName) {
		return put("addressName", addressName);
	}

	d d(String realIp) {
		return put("realIp", realIp);
	}

	f a() {
		return new f(values);
	}
}
