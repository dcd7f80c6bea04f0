/*
 * Tests the Home tab's timeline of the signed-in user's shares and those of followed users, run
 * against a live backend. Tests create users and shares through Backend, start or restart Main,
 * and read rows either from the shown list or from holders bound fresh at any position. network
 * replaces the active network in Robolectric's ConnectivityManager, and idle lets time pass before
 * something is asserted not to have happened. The tests cover ordering, paging and refresh,
 * offline state, like and bookmark states across restarts, swipe-to-dismiss with undo, links in
 * titles, ad rows, and autoplay by network. The static LibSetting fields changed here are put back
 * after each test.
 */
package io.pid.android.Pidio.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.PidioApp;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.Screens;
import io.pid.android.Pidio.app.fragment.Profile;
import io.pid.android.Pidio.app.fragment.VideoHastag;
import io.pid.android.Pidio.adapter.AdapterTimeLine;
import io.pid.android.Pidio.cache.CacheFeedBookmark;
import io.pid.android.Pidio.cache.CacheFeedFavorite;
import io.pid.android.Pidio.library.LibSetting;

import static io.pid.android.Pidio.Backend.waitFor;
import static io.pid.android.Pidio.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Home tab: the timeline of the signed-in user and the users they follow.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Read when JUnit creates the instance for each test, so restore puts back whatever the static
     * fields held before that test.
     */
    private final int limit = LibSetting.LOAD_PARSE_LIMIT, ads = LibSetting.LOAD_ADS_EVERYROW;

    @After
    public void restore() {
        LibSetting.LOAD_PARSE_LIMIT = limit;
        LibSetting.LOAD_ADS_EVERYROW = ads;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A new row view bound to this position, as the list binds its rows. */
    private static View bound(RecyclerView list, int position) {
        // A new holder of the item's own view type, so positions not on screen can be read.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Only view type 1 items are read for titles; others, such as the type 3 ad rows in
            // the ad test, are skipped.
            if (list.getAdapter().getItemViewType(i) == 1) titles.add(text(bound(list, i), R.id.item_title));
        }
        return titles;
    }

    private static void network(int type) {
        // Robolectric's shadow of the ConnectivityManager controls what the app sees as the active
        // network.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type means no active network, which is how the offline test starts; otherwise
        // a connected network of that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void idle() {
        // Waits 400 ms of wall time, used before asserting that something did not happen.
        long until = System.currentTimeMillis() + 400;
        waitFor(() -> System.currentTimeMillis() > until);
    }

    @Test
    public void aShownCardBoundToAnotherShareShowsItsLikeAndBookmark() throws Exception {
        Backend.newUser("Card Person");
        for (int i = 1; i <= 4; i++) Backend.share("Card " + i);
        RecyclerView list = Screens.timeline(Screens.startMain(), "Card 4");
        View like = row(list, 0).findViewById(R.id.btnLike), bookmark = row(list, 0).findViewById(R.id.btnBookmark);
        waitFor(() -> like.isClickable() && bookmark.isClickable());
        // Rebinding the first row, as for another share, must reset its like and bookmark states
        // to loading.
        Screens.rebindFirstRow(list);
        // Right after the rebind neither button may be clickable, until the new share's states
        // arrive.
        assertFalse(like.isClickable() || bookmark.isClickable());
        waitFor(() -> like.isClickable() && bookmark.isClickable());
    }

    @Test
    public void timelineShowsMineAndFollowedNewestFirstWithCountsPagesAndRefreshes() throws Exception {
        ParseUser friend = Backend.newUser("Friend Person");
        ParseObject friendShare = Backend.share("Friend video");
        // The stranger is not followed, so their share must never appear in the timeline.
        Backend.newUser("Stranger Person");
        Backend.share("Stranger video");
        Backend.newUser("Me Person");
        Backend.follow(friend);
        List<String> expected = new ArrayList<>(Arrays.asList("Friend video"));
        // Each share is inserted at the front, so the list ends as Mine 11 … Mine 1, then the
        // friend's video.
        for (int i = 1; i <= 11; i++) expected.add(0, Backend.share("Mine " + i).getString("retitle"));
        // Counted after the shares: paging goes by the time of sharing, not of the last count.
        new Pidio().addCommentActivity(friendShare, "Nice");
        // Waits until the comment count is saved, so the row shows it.
        Backend.waitForCount(ParseQuery.getQuery("UserActivity").whereEqualTo("objectId", friendShare.getObjectId()).whereEqualTo("commentCount", 1), 1);
        // A page of 11 holds only the user's own shares, so the friend's video needs a second
        // page.
        LibSetting.LOAD_PARSE_LIMIT = 11;

        Main main = Screens.startMain();
        RecyclerView list = Screens.timeline(main, "Mine 11");
        // Asking for the last row scrolls to the end, which loads the next page.
        row(list, list.getAdapter().getItemCount() - 1);
        waitFor(() -> titles(list).contains("Friend video"));
        // Back to the top, so the assertions below read the whole list.
        row(list, 0);
        assertEquals(expected, titles(list));
        assertEquals("1 comment", text(bound(list, 12), R.id.lb_count_comment));

        Backend.share("Mine 12");
        Screens.pullToRefresh(main);
        // The refreshed list puts the newest share first.
        waitFor(() -> titles(list).get(0).equals("Mine 12"));
    }

    @Test
    public void offlineBannerUntilOnlineThenTheEmptyPlaceholder() throws Exception {
        Backend.newUser("Lonely Person");
        // Offline before the start, so the home page opens with the no-connection banner.
        network(-1);
        Main main = Screens.startMain();
        View home = Screens.page(main, "home").getView();
        assertEquals(View.VISIBLE, home.findViewById(R.id.lb_noconnectioninternet).getVisibility());
        network(ConnectivityManager.TYPE_WIFI);
        // The app learns of the new network through the connectivity broadcast, not by polling.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Once online, an empty timeline shows the placeholder.
        waitFor(() -> home.findViewById(R.id.page_placeholder).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.lb_noconnectioninternet).getVisibility());
    }

    /** In a new run of the app, the first row's like and bookmark icons and like count; then taps both. */
    private static List<Object> firstRowAfterStartThenTap() throws Exception {
        // Clearing the process-wide caches makes the first row read its states from the backend,
        // as in a new run.
        CacheFeedFavorite.clear();
        CacheFeedBookmark.clear();
        View row = row(Screens.timeline(Screens.restartMain(), "Loved video"), 0);
        // The like count text comes first, then the icon of each button.
        List<Object> state = new ArrayList<>(Arrays.asList(text(row, R.id.lb_count_like)));
        for (int id : new int[]{R.id.btnLike, R.id.btnBookmark}) {
            View button = row.findViewById(id);
            // Each button is clickable only once its state is known, so the icon is read only
            // after that.
            waitFor(button::isClickable);
            // The icon is the button's first child; Robolectric records which drawable resource it
            // was made from.
            state.add(shadowOf(((ImageView) ((ViewGroup) button).getChildAt(0)).getDrawable()).getCreatedFromResId());
            button.performClick();
        }
        return state;
    }

    @Test
    public void likeAndBookmarkThenUndoBothAndEachStateHoldsAfterReload() throws Exception {
        Backend.newUser("Fan Person");
        ParseQuery<ParseObject> rows = ParseQuery.getQuery("UserActivity").whereEqualTo("userActivityId", Backend.share("Loved video"));
        // The state of a share nobody has liked or bookmarked: count 0 and both outline icons.
        List<Object> none = Arrays.asList("0", R.drawable.ic_favorite_outline_24dp, R.drawable.ic_bookmark_border_black_24dp);
        assertEquals(none, firstRowAfterStartThenTap());
        // The two taps of the first run saved one like row and one bookmark row.
        Backend.waitForCount(rows.whereContainedIn("type", Arrays.asList("like", "bookmark")), 2);
        // The second run shows both as set, with a like count of 1, and its taps undo both.
        assertEquals(Arrays.asList("1", R.drawable.ic_favorite_24dp, R.drawable.ic_bookmark_black_24dp), firstRowAfterStartThenTap());
        // After undoing both, no activity row for the share remains.
        Backend.waitForCount(rows, 0);
        assertEquals(none, firstRowAfterStartThenTap());
    }

    private static void swipeLeft(RecyclerView list) {
        // Starts 10 px in from the list's right edge, at half the first row's height.
        float y = row(list, 0).getHeight() / 2f, x = list.getWidth() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 50 ms apart, each a tenth of x further left; example: with x = 390, the moves
        // land at 351, 312, … down to 0.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x - i * x / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 0, y, 0));
        // The swipe is over when the row shows its undo view or the list is down to one item.
        waitFor(() -> row(list, 0).findViewById(R.id.view_undo).getVisibility() == View.VISIBLE || list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void swipeAwayOffersUndoThenSavesTheShareAsDismissed() throws Exception {
        Backend.newUser("Tidy Person");
        Backend.share("Kept video");
        ParseObject share = Backend.share("Swiped video");
        RecyclerView list = Screens.timeline(Screens.startMain(), "Swiped video");
        swipeLeft(list);
        // Undo brings back the row's normal view.
        row(list, 0).findViewById(R.id.btnUndo).performClick();
        waitFor(() -> row(list, 0).findViewById(R.id.view_item).getVisibility() == View.VISIBLE);
        // A second swipe shows the undo view again; the next swipe leaves one item and saves the
        // dismiss.
        swipeLeft(list);
        swipeLeft(list);
        Backend.waitForCount(ParseQuery.getQuery("UserActivity").whereEqualTo("type", "dismiss")
                .whereEqualTo("userActivityId", share).whereEqualTo("fromUser", ParseUser.getCurrentUser()), 1);
        // Only the other share is left in the list.
        assertEquals(Arrays.asList("Kept video"), titles(list));
        // It stays away on the next load.
        Screens.pullToRefresh(list);
        waitFor(() -> !((AdapterTimeLine) list.getAdapter()).isLoading);
        assertEquals(Arrays.asList("Kept video"), titles(list));
    }

    /** Taps the link in the title, waits for the page it opens in the Home tab, and goes back. */
    private static void tapLink(Main main, TextView title, String link, Class<?> page) {
        // The first span found over the link's first character is the one tapped.
        int at = title.getText().toString().indexOf(link);
        ((Spanned) title.getText()).getSpans(at, at + link.length(), ClickableSpan.class)[0].onClick(title);
        // A web link opens a new activity rather than a page in the tab, so there is nothing to
        // wait for or pop.
        if (page == null) return;
        waitFor(() -> page.isInstance(Screens.page(main, "home")));
        // A Profile is waited on until its display name shows, so the profile has loaded before
        // going back.
        if (page == Profile.class) Screens.waitForText(Screens.page(main, "home").getView(), "Bruno Costa");
        ((BaseContainerFragment) main.getSupportFragmentManager().findFragmentByTag("home")).popFragment();
        // Back on the timeline, so the same title view can be used for the next link.
        waitFor(() -> Screens.page(main, "home") instanceof HomeFragment);
    }

    @Test
    public void linksInTextOpenTheProfileTheHashtagAndTheWebPage() throws Exception {
        Backend.newUser("Link Person");
        String url = "http://127.0.0.1:1338/page";
        Backend.share("Hi @bruno #cats " + url);
        Main main = Screens.startMain();
        TextView title = row(Screens.timeline(main, "Hi @bruno #cats " + url), 0).findViewById(R.id.item_title);
        tapLink(main, title, "@bruno", Profile.class);
        tapLink(main, title, "#cats", VideoHastag.class);
        tapLink(main, title, url, null);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebPage.class.getName(), web.getComponent().getClassName());
        assertEquals(url, web.getStringExtra("url"));
    }

    @Test
    public void adRowsStayUnfilledAndTheListKeepsEveryShare() throws Exception {
        // An ad row every 2 rows; with 3 shares the list holds 5 items: shares at 0, 1 and 3, ads
        // at 2 and 4.
        LibSetting.LOAD_ADS_EVERYROW = 2;
        Backend.newUser("Ad Person");
        for (String title : new String[]{"Ad A", "Ad B", "Ad C"}) Backend.share(title);
        RecyclerView list = Screens.timeline(Screens.startMain(), "Ad C");
        assertEquals(5, list.getAdapter().getItemCount());
        for (int ad : new int[]{2, 4}) {
            assertEquals(3, list.getAdapter().getItemViewType(ad));
            ViewGroup row = (ViewGroup) row(list, ad);
            idle();
            // After the wait the ad row still has no children: nothing filled it.
            assertEquals(0, row.getChildCount());
        }
        // The ad rows do not displace any share, and the shares stay newest first.
        assertEquals(Arrays.asList("Ad C", "Ad B", "Ad A"), titles(list));
    }

    /** Whether the shared inline player sits in the row at this position. */
    private static boolean playing(RecyclerView list, int position) {
        // The one process-wide player view is moved between rows; it plays in the row whose player
        // container is its parent.
        return PidioApp.contentPlayer.getView().getParent() == row(list, position).findViewById(R.id.item_player);
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void autoplayOnWifiOrOnMobileOnlyWhenSettingAllowsIt() throws Exception {
        // Mobile data without the autoplay setting must not start playback.
        network(ConnectivityManager.TYPE_MOBILE);
        Backend.newUser("Auto Person");
        for (int i = 4; i >= 1; i--) Backend.share("Auto " + i);
        Main main = Screens.startMain();
        RecyclerView list = Screens.timeline(main, "Auto 1");
        list.scrollToPosition(1);
        idle();
        // Checked after the wait, so a late start would fail the test.
        assertFalse(playing(list, 1));
        // Allowing autoplay on mobile data makes the next row shown start playing.
        main.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(LibSetting.PREF_AUTOPLAY_ON_CELLURAL, true).commit();
        list.scrollToPosition(2);
        waitFor(() -> playing(list, 2));
        main.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(LibSetting.PREF_AUTOPLAY_ON_CELLURAL, false).commit();
        // With the setting off again, Wi-Fi alone must be enough to autoplay.
        network(ConnectivityManager.TYPE_WIFI);
        list.scrollToPosition(0);
        // The player must also be shown in the row, not just attached to it.
        waitFor(() -> playing(list, 0) && row(list, 0).findViewById(R.id.item_player).isShown());
    }
}
