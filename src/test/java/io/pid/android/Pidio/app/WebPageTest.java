/*
 * Opens each legal link on the sign-up form. For each one it checks that the WebPage started by
 * the click has that link's label as its action bar title and that its WebView was asked to load
 * the expected URL.
 */
package io.pid.android.Pidio.app;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.pid.android.Pidio.R;
import io.pid.android.Pidio.Screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * WebPage as the sign-up form's Terms of Use and Privacy Policy links open it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    @Test
    public void termsAndPrivacyOpenTheirPage() throws Exception {
        Login login = Screens.startLogin();
        // Shows the sign-up form, whose lbToc label carries both links.
        login.findViewById(R.id.btnSignUpShow).performClick();
        TextView toc = (TextView) login.findViewById(R.id.lbToc);
        String[][] links = {{"Terms of Use", "http://app-site.example/terms"}, {"Privacy Policy", "http://app-site.example/privacy"}};
        for (String[] link : links) {
            Screens.clickText(toc, link[0]);
            // The shadow only records the start and does not launch anything, so WebPage is built
            // by hand from the same intent.
            Intent opened = shadowOf(login).getNextStartedActivity();
            WebPage page = Robolectric.buildActivity(WebPage.class, opened).setup().get();
            assertEquals(link[0], page.getSupportActionBar().getTitle());
            assertEquals(link[1], shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        }
    }
}
