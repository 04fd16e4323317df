/*
 * Stand-in for the push SDK's device-id helper (com.xiaomi.metoknlp.a.d): b() is the platform's
 * build id.
 */
package com.xiaomi.metoknlp.a;

import android.os.Build;

public class d {

	public static String b() {
		return Build.ID;
	}
}
