/*
 * Hosts the app's screens and opens its camera platform session. onCreate starts the service and
 * the SIP engine, wires both tabs to changeCurrentFragment, and sets the static instance so other
 * code can reach it. Then openCameraSession fetches the community's SIP settings and logs in on a
 * background thread. onPostExecute stores the resulting handle on the main thread in dssSDKHolder,
 * which getDssSDKHolder hands out.
 */
package org.linphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import com.dh.DpsdkCore.IDpsdkCore;
import com.dh.DpsdkCore.Login_Info_t;
import com.dh.DpsdkCore.Return_Value_Info_t;
import com.torroto.citylife.IWKeyApp;
import com.torroto.citylife.R;
import com.torroto.citylife.web.RetrofitManager;
import com.torroto.citylife.web.model.Community;
import com.torroto.citylife.web.model.SipConfigResult;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Hosts the call history (first shown), the contact editor and the cameras under a top bar with
 * the SIP registration state. Starts the SIP engine, and opens the camera platform session of the
 * current community with the camera account of its SIP settings.
 */
public class LinphoneActivity extends Activity implements View.OnClickListener {
    private static LinphoneActivity instance;

    /**
     * The camera platform session: nReturnValue is its handle, 0 until the session is open.
     */
    Return_Value_Info_t dssSDKHolder = new Return_Value_Info_t();
    private View topBar;

    public static LinphoneActivity instance() {
        return instance;
    }

    public static boolean isInstanciated() {
        return instance != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service's onCreate also calls createAndStart, and the synchronized null check lets
        // only the first caller build the engine; the other gets the same manager.
        startService(new Intent(this, LinphoneService.class));
        LinphoneManager.createAndStart(this);
        setContentView(R.layout.linphone_main);
        topBar = findViewById(R.id.top_bar);
        findViewById(R.id.history_tab).setOnClickListener(this);
        findViewById(R.id.cameras_tab).setOnClickListener(this);
        instance = this;
        // A restored activity gets its fragments back from the FragmentManager, and showing the
        // history here would replace the restored screen.
        if (savedInstanceState == null) {
            changeCurrentFragment(FragmentsAvailable.HISTORY_LIST, null);
        }
        // Runs on every creation, restored ones included, so each one starts a fresh login.
        openCameraSession();
    }

    @Override
    protected void onDestroy() {
        // An activity created before this one's onDestroy may already have set instance, and this
        // check keeps it from being cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Any view other than the cameras tab leads to the history.
        changeCurrentFragment(v.getId() == R.id.cameras_tab ? FragmentsAvailable.CAMERA : FragmentsAvailable.HISTORY_LIST, null);
    }

    /**
     * The history and the cameras replace what is shown; the other screens go on top of it, and
     * back returns from them.
     */
    public void changeCurrentFragment(FragmentsAvailable screen, Bundle extras) {
        Fragment fragment;
        switch (screen) {
            case CONTACT_EDITOR:
                fragment = new ContactEditorFragment();
                break;
            case CAMERA:
                fragment = new CamerasFragment();
                break;
            case REALPLAY:
                fragment = new RealPlayFragment();
                break;
            default:
                fragment = new HistoryListFragment();
                break;
        }
        fragment.setArguments(extras);
        FragmentManager fragments = getFragmentManager();
        FragmentTransaction transaction;
        if (screen == FragmentsAvailable.HISTORY_LIST || screen == FragmentsAvailable.CAMERA) {
            // With a null name and INCLUSIVE, this pops every back-stack entry. It runs at once,
            // before the replace below, so a tab switch drops any editor or real-play screen and
            // back then leaves the activity.
            fragments.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            transaction = fragments.beginTransaction().replace(R.id.fragmentContainer, fragment);
        } else {
            // The back-stack entry is named after the enum, e.g. "CONTACT_EDITOR".
            transaction = fragments.beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(screen.name());
        }
        transaction.commit();
    }

    /**
     * Marks the tab of the screen shown.
     */
    public void setCurrentFragment(FragmentsAvailable screen) {
        // The current tab is disabled so it ignores taps. For CAMERA, only history stays enabled;
        // for CONTACT_EDITOR, both tabs stay enabled.
        findViewById(R.id.history_tab).setEnabled(screen != FragmentsAvailable.HISTORY_LIST);
        findViewById(R.id.cameras_tab).setEnabled(screen != FragmentsAvailable.CAMERA);
    }

    public void hideTopBar(boolean hide) {
        topBar.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * Opens the contact editor on a new contact with the SIP address.
     */
    public void addContact(String displayName, String sipUri) {
        Bundle extras = new Bundle();
        // Only the SIP address travels in the extras; displayName is not passed on.
        extras.putString("NewSipAdress", sipUri);
        changeCurrentFragment(FragmentsAvailable.CONTACT_EDITOR, extras);
    }

    /**
     * Shows the other party of the call, when the call started and how long it lasted.
     */
    public void displayHistoryDetail(String sipUri, LinphoneCallLog log) {
        // For an incoming call the other party is the caller (From); otherwise it is the callee
        // (To).
        LinphoneAddress address = log.getDirection() == CallDirection.Incoming ? log.getFrom() : log.getTo();
        // The timestamp is read as milliseconds, as Date requires.
        String started = new SimpleDateFormat(getString(R.string.history_date_format)).format(new Date(log.getTimestamp()));
        // formatElapsedTime takes seconds: a duration of 125 shows as "02:05".
        new AlertDialog.Builder(this)
                .setTitle(LinphoneUtils.getAddressDisplayName(address))
                .setMessage(address.asStringUriOnly() + "\n" + started + "\n" + DateUtils.formatElapsedTime(log.getCallDuration()))
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * The same object is always returned, so a caller keeping it sees the handle once the login
     * finishes; it stays 0 while pending or after a failure.
     */
    public Return_Value_Info_t getDssSDKHolder() {
        return dssSDKHolder;
    }

    /**
     * A null becomes an empty array; "ab" becomes two bytes.
     */
    private static byte[] bytes(String text) {
        return (text == null ? "" : text).getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Reads the community's SIP settings (camera account, central callee) and logs in to its
     * camera platform with them, off the main thread.
     */
    private void openCameraSession() {
        IWKeyApp app = (IWKeyApp) getApplication();
        final Community community = app.getCurrentCommunity();
        final String phone = app.getAccount().getUserName();
        // Without a community or a signed-in user name, no login is tried and the handle stays 0.
        if (community == null || phone == null) {
            return;
        }
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    // execute() blocks on the network, which is why this runs in doInBackground;
                    // body() is null for a non-success HTTP reply.
                    SipConfigResult config = RetrofitManager.getInstance().getSipService()
                            .getSipConifg(community.getCode(), phone).execute().body();
                    // Only a reply code of 1 counts as success; anything else leaves the handle at
                    // 0.
                    if (config == null || config.getCode() != 1) {
                        return 0;
                    }
                    // These values are written onto the app's current community object, so later
                    // reads of it see them.
                    community.setDssUserName(config.getDssUserName());
                    community.setDssPassword(config.getDssPassword());
                    community.setCentraCallee(config.getCentraCallee());
                } catch (IOException e) {
                    Log.e("LinphoneActivity", "no SIP settings", e);
                    return 0;
                }
                Login_Info_t login = new Login_Info_t();
                login.szUsername = bytes(community.getDssUserName());
                login.szPassword = bytes(community.getDssPassword());
                login.szCommunity = bytes(community.getCode());
                login.szPhone = bytes(phone);
                Return_Value_Info_t session = new Return_Value_Info_t();
                // Each call returns 0 on success. Login runs only if Create succeeded, and either
                // failure yields handle 0.
                if (IDpsdkCore.DPSDK_Create(1, session) != 0 || IDpsdkCore.DPSDK_Login(session.nReturnValue, login, 10000) != 0) {
                    return 0;
                }
                return session.nReturnValue;
            }

            @Override
            protected void onPostExecute(Integer session) {
                // Runs on the main thread and overwrites any earlier handle.
                dssSDKHolder.nReturnValue = session;
            }
        }.execute();
    }
}
