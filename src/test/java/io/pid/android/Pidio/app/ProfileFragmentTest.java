/*
 * Tests the profile tab for the signed-in user: header name, initial and counts, the list of my
 * shares, pull-to-refresh, each share's More menu, and the promote action that shares my profile.
 * text reads a TextView by id, and shared takes the next activity Main started, checks it is a
 * chooser and returns the text of the intent it wraps.
 */
package io.pid.android.Pidio.app;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.Screens;

import static io.pid.android.Pidio.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile tab: my header, counts and shares, and sharing my profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The text of the "Share via" chooser Main started. */
    static String shared(Main main) {
        // Each call takes the next started activity, so one call matches one share action.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void myProfileShowsHeaderCountsAndSharesAndRefreshes() throws Exception {
        final ParseUser me = Backend.newUser("mia Stone");
        Backend.share("Mia video");
        // Follows an existing user; the stored followingCount is polled until it reaches 1, as it
        // is updated on the record after the follow saves.
        Backend.follow(ParseUser.getQuery().whereEqualTo("username", "alice").getFirst());
        waitFor(() -> {
            try {
                return ParseQuery.getQuery("_User").get(me.getObjectId()).getInt("followingCount") == 1;
            } catch (Exception e) {
                return false;
            }
        });
        Main main = Screens.startMain();
        View page = Screens.tab(main, "profile").getView();
        Screens.waitForText(page, "@" + me.getUsername());
        Screens.waitForText(page, "Mia video");
        assertEquals("mia Stone", text(page, R.id.lb_title));
        // The name starts lower-case but the initial shows upper-case.
        assertEquals("M", text(page, R.id.avatar_label));
        // Zero followers reads "0 follower", not plural.
        assertEquals("0 follower", text(page, R.id.lb_follower));

        ParseObject second = Backend.share("Second video");
        // Waits for the local user to carry followingCount, so the refreshed header can show it.
        waitFor(() -> ParseUser.getCurrentUser().getNumber("followingCount") != null);
        Screens.pullToRefresh((RecyclerView) page.findViewById(R.id.ls_item));
        Screens.waitForText(page, "Second video");
        assertEquals("1 following", text(page, R.id.lb_following));

        RecyclerView rv = (RecyclerView) page.findViewById(R.id.ls_item);
        waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null);
        // Row 0 is the newest share, "Second video".
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnMore).performClick();
        Screens.tapMenu(Screens.page(main, "profile"), "Share via...");
        // The shared text is the title, a space, then more.
        assertTrue(shared(main).startsWith("Second video "));
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnMore).performClick();
        Screens.tapMenu(Screens.page(main, "profile"), "Delete");
        // Delete removes the share's UserActivity row; the count is polled until it reaches 0.
        Backend.waitForCount(ParseQuery.getQuery("UserActivity").whereEqualTo("objectId", second.getObjectId()), 0);
    }

    @Test
    public void promoteSharesMyProfile() throws Exception {
        String name = Backend.newUser("Mia Stone").getUsername();
        Main main = Screens.startMain();
        Screens.tab(main, "profile");
        shadowOf(main).clickMenuItem(R.id.action_promote);
        // The text is the full name, the username after @ in brackets, then the profile address
        // ending in the username.
        assertEquals("Mia Stone (@" + name + ") http://app-site.example/user/" + name, shared(main));
    }
}
