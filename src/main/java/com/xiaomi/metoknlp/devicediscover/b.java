/*
 * Applies pipeline messages to the controller while holding its lock. Code 0 passes an address map
 * on for filtering and storage. Code 1 resets the stage to 0, cancels any pending task and
 * advances. Code 3 records a result string and advances. Other codes are ignored.
 */
package com.xiaomi.metoknlp.devicediscover;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

/**
 * Handles the results of the pipeline steps of {@link n}.
 */
class b extends Handler {

	final n a;
	
	b(n controller) {
		this.a = controller;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void handleMessage(Message m) {
		synchronized (a.b) {
			switch (m.what) {
			case 0:
				HashMap<String, String> adrMap = (HashMap<String, String>) m.obj;
				a.a(adrMap);
				break;
			case 1:
				a.d_2 = 0;
				if (a.g != null)
					a.g.cancel(true);
				a.c();
				break;
			case 3:
				if (m.obj != null) {
					String receipt = (String) m.obj;
					if (a.e != null)
						a.e.d(receipt);
				}
				a.c();
				break;
			default:
				break;
			}
		}
	}
	
}
