package io.pid.android.Pidio.app.fragment;

import com.parse.ParseUser;

import io.pid.android.Pidio.listener.OnPidioFinishListener;

/**
 * The users that a user follows; the same list as ProfileFollowers, from the other side of the
 * follow rows.
 */
public class ProfileFollowing extends ProfileFollowers {

    public static ProfileFollowing instance(ParseUser user) {
        // Redefined so the factory returns this subclass; the inherited one would build a
        // ProfileFollowers.
        ProfileFollowing profileFragment = new ProfileFollowing();
        profileFragment.user = user;
        return profileFragment;
    }

    @Override
    protected String title() {
        return "Following";
    }

    @Override
    protected void load(OnPidioFinishListener listener) {
        cpPidio.userFollowing(user, listener);
    }

    @Override
    protected String userKey() {
        // Here the rows have "fromUser" equal to the shown user, so the followed person is on
        // "toUser".
        return "toUser";
    }
}
