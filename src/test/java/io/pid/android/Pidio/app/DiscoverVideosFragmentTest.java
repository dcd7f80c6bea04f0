/*
 * Tests the Videos page of the Discover tab, which ranks shares by view count and loads them in
 * pages of LibSetting.LOAD_PARSE_LIMIT. topShare saves a share with a view count, and now() gives
 * a count above those of all earlier topShare calls. trending opens the tab and trendingCell finds
 * the grid cell with a given title. titles binds a new holder at every position, so items not on
 * screen are read too. The tests check ranking, paging and refresh, the delete offered for one's
 * own share, and the three kinds of links in a title.
 */
package io.pid.android.Pidio.app;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.Screens;
import io.pid.android.Pidio.adapter.AdapterGrid;
import io.pid.android.Pidio.app.fragment.Profile;
import io.pid.android.Pidio.app.fragment.VideoHastag;
import io.pid.android.Pidio.library.LibSetting;

import static io.pid.android.Pidio.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Videos page of the Discover tab: the week's shares as listDiscover ranks them. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverVideosFragmentTest {

    /**
     * The page size is a static field that the paging test changes, so it is set back to 30 after
     * each test.
     */
    @After
    public void restore() {
        LibSetting.LOAD_PARSE_LIMIT = 30;
    }

    /** Shares a video with this view count: now() ranks it above every earlier share. */
    public static ParseObject topShare(String title, int views) throws Exception {
        // Backend.share makes the share; the view count is set on it and saved in a second write.
        ParseObject share = Backend.share(title);
        share.put("viewsCount", views);
        share.save();
        return share;
    }

    /**
     * Seconds since the epoch, as an int; later calls return equal or larger values.
     */
    public static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** The shown page of the Discover tab, once it is of this kind. */
    public static Fragment pageOf(Main main, Class<?> kind) {
        // Polls until the tab shows a page of this kind, then looks the page up again for the
        // caller.
        waitFor(() -> kind.isInstance(Screens.page(main, "trending")));
        return Screens.page(main, "trending");
    }

    /** Opens the Discover tab and returns its first page. */
    public static View trending(Main main) {
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("trending");
        return pageOf(main, DiscoverFragment.class).getView();
    }

    /** Opens the Discover tab and returns the cell of its grid that shows this title. */
    public static View trendingCell(Main main, String title) {
        View cell = Screens.waitForText(trending(main), title);
        while (cell.getId() != R.id.item_layout_container) cell = (View) cell.getParent();
        return cell;
    }

    /** The titles a grid holds, first to last (null for the loading row). */
    public static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // A fresh holder of the item's own view type is created and bound, so off-screen items
            // are read as well.
            RecyclerView.ViewHolder cell = grid.getAdapter().createViewHolder(grid, grid.getAdapter().getItemViewType(i));
            grid.getAdapter().bindViewHolder(cell, i);
            TextView title = (TextView) cell.itemView.findViewById(R.id.item_title);
            // Items without a title view, such as the loading row, are recorded as null.
            titles.add(title == null ? null : title.getText().toString());
        }
        return titles;
    }

    @Test
    public void weekSharesRankedByViewsPagedAndRefreshedOnce() throws Exception {
        Backend.newUser("Trend Person");
        // The later shared, the fewer views; shares of other tests may rank between them.
        List<String> ranked = new ArrayList<>();
        String tag = Backend.uniqueName();
        // Example: if now() returns 1000, the shares get 1000, 999, …, 990 views, so share 0 ranks
        // first.
        int top = now();
        // The stored title comes from the share's "retitle" field, as the grid shows it.
        for (int i = 0; i < 11; i++) ranked.add(topShare("Trend " + i + " " + tag, top - i).getString("retitle"));
        // Below the 11 shares made here, so they need a second page.
        LibSetting.LOAD_PARSE_LIMIT = 10;
        Main main = Screens.startMain();
        RecyclerView grid = (RecyclerView) trendingCell(main, ranked.get(0)).getParent();
        AdapterGrid adapter = (AdapterGrid) grid.getAdapter();
        // The first page is complete: exactly 10 items and no load running.
        waitFor(() -> adapter.getItemCount() == 10 && !adapter.isLoading);
        // Scrolling far past the end makes the grid load the next page.
        grid.scrollBy(0, 10000);
        waitFor(() -> adapter.getItemCount() > 10 && !adapter.isLoading);
        // Only this test's titles are compared, in order, since other tests' shares can rank
        // between them.
        assertEquals(ranked, mine(grid, tag));

        // Pull to refresh, at the top.
        grid.scrollBy(0, -20000);
        // Pull to refresh needs the grid at the top, hence the long upward scroll first.
        Screens.pullToRefresh(grid);
        waitFor(() -> !adapter.isLoading);
        // Refreshing drops the loaded pages and keeps only the first 10 items.
        assertEquals(10, adapter.getItemCount());
        // This test's titles still shown after the refresh keep their ranked order from the top.
        assertEquals(ranked.subList(0, mine(grid, tag).size()), mine(grid, tag));
    }

    @Test
    public void myShareOffersDelete() throws Exception {
        Backend.newUser("Own Person");
        String title = "Own video " + Backend.uniqueName();
        ParseObject share = topShare(title, now());
        Main main = Screens.startMain();
        // The more button opens a dialog; the wait below holds until it shows a "Delete" entry.
        trendingCell(main, title).findViewById(R.id.btnMore).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete") != null);
        ((View) Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete").getParent()).performClick();
        // Deletion is proven by the backend: no row with the share's object id remains.
        Backend.waitForCount(ParseQuery.getQuery("UserActivity").whereEqualTo("objectId", share.getObjectId()), 0);
    }

    private static List<String> mine(RecyclerView grid, String tag) {
        List<String> mine = new ArrayList<>(titles(grid));
        // Drops the loading row's null and every title not ending with this test's tag.
        mine.removeIf(title -> title == null || !title.endsWith(tag));
        return mine;
    }

    @Test
    public void linksInTitlesOpenTheUserTheTagAndTheAddress() throws Exception {
        Backend.newUser("Link Person");
        String title = "Ask @alice about #cooking at http://127.0.0.1:9/menu " + Backend.uniqueName();
        topShare(title, now());
        Main main = Screens.startMain();
        // The mention opens a Profile in the tab, checked by the display name it shows.
        Screens.clickText((TextView) trendingCell(main, title).findViewById(R.id.item_title), "@alice");
        Screens.waitForText(pageOf(main, Profile.class).getView(), "Alice Walker");
        BaseContainerFragment discover = (BaseContainerFragment) main.getSupportFragmentManager().findFragmentByTag("trending");
        // Goes back, so the cell can be found again for the next link.
        discover.popFragment();
        Screens.clickText((TextView) trendingCell(main, title).findViewById(R.id.item_title), "#cooking");
        // The hashtag page gets the tag without its "#" in the "hastag" argument.
        assertEquals("cooking", pageOf(main, VideoHastag.class).getArguments().getString("hastag"));
        discover.popFragment();
        // Taps the link that begins with "http"; the address opens WebPage with the whole address
        // in "url".
        Screens.clickText((TextView) trendingCell(main, title).findViewById(R.id.item_title), "http");
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebPage.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/menu", web.getStringExtra("url"));
    }
}
