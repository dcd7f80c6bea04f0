/*
 * Runs the app's YouTube Data API calls through Youtube and checks paging, cancelling, tag search
 * and the info lookups. Each call answers a Page, which records which of its callbacks ran. Page
 * size comes from the static LibSetting.LOAD_YOUTUBE_LIMIT, which tests change and restoreLimit
 * sets back after each test. Paging state lives on a Youtube instance: with NextItem set, the next
 * searchVideo call on that same instance asks for the following page, and a fresh instance starts
 * from the first page.
 */
package io.pid.android.Pidio.ContentProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;

import io.pid.android.Pidio.cache.CacheJson;
import io.pid.android.Pidio.library.LibSetting;
import io.pid.android.Pidio.listener.OnTaskFinishListener;

import static io.pid.android.Pidio.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The YouTube Data API calls of the app, against the running stand-in (stubs/youtube).
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {

    /**
     * onFinished fills items and message and sets done, while onCanceled and onEOF only set their
     * own flags. await waits only for done, so a page that is only cancelled would run into the
     * timeout.
     */
    private static class Page implements OnTaskFinishListener {
        ArrayList<CacheJson> items;
        String message;
        boolean done, eof, canceled;

        @Override
        public void onFinished(ArrayList<CacheJson> cache, String message) {
            items = cache;
            this.message = message;
            done = true;
        }

        @Override
        public void onCanceled() {
            canceled = true;
        }

        @Override
        public void onEOF() {
            eof = true;
        }

        Page await() {
            waitFor(() -> done);
            return this;
        }
    }

    /**
     * Ids go into a set, so comparing its size with the item count shows whether any video appears
     * twice.
     */
    private static Set<String> videoIds(Page page) {
        Set<String> ids = new HashSet<>();
        for (CacheJson item : page.items) ids.add(item.get("id").getString("videoId"));
        return ids;
    }

    /**
     * The limit is static and would otherwise carry over into later tests.
     */
    @After
    public void restoreLimit() {
        LibSetting.LOAD_YOUTUBE_LIMIT = 30;
    }

    @Test
    public void searchPagesToTheEnd() {
        LibSetting.LOAD_YOUTUBE_LIMIT = 10;
        Youtube youtube = new Youtube();
        Page first = new Page();
        youtube.searchVideo("music", first);
        assertNull(first.await().message);
        assertEquals(10, first.items.size());
        assertFalse(first.eof);

        // The second page must signal eof and hold between 1 and 9 items, so the search has 11 to
        // 19 results in all.
        youtube.NextItem = true;
        Page second = new Page();
        youtube.searchVideo("music", second);
        assertTrue(second.await().eof);
        assertTrue(second.items.size() > 0 && second.items.size() < 10);
        Set<String> all = videoIds(first);
        all.addAll(videoIds(second));
        // The union being as large as both pages together means no video was returned on both
        // pages.
        assertEquals(first.items.size() + second.items.size(), all.size());
    }

    @Test
    public void aNewSearchCancelsTheRunningOneAndTellsItsOwnListener() {
        Youtube youtube = new Youtube();
        Page first = new Page(), second = new Page();
        youtube.searchVideo("music", first);
        // The second search starts before the first answers. The first listener must get
        // onCanceled and never onFinished, and the second must not be cancelled.
        youtube.searchVideo("#cooking", second);
        assertTrue(second.await().items.size() > 0);
        assertTrue(first.canceled);
        assertFalse(first.done || second.canceled);
    }

    /** A list whose length is a whole number of pages ends on its last full page, which has no next page token. */
    private static void endsOnAFullLastPage(BiConsumer<Youtube, Page> list) {
        // The first run, with 50 per page, is taken as the whole list. For example, if it holds 23
        // items, the limit becomes 23 and the second run must give the same 23 and still signal
        // eof, even though its page is full.
        LibSetting.LOAD_YOUTUBE_LIMIT = 50;
        Page all = new Page();
        list.accept(new Youtube(), all);
        LibSetting.LOAD_YOUTUBE_LIMIT = all.await().items.size();
        Page exact = new Page();
        // A new Youtube each time, so no paging state carries over from the first run.
        list.accept(new Youtube(), exact);
        assertEquals(all.items.size(), exact.await().items.size());
        assertTrue(exact.eof);
    }

    @Test
    public void searchChannelAndRelatedEndOnAFullLastPage() {
        Page search = new Page();
        new Youtube().searchVideo("music", search);
        // The first search result supplies the channelId and videoId that the channel and related
        // lists need.
        CacheJson video = search.await().items.get(0);
        endsOnAFullLastPage((youtube, page) -> youtube.searchVideo("music", page));
        endsOnAFullLastPage((youtube, page) -> youtube.videoChannel(video.get("snippet").getString("channelId"), page));
        endsOnAFullLastPage((youtube, page) -> youtube.relatedVideo(video.get("id").getString("videoId"), page));
    }

    @Test
    public void tagSearchMatchesTheTagInDescriptions() {
        Page page = new Page();
        // The leading "#" makes this a tag search, so every description returned must contain the
        // tag exactly.
        new Youtube().searchVideo("#cooking", page);
        assertTrue(page.await().items.size() > 0);
        for (CacheJson item : page.items) {
            assertTrue(item.get("snippet").getString("description").contains("#cooking"));
        }
    }

    @Test
    public void relatedChannelAndVideoInfo() {
        Page search = new Page();
        new Youtube().searchVideo("music", search);
        CacheJson video = search.await().items.get(0);
        String id = video.get("id").getString("videoId");
        String channelId = video.get("snippet").getString("channelId");

        Page related = new Page();
        new Youtube().relatedVideo(id, related);
        assertTrue(related.await().items.size() > 0);
        // The related list must not contain the video it was asked about.
        assertFalse(videoIds(related).contains(id));

        Page channel = new Page();
        new Youtube().infoChannel(channelId, channel);
        assertEquals(video.get("snippet").getString("channelTitle"),
                channel.await().items.get(0).get("snippet").getString("title"));

        Page info = new Page();
        new Youtube().getInfoVideo(id, info);
        assertEquals(id, info.await().items.get(0).getString("id"));
        // The duration uses the ISO 8601 form that YouTube returns, such as "PT4M13S".
        assertTrue(info.items.get(0).get("contentDetails").getString("duration").startsWith("PT"));
    }
}
