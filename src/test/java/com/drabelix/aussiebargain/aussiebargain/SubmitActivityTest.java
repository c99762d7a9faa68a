/*
 * Checks the deal submission form. The filled fields become one submit URL carried in the
 * submitURL extra, and that URL opens on the deal page. An empty title or URL is refused with a
 * snackbar and opens nothing. The expected URL shows each field form-encoded as an edit[...] query
 * parameter.
 */
package com.drabelix.aussiebargain.aussiebargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

/** Submitting a deal. */
public class SubmitActivityTest extends DealTestSupport {

    /**
     * Starts a new form on each call, so the required-field test checks two separate forms.
     */
    private static SubmitActivity fill(String title, String url) {
        SubmitActivity form = start(SubmitActivity.class, new Intent(app(), SubmitActivity.class));
        ((TextView) form.findViewById(R.id.subTitle)).setText(title);
        ((TextView) form.findViewById(R.id.subURL)).setText(url);
        return form;
    }

    @Test
    public void theFilledFormOpensTheSubmitPage() {
        SubmitActivity form = fill("TV & Soundbar Sale", "https://shop.example/tv?ref=deal&size=65");
        ((TextView) form.findViewById(R.id.subCoupon)).setText("SAVE 10");
        ((TextView) form.findViewById(R.id.subStartDate)).setText("1 Mar");
        ((TextView) form.findViewById(R.id.subEnd)).setText("31 Mar");
        press(form.getWindow().getDecorView(), "Submit");

        // Form encoding turns spaces into + and & into %26; the product URL is encoded whole, so
        // its own ? & = become %3F %26 %3D.
        String url = "https://www.ozbargain.com.au/deals/submit?edit[title]=TV+%26+Soundbar+Sale"
                + "&edit[url]=https%3A%2F%2Fshop.example%2Ftv%3Fref%3Ddeal%26size%3D65"
                + "&edit[start]=1+Mar&edit[expiry]=31+Mar&edit[coupon]=SAVE+10";
        Intent sent = shadowOf(form).getNextStartedActivity();
        assertEquals(url, sent.getStringExtra("submitURL"));
        WebActivity page = start(WebActivity.class, sent);
        assertPage(page, url, "Submit Deal");
        // Share is disabled on the submit page, unlike on deal pages.
        assertFalse(page.findViewById(R.id.webControlShare).isEnabled());
    }

    @Test
    public void titleAndUrlAreRequired() {
        // The first form lacks the URL and the second lacks the title; each must be refused on its
        // own.
        for (SubmitActivity form : new SubmitActivity[]{fill("Big TV Sale", ""), fill("", "https://shop.example/tv")}) {
            press(form.getWindow().getDecorView(), "Submit");
            assertEquals("Title / URL cannot be empty", snack(form));
            // No started activity means the submit page never opened.
            assertNull(shadowOf(form).getNextStartedActivity());
        }
    }
}
