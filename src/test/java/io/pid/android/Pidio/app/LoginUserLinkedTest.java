/*
 * Robolectric tests of LoginUserLinked, started with "email" and "username" extras that name an
 * existing account. One test checks that the screen's reset link sends the password mail. Both
 * tests check that its toolbar done action signs in only when the typed username is the one in the
 * extra, and shows an "invalid login parameters" toast otherwise. A sign-in that works finishes
 * the screen with RESULT_OK and leaves that account as the current user.
 */
package io.pid.android.Pidio.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.Screens;

import static io.pid.android.Pidio.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * LoginUserLinked as Login opens it (request code 2) when a Facebook email belongs to an account.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginUserLinkedTest {

    @Test
    public void resetLinkAndSignInToTheAccount() throws Exception {
        final ParseUser user = Backend.newUser("Linked Person");
        ParseUser.logOut();
        Login login = Screens.startLogin();
        Intent intent = new Intent(login.getBaseContext(), LoginUserLinked.class);
        intent.putExtra("email", user.getEmail());
        intent.putExtra("username", user.getUsername());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Under Robolectric, startActivityForResult only records the request, here with code 2.
        // buildActivity then creates, with the same intent, the screen the test actually drives.
        login.startActivityForResult(intent, 2);
        LoginUserLinked screen = Robolectric.buildActivity(LoginUserLinked.class, intent).setup().get();

        // The reset link is text inside lbInfo, so it is clicked by its words, not by a view id.
        Screens.clickText((TextView) screen.findViewById(R.id.lbInfo), "Reset my password");
        assertEquals(screen.getString(R.string.dg_resetpassword_success), Screens.message(Screens.waitForDialog(null)));
        waitFor(() -> Backend.mailSentTo(user.getEmail()));

        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        ((TextView) screen.findViewById(R.id.edt_username)).setText("someoneelse");
        ((TextView) screen.findViewById(R.id.edt_password)).setText("secret12");
        // performIdentifierAction fires the done item as if it were tapped in the toolbar.
        menu.performIdentifierAction(R.id.action_done, 0);
        // Here the password is the account's own, "secret12", so the refusal comes from the
        // username not matching.
        assertEquals("invalid login parameters", ShadowToast.getTextOfLatestToast());

        ((TextView) screen.findViewById(R.id.edt_username)).setText(user.getUsername());
        menu.performIdentifierAction(R.id.action_done, 0);
        // The screen is finishing and its result code is read only after this wait.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void onlyTheAccountsOwnUsernameSignsIn() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginUserLinked.class);
        intent.putExtra("email", "a.ice@mail.example");
        intent.putExtra("username", "a.ice");
        LoginUserLinked screen = Robolectric.buildActivity(LoginUserLinked.class, intent).setup().get();

        ((TextView) screen.findViewById(R.id.edt_username)).setText("alice");
        ((TextView) screen.findViewById(R.id.edt_password)).setText("pidio1234");
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        // The typed username "alice" differs from the "username" extra "a.ice", and the sign-in is
        // refused with the same toast.
        assertEquals("invalid login parameters", ShadowToast.getTextOfLatestToast());
    }
}
