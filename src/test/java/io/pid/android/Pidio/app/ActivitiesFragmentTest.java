/*
 * Drives the app's Main activity under Robolectric against a live Parse backend to check the
 * Activity tab. Each test first creates users and shares through Backend and makes the app's own
 * Pidio writes as another user. It logs back in as the viewing user, opens the You or Following
 * page and reads the texts of the list's rows. act makes each write wait until its UserActivity
 * row exists, so the backend's row order follows the order of the writes. rows and the waitFor
 * calls poll, because the lists fill in asynchronously.
 */
package io.pid.android.Pidio.app;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.Screens;
import io.pid.android.Pidio.app.ManagePlayer.ManagePlayer;
import io.pid.android.Pidio.app.fragment.Profile;
import io.pid.android.Pidio.library.LibSetting;

import static io.pid.android.Pidio.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Activity tab: the "You" and "Following" lists against the backend, and the taps on their rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesFragmentTest {

    /**
     * A failed query yields -1 instead of throwing, so the polling lambdas in act and in the
     * follow-back test see a non-matching number and keep waiting rather than abort.
     */
    private static int count(ParseQuery<ParseObject> query) {
        try {
            return query.count();
        } catch (ParseException e) {
            return -1;
        }
    }

    /** Runs one of the app's writes as the current user and waits until the backend has the row. */
    private static void act(Runnable write) {
        // Read once, so the counts before and after the write query the same sender even though
        // the lambda runs later.
        final ParseUser user = ParseUser.getCurrentUser();
        // Example: if the user already sent 3 rows, the wait below lasts until the count reads 4.
        final int before = count(ParseQuery.getQuery("UserActivity").whereEqualTo("fromUser", user));
        write.run();
        // Exactly one more row is required; the next act only starts after this write has landed.
        waitFor(() -> count(ParseQuery.getQuery("UserActivity").whereEqualTo("fromUser", user)) == before + 1);
    }

    /** The list of one page of the Activity tab, opened as a user does. */
    private static RecyclerView open(Main main, int tab) {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("activity");
        // The page currently shown in the Activity tab's container, looked up after the tab switch
        // above.
        Fragment page = Screens.page(main, "activity");
        ((TabLayout) page.getView().findViewById(R.id.tabs)).getTabAt(tab).select();
        // Index 0 is the You page; any other index is treated as Following.
        Class<?> cls = tab == 0 ? ActivitiesYouFragment.class : ActivitiesFollowingFragment.class;
        // The two pages are child fragments of the tab's page, so they are searched in its child
        // fragment manager; the first fragment of the wanted class is used.
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return (RecyclerView) f.getView().findViewById(R.id.ls_item);
        }
        // Fails at once, without waiting, when the page fragment is not attached yet.
        throw new AssertionError("no page " + tab);
    }

    /** The rows on screen, once the list shows exactly n of them. */
    private static List<String> rows(final RecyclerView rv, final int n) {
        final List<String> texts = new ArrayList<>();
        // The list is cleared on every poll, so a partly bound pass never leaves stale texts
        // behind.
        waitFor(() -> {
            texts.clear();
            for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
                RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(i);
                TextView text = holder == null ? null : (TextView) holder.itemView.findViewById(R.id.item_description);
                // A position without a bound holder or description view ends this pass, so the
                // texts are read only when every item is laid out.
                if (text == null) return false;
                texts.add(text.getText().toString());
            }
            // Example: with n = 4 and only 3 items loaded, the pass returns false and waitFor
            // polls again.
            return texts.size() == n;
        });
        return texts;
    }

    private static View row(RecyclerView rv, int i, int id) {
        // The holder is looked up without a check, so position i must already be bound, as rows
        // guarantees for the positions it read.
        return rv.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
    }

    /** Taps the link over the given words in a row's text. */
    private static void tapText(RecyclerView rv, int i, String words) {
        TextView view = (TextView) row(rv, i, R.id.item_description);
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // The covered text must equal the words exactly, so a link over a longer run of text
            // does not match.
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(words)) {
                // The span's onClick is called directly with the TextView, standing in for a tap
                // on that text.
                span.onClick(view);
                return;
            }
        }
        throw new AssertionError("no link " + words);
    }

    @Test
    public void youListsWhatOthersDidToMyShares() throws Exception {
        ParseUser me = Backend.newUser("Mia Stone");
        final ParseObject myShare = Backend.share("Mia video");
        // Lowered to 2, so the four activities take more than one load of 2; the finally block
        // restores the static field, which outlives this test.
        int limit = LibSetting.LOAD_PARSE_LIMIT;
        LibSetting.LOAD_PARSE_LIMIT = 2;
        try {
            Main main = Screens.startMain();
            RecyclerView rv = open(main, 0);
            // The placeholder sits two levels above the list; before anyone acts on the share, it
            // is what the empty You page shows.
            View placeholder = ((View) rv.getParent().getParent()).findViewById(R.id.page_placeholder);
            waitFor(() -> placeholder.getVisibility() == View.VISIBLE);

            // act records each of these writes against ParseUser.getCurrentUser() at the time of
            // the call.
            final ParseUser other = Backend.newUser("Oto Vale");
            act(() -> Pidio.addFeedFavorite(myShare));
            act(() -> new Pidio().addCommentActivity(myShare, "so good"));
            act(() -> new Pidio().followUser(me));
            act(() -> new Pidio().addSharedVideo(myShare.getParseObject("PidioId"), "Oto title", "", myShare));
            // Back as the owner of the share, so the refreshed You list is theirs.
            ParseUser.logIn(me.getUsername(), "secret12");

            Screens.pullToRefresh(rv);
            // Newest first, which is the reverse of the four writes; each text ends with a newline
            // and the relative time.
            assertEquals(Arrays.asList(
                    "Oto Vale reshared a video you shared: Mia video \njust now",
                    "Oto Vale started following You\njust now",
                    "Oto Vale commented on a video you shared: Mia video: \"so good\"\njust now",
                    "Oto Vale liked a video you shared: Mia video \njust now"), rows(rv, 4));
            assertEquals(View.GONE, placeholder.getVisibility());
            // The reshare row shows the video thumbnail; the follow row hides it and shows a
            // follow button instead.
            assertEquals(View.VISIBLE, row(rv, 0, R.id.btnThumbnail).getVisibility());
            assertEquals(View.GONE, row(rv, 1, R.id.btnThumbnail).getVisibility());
            assertEquals(View.VISIBLE, row(rv, 1, R.id.btnFollow).getVisibility());
        } finally {
            LibSetting.LOAD_PARSE_LIMIT = limit;
        }
    }

    @Test
    public void aTabBroughtBackAfterTheProcessEndedRefreshesItsShownPages() throws Exception {
        ParseUser me = Backend.newUser("Mia Stone");
        Backend.newUser("Oto Vale");
        // One follower before the first start, so the restored page has exactly one row to show.
        act(() -> new Pidio().followUser(me));
        ParseUser.logIn(me.getUsername(), "secret12");
        open(Screens.startMain(), 0);
        // A second Main, brought back as after the process ended, whose Activity tab is opened
        // again below.
        Main back = Screens.restoreMain();
        RecyclerView rv = open(back, 0);
        rows(rv, 1);

        Backend.newUser("Ina Vale");
        // A second follower added after the restored list has loaded; it must appear only through
        // the page focus below.
        act(() -> new Pidio().followUser(me));
        ParseUser.logIn(me.getUsername(), "secret12");
        ((BaseContainerFragment) back.getSupportFragmentManager().findFragmentByTag("activity")).setPageFocus();
        // The new follow is the newest activity, so it comes first of the two rows.
        assertEquals("Ina Vale started following You\njust now", rows(rv, 2).get(0));
    }

    @Test
    public void followingListsWhatTheUsersIFollowDid() throws Exception {
        ParseUser poster = Backend.newUser("Pia Poster");
        final ParseObject share = Backend.share("Pia video");
        ParseUser friend = Backend.newUser("Fia Friend");
        // This user follows the friend, then the friend acts and the Following page of this user
        // lists those acts.
        ParseUser me = Backend.newUser("Mia Stone");
        act(() -> new Pidio().followUser(friend));
        ParseUser.logIn(friend.getUsername(), "secret12");
        act(() -> Pidio.addFeedFavorite(share));
        act(() -> new Pidio().addCommentActivity(share, "fun"));
        // The friend's follow of the poster is also listed, with the poster named by @username.
        act(() -> new Pidio().followUser(poster));
        ParseUser.logIn(me.getUsername(), "secret12");

        RecyclerView rv = open(Screens.startMain(), 1);
        String at = "@" + poster.getUsername();
        // Newest first: the follow, the comment, then the like, the reverse of the order in which
        // the friend made them.
        assertEquals(Arrays.asList(
                "Fia Friend started following " + at + " \njust now",
                "Fia Friend commented on a video " + at + " shared: Pia video: \"fun\"\njust now",
                "Fia Friend liked a video " + at + " shared: Pia video \njust now"), rows(rv, 3));
    }

    @Test
    public void rowTapsPlayOpenProfilesAndPagesAndFollowBack() throws Exception {
        final ParseUser me = Backend.newUser("Mia Stone");
        final ParseObject myShare = Backend.share("Mia video");
        final ParseUser other = Backend.newUser("Oto Vale");
        // One comment that holds both a mention and an address, so the tap tests below can reach
        // both links in one row.
        act(() -> new Pidio().addCommentActivity(myShare, "ask @alice or http://127.0.0.1:1338/page"));
        act(() -> new Pidio().followUser(me));
        ParseUser.logIn(me.getUsername(), "secret12");
        Main main = Screens.startMain();
        RecyclerView rv = open(main, 0);
        // Row 0 is the newer follow, row 1 the comment on the share.
        rows(rv, 2);
        while (shadowOf(main).getNextStartedActivity() != null) ;

        row(rv, 1, R.id.btnThumbnail).performClick();
        // The comment row's thumbnail opens the player activity.
        assertEquals(ManagePlayer.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tapText(rv, 1, "http://127.0.0.1:1338/page");
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebPage.class.getName(), page.getComponent().getClassName());
        // The address is passed to WebPage unchanged in the "url" extra.
        assertEquals("http://127.0.0.1:1338/page", page.getStringExtra("url"));

        final View follow = row(rv, 0, R.id.btnFollow);
        // The follow button is clickable only once its follow state is known; a click before that
        // would not be tested.
        waitFor(follow::isClickable);
        follow.performClick();
        // Follow back is proven by the backend: exactly one follow row from this user to the
        // commenter.
        waitFor(() -> count(ParseQuery.getQuery("UserActivity").whereEqualTo("type", "follow")
                .whereEqualTo("fromUser", me).whereEqualTo("toUser", other)) == 1);

        tapText(rv, 1, "@alice");
        // A mention opens a Profile inside the Activity tab's own container instead of a new
        // activity.
        waitFor(() -> Screens.page(main, "activity") instanceof Profile);
        Screens.waitForText(Screens.page(main, "activity").getView(), "@alice");
        ((BaseContainerFragment) main.getSupportFragmentManager().findFragmentByTag("activity")).popFragment();
        waitFor(() -> Screens.page(main, "activity") instanceof ActivitiesFragment);

        // The user-info button on the comment row opens the commenter's profile, found by
        // @username.
        row(rv, 1, R.id.btnUserInfo).performClick();
        waitFor(() -> Screens.page(main, "activity") instanceof Profile);
        Screens.waitForText(Screens.page(main, "activity").getView(), "@" + other.getUsername());
    }
}
