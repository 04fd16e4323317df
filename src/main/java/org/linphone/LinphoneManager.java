package org.linphone;

import android.content.Context;
import android.util.Log;

import com.torroto.citylife.IWKeyApp;
import com.torroto.citylife.MWKeyApp;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCore;

import java.io.File;
import java.io.IOException;

/**
 * Owns the SIP engine, set up from the config and tone files LinphoneFilesManager puts in place,
 * and the phone book.
 */
public class LinphoneManager {
    private static LinphoneManager instance;

    private final Context context;
    private final LinphoneCore lc;

    private LinphoneManager(Context context) {
        this.context = context;
        LinphoneFilesManager files = LinphoneFilesManager.getInstance(context);
        try {
            files.copyRawFilesFromPackage();
        } catch (IOException e) {
            Log.e("LinphoneManager", "config files not copied", e);
        }
        lc = new LinphoneCore(files.getFactoryConfigFile(), files.getUserConfigFile());
        ContactsManager.instance = new ContactsManager(new File(((IWKeyApp) context).getContactsCacheDir(), MWKeyApp.VCARDS_FILE));
    }

    /**
     * Starts the engine once per process; later calls return the running manager.
     */
    public static synchronized LinphoneManager createAndStart(Context context) {
        if (instance == null) {
            instance = new LinphoneManager(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public static boolean isInstanciated() {
        return instance != null;
    }

    public static LinphoneManager getInstance() {
        return instance;
    }

    /**
     * The engine; throws NullPointerException when the manager is not started.
     */
    public static LinphoneCore getLc() {
        return instance.lc;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Calls a SIP address, user name or number; nothing happens when it is none of these.
     */
    public void newOutgoingCall(String to, String displayName) {
        LinphoneAddress address = lc.interpretUrl(to);
        if (address != null) {
            address.setDisplayName(displayName);
            lc.inviteAddress(address);
        }
    }
}
