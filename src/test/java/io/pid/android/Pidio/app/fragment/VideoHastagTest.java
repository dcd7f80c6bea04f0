/*
 * Drives the app under Robolectric against a local YouTube search endpoint and a Parse backend to
 * check three YouTube video grids: a channel page, a hashtag search page and a related-videos
 * page. Helpers fetch the expected titles straight from the search endpoint, scroll a grid until
 * its titles match, repeat that after a pull-to-refresh, find a cell by position, and pick an item
 * from a cell's overflow menu dialog. The one test lowers the page size so each grid must load
 * several pages. It then walks through sharing by intent, sharing to the timeline, opening related
 * videos and starting the player.
 */
package io.pid.android.Pidio.app.fragment;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.Screens;
import io.pid.android.Pidio.app.BaseContainerFragment;
import io.pid.android.Pidio.app.Main;
import io.pid.android.Pidio.app.ManagePlayer.ManagePlayer;
import io.pid.android.Pidio.library.LibSetting;

import static io.pid.android.Pidio.Backend.waitFor;
import static io.pid.android.Pidio.app.DiscoverVideosFragmentTest.now;
import static io.pid.android.Pidio.app.DiscoverVideosFragmentTest.pageOf;
import static io.pid.android.Pidio.app.DiscoverVideosFragmentTest.titles;
import static io.pid.android.Pidio.app.DiscoverVideosFragmentTest.topShare;
import static io.pid.android.Pidio.app.DiscoverVideosFragmentTest.trendingCell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The YouTube grids: YoutubeChannel, VideoHastag (its code runs YoutubeSearch too), YoutubeRelated. */
@RunWith(RobolectricTestRunner.class)
public class VideoHastagTest {

    @After
    public void restore() {
        // LOAD_YOUTUBE_LIMIT is a static setting that the test drops to 9, so it is put back to 30
        // after each test; otherwise later tests in the same JVM would page in steps of 9.
        LibSetting.LOAD_YOUTUBE_LIMIT = 30;
    }

    /** What the YouTube stand-in finds, on one page. */
    private static List<String> youtube(String query) throws Exception {
        List<String> titles = new ArrayList<>();
        // One request with maxResults=50 gives the full list the grid is expected to reach, while
        // the app fetches it in smaller pages.
        try (InputStream in = new URL("http://127.0.0.1:1338/youtube/v3/search?part=snippet&type=video&maxResults=50&" + query).openStream()) {
            // The whole body is read as UTF-8 and only the "items" array is used, taking each
            // item's snippet title in order.
            JSONArray items = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) titles.add(items.getJSONObject(i).getJSONObject("snippet").getString("title"));
        }
        return titles;
    }

    /** Scrolls down page after page until the grid holds exactly these titles. */
    private static void pageToEnd(Fragment page, List<String> expected) {
        RecyclerView grid = (RecyclerView) page.getView().findViewById(R.id.ls_item);
        waitFor(() -> {
            // Scrolling far past the bottom on each check prompts the grid to load its next page.
            grid.scrollBy(0, 100000);
            // Both the row count and the ordered titles must match, so rows that are missing,
            // duplicated or extra keep the check failing.
            return grid.getAdapter().getItemCount() == expected.size() && titles(grid).equals(expected);
        });
    }

    /** Pages to the end; then a pull shows the first page again, and the grid pages on to the end once more. */
    private static void pageToEndAndAgain(Fragment page, List<String> expected) throws Exception {
        pageToEnd(page, expected);
        RecyclerView grid = (RecyclerView) page.getView().findViewById(R.id.ls_item);
        Screens.pullToRefresh(grid);
        // Waiting for the spinner to stop makes the second pass start from the reloaded first page
        // instead of racing the refresh.
        waitFor(() -> !((SwipeRefreshLayout) grid.getParent()).isRefreshing());
        pageToEnd(page, expected);
    }

    private static View cell(Fragment page, int position) {
        RecyclerView grid = (RecyclerView) page.getView().findViewById(R.id.ls_item);
        grid.scrollToPosition(position);
        // A view holder exists only once the row has been laid out after the scroll, so the lookup
        // is retried until it appears.
        waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void menu(Fragment page, View cell, String item) {
        cell.findViewById(R.id.btnMore).performClick();
        // The menu is a child DialogFragment tagged "dialog", so it is looked up on the page's
        // child manager, not the activity's.
        waitFor(() -> page.getChildFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment menu = (DialogFragment) page.getChildFragmentManager().findFragmentByTag("dialog");
        ((View) Screens.waitForText(menu.getDialog().getWindow().getDecorView(), item).getParent()).performClick();
        // Waiting for dismissal lets the next call to this helper find a new dialog instead of the
        // closing one.
        waitFor(() -> page.getChildFragmentManager().findFragmentByTag("dialog") == null);
    }

    @Test
    public void channelTagAndRelatedGridsPageToTheEndShareAndPlay() throws Exception {
        Backend.newUser("Tag Person");
        String title = "Dinner ideas #cooking " + Backend.uniqueName();
        ParseObject pidio = topShare(title, now()).getParseObject("PidioId");
        // The stored channel name is deliberately different, so the header check below passes only
        // if the title comes from YouTube.
        pidio.put("channelId", "UCMQae3e7YA9f_SGLdTKulMq");
        pidio.put("channelName", "Old name of the kitchen");
        pidio.save();
        // With 9 rows per load, each grid needs several loads to reach its full list.
        LibSetting.LOAD_YOUTUBE_LIMIT = 9;
        Main main = Screens.startMain();

        // The channel's header comes from YouTube, then its videos.
        trendingCell(main, title).findViewById(R.id.btnChannel).performClick();
        BaseContainerFragment discover = (BaseContainerFragment) main.getSupportFragmentManager().findFragmentByTag("trending");
        Fragment channel = pageOf(main, YoutubeChannel.class);
        waitFor(() -> "Kitchen Corner".contentEquals(((TextView) channel.getView().findViewById(R.id.lb_title)).getText()));
        pageToEndAndAgain(channel, youtube("channelId=UCMQae3e7YA9f_SGLdTKulMq&order=date"));
        // Popping back to the trending list lets trendingCell find the same row again.
        discover.popFragment();

        Screens.clickText((TextView) trendingCell(main, title).findViewById(R.id.item_title), "#cooking");
        Fragment tag = pageOf(main, VideoHastag.class);
        // %23 is the URL-encoded '#', so this is the hashtag query the grid is expected to run.
        List<String> cooking = youtube("q=%23cooking");
        pageToEndAndAgain(tag, cooking);
        View first = cell(tag, 0);
        menu(tag, first, "Share via...");
        // Share via starts a chooser, so the real share intent and its text sit inside
        // EXTRA_INTENT.
        String text = ((Intent) shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(cooking.get(0) + " https://m.youtube.com/watch?v="));
        // Adding 3 skips the characters "?v=", leaving only the video id at the end of the link.
        String videoId = text.substring(text.indexOf("?v=") + 3);
        menu(tag, first, "Share to Timeline");
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ShareDialog);
        main.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.btnShare).performClick();
        // Pressing share should save one "share" UserActivity from the current user, linked to a
        // Pidio whose feedId is the shared video's id.
        Backend.waitForCount(ParseQuery.getQuery("UserActivity").whereEqualTo("type", "share").whereEqualTo("fromUser", ParseUser.getCurrentUser())
                .whereMatchesQuery("PidioId", ParseQuery.getQuery("Pidio").whereEqualTo("feedId", videoId)), 1);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") == null);

        menu(tag, first, "Related videos");
        Fragment related = pageOf(main, YoutubeRelated.class);
        pageToEndAndAgain(related, youtube("relatedToVideoId=" + videoId));
        cell(related, 0).findViewById(R.id.btnChannel).performClick();
        // Tapping the channel button on a related video must open another channel page.
        pageOf(main, YoutubeChannel.class);

        // Last, as the player's scene transition holds the window's layout until the player returns.
        discover.popFragment();
        // Two pops leave the related grid and its channel page, returning to the hashtag grid.
        discover.popFragment();
        // A tap while the grid waits for the layout of a change has no row to open yet.
        View pending = cell(pageOf(main, VideoHastag.class), 1);
        ((RecyclerView) pageOf(main, VideoHastag.class).getView().findViewById(R.id.ls_item)).getAdapter().notifyDataSetChanged();
        // Clearing first makes the assertNull below see only what the pending tap starts.
        shadowOf(main).clearNextStartedActivities();
        pending.findViewById(R.id.btnThumbnail).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        // A fresh lookup gets a cell laid out after the change, so this tap opens the row.
        cell(pageOf(main, VideoHastag.class), 1).findViewById(R.id.btnThumbnail).performClick();
        assertEquals(ManagePlayer.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Position 1 was tapped, so the playlist's current item is the second title of the hashtag
        // results.
        assertEquals(cooking.get(1), Main.PlayList.getItem().getVideo().getTitle());
    }
}
