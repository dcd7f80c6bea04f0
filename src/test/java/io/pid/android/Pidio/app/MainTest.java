/*
 * Robolectric tests of Main, the tabbed screen, covering its five tabs, the sign-in gate, log out,
 * the offline banner and the floating video player. Pages are looked up by tab tag ("home",
 * "trending", "profile") through Screens.page. After tab clicks, the main looper is idled so
 * queued fragment changes have run before a page is checked. Tests that need content first create
 * a user and share videos through Backend. Other screens started by Main are read from the
 * recorded start requests, and their results are given back with receiveResult.
 */
package io.pid.android.Pidio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.PidioApp;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.Screens;
import io.pid.android.Pidio.app.ManagePlayer.ManagePlayer;
import io.pid.android.Pidio.app.fragment.Profile;
import io.pid.android.Pidio.app.fragment.Setting;
import io.pid.android.Pidio.app.fragment.YoutubeRelated;

import static io.pid.android.Pidio.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Main: its tabs, the sign-in gate, log out, the offline banner and the floating player.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private static FragmentTabHost tabs(Main main) {
        // The tab host is found by the platform id android.R.id.tabhost.
        return (FragmentTabHost) main.findViewById(android.R.id.tabhost);
    }

    private static void tap(Main main, int tab) {
        tabs(main).getTabWidget().getChildTabViewAt(tab).performClick();
        // Idling the main looper runs the queued work from the tab switch, so callers see the page
        // that was switched to.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens, in the Home tab, the profile of who shared title. */
    private static void openProfileFrom(Main main, String title) {
        // Clicking the row's header opens the profile of whoever shared it, inside the home tab.
        Screens.row(Screens.page(main, "home").getView(), title).findViewById(R.id.item_header).performClick();
        waitFor(() -> Screens.page(main, "home") instanceof Profile);
    }

    @Test
    public void tabsShowTheirPageRefocusResetAndBack() throws Exception {
        Backend.newUser("Tab Person");
        Backend.share("Tab video");
        Backend.share("Tab video 2");
        Main main = Screens.startMain();
        // Tab index 2 is the one tagged "trending".
        tap(main, 2);
        assertTrue(Screens.page(main, "trending") instanceof DiscoverFragment);
        for (int i = 0; i < 5; i++) {
            View tab = tabs(main).getTabWidget().getChildTabViewAt(i);
            // Only the selected tab, index 2, gets a white icon on red. The other four get the
            // grey 0xFF9E9E9E on colorPrimary.
            int color = i == 2 ? Color.WHITE : 0xFF9E9E9E;
            assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), ((ImageView) tab.findViewById(R.id.imageView)).getColorFilter());
            assertEquals(i == 2 ? Color.RED : main.getResources().getColor(R.color.colorPrimary), ((ColorDrawable) tab.findViewById(R.id.background).getBackground()).getColor());
        }
        // tapping the open tab scrolls its page to the top
        tap(main, 0);
        // Waiting for the second video means the list has at least two rows, enough to scroll away
        // from the top.
        Screens.waitForText(Screens.page(main, "home").getView(), "Tab video 2");
        RecyclerView list = Screens.page(main, "home").getView().findViewById(R.id.ls_item);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        list.scrollToPosition(1);
        waitFor(() -> rows.findFirstVisibleItemPosition() > 0);
        // Tapping the already open tab brings the first visible row back to 0.
        tap(main, 0);
        waitFor(() -> rows.findFirstVisibleItemPosition() == 0);
        // switching tabs resets the page switched to
        openProfileFrom(main, "Tab video 2");
        tap(main, 1);
        tap(main, 0);
        // After leaving home for tab 1 and coming back, home shows HomeFragment again instead of
        // the profile opened earlier.
        waitFor(() -> Screens.page(main, "home") instanceof HomeFragment);
        // Back pops the tab's own stack, then closes the app
        openProfileFrom(main, "Tab video 2");
        main.onBackPressed();
        waitFor(() -> Screens.page(main, "home") instanceof HomeFragment);
        assertFalse(main.isFinishing());
        // With the tab's stack already popped back to its first page, a second Back finishes Main.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void signInGateOpensLoginAndReloadsAfterSigningIn() throws Exception {
        // The same launch intent is used for both Main instances below.
        Intent next = Screens.launch();
        ActivityController<Main> first = Robolectric.buildActivity(Main.class, next).setup();
        // With no user signed in, Main starts Login for result. Cancelling that result makes Main
        // finish.
        Intent login = Screens.startedForResult(first.get(), Login.class).intent;
        shadowOf(first.get()).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(first.get().isFinishing());
        first.destroy();

        // The second instance also starts without a user, so its home list is empty until the OK
        // result arrives.
        ActivityController<Main> second = Robolectric.buildActivity(Main.class, next).setup();
        View home = Screens.page(second.get(), "home").getView();
        RecyclerView list = home.findViewById(R.id.ls_item);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        ParseUser user = Backend.newUser("Gate Person");
        Backend.share("Gate video");
        // A user now exists and RESULT_OK is delivered, so home reloads and shows the video just
        // shared.
        shadowOf(second.get()).receiveResult(login, Activity.RESULT_OK, null);
        Screens.waitForText(home, "Gate video");
        second.pause().resume();
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // After a pause and resume, the current installation is saved (it has an id and no unsaved
        // changes) and points at the signed-in user.
        waitFor(() -> installation.getObjectId() != null && !installation.isDirty());
        assertEquals(user.getObjectId(), installation.getParseUser("user").getObjectId());
    }

    @Test
    public void logOutResetsEveryTabReleasesThePlayerAndOpensLogin() throws Exception {
        Backend.newUser("Out Person");
        Backend.share("Out video");
        Main main = Screens.startMain();
        Screens.minimise(main, "Out video");
        // The floating player is the parent view of videocontentoverlay.
        View floating = (View) main.findViewById(R.id.videocontentoverlay).getParent();
        waitFor(floating::isShown);
        openProfileFrom(main, "Out video");
        tap(main, 4);
        Screens.page(main, "profile");
        // From the profile tab, the action_profile menu item opens Setting, which holds the log
        // out button.
        shadowOf(main).clickMenuItem(R.id.action_profile);
        waitFor(() -> Screens.page(main, "profile") instanceof Setting);
        Screens.page(main, "profile").getView().findViewById(R.id.btnLogout).performClick();
        Intent login = Screens.startedForResult(main, Login.class).intent;
        // Logging out switches back to the home tab, resets its page, hides the floating player
        // and detaches the shared player's view.
        assertEquals("home", tabs(main).getCurrentTabTag());
        waitFor(() -> Screens.page(main, "home") instanceof HomeFragment);
        assertFalse(floating.isShown());
        assertNull(PidioApp.contentPlayer.getView().getParent());
        // the next user sees each tab from its first page
        Backend.newUser("Next Person");
        // With a new user current, the OK result from Login reloads. The profile tab then shows
        // that user's page, not the Setting page left open before.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        tabs(main).setCurrentTabByTag("profile");
        Screens.waitForText(Screens.page(main, "profile").getView(), "Next Person");
    }

    @Test
    public void offlineBannerShowsAndPagesReloadWhenBack() throws Exception {
        Backend.newUser("Net Person");
        Backend.share("Net video");
        Main main = Screens.startMain();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Going offline is simulated by a null active network plus the connectivity broadcast that
        // announces it.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        View home = Screens.page(main, "home").getView();
        waitFor(() -> home.findViewById(R.id.lb_noconnectioninternet).isShown());
        tap(main, 2);
        View trending = Screens.page(main, "trending").getView();
        waitFor(() -> trending.findViewById(R.id.lb_noconnectioninternet).isShown());
        // The first child fragment of the trending page holds its videos, which have no data while
        // offline.
        BaseFragment videos = (BaseFragment) Screens.page(main, "trending").getChildFragmentManager().getFragments().get(0);
        assertFalse(videos.isPageHasData());
        shadowOf(cm).setActiveNetworkInfo(online);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Restoring the network and broadcasting again makes that child load data, and the banner
        // hides.
        waitFor(videos::isPageHasData);
        assertFalse(trending.findViewById(R.id.lb_noconnectioninternet).isShown());
    }

    /**
     * Sends DOWN, MOVE and UP through the window's decor view, starting 10 px inside the view's
     * top-left corner. ACTION_DOWN is 0, so only that event sits at the start point, and the other
     * two are shifted by dx, dy. For a view at (100, 400) with dy = -60, DOWN is at (110, 410),
     * and MOVE and UP are at (110, 350).
     */
    private static void drag(Main main, View view, int dx, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    at[0] + 10 + (action == 0 ? 0 : dx), at[1] + 10 + (action == 0 ? 0 : dy), 0));
    }

    @Test
    public void floatingPlayerDragsDismissesReopensAndOpensRelated() throws Exception {
        Backend.newUser("Float Person");
        Backend.share("Float video");
        Main main = Screens.startMain();
        Intent minimised = Screens.minimise(main, "Float video");
        View floating = (View) main.findViewById(R.id.videocontentoverlay).getParent();
        // The wait ends only when the player is shown, is not translated by its slide-in, and the
        // shared player view sits inside the overlay.
        waitFor(() -> floating.isShown() && floating.getTranslationY() == 0
                && PidioApp.contentPlayer.getView().getParent() == main.findViewById(R.id.videocontentoverlay));
        // drags vertically
        int[] at = new int[2];
        floating.getLocationOnScreen(at);
        drag(main, floating, 0, -60);
        // A 60 px drag up leaves the top margin at the earlier screen y minus 60.
        assertEquals(at[1] - 60, ((RelativeLayout.LayoutParams) floating.getLayoutParams()).topMargin);
        // a swipe left dismisses it
        shadowOf(Looper.getMainLooper()).idle();
        // A 200 px horizontal swipe to the left dismisses the player.
        drag(main, floating, -200, 0);
        waitFor(() -> !floating.isShown());
        // played again, it stays after its slide-in
        shadowOf(main).receiveResult(new Intent(main, ManagePlayer.class), Activity.RESULT_OK, minimised);
        long end = SystemClock.uptimeMillis() + 1500;
        // Waiting 1.5 s of uptime lets the slide-in run out before checking that the player is
        // still shown.
        waitFor(() -> SystemClock.uptimeMillis() > end);
        assertTrue(floating.isShown());
        // a tap opens the full player again
        main.findViewById(R.id.btnFullScreen).performClick();
        // The full-screen button starts ManagePlayer for result and hides the floating player.
        Intent full = Screens.startedForResult(main, ManagePlayer.class).intent;
        assertFalse(floating.isShown());
        // its "related videos" answer opens YoutubeRelated in the current tab
        Screens.fullPlayer(full, player -> {
            player.findViewById(R.id.btnMore).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            View related = Screens.waitForText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Related videos");
            while (!related.isClickable()) related = (View) related.getParent();
            related.performClick();
        });
        // The related videos page opens in the current tab, home, and the floating player is shown
        // again.
        waitFor(() -> Screens.page(main, "home") instanceof YoutubeRelated);
        assertTrue(floating.isShown());
    }
}
