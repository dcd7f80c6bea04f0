/*
 * Tests the Discover tab's search box, which opens a search page inside the tab's container.
 * search types words into the box and sends the IME search action, then waits until the tab shows
 * the expected page type. One test checks the video search on the first pager page and the people
 * search, plus the invite row, on the second page. Others check that a Discover tab restored after
 * the process ended refreshes on focus. The last pops a people search before its query answers and
 * checks the tab's Discover page is still attached.
 */
package io.pid.android.Pidio.app;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.Screens;
import io.pid.android.Pidio.adapter.AdapterListUser;
import io.pid.android.Pidio.app.fragment.ProfileSearch;
import io.pid.android.Pidio.app.fragment.YoutubeSearch;

import static io.pid.android.Pidio.Backend.waitFor;
import static io.pid.android.Pidio.app.DiscoverVideosFragmentTest.pageOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Discover tab's search box: videos on the Videos page, people on the People page. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverFragmentTest {

    /**
     * onEditorAction(IME_ACTION_SEARCH) stands in for pressing the keyboard's search key; the
     * returned view is that of the page the search replaced the Discover page with.
     */
    private static View search(Main main, String words, Class<?> opens) {
        EditText box = (EditText) pageOf(main, DiscoverFragment.class).getView().findViewById(R.id.edt_search);
        box.setText(words);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return pageOf(main, opens).getView();
    }

    @Test
    public void searchOpensVideoSearchOnVideosAndProfileSearchOnPeople() throws Exception {
        // The unique part keeps the people search from matching users made by other runs.
        String name = "Seeker" + Backend.uniqueName();
        ParseUser me = Backend.newUser(name + " Person");
        Main main = Screens.startMain();
        // Opens the Discover tab first, so the search box exists to be found.
        DiscoverVideosFragmentTest.trending(main);
        Screens.waitForText(search(main, "street food", YoutubeSearch.class), "Tokyo at Night Part 2 | Trail and Summit");

        ((BaseContainerFragment) main.getSupportFragmentManager().findFragmentByTag("trending")).popFragment();
        ((ViewPager) pageOf(main, DiscoverFragment.class).getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        // Searched in lower case, so the user must be found regardless of the case of the name.
        View people = search(main, name.toLowerCase(), ProfileSearch.class);
        Screens.waitForText(people, "@" + me.getUsername());
        // Child 0 of the result list is the invite row, not a matched user.
        View invite = ((RecyclerView) people.findViewById(R.id.ls_item)).getChildAt(0);
        assertNotNull(Screens.find(invite, "Invite your friends"));
        invite.findViewById(R.id.btnButton).performClick();
        // The started activity wraps the share intent in EXTRA_INTENT, as a chooser does, and the
        // invite text is read from that inner intent.
        assertEquals("Watch and share videos with me on Pidio: http://app-site.example/", ((Intent) shadowOf(main)
                .getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTabBroughtBackAfterTheProcessEndedRefreshesItsShownPages() throws Exception {
        Backend.newUser("Back Person");
        String first = "Back video " + Backend.uniqueName(), next = "Back video " + Backend.uniqueName();
        // Shared before the first start, so the restored tab has this title to show.
        DiscoverVideosFragmentTest.topShare(first, DiscoverVideosFragmentTest.now());
        DiscoverVideosFragmentTest.trending(Screens.startMain());
        Main back = Screens.restoreMain();
        Screens.waitForText(pageOf(back, DiscoverFragment.class).getView(), first);

        // Shared only after the restored tab showed its page; it is expected after setPageFocus
        // below.
        DiscoverVideosFragmentTest.topShare(next, DiscoverVideosFragmentTest.now());
        ((BaseContainerFragment) back.getSupportFragmentManager().findFragmentByTag("trending")).setPageFocus();
        Screens.waitForText(pageOf(back, DiscoverFragment.class).getView(), next);
    }

    @Test
    public void leavingPeopleSearchBeforeItsAnswerGoesBack() throws Exception {
        Backend.newUser("Leaving Person");
        Main main = Screens.startMain();
        DiscoverVideosFragmentTest.trending(main);
        // opened as the search box opens it, and left at once
        BaseContainerFragment discover = (BaseContainerFragment) main.getSupportFragmentManager().findFragmentByTag("trending");
        // Created directly, as the search box creates it, so the test can pop it before the query
        // answers.
        ProfileSearch search = ProfileSearch.instance("alice");
        discover.replaceFragment(search, true);
        RecyclerView.Adapter<?> people = ((RecyclerView) search.getView().findViewById(R.id.ls_item)).getAdapter();
        // executePendingTransactions on the next line makes the pop take effect now, while the
        // search is still loading.
        discover.popFragment();
        discover.getChildFragmentManager().executePendingTransactions();
        // Waits for the pending search to finish, so its late answer runs after the page is gone.
        waitFor(() -> !((AdapterListUser) people).isLoading);
        // The late answer must leave the Discover page in place.
        assertTrue(pageOf(main, DiscoverFragment.class).isAdded());
    }
}
