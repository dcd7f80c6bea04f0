/*
 * Works through each entry of the first Home row's more menu. Related videos replaces the home
 * page, and the test pops back. Share to Timeline shows a ShareDialog. Share via starts a chooser,
 * Report this saves a report row, and Delete removes the share. A second test rebuilds Main while
 * the menu is open and checks that no menu fragment survives and the timeline still loads.
 */
package io.pid.android.Pidio.app.fragment;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.Screens;
import io.pid.android.Pidio.app.BaseContainerFragment;
import io.pid.android.Pidio.app.HomeFragment;
import io.pid.android.Pidio.app.Main;

import static io.pid.android.Pidio.Backend.waitFor;
import static io.pid.android.Pidio.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The menu of a share's Home row.
 */
@RunWith(RobolectricTestRunner.class)
public class BottomMenuDialogTest {

    /**
     * Each call reopens the menu from the first row's more button. That lets the menu entries be
     * chosen one after another.
     */
    private static void choose(RecyclerView list, String label) {
        row(list, 0).findViewById(R.id.btnMore).performClick();
        // The dialog and its entries show up only after the click is handled, so the wait lasts
        // until the newest dialog is showing and holds the label. The label view's parent is then
        // clicked.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label) != null);
        ((View) Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).getParent()).performClick();
    }

    @Test
    public void relatedShareToTimelineShareViaReportAndDeleteMyShare() throws Exception {
        Backend.newUser("Menu Person");
        ParseObject share = Backend.share("Menu video");
        Main main = Screens.startMain();
        // Screens.timeline gives the Home list that shows the share. Its first row is the one
        // every menu acts on.
        RecyclerView list = Screens.timeline(main, "Menu video");

        choose(list, "Related videos");
        // Related videos puts YoutubeRelated on the home tab's container. popFragment on that
        // container must bring HomeFragment back.
        waitFor(() -> Screens.page(main, "home") instanceof YoutubeRelated);
        ((BaseContainerFragment) main.getSupportFragmentManager().findFragmentByTag("home")).popFragment();
        waitFor(() -> Screens.page(main, "home") instanceof HomeFragment);

        choose(list, "Share to Timeline");
        // Share to Timeline adds a ShareDialog to the activity's fragment manager under the tag
        // "dialog". It is dismissed so the next menu can open.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ShareDialog);
        ((ShareDialog) main.getSupportFragmentManager().findFragmentByTag("dialog")).dismiss();

        choose(list, "Share via...");
        // Share via starts a chooser. The intent it wraps, in EXTRA_INTENT, is an ACTION_SEND.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        choose(list, "Report this");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Item position 2 of the report list is the choice saved with content "spam", as the query
        // below checks.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        Backend.waitForCount(ParseQuery.getQuery("UserActivity").whereEqualTo("type", "report")
                .whereEqualTo("userActivityId", share).whereEqualTo("content", "spam"), 1);
        assertEquals("Thank for your report, we will check accordingly.", ShadowToast.getTextOfLatestToast());

        choose(list, "Delete");
        // Delete removes the share's own UserActivity row, so the count by its objectId falls to
        // 0.
        Backend.waitForCount(ParseQuery.getQuery("UserActivity").whereEqualTo("objectId", share.getObjectId()), 0);
    }

    @Test
    public void aMenuBroughtBackAfterTheProcessEndedCloses() throws Exception {
        Backend.newUser("Menu Person");
        Backend.share("Menu video");
        Main main = Screens.startMain();
        row(Screens.timeline(main, "Menu video"), 0).findViewById(R.id.btnMore).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // The Main rebuilt by Screens.restoreMain, given BottomMenuDialog and "menu", must not
        // keep the menu.
        Main back = Screens.restoreMain(BottomMenuDialog.class, "menu");
        Fragment home = Screens.page(back, "home");
        // Idling the main looper runs the pending fragment work before home's child manager is
        // checked for a "dialog" fragment.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(home.getChildFragmentManager().findFragmentByTag("dialog"));
        Screens.timeline(back, "Menu video");
    }
}
