package io.pid.android.Pidio.app.fragment;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.Screens;
import io.pid.android.Pidio.app.BaseContainerFragment;
import io.pid.android.Pidio.app.Main;
import io.pid.android.Pidio.app.ProfileFragment;

import static io.pid.android.Pidio.Backend.waitFor;
import static org.junit.Assert.assertEquals;

/**
 * My followers and the users I follow, from the profile tab; a user in them opens Profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFollowersTest {

    /** Taps the button on my profile, then the only user in the list it opens; returns that user's Profile. */
    static View openUser(final Main main, int button, Class<?> list) {
        // The button is looked up on whatever page the profile tab shows now.
        Screens.page(main, "profile").getView().findViewById(button).performClick();
        Fragment page = Screens.page(main, "profile");
        // The exact list class is required, not a subclass.
        assertEquals(list, page.getClass());
        final RecyclerView rv = (RecyclerView) page.getView().findViewById(R.id.ls_item);
        // The only row, once the next page's loading row is gone.
        waitFor(() -> rv.getAdapter().getItemCount() == 1 && rv.findViewHolderForAdapterPosition(0) != null);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnUserInfo).performClick();
        waitFor(() -> Screens.page(main, "profile") instanceof Profile);
        return Screens.page(main, "profile").getView();
    }

    @Test
    public void myFollowersAndFollowingListUsersThatOpenTheirProfile() throws Exception {
        ParseUser me = Backend.newUser("Mia Stone");
        ParseUser oto = Backend.newUser("Oto Vale");
        // Oto, the latest new user, follows me.
        Backend.follow(me);
        ParseUser.logIn(me.getUsername(), "secret12");
        Backend.follow(ParseUser.getQuery().whereEqualTo("username", "alice").getFirst());

        final Main main = Screens.startMain();
        BaseContainerFragment tab = (BaseContainerFragment) Screens.tab(main, "profile").getParentFragment();
        // My only follower is Oto; this opens his Profile.
        Screens.waitForText(openUser(main, R.id.btnFollower, ProfileFollowers.class), "@" + oto.getUsername());
        // In the users Oto follows, my own row offers no follow button.
        Screens.page(main, "profile").getView().findViewById(R.id.lb_following).performClick();
        waitFor(() -> Screens.page(main, "profile") instanceof ProfileFollowing);
        RecyclerView theirs = (RecyclerView) Screens.page(main, "profile").getView().findViewById(R.id.ls_item);
        waitFor(() -> theirs.getAdapter().getItemCount() == 1 && theirs.findViewHolderForAdapterPosition(0) != null);
        assertEquals(View.GONE, theirs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnFollow).getVisibility());
        // Three pops: Oto's following list, Oto's Profile, then my followers, back to my profile.
        tab.popFragment();
        tab.popFragment();
        tab.popFragment();
        waitFor(() -> Screens.page(main, "profile") instanceof ProfileFragment);
        Screens.waitForText(openUser(main, R.id.btnFollowing, ProfileFollowing.class), "@alice");
    }
}
