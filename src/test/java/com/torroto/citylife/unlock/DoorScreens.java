package com.torroto.citylife.unlock;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torroto.citylife.R;
import com.torroto.citylife.TestSupport;
import com.torroto.citylife.unlock2.Doors;

import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * What the unlock tests share (beside unlock2's Doors): a user signed in to 阳光花园 (C001 on the
 * stub server's seed), texts on screen, tip dialogs and a direct call to the door service.
 */
public final class DoorScreens {
    private DoorScreens() {
    }

    /** Taps a button that xUtils' @Event binds: it drops a tap that comes within 300 ms of the last. */
    static void tap(View button) throws InterruptedException {
        TestSupport.afterAWhile();
        button.performClick();
    }

    /** Waits for a shown tip dialog with this message, and gives it. */
    public static Dialog awaitDialog(final String text) throws Exception {
        Doors.awaitTip(text);
        return ShadowDialog.getLatestDialog();
    }

    /** The texts of the shown TextViews with this id under view, in order. */
    static List<String> texts(View view, int id) {
        List<String> found = new ArrayList<>();
        if (view.getId() == id && view.isShown()) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    /** The shown TextView under view with this id and text, or null. */
    static View find(View view, int id, String text) {
        if (view.getId() == id && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Calls the door service as the app's authorisation screens do, e.g. "saveAuthorizedUser?phone=...". */
    static String doorService(String query) throws Exception {
        try (InputStream in = new URL(Config.SERVER_URL + query).openStream()) {
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }
}
