/*
 * Stand-in for the push SDK's device report (com.xiaomi.metoknlp.devicediscover.f): a copy of the
 * builder d's values; a() gives them as JSON, whose toString() is the report line.
 */
package com.xiaomi.metoknlp.devicediscover;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

class f {

	private final Map<String, Object> values;

	f(Map<String, Object> values) {
		this.values = new LinkedHashMap<String, Object>(values);
	}

	JSONObject a() {
		return new JSONObject(values);
	}
}
