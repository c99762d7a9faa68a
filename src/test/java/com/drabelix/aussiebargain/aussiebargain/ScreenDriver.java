/*
 * Gives screen tests shared helpers that build launch intents, open screens, read back the intents
 * the app asked for, drive the main looper and find shown text views. Robolectric's application
 * shadow records requested activities and services in order without running them, so nextActivity
 * and nextService hand them out one at a time. search clears the recorded services before its
 * click, so the intent it returns is the one that click produced. frames advances the looper clock
 * and draws; waitFor polls a condition with real sleeps between idle calls.
 */
package com.drabelix.aussiebargain.aussiebargain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the screen tests: on top of the host's part, starts screens as the app does, and lets the main
 * looper and frames run.
 */
public abstract class ScreenDriver extends Host {
    static <T extends Activity> T start(Class<T> screen) {
        // Builds an explicit intent for the class against the Robolectric application, the same
        // shape a plain startActivity from the app uses, then hands off to the two-argument start.
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** The deal page as a deal notification opens it. */
    static Intent dealPage() {
        // The extra keys must be spelled exactly as WebActivity reads them, and tests compare
        // theURL from this intent against what the page loads.
        return new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("EnumWeb", "FCM")
                .putExtra("theURL", "https://www.ozbargain.com.au/node/1001").putExtra("theTitle", "A deal");
    }

    /** Searches for the term on a new search screen and returns the request it sends to SearchService. */
    static Intent search(String term) {
        Activity search = start(SearchActivity.class);
        ((TextView) search.findViewById(R.id.searchTextField)).setText(term);
        // Drops services recorded by earlier starts, so nextService returns the one the Search
        // click requests and not a leftover.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The button is found by its visible label; text returns null when no shown view has it,
        // and this line then throws NullPointerException.
        text(search, "Search").performClick();
        return nextService();
    }

    /** The next activity or service the app asked for (Robolectric records them, it does not run them). */
    static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Draws about half a second of frames, as the screen would, so that animations such as the drawer's settle. */
    static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized to the decor view; a view not yet laid out has zero width or height,
        // and createBitmap throws for that.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 30 rounds of 16 ms give 480 ms of looper time, each followed by a draw so that
        // draw-driven animations move on.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s of sleep; it returns quietly when the condition
        // never holds, leaving the caller's assertion to report the failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** The shown TextView (or Button) with this text, or null. */
    static TextView text(Activity activity, String text) {
        return text(activity.getWindow().getDecorView(), text);
    }

    static TextView text(View view, String text) {
        // isShown leaves out views that are invisible or gone themselves or sit under such a
        // parent; the whole text must match exactly.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        // Depth-first in child order, so when several views share the text, the first in layout
        // order wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
