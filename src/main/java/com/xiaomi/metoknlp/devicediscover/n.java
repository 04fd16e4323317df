package com.xiaomi.metoknlp.devicediscover;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.xiaomi.metoknlp.a_2;
import com.xiaomi.metoknlp.b_2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <pre>
 * Pipeline stages
 * 0 report device info and start device discovery
 * 1 advance to the next stage
 * 2 fetch the real IP address
 * 3 cancel the real IP task and report the result
 * </pre>
 */
public class n {

	private static n i;
	
	/**
	 * Lazily creates the shared instance on the first call.
	 */
	public static n a() {
		if (i == null)
			i = new n();
		return i;
	}
	
	private Context h;
	private g c;
	private h f;
	
	private static   String  a;
	k g;
	
	Object b = new Object();
	
	/**
	 * Current stage, from 0 to 4. c() moves it forward one step, and 4 is final.
	 */
	int d_2 = 0;
	d e = new d();
	
	Handler j_2 = new b(this);
	
	void a(HashMap<String, String> adrMap) {
		if (adrMap == null) return;
		// update reporter with the local address and its mapped value
		String wan = j.c(h);
		if (e != null && wan != null) {
			e.g(wan);
			if (adrMap.containsKey(wan))
				e.h(adrMap.get(wan));
		}
		// exclude own entry
		String wifi = j.b(h);
		if (wifi != null && adrMap.containsKey(wifi))
			adrMap.remove(wifi);
		// update the list and advance
		if (e != null && adrMap.size() > 0) {
			e.a(new ArrayList<String>(adrMap.values()));
			c();
		}
	}
	
	private void e() {
		m.a(h, j_2, 0);
	}
	
	private void f() {
		String deviceFlag  = j.d(h);
		String osVersion   = j.a(h, 2);
		String sdkVersion  = j.a(h, 1);
		// When any value is missing, the report stays unfilled, but c() still starts discovery.
		if (deviceFlag == null || osVersion == null || sdkVersion == null) return;
		if (e != null)
			e.a(Build.MODEL)
				    .b(com.xiaomi.metoknlp.a.d.b())
				    .c(deviceFlag)
				    .f(osVersion)
				    .e(sdkVersion)
				    .a(f.a())
				    .b(f.b());
	}
	
	private void g() {
		c();
	}

	private void h() {
		// Only the final stage writes the report line. The context h must be an a_2, or the cast
		// throws.
		if (d_2 == 4 && e != null) {
			String line = e.a().a().toString();
			a_2 dm = (a_2)h;
			dm.a(line);
		}
	}
	
	private void i()  {

		  g = new k(this);

		 a = b_2.a().e();	
		 // The URL is the base from b_2 followed by /api/v2/realip.
		 StringBuffer sb = new StringBuffer(a);
		 sb.append("/").append("api/v2/realip");	
		 String  url =  sb.toString();
		 
		 g.execute(url);
	}
	
	public void a(Context ctx) {
		this.h = ctx;
		f = new h(this);
		c = new g(ctx);
		c.b();
		c.a(f);
	}

	/**
	 * Releases the discovery objects. a(Context) must run again before reuse.
	 */
	public void b() {
		if (c != null) {
			c.c();
			c.d();
			c = null;
		}
		f = null;
	}
	
	/**
	 *   Advances the pipeline to the next stage.
	 */
	void c() {
		// While b_2.a().f() is false, no stage advances and d_2 stays as it is.
		if (!b_2.a().f())
			return;
		switch (d_2) {
		case 0:
			d_2 = 1;
			f();
			if (e != null)
				e();
			break;
		case 1: 
			d_2 = 2;
			g();
			break;
		case 2: 
			d_2 = 3; 
			i(); 
			break;
		case 3: 
			d_2 = 4;
			// Stage 3 relies on g having been created by i() in stage 2.
			g.cancel(true);
			g = null;
			h();
			break;
		default:
			break;
		}
	}

	public void d() {
		if (c != null) {
			c.a();
		}
	}
	
}
