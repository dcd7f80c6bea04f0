/*
 * Reshares the first Home row with a message. The test checks the share row and the original's
 * reShareCount on the backend. It then checks how the reshare shows on my timeline and on a
 * follower's. A second test rebuilds Main while the dialog is open and checks that the dialog is
 * gone and the timeline still loads.
 */
package io.pid.android.Pidio.app.fragment;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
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
import io.pid.android.Pidio.app.Main;

import static io.pid.android.Pidio.Backend.waitFor;
import static io.pid.android.Pidio.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Resharing a share with a message, from its Home row.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    /** The first row's title, resharer, message (when shown) and reshare count. */
    private static String reshare(RecyclerView list) {
        String shown = "";
        for (int id : new int[]{R.id.item_title, R.id.item_user_shared, R.id.item_description_shared, R.id.lb_count_repeat}) {
            TextView text = row(list, 0).findViewById(id);
            // Each visible text is followed by "|" and hidden ones add nothing, which gives for
            // example "Owner video|by Me Person|Look at this|1|".
            shown += text.getVisibility() == View.VISIBLE ? text.getText() + "|" : "";
        }
        return shown;
    }

    @Test
    public void reshareWithAMessageShowsOnMyTimelineAndMyFollowers() throws Exception {
        ParseUser owner = Backend.newUser("Owner Person");
        ParseObject original = Backend.share("Owner video");
        ParseUser me = Backend.newUser("Me Person");
        ParseUser follower = Backend.newUser("Follower Person");
        Backend.follow(me);
        ParseUser.logIn(me.getUsername(), "secret12");
        Backend.follow(owner);
        Main main = Screens.startMain();
        RecyclerView list = Screens.timeline(main, "Owner video");

        row(list, 0).findViewById(R.id.btnRepeat).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ShareDialog);
        View dialog = main.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        ((EditText) dialog.findViewById(R.id.edt_message)).setText("Look at this");
        dialog.findViewById(R.id.btnShare).performClick();
        Backend.waitForCount(ParseQuery.getQuery("UserActivity").whereEqualTo("type", "share").whereEqualTo("fromUser", me)
                .whereEqualTo("userActivityId", original).whereEqualTo("content", "Look at this"), 1);
        // The original's row must also show one reshare.
        Backend.waitForCount(ParseQuery.getQuery("UserActivity").whereEqualTo("objectId", original.getObjectId()).whereEqualTo("reShareCount", 1), 1);
        Screens.pullToRefresh(main);
        // After the refresh my timeline has two rows, the original and the reshare, and the checks
        // read row 0.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Owner video|by Me Person|Look at this|1|", reshare(list));

        ParseUser.logIn(follower.getUsername(), "secret12");
        RecyclerView theirs = Screens.timeline(Screens.restartMain(), "by Me Person");
        // The follower does not follow the owner, so only the reshare is listed.
        assertEquals(1, theirs.getAdapter().getItemCount());
        assertEquals("Owner video|by Me Person|Look at this|1|", reshare(theirs));
    }

    @Test
    public void aDialogBroughtBackAfterTheProcessEndedCloses() throws Exception {
        Backend.newUser("Share Person");
        Backend.share("Share video");
        Main main = Screens.startMain();
        row(Screens.timeline(main, "Share video"), 0).findViewById(R.id.btnRepeat).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ShareDialog);

        // The Main from Screens.restoreMain, given ShareDialog and "activity", must not keep the
        // dialog once the looper is idle.
        Main back = Screens.restoreMain(ShareDialog.class, "activity");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(back.getSupportFragmentManager().findFragmentByTag("dialog"));
        Screens.timeline(back, "Share video");
    }
}
