/*
 * Checks how the app starts under Robolectric. The launch intent must name Main. A Main built from
 * that intent, with no user created in the test, must start Login next. Once a user and a share
 * exist, Main must open on the home tab, and each of its five tab tags must switch to a page.
 */
package io.pid.android.Pidio.app;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.Screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the manifest's launcher, then Main and its tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void signedOutUserIsSentToLogin() throws Exception {
        Intent next = Screens.launch();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        // setup() takes Main through create, start and resume, so any activity it starts on the
        // way is recorded as the next started activity read below.
        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void signedInUserLandsOnHomeAndEachTabOpensItsPage() throws Exception {
        Backend.newUser("Start Person");
        Backend.share("Start video");
        // The user and share are made first, so the home page has "Start video" to show and the
        // profile page has the full name.
        Main main = Screens.startMain();
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        assertEquals("home", tabs.getCurrentTabTag());
        // Each pair is a tab tag and a text its page must show. A null text only requires
        // Screens.page to find the page; nothing is awaited on it.
        String[][] pages = {{"home", "Start video"}, {"play", null}, {"trending", null},
                {"activity", null}, {"profile", "Start Person"}};
        for (String[] page : pages) {
            tabs.setCurrentTabByTag(page[0]);
            if (page[1] != null) Screens.waitForText(Screens.page(main, page[0]).getView(), page[1]);
            else Screens.page(main, page[0]);
        }
    }
}
