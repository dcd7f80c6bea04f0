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
import io.pid.android.Pidio.app.fragment.ProfileSearch;
import io.pid.android.Pidio.app.fragment.YoutubeSearch;

import static io.pid.android.Pidio.app.DiscoverVideosFragmentTest.pageOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The Discover tab's search box: videos on the Videos page, people on the People page. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverFragmentTest {

    private static View search(Main main, String words, Class<?> opens) {
        EditText box = (EditText) pageOf(main, DiscoverFragment.class).getView().findViewById(R.id.edt_search);
        box.setText(words);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return pageOf(main, opens).getView();
    }

    @Test
    public void searchOpensVideoSearchOnVideosAndProfileSearchOnPeople() throws Exception {
        String name = "Seeker" + Backend.uniqueName();
        ParseUser me = Backend.newUser(name + " Person");
        Main main = Screens.startMain();
        DiscoverVideosFragmentTest.trending(main);
        Screens.waitForText(search(main, "street food", YoutubeSearch.class), "Tokyo at Night Part 2 | Trail and Summit");

        ((BaseContainerFragment) main.getSupportFragmentManager().findFragmentByTag("trending")).popFragment();
        ((ViewPager) pageOf(main, DiscoverFragment.class).getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        View people = search(main, name.toLowerCase(), ProfileSearch.class);
        Screens.waitForText(people, "@" + me.getUsername());
        View invite = ((RecyclerView) people.findViewById(R.id.ls_item)).getChildAt(0);
        assertNotNull(Screens.find(invite, "Invite your friends"));
        invite.findViewById(R.id.btnButton).performClick();
        assertEquals("Watch and share videos with me on Pidio: http://app-site.example/", ((Intent) shadowOf(main)
                .getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
