/*
 * Test helpers for Robolectric tests. They keep one backend server in a static field, started
 * lazily and shut down on request. They also pump the main looper until a condition holds, open
 * the activity another one launched, and read the texts shown in dialogs and view trees. waitFor
 * is the polling core that dialogText relies on.
 */
package app.norvomex.texting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.ApiServer;

/** Starts the backend stand-in and follows the app from screen to screen as Android would. */
public final class TestSupport {
    /**
     * Shared by every test in the JVM. startBackend reuses it, so a second call starts nothing
     * new, and stopBackend clears it so the next call starts afresh.
     */
    public static ApiServer server;

    public static ApiServer startBackend() throws Exception {
        if (server == null)
            server = ApiServer.start(443, "target/tls/server.p12", "changeit");
        return server;
    }

    public static void stopBackend() {
        if (server != null)
            server.stop();
        server = null;
    }

    /** Runs the main looper until the condition holds (AsyncTasks answer from real threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Deadline is 20 s from now. Each round idles the looper, checks the condition and sleeps
        // 20 ms, so there are about a thousand checks before it fails.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first runs callbacks that background threads posted, so the condition sees
            // their effects.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The activity that `from` started next, created from that very intent. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // This takes the intent off the shadow's queue, so each call sees the next started
        // activity. Null means nothing was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Building from the same intent gives the new activity its extras. setup() runs it through
        // create, start and resume.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The message of the newest dialog once one shows. */
    public static String dialogText() {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d.findViewById(android.R.id.message);
        // A dialog without a standard message view yields "" instead of failing.
        return message != null ? message.getText().toString() : "";
    }

    /** Every text the view tree shows, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        // Depth-first, own text before the children's, and empty texts are skipped. For example, a
        // visible layout holding "Hi" and a button "Send" gives "Hi\nSend\n".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    static void idle() {
        // Runs only what is already queued on the main looper. Unlike waitFor, it does not wait
        // for work from other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
