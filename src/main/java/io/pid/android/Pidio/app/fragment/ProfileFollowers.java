package io.pid.android.Pidio.app.fragment;

import com.parse.ParseUser;

import io.pid.android.Pidio.listener.OnPidioFinishListener;

/**
 * The followers of a user: ProfileBlock's list, read from the follow rows whose "toUser" is that
 * user, without the unblock hint.
 */
public class ProfileFollowers extends ProfileBlock {

    /**
     * Kept per instance (ProfileBlock's is static): lists and profiles stack inside a tab, each
     * for its own user.
     */
    protected ParseUser user;

    public static ProfileFollowers instance(ParseUser user) {
        ProfileFollowers profileFragment = new ProfileFollowers();
        profileFragment.user = user;
        return profileFragment;
    }

    @Override
    protected String title() {
        return "Followers";
    }

    @Override
    protected void load(OnPidioFinishListener listener) {
        cpPidio.userFollowers(user, listener);
    }

    @Override
    protected String userKey() {
        return "fromUser";
    }

    @Override
    protected void addHint() {
    }
}
