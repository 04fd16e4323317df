/*
 * Stand-in for the push SDK's context (com.xiaomi.metoknlp.a_2; no registry serves the SDK), a plain
 * one: a ContextWrapper whose a(String) takes the device-discovery report line and logs it.
 */
package com.xiaomi.metoknlp;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

public class a_2 extends ContextWrapper {

	public a_2(Context base) {
		super(base);
	}

	public void a(String line) {
		Log.i("metoknlp", line);
	}
}
