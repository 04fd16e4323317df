/*
 * Base activity that closes itself when the service is not ready, restarting the service with its
 * own intent, or when the manager is not instantiated.
 */
package org.linphone;

import android.app.Activity;
import android.os.Bundle;

public class LinphoneGenericActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!LinphoneService.isReady()) {
			finish();
			startService(getIntent().setClass(this, LinphoneService.class));
		} else if (!LinphoneManager.isInstanciated()) {
			finish();
		}
	}
}
