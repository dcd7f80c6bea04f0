/*
 * Tests the People page of the Discover tab, which lists suggested users each with a strip of
 * their shared videos. One test shares as an existing account, then follows and unfollows that
 * account from a new user, checking each step through Backend.followed. The other checks that a
 * row bound again after CacheFollowing is cleared makes its follow button unclickable until the
 * state is fetched again. CacheFollowing is process-wide, so each test clears it before the app
 * starts.
 */
package io.pid.android.Pidio.app;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.Screens;
import io.pid.android.Pidio.cache.CacheFollowing;

import static io.pid.android.Pidio.Backend.waitFor;
import static org.junit.Assert.assertFalse;

/** The People page of the Discover tab: the suggested users to follow. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverPeopleFragmentTest {

    /**
     * Wraps checked exceptions, so the check can run inside a waitFor lambda.
     */
    private static boolean followsAlice(ParseUser me) {
        try {
            return Backend.followed(me).contains("alice");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void suggestedUsersShowTheirSharesAndAreFollowedAndUnfollowed() throws Exception {
        // A share made as this existing account shows in its strip on the People page.
        ParseUser.logIn("alice", "pidio1234");
        String title = "Alice strip " + Backend.uniqueName();
        Backend.share(title);
        // The new user is the one who follows and unfollows below.
        ParseUser me = Backend.newUser("People Person");
        // The app caches follow states by username for the process: an earlier test's user left some.
        CacheFollowing.clear();
        Main main = Screens.startMain();
        View discover = DiscoverVideosFragmentTest.trending(main);
        ((ViewPager) discover.findViewById(R.id.viewpager)).setCurrentItem(1);
        View row = Screens.waitForText(discover, "@alice");
        while (row.findViewById(R.id.videolist) == null) row = (View) row.getParent();
        Screens.waitForText(row, title);
        View follow = row.findViewById(R.id.btnFollow);
        // The button turns clickable only once the follow state is loaded.
        waitFor(follow::isClickable);
        follow.performClick();
        waitFor(() -> followsAlice(me));
        // The second tap unfollows, but only after the confirmation dialog's positive button is
        // pressed.
        follow.performClick();
        Screens.waitForDialog(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !followsAlice(me));
    }

    @Test
    public void aShownRowBoundAgainAfterItsStateLeftTheCacheShowsItAgain() throws Exception {
        Backend.newUser("People Person");
        // Cleared before start, so follow states come from the backend and not from an earlier
        // test.
        CacheFollowing.clear();
        View discover = DiscoverVideosFragmentTest.trending(Screens.startMain());
        ((ViewPager) discover.findViewById(R.id.viewpager)).setCurrentItem(1);
        RecyclerView list = (RecyclerView) Screens.row(discover, "@pidio").getParent();
        View follow = Screens.row(list, 0).findViewById(R.id.btnFollow);
        waitFor(follow::isClickable);
        // Dropping the cached state makes the rebind below fetch it again.
        CacheFollowing.clear();
        list.getAdapter().bindViewHolder(list.findViewHolderForAdapterPosition(0), 0);
        // Right after the rebind the button waits for the fetched state, so it must not be
        // clickable yet.
        assertFalse(follow.isClickable());
        waitFor(follow::isClickable);
    }
}
