package com.torroto.citylife;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user does: from the manifest's launcher, following each screen the app opens,
 * with the main looper and its clock running while the stub server answers; prints each screen
 * (activity and visible texts) to the stream it is given.
 */
final class AppRunner {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrintStream out;
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /** Intents for other apps (gallery, crop, camera, dialer), for the test to answer. */
    final List<Intent> outside = new ArrayList<>();
    private final Set<Activity> paused = new HashSet<>();
    /** The intents of the screens opened since the last waitForScreen, as the app sent them. */
    private final List<Intent> opened = new ArrayList<>();
    Activity screen;
    private String printed = "";
    private int toasts = ShadowToast.shownToastCount();

    AppRunner(PrintStream out) {
        this.out = out;
    }

    /** The stub server's data back to its seed, and an app with nothing stored. */
    static void reset() throws IOException {
        TestSupport.resetServer();
        TestSupport.freshApp();
    }

    /** A new start of the app (a new process on what it has stored) from its launcher. */
    Activity launch() throws Exception {
        close();
        TestSupport.freshApp();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        start(main.setClassName(app, app.getPackageManager().resolveActivity(main, 0).activityInfo.name));
        settle();
        return screen;
    }

    void close() {
        while (!screens.isEmpty()) {
            leave(screens.pop());
        }
        screen = null;
    }

    private void start(Intent intent) throws ClassNotFoundException, PackageManager.NameNotFoundException {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            close();
        } else if (bringBack(intent)) {
            return;
        } else if (screen != null && screen.isFinishing()) {
            leave(screens.pop());
        } else if (screen != null) {
            paused.add(screens.peek().pause().get());
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        opened.add(new Intent(intent));
        screens.push(Robolectric.buildActivity(type, intent).setup());
        screen = screens.peek().get();
    }

    /**
     * A singleTask screen already in the stack, as Android treats it: the screens above it finish
     * and it takes the intent (onNewIntent) instead of a new one starting.
     */
    private boolean bringBack(Intent intent) throws PackageManager.NameNotFoundException {
        if (app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
            return false;
        }
        for (ActivityController<? extends Activity> controller : screens) {
            if (controller.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                while (screens.peek() != controller) {
                    leave(screens.pop());
                }
                opened.add(new Intent(intent));
                controller.newIntent(intent);
                if (paused.remove(controller.get())) {
                    controller.resume();
                }
                screen = controller.get();
                return true;
            }
        }
        return false;
    }

    private void leave(ActivityController<? extends Activity> controller) {
        if (!paused.remove(controller.get())) {
            controller.pause();
        }
        controller.stop().destroy();
    }

    /** One turn of the app; true when it opened a screen. */
    private boolean turn() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        boolean opened = false;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                start(next);
                opened = true;
            } else {
                outside.add(next);
            }
        }
        if (screen != null && screen.isFinishing()) {
            leave(screens.pop());
            screen = screens.isEmpty() ? null : screens.peek().get();
            if (screen != null && paused.remove(screen)) {
                screens.peek().resume();
            }
            opened = true;
        }
        print();
        Thread.sleep(20);
        return opened;
    }

    /** Runs the app until it has opened no screen for a while. */
    void settle() throws Exception {
        long end = System.currentTimeMillis() + 800;
        while (System.currentTimeMillis() < end) {
            if (turn()) {
                end = System.currentTimeMillis() + 800;
            }
        }
    }

    /** Runs the app until the condition holds (ten seconds at most). */
    void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out on " + (screen == null ? "no screen" : screen.getClass().getSimpleName()) + ", last toast " + toast());
            }
            turn();
        }
    }

    /** Runs the app until it has opened a screen of that type (which may have moved on since). */
    Intent waitForScreen(Class<? extends Activity> type) throws Exception {
        waitFor(() -> opened.stream().anyMatch(i -> i.getComponent().getClassName().equals(type.getName())));
        Intent found = opened.stream().filter(i -> i.getComponent().getClassName().equals(type.getName())).findFirst().get();
        opened.clear();
        return found;
    }

    void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(toast()));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The shown views: the latest dialog or popup window when showing, else the screen. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        if (popup != null && popup.isShowing()) {
            roots.add(popup.getContentView());
        }
        if (screen != null) {
            roots.add(screen.getWindow().getDecorView());
        }
        return roots;
    }

    /** The topmost shown view with that id (a fragment's over its activity's). */
    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        for (View root : roots()) {
            List<View> found = new ArrayList<>();
            collect(root, found);
            for (int i = found.size() - 1; i >= 0; i--) {
                if (found.get(i).getId() == id) {
                    return (T) found.get(i);
                }
            }
        }
        throw new AssertionError("no view " + app.getResources().getResourceEntryName(id) + " shown");
    }

    /** The texts of all shown views with that id (rows of a list). */
    List<String> texts(int id) {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            List<View> found = new ArrayList<>();
            collect(root, found);
            for (View v : found) {
                if (v.getId() == id) {
                    texts.add(((TextView) v).getText().toString());
                }
            }
        }
        return texts;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    void click(int id) throws Exception {
        view(id).performClick();
        settle();
    }

    /** A step of a user: "text" taps what shows it, "id=text" types into a field, "back" goes back. */
    void step(String step) throws Exception {
        if (step.equals("back")) {
            screen.onBackPressed();
        } else if (step.contains("=")) {
            String[] field = step.split("=", 2);
            type(app.getResources().getIdentifier(field[0], "id", app.getPackageName()), field[1]);
        } else {
            tap(step);
        }
        settle();
    }

    private void tap(String text) {
        for (View root : roots()) {
            List<View> found = new ArrayList<>();
            collect(root, found);
            for (int i = found.size() - 1; i >= 0; i--) {
                View v = found.get(i);
                if (v instanceof TextView && v.isClickable() && text.contentEquals(((TextView) v).getText())) {
                    v.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("nothing shows " + text);
    }

    private static void collect(View view, List<View> into) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    private void print() {
        if (out == null || screen == null) {
            return;
        }
        StringBuilder shown = new StringBuilder("== " + screen.getClass().getSimpleName() + "\n  ");
        for (View root : roots()) {
            List<View> found = new ArrayList<>();
            collect(root, found);
            for (View v : found) {
                if (v instanceof EditText) {
                    CharSequence t = ((EditText) v).getText();
                    shown.append("[").append(app.getResources().getResourceEntryName(v.getId())).append(": ")
                            .append(t.length() > 0 ? t : ((EditText) v).getHint()).append("] ");
                } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                    shown.append(((TextView) v).getText()).append(" | ");
                }
            }
        }
        if (!shown.toString().equals(printed)) {
            printed = shown.toString();
            out.println(printed);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.println("  toast: " + toast());
        }
    }
}
