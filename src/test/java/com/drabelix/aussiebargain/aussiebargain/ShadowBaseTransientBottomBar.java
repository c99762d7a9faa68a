/*
 * Robolectric shadow that records every snackbar as it is shown and then lets the real show run,
 * so tests can look snackbars up per activity afterwards. SHOWN is a static list shared by all
 * tests and filled in show order. on filters it by the activity behind each bar's context, and
 * newest takes the last match.
 */
package com.drabelix.aussiebargain.aussiebargain;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.TextView;

import com.google.android.material.snackbar.BaseTransientBottomBar;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Keeps each snackbar the app shows, so tests read what it showed. Material's SnackbarManager holds
 * a snackbar that waits behind another only weakly until it shows, so a garbage collection could
 * drop it before it reaches the screen. Registered in robolectric.properties; cleared by Host.
 */
@Implements(BaseTransientBottomBar.class)
public class ShadowBaseTransientBottomBar {
    /**
     * Holds strong references, so entries last until the list is cleared.
     */
    static final List<BaseTransientBottomBar<?>> SHOWN = new ArrayList<>();

    @RealObject
    private BaseTransientBottomBar<?> bar;

    @Implementation
    protected void show() {
        SHOWN.add(bar);
        // Direct reaches the real show; calling bar.show() here would enter this shadow again and
        // recurse.
        reflector(Shows.class, bar).show();
    }

    @ForType(BaseTransientBottomBar.class)
    interface Shows {
        @Direct
        void show();
    }

    /** The snackbars shown on the activity, oldest first. */
    static List<BaseTransientBottomBar<?>> on(Activity activity) {
        List<BaseTransientBottomBar<?>> bars = new ArrayList<>();
        for (BaseTransientBottomBar<?> shown : SHOWN) {
            Context c = shown.getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            // An identity check, so only that exact instance matches and a recreated activity does
            // not see the old one's bars.
            if (c == activity) bars.add(shown);
        }
        return bars;
    }

    /** The text of the newest snackbar shown on the activity, or null; its action button is its sibling. */
    static TextView newest(Activity activity) {
        List<BaseTransientBottomBar<?>> bars = on(activity);
        // Returns the TextView rather than its text, so callers can also reach its parent and the
        // action button.
        return bars.isEmpty() ? null : bars.get(bars.size() - 1).getView().findViewById(com.google.android.material.R.id.snackbar_text);
    }
}
