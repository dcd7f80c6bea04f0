/*
 * Robolectric tests of LoginUserNew, the screen that gives an account a username and password
 * after a Facebook sign-up. The open helper creates a signed-in user, records the start for result
 * on Login with code 6, and builds the screen with that same intent. The first test shows the done
 * action rejecting a name containing "Pidio", then saving a good one, and hands the result back to
 * Login. The second test shows that Back removes the account and signs out.
 */
package io.pid.android.Pidio.app;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.Screens;

import static io.pid.android.Pidio.Backend.waitFor;
import static io.pid.android.Pidio.Screens.message;
import static io.pid.android.Pidio.Screens.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * LoginUserNew as Login opens it (request code 6) for the user a Facebook sign-up has just made.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginUserNewTest {

    /**
     * Kept so the first test can give this intent back to Login together with the screen's result
     * code.
     */
    private Intent intent;

    private LoginUserNew open(Login login) throws Exception {
        // The new user stays current; the Back test reads its id from ParseUser.getCurrentUser.
        Backend.newUser("Facebook Person");
        intent = new Intent(login.getBaseContext(), LoginUserNew.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        login.startActivityForResult(intent, 6);
        return Robolectric.buildActivity(LoginUserNew.class, intent).setup().get();
    }

    @Test
    public void setsUsernameAndPasswordSignsInAndFollowsSuggestedUsers() throws Exception {
        Login login = Screens.startLogin();
        LoginUserNew screen = open(login);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        ((TextView) screen.findViewById(R.id.edt_username)).setText("MyPidio1234567");
        // With the password still empty, the done item is disabled.
        assertFalse(menu.findItem(R.id.action_done).isEnabled());
        ((TextView) screen.findViewById(R.id.edt_password)).setText(" newpass12 ");
        menu.performIdentifierAction(R.id.action_done, 0);
        // "MyPidio1234567" is rejected even though "Pidio" appears there with a capital M before
        // it.
        assertEquals("not allowed to contain the word \"Pidio\"", message(waitForDialog(null)));

        String name = Backend.uniqueName();
        ((TextView) screen.findViewById(R.id.edt_username)).setText(name.toUpperCase());
        menu.performIdentifierAction(R.id.action_done, 0);
        waitFor(screen::isFinishing);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        assertEquals(name, ParseUser.logIn(name, "newpass12").getUsername());
        assertEquals("[alice, bruno, pidio]", Backend.followed(ParseUser.getCurrentUser()));

        // Passing the screen's result code on to Login lets answerMain go on from Login to Main.
        shadowOf(login).receiveResult(intent, shadowOf(screen).getResultCode(), null);
        Screens.answerMain(login);
    }

    @Test
    public void backDeletesTheNewUserAndSignsOut() throws Exception {
        LoginUserNew screen = open(Screens.startLogin());
        String id = ParseUser.getCurrentUser().getObjectId();
        // A Back key press is delivered as a real key event, not through onBackPressed.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> screen.isFinishing() && ParseUser.getCurrentUser() == null);
        // A count of zero shows the account is gone from the backend, not just signed out.
        assertEquals(0, ParseUser.getQuery().whereEqualTo("objectId", id).count());
    }
}
