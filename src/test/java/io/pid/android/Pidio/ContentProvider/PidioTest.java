/*
 * Drives the app's Pidio backend calls against a live Parse server and checks what comes back.
 * Each call answers through a Backend.Result, or a small callback that writes into a one-element
 * array, and Backend.waitFor runs the main looper until that answer arrives or 30 seconds pass.
 * Backend.newUser signs up and also logs in, so the current user is whoever was created last, and
 * the order of calls inside a test decides who shares, follows or blocks. The server keeps data
 * between tests, so lists are checked for what they contain rather than compared whole, except
 * where the expected users come from the server's own data.
 */
package io.pid.android.Pidio.ContentProvider;

import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.Backend.Result;

import static io.pid.android.Pidio.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The backend calls of the app, against the running Parse server.
 */
@RunWith(RobolectricTestRunner.class)
public class PidioTest {

    /**
     * Membership is checked by objectId string, since the listed objects come from the call's own
     * query and not from the instances the test holds.
     */
    private static List<String> ids(List<ParseObject> items) {
        List<String> ids = new ArrayList<>();
        for (ParseObject item : items) ids.add(item.getObjectId());
        return ids;
    }

    /**
     * A null key means each item is itself a user. Otherwise the user is read from the pointer
     * under key, such as "user" on suggested rows or "toUser" on follow rows.
     */
    private static List<String> usernames(List<ParseObject> items, String key) {
        List<String> names = new ArrayList<>();
        for (ParseObject item : items) {
            ParseObject user = key == null ? item : item.getParseObject(key);
            names.add(((ParseUser) user).getUsername());
        }
        return names;
    }

    @Test
    public void signUpLogInAndLogOut() {
        Pidio pidio = new Pidio();
        String name = Backend.uniqueName();
        Result signUp = new Result();
        // The name is sent in lower case; the asserts expect it stored with each word capitalised,
        // plus a lower-case copy under fullName_lowercase.
        pidio.signUpPidio(name, "secret12", name + "@mail.example", "ann lee", signUp);
        assertNull(signUp.await().error);
        assertEquals("Ann Lee", ParseUser.getCurrentUser().getString("fullName"));
        assertEquals("ann lee", ParseUser.getCurrentUser().getString("fullName_lowercase"));

        // One-element arrays let the lambda hand its result to the test thread. waitFor runs the
        // looper, and that is what lets the callback run.
        final ParseException[] logout = {null};
        final boolean[] loggedOut = {false};
        pidio.logoutPidio(e -> {
            logout[0] = e;
            loggedOut[0] = true;
        });
        waitFor(() -> loggedOut[0]);
        assertNull(logout[0]);
        assertNull(ParseUser.getCurrentUser());

        Result wrong = new Result();
        pidio.loginPidio(name, "wrong-password", wrong);
        // Parse answers a bad password with OBJECT_NOT_FOUND, and the current user stays null
        // after the failed login.
        assertEquals(ParseException.OBJECT_NOT_FOUND, wrong.await().error.getCode());
        assertNull(ParseUser.getCurrentUser());

        Result right = new Result();
        pidio.loginPidio(name, "secret12", right);
        assertNull(right.await().error);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void timelineShowsFollowedSharesUntilTheirOwnerIsBlocked() throws Exception {
        // Order matters here: friendShare is shared as friend and myShare as me. followUser then
        // runs as me, because me was logged in last.
        ParseUser friend = Backend.newUser("Friend Person");
        ParseObject friendShare = Backend.share("Friend's video");
        ParseUser me = Backend.newUser("Me Person");
        ParseObject myShare = Backend.share("My video");
        new Pidio().followUser(friend);
        // followUser takes no callback, so the test waits until the backend counts exactly one
        // follow row from me.
        waitFor(() -> {
            try {
                return ParseQuery.getQuery("UserActivity").whereEqualTo("fromUser", me)
                        .whereEqualTo("type", "follow").count() == 1;
            } catch (ParseException e) {
                return false;
            }
        });

        Result home = new Result();
        new Pidio().publicTimeLine(home);
        assertTrue(ids(home.await().items).contains(friendShare.getObjectId()));
        assertTrue(ids(home.items).contains(myShare.getObjectId()));

        final boolean[] blocked = {false};
        // userBlock acts as the current user (me). The flag is set only on a null error, so a
        // failed block ends in the waitFor timeout.
        Pidio.userBlock(friend, true, e -> blocked[0] = e == null);
        waitFor(() -> blocked[0]);

        Result after = new Result();
        new Pidio().publicTimeLine(after);
        assertFalse(ids(after.await().items).contains(friendShare.getObjectId()));
        assertTrue(ids(after.items).contains(myShare.getObjectId()));

        Result discover = new Result();
        new Pidio().listDiscover(discover);
        assertFalse(ids(discover.await().items).contains(friendShare.getObjectId()));
        assertTrue(ids(discover.items).contains(myShare.getObjectId()));

        // The blocked user no longer sees the blocker's shares either.
        ParseUser.logIn(friend.getUsername(), "secret12");
        // friend is now the current user, which checks that the block hides shares in both
        // directions.
        Result theirs = new Result();
        new Pidio().listDiscover(theirs);
        assertFalse(ids(theirs.await().items).contains(myShare.getObjectId()));
        assertTrue(ids(theirs.items).contains(friendShare.getObjectId()));
    }

    @Test
    public void unblockingAUserWithNoBlockLeftAnswers() throws Exception {
        ParseUser other = Backend.newUser("Unblocked Person");
        Backend.newUser("Unblocker Person");
        // The answer starts as a non-null exception, so waitFor can tell "no answer yet" apart
        // from a null success. Unblocking someone who was never blocked must still answer with
        // null.
        final ParseException[] answer = {new ParseException(0, "no answer")};
        Pidio.userBlock(other, false, e -> answer[0] = e);
        waitFor(() -> answer[0] == null);
    }

    @Test
    public void likesAndCommentsAreCountedOnTheShare() throws Exception {
        Backend.newUser("Counter Person");
        final ParseObject share = Backend.share("Counted video");
        // The counters change on the server after these calls return, so the loop fetches the
        // share again until both reach 1. A failed fetch counts as not yet.
        Pidio.addFeedFavorite(share);
        new Pidio().addCommentActivity(share, "nice one");
        waitFor(() -> {
            try {
                share.fetch();
            } catch (ParseException e) {
                return false;
            }
            return share.getInt("likeCount") == 1 && share.getInt("commentCount") == 1;
        });
        // commentCount must be stored as an Integer. getInt gives 0 for a missing key too, so
        // reShareCount passes whether it is absent or zero.
        assertTrue(share.get("commentCount") instanceof Integer);
        assertEquals(0, share.getInt("reShareCount"));
    }

    @Test
    public void searchUserFindsPartOfAFullName() throws Exception {
        Backend.newUser("Searcher Person");
        Result found = new Result();
        // A partial word of a full name must match; the result must be exactly alice, and the
        // "Searcher Person" just created must not match.
        new Pidio().searchUser("walk", found);
        assertEquals(java.util.Collections.singletonList("alice"), usernames(found.await().items, null));
    }

    @Test
    public void newUserFollowsTheActiveSuggestedUsers() throws Exception {
        ParseUser me = Backend.newUser("Newcomer Person");
        Result suggested = new Result();
        // Suggested rows hold their user under "user", and the order pidio, alice, bruno is
        // checked exactly.
        new Pidio().suggestedUser(suggested);
        assertEquals(java.util.Arrays.asList("pidio", "alice", "bruno"), usernames(suggested.await().items, "user"));

        HashMap<String, Object> params = new HashMap<>();
        params.put("userID", me.getObjectId());
        final boolean[] called = {false};
        // The cloud function is called directly with this user's id, and success is flagged only
        // on a null error.
        ParseCloud.callFunctionInBackground("followDefaultSuggestUser", params, (o, e) -> called[0] = e == null);
        waitFor(() -> called[0]);

        Result following = new Result();
        new Pidio().userFollowing(me, following);
        List<String> names = usernames(following.await().items, "toUser");
        // Only the count and the set of names are checked, not their order. Fetching me again then
        // shows that followingCount was raised to 3 as well.
        assertEquals(3, names.size());
        assertTrue(names.containsAll(java.util.Arrays.asList("pidio", "alice", "bruno")));
        me.fetch();
        assertEquals(3, me.getInt("followingCount"));
    }
}
