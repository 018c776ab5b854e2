/*
 * Runs a single Robolectric test that starts a local GameServer with an empty temporary CDN folder
 * and walks the app's screens; main lets it run on its own. For each screen it builds the activity
 * and uses settle to wait for the threads that screen started. It then prints the visible texts,
 * fields, buttons, dialogs and the latest toast, and follows the intent the screen started next.
 * The printed set is shared across screens, so a dialog that stays shown is printed only once.
 */
package com.dorvania.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric against the stand-in game server and prints what
 * each screen shows. The launcher activity by default, or the one named by -Dactivity=NAME
 * (e.g. LoginActivity, GameActivity) or main's first argument. It follows up to 3 activities
 * that a screen starts next.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchIT {
    /**
     * Upper bound on how long settle waits for a single screen.
     */
    private static final long SETTLE_MS = 15000;
    /**
     * Dialogs already printed, so a dialog still listed as shown on a later hop is not printed
     * again.
     */
    private final Set<Dialog> printed = new HashSet<>();

    public static void main(String[] args) {
        // A non-empty first argument overrides -Dactivity, because launch reads only the system
        // property.
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("activity", args[0]);
        Result result = new JUnitCore().run(LaunchIT.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        // Failure traces go to stderr first, then the exit status is 0 on success and 1 on
        // failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // deleteOnExit removes the folder only if it is empty at exit.
        File cdn = Files.createTempDirectory("gameclient-cdn").toFile();
        cdn.deleteOnExit();
        GameServer server = new GameServer(LoginActivity.SERVER_IDS, cdn);
        GameServer.install();
        System.out.println("[launch] stand-in game server at http://127.0.0.1:" + server.port()
                + " (empty CDN folder " + cdn + ")");
        String name = System.getProperty("activity", "").trim();
        // With no name the walk begins at DownloadActivity; a simple name is resolved in the
        // com.dorvania.client package, and a dotted name is used as given.
        Class<?> cls = name.isEmpty() ? DownloadActivity.class
                : Class.forName(name.contains(".") ? name : "com.dorvania.client." + name);
        Intent intent = null;
        try {
            // At most four screens: the first plus up to three that follow; the walk ends early
            // when a screen starts nothing.
            for (int hop = 0; hop < 4 && cls != null; hop++) {
                Class<? extends Activity> ac = cls.asSubclass(Activity.class);
                System.out.println("\n=== " + ac.getSimpleName() + " ===");
                // The snapshot is taken before setup, so settle waits only on threads created
                // while this screen starts.
                Set<Thread> before = Thread.getAllStackTraces().keySet();
                // The first screen gets a default intent; later screens get the intent the
                // previous one started, so its extras carry over.
                Activity activity = (intent == null ? Robolectric.buildActivity(ac)
                        : Robolectric.buildActivity(ac, intent)).setup().get();
                settle(before);
                printScreen(activity);
                intent = shadowOf(activity).getNextStartedActivity();
                // An intent with no explicit component cannot be followed, so it ends the walk.
                cls = intent == null || intent.getComponent() == null ? null
                        : Class.forName(intent.getComponent().getClassName());
                if (cls != null) System.out.println("[launch] started next: " + cls.getSimpleName());
            }
        } finally {
            // Stops the server even when building or printing a screen throws.
            server.stop();
        }
    }

    // Idles the main looper in step with the clock until the threads started since `before` end
    // (at least 1 s, at most SETTLE_MS).
    private static void settle(Set<Thread> before) throws InterruptedException {
        // Each round advances the main looper's clock by 100 ms and sleeps 100 ms of real time,
        // keeping posted delays in step with background threads; exit is not checked for about the
        // first second, then the loop ends at the first round with no new live non-daemon thread,
        // and after 15 s regardless.
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < SETTLE_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            if (System.currentTimeMillis() - start < 1000) continue;
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet())
                busy |= t.isAlive() && !t.isDaemon() && !before.contains(t);
            if (!busy) break;
        }
        // A final idle runs whatever the last threads posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void printScreen(Activity activity) {
        System.out.println("[screen] " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        // printViews returns the number of lines printed, so zero means nothing visible had text.
        if (printViews(activity.getWindow().getDecorView(), "  ") == 0)
            System.out.println("  (no text on screen)");
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // printed.add is false for a dialog seen before; a hidden dialog is skipped without
            // being recorded, so it still prints if it shows on a later screen.
            if (!d.isShowing() || !printed.add(d)) continue;
            System.out.println("[dialog]");
            if (d instanceof AlertDialog) {
                ShadowAlertDialog sd = shadowOf((AlertDialog) d);
                if (sd.getTitle() != null) System.out.println("  title: " + sd.getTitle());
                if (sd.getMessage() != null) System.out.println("  message: " + sd.getMessage());
                CharSequence[] items = sd.getItems();
                if (items != null) for (CharSequence item : items) System.out.println("  item: " + item);
                // Only visible buttons that have a label are printed.
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL,
                        AlertDialog.BUTTON_NEGATIVE}) {
                    Button b = ((AlertDialog) d).getButton(which);
                    if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0)
                        System.out.println("  [button] " + b.getText());
                }
                // getView is the dialog's custom content, printed with the same rules as the
                // screen.
                if (sd.getView() != null) printViews(sd.getView(), "  ");
            } else if (d.getWindow() != null) {
                // Any other dialog prints its whole window.
                printViews(d.getWindow().getDecorView(), "  ");
            }
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("[toast] " + toast);
    }

    // Prints the visible texts under v and returns how many lines it printed.
    private static int printViews(View v, String indent) {
        // A view that is not VISIBLE hides its whole subtree, so none of its children are printed.
        if (v.getVisibility() != View.VISIBLE) return 0;
        int n = 0;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText() == null ? "" : t.getText().toString().trim();
            // EditText is a TextView, so it is tested first; a field prints even when empty, with
            // its hint when there is one.
            if (v instanceof EditText) {
                CharSequence hint = t.getHint();
                System.out.println(indent + "[field] " + text + (hint != null ? "  (hint: " + hint + ")" : ""));
                n++;
            } else if (!text.isEmpty()) {
                // Clickable text views are labelled as buttons too; blank text prints nothing, and
                // a group's children are visited either way.
                System.out.println(indent + (v instanceof Button || v.isClickable() ? "[button] " : "") + text);
                n++;
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) n += printViews(g.getChildAt(i), indent);
        }
        return n;
    }
}
