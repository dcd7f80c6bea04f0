/*
 * Drives the full-screen player under Robolectric after opening it from a Home thumbnail, and
 * checks paging, the web player's javascript bridge, time and seek display, landscape layout,
 * auto-hiding controls, recorded activity rows and the close and minimise results. Each test first
 * calls openFromHome, which signs in a new user, creates two shares and builds ManagePlayer from
 * the exact intent Main started, keeping the share, controller and activity in fields. Most
 * helpers read static state on ManagePlayer and PidioApp (the horizontal pager, playlists, the
 * single content player view, the cache) rather than the activity instance. js calls the
 * registered "pidio" interface by method name and reads back the web view's last loaded URL, so
 * player commands are checked as javascript: URLs. row polls the backend until a matching
 * UserActivity exists, because the app saves asynchronously.
 */
package io.pid.android.Pidio.app.ManagePlayer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.PidioApp;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.Screens;
import io.pid.android.Pidio.app.Main;

import static io.pid.android.Pidio.Backend.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The full-screen player, opened from the Home list. */
@RunWith(RobolectricTestRunner.class)
public class ManagePlayerTest {

    /**
     * The "First video" share from openFromHome; rows recorded for the shown item are matched by a
     * userActivityId pointing at it.
     */
    private ParseObject share;
    /**
     * Kept so the rotation test can send a configuration change to the same activity instance.
     */
    private ActivityController<ManagePlayer> controller;
    private ManagePlayer player;

    /** Shares "Second video", then "First video" (known to the YouTube stand-in), and opens it from Home. */
    private void openFromHome() throws Exception {
        Backend.newUser("Player Person");
        // Shared before "First video"; the tests expect "First video" at horizontal page 0 and
        // this one at page 1.
        Backend.share("Second video");
        share = Backend.share("First video");
        // The linked Pidio's feedId is the id the player later passes to loadVideo and that the
        // Share via text must contain.
        share.getParseObject("PidioId").put("feedId", "d97uucozUe3");
        share.getParseObject("PidioId").save();
        Main main = Screens.startMain();
        // waitForText returns the view showing the title; the loop below climbs its ancestors
        // until one holds the thumbnail button, which is the row.
        View row = Screens.waitForText(Screens.page(main, "home").getView(), "First video");
        while (row.findViewById(R.id.btnThumbnail) == null) row = (View) row.getParent();
        row.findViewById(R.id.btnThumbnail).performClick();
        // Building from the intent Main recorded gives the player exactly the extras Main passed.
        controller = Robolectric.buildActivity(ManagePlayer.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        player = controller.get();
    }

    /** The item-th page's vertical pager: the item, then its related videos. */
    private static ViewPager item(int item) {
        // Goes through the adapter's getItem for page item, casts it to fHorizontal and returns
        // that fragment's own vertical pager.
        return ((ManagePlayer.fHorizontal) ((FragmentPagerAdapter) ManagePlayer.viewPagerHorizontal.getAdapter()).getItem(item)).viewPagerVertical;
    }

    private static View page(ViewPager pager, int i) {
        // The view of the fragment the pager's adapter returns for position i.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    /** A swipe, then the pager that moves runs its scroll to the end, as drawn frames would. */
    private static void swipe(final ViewPager moved, float x0, float y0, float x1, float y1) {
        Screens.drag(ManagePlayer.viewPagerHorizontal, x0, y0, x1, y1);
        // One second of uptime: computeScroll is called on every poll so the pager's settle scroll
        // advances without drawn frames.
        final long end = SystemClock.uptimeMillis() + 1000;
        waitFor(() -> {
            moved.computeScroll();
            return SystemClock.uptimeMillis() > end;
        });
    }

    private static boolean inside(View child, View parent) {
        // True when child is parent or any ancestor is; recursion stops with false once getParent
        // is not a View.
        return child == parent || child.getParent() instanceof View && inside((View) child.getParent(), parent);
    }

    /** The page's part: a call on the "pidio" interface; returns the player's last javascript: call. */
    private static String js(WebView web, String method, Object... args) throws Exception {
        Object pidio = shadowOf(web).getJavascriptInterface("pidio");
        // Matches by name only, so every declared method of that name is invoked with args, which
        // must fit its parameters.
        for (Method m : pidio.getClass().getDeclaredMethods())
            if (m.getName().equals(method)) {
                // Needed when the interface class or method is not public to this package.
                m.setAccessible(true);
                m.invoke(pidio, args);
            }
        // Runs work the callback posted to the main thread before the last URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    /** Waits for a UserActivity row of type from me whose key is (or matches the query) value. */
    private static ParseObject row(String type, String key, Object value) {
        // One-element array because the lambda can only capture effectively final locals.
        ParseObject[] found = {null};
        waitFor(() -> {
            // The query is rebuilt on each poll, since a ParseQuery is changed by its where calls.
            ParseQuery<ParseObject> q = ParseQuery.getQuery("UserActivity").whereEqualTo("type", type).whereEqualTo("fromUser", ParseUser.getCurrentUser());
            try {
                // A ParseQuery value makes key a pointer that must match one of that query's
                // results; any other value is compared for equality. getFirst throws when nothing
                // matches, which returns false and keeps waiting.
                found[0] = (value instanceof ParseQuery ? q.whereMatchesQuery(key, (ParseQuery) value) : q.whereEqualTo(key, value)).getFirst();
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return found[0];
    }

    private static View click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the decor view of the most recent dialog, or null if none was ever shown, so
        // callers can search the dialog a click opened.
        return ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Opens the More menu of the shown page and clicks its entry that reads text. */
    private static View more(View shown, String text) {
        // Clicking More opens a dialog whose decor view is searched for the entry's text.
        View v = Screens.waitForText(click(shown.findViewById(R.id.btnMore)), text);
        while (v.getId() != R.id.btnMenu) v = (View) v.getParent();
        // The text's ancestor with id btnMenu is the clickable entry; its click returns whatever
        // dialog it opens, if any.
        return click(v);
    }

    @Test
    public void showsTheItemAndSwipesSidewaysAndDownToRelated() throws Exception {
        openFromHome();
        // One horizontal page per entry in Main.PlayList.
        assertEquals(Main.PlayList.size(), ManagePlayer.viewPagerHorizontal.getAdapter().getCount());
        ViewPager first = item(0);
        Screens.waitForText(first, "First video");
        // The one shared player view is placed inside the shown page.
        assertTrue(inside(PidioApp.contentPlayer.getView(), first));

        // The vertical pager gains pages once related videos have loaded; swiping earlier would
        // have nowhere to go.
        waitFor(() -> first.getAdapter().getCount() > 1);
        // An upward drag from y 440 to 30 moves only the vertical pager, to its first related
        // video.
        swipe(first, 160, 440, 160, 30);
        assertEquals(0, ManagePlayer.viewPagerHorizontal.getCurrentItem());
        assertEquals(1, first.getCurrentItem());
        assertEquals("Fried Rice Part 2 | Kitchen Corner", ((TextView) page(first, 1).findViewById(R.id.lb_title)).getText().toString());
        // The player view moves with the page that is now shown.
        assertTrue(inside(PidioApp.contentPlayer.getView(), page(first, 1)));

        // A leftward drag from x 300 to 20 moves the horizontal pager to the next shared item.
        swipe(ManagePlayer.viewPagerHorizontal, 300, 200, 20, 200);
        assertEquals(1, ManagePlayer.viewPagerHorizontal.getCurrentItem());
        assertEquals("Second video", ((TextView) item(1).findViewById(R.id.lb_title)).getText().toString());
        assertTrue(inside(PidioApp.contentPlayer.getView(), item(1)));
    }

    @Test
    public void playsPausesSeeksShowsTimesAndControlsHideAndRotate() throws Exception {
        openFromHome();
        View shown = page(item(0), 0);
        ViewGroup surface = (ViewGroup) PidioApp.contentPlayer.getView().findViewById(R.id.surface);
        // The web view is the last child the player added to its surface.
        WebView web = (WebView) surface.getChildAt(surface.getChildCount() - 1);
        assertEquals("file:///android_res/raw/youtubeiframe.html", shadowOf(web).getLastLoadedUrl());
        // Handshake order: page ready asks to load the feedId, player ready asks to play, and a
        // played video asks for full size.
        assertEquals("javascript:loadVideo('d97uucozUe3');", js(web, "onPageReady"));
        assertEquals("javascript:playVideo();", js(web, "onPlayerReady"));
        js(web, "onVideoLoaded");
        assertEquals("javascript:fullsize();", js(web, "onVideoPlayed"));
        // Worked numbers: 240 s shows as 4:00 and 60 s as 1:00; 60 of 240 is 25 on the seek bar,
        // and 50 becomes its secondary progress.
        js(web, "playerInfo", 240, 60, 50f, "hd720", new String[]{"hd720"});
        assertEquals("4:00", ((TextView) shown.findViewById(R.id.lb_duration_all)).getText().toString());
        assertEquals("1:00", ((TextView) shown.findViewById(R.id.lb_duration_progress)).getText().toString());
        SeekBar seek = (SeekBar) shown.findViewById(R.id.Video_Seek);
        assertEquals(25, seek.getProgress());
        assertEquals(50, seek.getSecondaryProgress());

        click(shown.findViewById(R.id.play_pause));
        assertEquals("javascript:pauseVideo();", shadowOf(web).getLastLoadedUrl());
        click(shown.findViewById(R.id.play_pause));
        assertEquals("javascript:playVideo();", shadowOf(web).getLastLoadedUrl());
        // x is the middle of the track between the paddings; a drag there seeks to half of 240 s,
        // so seekToVideo(120,true).
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 2f;
        Screens.drag(seek, x, seek.getHeight() / 2f, x, seek.getHeight() / 2f);
        assertEquals("javascript:seekToVideo(120,true);", shadowOf(web).getLastLoadedUrl());

        View top = shown.findViewById(R.id.PlayerControlTop);
        RuntimeEnvironment.setQualifiers("+land");
        // Assertions keep using views found before the change, so the player is expected to
        // rearrange its layout in place.
        controller.configurationChange(new Configuration(player.getApplicationContext().getResources().getConfiguration()));
        // In landscape the top controls are moved under the landscape parent.
        assertSame(shown.findViewById(R.id.PlayerControlParentLand), top.getParent());
        assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, top.getVisibility());
        // Eleven seconds of main-looper time pass with no touch, which hides the controls; a tap
        // on the player area shows them again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.INVISIBLE, top.getVisibility());
        click(shown.findViewById(R.id.PlayerControlParent));
        assertEquals(View.VISIBLE, top.getVisibility());
    }

    @Test
    public void recordsViewsOfSharedAndPlainYoutubeItems() throws Exception {
        openFromHome();
        // Opening the shared item records a view pointing at the share.
        row("view", "userActivityId", share);
        waitFor(() -> item(0).getAdapter().getCount() > 1);
        item(0).setCurrentItem(1);
        String relatedId = ManagePlayer.mapplaylist.get(0).getItem(1).getVideo().getVideoId();
        // A related video is not a share, so its view row points at the Pidio whose feedId is that
        // video's id and has no userActivityId.
        ParseObject view = row("view", "PidioId", ParseQuery.getQuery("Pidio").whereEqualTo("feedId", relatedId));
        assertNull(view.get("userActivityId"));
    }

    @Test
    public void likesBookmarksCommentsResharesAndMoreMenu() throws Exception {
        openFromHome();
        View shown = page(item(0), 0);
        View like = shown.findViewById(R.id.btnLike), bookmark = shown.findViewById(R.id.btnBookmark);
        // Like and bookmark are waited on until clickable before being pressed.
        waitFor(() -> like.isClickable() && bookmark.isClickable());
        click(like);
        click(bookmark);
        row("like", "userActivityId", share);
        row("bookmark", "userActivityId", share);

        // The comment button opens a dialog; its decor view holds the message box and Send.
        View comment = click(shown.findViewById(R.id.btnComment));
        ((EditText) comment.findViewById(R.id.edt_message)).setText("Nice one");
        click(comment.findViewById(R.id.btnSend));
        row("comment", "userActivityId", share);
        // Reshare opens a dialog whose Share button posts the share row.
        click(click(shown.findViewById(R.id.btnReshare)).findViewById(R.id.btnShare));
        row("share", "userActivityId", share);

        Screens.waitForText(more(shown, "Share to Timeline"), "First video");
        // Dismissed so the next More menu is the latest dialog.
        ShadowDialog.getLatestDialog().dismiss();
        more(shown, "Share via...");
        Intent via = shadowOf(player).getNextStartedActivity();
        // The chooser wraps the real send intent, whose text carries the feedId.
        assertTrue(((Intent) via.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("d97uucozUe3"));
        more(shown, "Report this");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertEquals("spam", row("report", "userActivityId", share).getString("content"));
        more(shown, "Related videos");
        // Related videos finishes with OK and action REQUEST_RELATED, handing the item back
        // through the static cache.
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertEquals(ManagePlayer.REQUEST_RELATED, shadowOf(player).getResultIntent().getIntExtra("action", 0));
        assertEquals("d97uucozUe3", ManagePlayer.cache.info.getVideo().getVideoId());
        assertTrue(player.isFinishing());
    }

    @Test
    public void closeAndMinimiseHandTheItemBack() throws Exception {
        openFromHome();
        click(page(item(0), 0).findViewById(R.id.btnClose));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
        assertTrue(player.isFinishing());
        // Closing detaches the shared player view so another screen can take it.
        assertNull(PidioApp.contentPlayer.getView().getParent());

        // A fresh player from the same intent, since the first is finishing; the controller field
        // still holds the old one.
        player = Robolectric.buildActivity(ManagePlayer.class, player.getIntent()).setup().get();
        click(page(item(0), 0).findViewById(R.id.btnMinimize));
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // Minimise returns OK with REQUEST_FLOATING and leaves the shown item in the cache.
        assertEquals(ManagePlayer.REQUEST_FLOATING, shadowOf(player).getResultIntent().getIntExtra("action", 0));
        assertEquals("First video", ManagePlayer.cache.info.getVideo().getTitle());
        assertTrue(player.isFinishing());
    }
}
