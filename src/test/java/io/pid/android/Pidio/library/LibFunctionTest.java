/*
 * Robolectric unit tests for LibFunction helpers: link spans made by clickify, the username and
 * email checks, relative-time texts and clock text for seconds. The clickify tests fire each
 * ClickableSpan's onClick directly and record which listener value came back, so no touch handling
 * is involved.
 */
package io.pid.android.Pidio.library;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.pid.android.Pidio.listener.OnClickDescriptionListener;
import io.pid.android.Pidio.listener.OnClickListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LibFunctionTest {

    private static ClickableSpan[] spans(TextView view) {
        // The cast expects clickify to have replaced the view's text with a Spanned that carries
        // the spans.
        Spanned text = (Spanned) view.getText();
        return text.getSpans(0, text.length(), ClickableSpan.class);
    }

    @Test
    public void clickifyHandsEachLinkTypeItsValue() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        // The text holds one mention, one hashtag and one URL with a query string.
        view.setText("hi @anna see #music at http://x.example/a?b=1 now");
        final List<String> got = new ArrayList<>();
        LibFunction.clickify(view, new OnClickDescriptionListener() {
            @Override
            public void onClick(String value, int typelink) {
                got.add(typelink + ":" + value);
            }
        });
        for (ClickableSpan span : spans(view)) span.onClick(view);
        // Exactly three calls means no span was added for plain words such as "hi".
        assertEquals(3, got.size());
        assertTrue(got.contains("1:anna"));
        assertTrue(got.contains("2:music"));
        // The expected value keeps "?b=1", so URL matching must not stop at the '?'.
        assertTrue(got.contains("3:http://x.example/a?b=1"));
    }

    @Test
    public void clickifyLiteralKeepsEarlierLinks() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText("Read the Terms of Use and Privacy Policy.");
        final List<String> got = new ArrayList<>();
        LibFunction.clickify(view, "Terms of Use", new OnClickListener() {
            @Override
            public void onClick() {
                got.add("terms");
            }
        }, 0xFF999999);
        // Applying a second phrase to the same view must not drop the span added for the first.
        LibFunction.clickify(view, "Privacy Policy", new OnClickListener() {
            @Override
            public void onClick() {
                got.add("privacy");
            }
        }, 0xFF999999);
        Spanned text = (Spanned) view.getText();
        ClickableSpan[] all = spans(view);
        assertEquals(2, all.length);
        for (ClickableSpan span : all) {
            // Each span is identified by the text it covers, then its click must add the matching
            // listener's entry last.
            String covered = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
            span.onClick(view);
            assertEquals(covered.startsWith("Terms") ? "terms" : "privacy", got.get(got.size() - 1));
        }
    }

    @Test
    public void usernameRuleIsFourToTwelveLettersOrDigits() {
        assertTrue(LibFunction.checkValidUsername("anna2024"));
        // Three characters is below the minimum of four.
        assertFalse(LibFunction.checkValidUsername("ann"));
        // Thirteen letters is one over the maximum of twelve.
        assertFalse(LibFunction.checkValidUsername("abcdefghijklm"));
        // The underscore fails the letters-or-digits rule even though the length is fine.
        assertFalse(LibFunction.checkValidUsername("an_na"));
    }

    @Test
    public void emailNeedsNameDomainAndSuffix() {
        assertTrue(LibFunction.isEmailValid("anna@mail.example"));
        // A domain without a dot-suffix is rejected.
        assertFalse(LibFunction.isEmailValid("anna@mail"));
        assertFalse(LibFunction.isEmailValid("anna.mail.example"));
    }

    @Test
    public void daysAgoTexts() {
        long now = System.currentTimeMillis();
        assertEquals("just now", LibFunction.getDaysAgo(new Date(now - 5000)));
        assertEquals("1 minute ago", LibFunction.getDaysAgo(new Date(now - 61000)));
        // The extra second puts the age just past three hours, so rounding down gives 3.
        assertEquals("3 hours ago", LibFunction.getDaysAgo(new Date(now - 3 * 3600000L - 1000)));
        assertEquals("2 days ago", LibFunction.getDaysAgo(new Date(now - 2 * 86400000L - 1000)));
        assertEquals("now", LibFunction.getDaysAgoShort(new Date(now - 5000)));
        assertEquals("5m", LibFunction.getDaysAgoShort(new Date(now - 5 * 60000L - 1000)));
        // Fifteen days is shown in whole weeks: 15 / 7 rounds down to 2.
        assertEquals("2w", LibFunction.getDaysAgoShort(new Date(now - 15 * 86400000L)));
    }

    @Test
    public void secondsBecomeClockText() {
        assertEquals("0:05", LibFunction.scondToTimeString(5));
        assertEquals("1:15", LibFunction.scondToTimeString(75));
        // 3725 s is 1 h, 2 min, 5 s; once hours appear the minutes are padded to two digits.
        assertEquals("1:02:05", LibFunction.scondToTimeString(3725));
    }
}
