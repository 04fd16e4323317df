// Stand-in for liblinphone's org.linphone.mediastream.Version (not served by any registry): the
// Android API level the code runs on.
package org.linphone.mediastream;

import android.os.Build;

public class Version {
    public static boolean sdkStrictlyBelow(int sdk) {
        return Build.VERSION.SDK_INT < sdk;
    }
}
