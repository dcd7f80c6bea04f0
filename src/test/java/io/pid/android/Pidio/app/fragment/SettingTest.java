/*
 * Walks the settings page of the profile tab. Tapping the autoplay switch sets its stored
 * preference. Terms and Privacy start WebPage with their titles. The blocked-users list shows Oto
 * under its hint row. Logging out starts Login for a result, clears the current user and returns
 * Main to the home tab.
 */
package io.pid.android.Pidio.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.Screens;
import io.pid.android.Pidio.app.BaseContainerFragment;
import io.pid.android.Pidio.app.Login;
import io.pid.android.Pidio.app.Main;
import io.pid.android.Pidio.app.WebPage;

import static io.pid.android.Pidio.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings page of the profile tab.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    @Test
    public void autoplayIsSavedForThePagesBlockedUsersListedTermsAndPrivacyShownAndLogOutSignsOut() throws Exception {
        ParseUser oto = Backend.newUser("Oto Vale");
        Backend.newUser("Mia Stone");
        final boolean[] blocked = {false};
        // Oto is blocked through Pidio before Main starts. The one-element array lets the callback
        // report success to the wait that follows.
        Pidio.userBlock(oto, true, e -> blocked[0] = e == null);
        waitFor(() -> blocked[0]);

        final Main main = Screens.startMain();
        BaseContainerFragment tab = (BaseContainerFragment) Screens.tab(main, "profile").getParentFragment();
        // The action_profile menu item opens the settings page on the profile tab.
        shadowOf(main).clickMenuItem(R.id.action_profile);
        View page = Screens.page(main, "profile").getView();
        page.findViewById(R.id.sw_autoplay).performClick();
        // A single tap turns on "pid_autoplay_on_cellural" in the activity's private preferences,
        // whose default here is false.
        assertTrue(main.getPreferences(Context.MODE_PRIVATE).getBoolean("pid_autoplay_on_cellural", false));

        page.findViewById(R.id.btnTerms).performClick();
        assertEquals("Terms of Use", shadowOf(main).getNextStartedActivity().getStringExtra("title"));
        page.findViewById(R.id.btnPrivacy).performClick();
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(WebPage.class.getName(), privacy.getComponent().getClassName());
        assertEquals("Privacy Policy", privacy.getStringExtra("title"));

        page.findViewById(R.id.btnBlocked).performClick();
        final RecyclerView rv = (RecyclerView) Screens.page(main, "profile").getView().findViewById(R.id.ls_item);
        // Position 0 of the blocked list holds the hint text, so Oto is the item at position 1.
        Screens.waitForText(rv, "Visit user profile to unblock");
        waitFor(() -> rv.findViewHolderForAdapterPosition(1) != null);
        assertEquals(oto.getUsername(), ((ProfileBlock) Screens.page(main, "profile")).items.get(1).getUserName());
        tab.popFragment();
        waitFor(() -> Screens.page(main, "profile") instanceof Setting);

        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        // The drain loop above clears earlier for-result starts, so the start awaited next comes
        // from the logout tap.
        Screens.page(main, "profile").getView().findViewById(R.id.btnLogout).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(ParseUser.getCurrentUser());
        // After logout the tab host is back on home.
        assertEquals("home", ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }
}
