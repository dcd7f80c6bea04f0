/*
 * Tests the Play tab under Robolectric: a first row of my bookmarks, then one row per followed
 * user with that user's shares, pull-to-refresh, paging at the list end, and opening the player
 * and a profile from a row. Users, shares and follow rows are written straight to the backend, and
 * the signed-in user is whoever was created or logged in last, so the viewer is always created
 * after the people it follows. settle waits until the adapter reports no load in progress and the
 * last adapter position is bound, because loading is asynchronous.
 */
package io.pid.android.Pidio.app;

import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.Screens;
import io.pid.android.Pidio.adapter.AdapterListUser;
import io.pid.android.Pidio.app.ManagePlayer.ManagePlayer;
import io.pid.android.Pidio.app.fragment.Profile;

import static io.pid.android.Pidio.Backend.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Play tab: the users I follow, each with a strip of their shares, after my bookmarks.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayFragmentTest {

    private static PlayFragment playTab(Main main) {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("play");
        return (PlayFragment) Screens.page(main, "play");
    }

    /** Waits until no page is loading and the list has bound its rows. */
    private static void settle(final RecyclerView list) {
        // Both conditions are needed: a bound last row alone can be left over from before a
        // reload.
        waitFor(() -> !((AdapterListUser) list.getAdapter()).isLoading && list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1) != null);
    }

    private static void follow(ParseUser user) throws Exception {
        // fromUser is the current user, so the signed-in user must be the follower when this runs.
        ParseObject follow = new ParseObject("UserActivity");
        follow.put("fromUser", ParseUser.getCurrentUser());
        follow.put("toUser", user);
        follow.put("type", "follow");
        follow.save();
    }

    @Test
    public void showsBookmarksThenFollowedUsersAndOpensProfileAndPlayer() throws Exception {
        ParseUser followed = Backend.newUser("Followed Person");
        // Posted while the followed user is signed in, so the share is theirs; the next newUser
        // makes a separate viewer current.
        ParseObject share = Backend.share("Followed video");
        Backend.newUser("Play Person");
        follow(followed);
        Pidio.addFeedBookmark(share).save();
        Main main = Screens.startMain();
        View page = playTab(main).getView();
        Screens.waitForText(page, "Followed Person @" + followed.getUsername());
        RecyclerView list = (RecyclerView) page.findViewById(R.id.ls_item);
        settle(list);
        // Row 0 is the bookmarks row.
        assertNotNull(Screens.find(list.getChildAt(0), "Your Bookmarks"));
        Screens.waitForText(list.getChildAt(0), "Followed video");

        // After a pull, a newly followed user and a new bookmark show, each row with its own user's shares.
        String me = ParseUser.getCurrentUser().getUsername();
        ParseUser late = Backend.newUser("Late Person");
        ParseObject lateShare = Backend.share("Late video");
        // Creating the new user signed them in; logging back in restores the viewer before
        // following.
        ParseUser.logIn(me, "secret12");
        follow(late);
        Pidio.addFeedBookmark(lateShare).save();
        Screens.pullToRefresh(list);
        // Three rows: bookmarks, then the newest follow, then the older one.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        settle(list);
        Screens.waitForText(Screens.row(list, 0), "Late video");
        // Row 1 is the newly followed user's row, holding only that user's share.
        Screens.waitForText(Screens.row(list, 1), "Late video");
        assertNull(Screens.find(Screens.row(list, 1), "Followed video"));

        View user = Screens.row(list, 2), video = Screens.waitForText(user, "Followed video");

        while (video.findViewById(R.id.btnThumbnail) == null) video = (View) video.getParent();
        video.findViewById(R.id.btnThumbnail).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ManagePlayer.class.getName(), started.intent.getComponent().getClassName());
        // Tapping a thumbnail puts that share in Main.PlayList before the player starts.
        assertEquals(share.getObjectId(), Main.PlayList.getItem().getFeed().getObjectId());

        user.findViewById(R.id.btnUserInfo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The profile replaces the list inside the Play tab.
        assertTrue(Screens.page(main, "play") instanceof Profile);
        Screens.waitForText(Screens.page(main, "play").getView(), "Followed Person");
    }

    @Test
    public void pullRefreshesAndTheEndLoadsTheNextPage() throws Exception {
        ParseUser oldest = Backend.newUser("Oldest Person"), often = Backend.newUser("Often Person"), late = Backend.newUser("Late Person"), newest = Backend.newUser("Newest Person");
        Backend.newUser("Pager");
        follow(oldest);
        // Worked count: with 31 follow rows, newest first, the first page takes 30, and with the
        // bookmarks entry makes 31 items, index 1 being the newest follow.
        for (int i = 0; i < 30; i++) follow(often);
        Main main = Screens.startMain();
        PlayFragment play = playTab(main);
        waitFor(() -> play.items.size() == 31);
        assertEquals("Often Person", play.items.get(1).getFullName());

        follow(late);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) play.getView().findViewById(R.id.swipe_refresh);
        // A downward drag from the top starts the refresh.
        Screens.drag(swipe, 160, 20, 160, 320);
        assertTrue(swipe.isRefreshing());
        // The spinner's move ends in View.onAnimationEnd, which only drawing calls: end it as a drawn frame would.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // RecyclerView children are skipped so only the spinner gets the call.
        for (int i = 0; i < swipe.getChildCount(); i++) if (!(swipe.getChildAt(i) instanceof RecyclerView)) end.invoke(swipe.getChildAt(i));
        // After the pull there are 32 follows: the newest one and 29 others fill the first page
        // again, still 31 items.
        waitFor(() -> play.items.size() == 31 && "Late Person".equals(play.items.get(1).getFullName()));

        RecyclerView list = (RecyclerView) play.getView().findViewById(R.id.ls_item);
        // Scrolling far past the end asks for the next page: the last follow and the oldest user,
        // 33 items.
        list.scrollBy(0, 100000);
        waitFor(() -> play.items.size() == 33);
        assertEquals("Oldest Person", play.items.get(32).getFullName());

        // Past the end, scrolling asks for no more pages until a pull loads from the first page again.
        waitFor(() -> !((AdapterListUser) list.getAdapter()).isLoading);
        // A small scroll after the last page must not load again.
        list.scrollBy(0, -50);
        assertEquals(33, play.items.size());
        list.scrollToPosition(0);
        follow(newest);
        Screens.pullToRefresh(list);
        waitFor(() -> play.items.size() == 31 && "Newest Person".equals(play.items.get(1).getFullName()));
        list.scrollBy(0, 100000);
        // 33 follows: 31 items after the pull, then the end loads the rest to 34.
        waitFor(() -> play.items.size() == 34);
    }
}
