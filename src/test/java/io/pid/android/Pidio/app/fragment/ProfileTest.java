/*
 * Opens another user's profile through my followers list. The header and shares must show.
 * Following, and unfollowing after confirming, must add and then remove a follow row. Block, then
 * Unblock, must add and then remove a block row, with toasts. A report must be saved as spam.
 */
package io.pid.android.Pidio.app.fragment;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.Screens;
import io.pid.android.Pidio.app.Main;
import io.pid.android.Pidio.cache.CacheFollowing;

import static io.pid.android.Pidio.Backend.waitFor;
import static org.junit.Assert.assertEquals;

/**
 * Another user's profile: header, shares, follow, block and report.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Selects UserActivity rows of one type sent from me to other.
     */
    static ParseQuery<?> rows(ParseUser me, ParseUser other, String type) {
        return ParseQuery.getQuery("UserActivity").whereEqualTo("type", type).whereEqualTo("fromUser", me).whereEqualTo("toUser", other);
    }

    /**
     * A failed count returns false rather than throwing, so waitFor can retry it.
     */
    static boolean count(ParseQuery<?> query, int n) {
        try {
            return query.count() == n;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void anotherUsersProfileShowsHeaderAndSharesAndFollowsBlocksAndReports() throws Exception {
        final ParseUser me = Backend.newUser("Mia Stone");
        final ParseUser oto = Backend.newUser("Oto Vale");
        Backend.share("Oto video");
        Backend.follow(me);
        ParseUser.logIn(me.getUsername(), "secret12");
        Main main = Screens.startMain();
        Screens.tab(main, "profile");
        View page = ProfileFollowersTest.openUser(main, R.id.btnFollower, ProfileFollowers.class);
        // "1 following" reflects Oto following me.
        for (String text : new String[]{"Oto Vale", "@" + oto.getUsername(), "1 following", "Oto video"}) {
            Screens.waitForText(page, text);
        }

        View follow = page.findViewById(R.id.btnFollow);
        // The taps come only after CacheFollowing.has(oto) is true. The first tap then adds one
        // follow row, and the second removes it once the dialog is confirmed.
        waitFor(() -> CacheFollowing.has(oto));
        follow.performClick();
        waitFor(() -> count(rows(me, oto, "follow"), 1));
        follow.performClick();
        Screens.waitForDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> count(rows(me, oto, "follow"), 0));

        final Toolbar toolbar = (Toolbar) page.findViewById(R.id.toolbar);
        // The block item shows only once the toolbar menu has it visible.
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_block) != null && toolbar.getMenu().findItem(R.id.action_block).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_block, 0);
        AlertDialog ask = Screens.waitForDialog(null);
        assertEquals("Block Oto Vale?", Screens.message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "User blocked".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, rows(me, oto, "block").count());
        waitFor(() -> "Unblock".equals(toolbar.getMenu().findItem(R.id.action_block).getTitle().toString()));
        // The second tap on the same item, now titled Unblock, removes the block row without
        // asking.
        toolbar.getMenu().performIdentifierAction(R.id.action_block, 0);
        waitFor(() -> "User unblocked".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rows(me, oto, "block").count());

        toolbar.getMenu().performIdentifierAction(R.id.action_report, 0);
        // Item position 2 of the report list is saved with content "spam".
        Screens.waitForDialog(ask).getListView().performItemClick(null, 2, 2);
        waitFor(() -> count(rows(me, oto, "report").whereEqualTo("content", "spam"), 1));
    }
}
