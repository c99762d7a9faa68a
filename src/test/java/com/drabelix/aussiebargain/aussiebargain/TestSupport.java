/*
 * Static helpers the tests share for raw HTTP calls, waiting on background work, and reading or
 * clicking dialogs and snackbars. Dialog helpers act on the latest dialog Robolectric recorded,
 * and snackbar helpers read the shadow's record, so both act on whatever the app showed last.
 */
package com.drabelix.aussiebargain.aussiebargain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Calls the tests share: the stand-in server over HTTPS, waiting on the app's tasks, dialogs, snackbars. */
final class TestSupport {
    private TestSupport() {
    }

    /** GET, or POST of a JSON body, to a stand-in host; returns the reply's text. */
    static String http(String url, String json) throws Exception {
        // No status check is made: a reply of 400 or more makes getInputStream throw an
        // IOException, which fails the caller.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A null body means a plain GET; setDoOutput must come before getOutputStream can be used.
        if (json != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reads the whole body and decodes it as UTF-8.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Lets AsyncTasks finish and runs the main looper (clock included) until done holds, 10 s at most. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 100 rounds, each of 50 ms sleep plus 100 ms of looper time: about 5 s of wall time and
        // 10 s on the looper clock.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a button of the newest (appcompat) dialog; its handler runs on the main looper. */
    static void clickDialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(which).performClick();
        // Runs the handler the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogText(int id) {
        // Throws NullPointerException when no dialog was shown or the id is not in it.
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /** The text of the newest snackbar the app showed on the activity, or null; its action button is its sibling. */
    static TextView snackbar(Activity a) {
        return ShadowBaseTransientBottomBar.newest(a);
    }

    static String snackbarText(Activity a) {
        TextView bar = snackbar(a);
        // null when the activity showed no snackbar.
        return bar == null ? null : bar.getText().toString();
    }

    static void clickSnackbarAction(Activity a) {
        ((View) snackbar(a).getParent()).findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    }
}
