/*
 * Robolectric tests that drive the Login screen through its views by id, typing into fields and
 * clicking buttons, then checking the dialog text, focus, visibility and enabled state that
 * follow. Each test gets its screen from Screens.startLogin. Tests that sign in to an existing
 * account first create it through Backend and log out, so Login starts with no current user.
 * Dialogs are read with waitForDialog, passing the dialog already seen, or null when there was
 * none. A sign-in or registration that works is checked through Screens.answerMain and
 * ParseUser.getCurrentUser.
 */
package io.pid.android.Pidio.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.Screens;

import static io.pid.android.Pidio.Backend.waitFor;
import static io.pid.android.Pidio.Screens.message;
import static io.pid.android.Pidio.Screens.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login as Main opens it for a signed-out user: sign in, register, reset password, Facebook.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The view is cast to TextView, so this also fills EditText fields, since EditText extends
     * TextView.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        // performClick runs the view's click listener directly, with no touch events.
        a.findViewById(id).performClick();
    }

    private static void fillSignUp(Login login, String fullName, String username, String email) {
        type(login, R.id.edt_reg_fullname, fullName);
        type(login, R.id.edt_reg_username, username);
        type(login, R.id.edt_reg_email, email);
        // The password is always "secret12", the same one the sign-in test uses to get into an
        // account made by Backend.newUser.
        type(login, R.id.edt_reg_password, "secret12");
    }

    @Test
    public void signInWithUsernameAndPassword() throws Exception {
        ParseUser user = Backend.newUser("Sign In Person");
        // The account is created and then logged out, so Login opens for a signed-out user.
        ParseUser.logOut();
        Login login = Screens.startLogin();
        click(login, R.id.btnLoginShow);
        // The username is typed in upper case, and the second attempt with this same text works,
        // so the username match ignores case.
        type(login, R.id.edt_username, user.getUsername().toUpperCase());
        type(login, R.id.edt_password, "wrong-password");
        click(login, R.id.btnLogin);
        assertEquals("Invalid username/password.", message(waitForDialog(null)));

        // Only the password is typed again; the username field keeps its upper-case text.
        type(login, R.id.edt_password, "secret12");
        click(login, R.id.btnLogin);
        Screens.answerMain(login);
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void registerSignsInAndFollowsSuggestedUsers() throws Exception {
        Login login = Screens.startLogin();
        click(login, R.id.btnSignUpShow);
        String name = Backend.uniqueName();
        fillSignUp(login, "new person", name, name + "@mail.example");
        click(login, R.id.btnSignUp);
        Screens.answerMain(login);
        assertEquals(name, ParseUser.getCurrentUser().getUsername());
        // The string comparison checks both which users are followed and their order.
        assertEquals("[alice, bruno, pidio]", Backend.followed(ParseUser.getCurrentUser()));
    }

    @Test
    public void registerChecksTheFormAndPointsAtTakenNames() throws Exception {
        Login login = Screens.startLogin();
        click(login, R.id.btnSignUpShow);
        String name = Backend.uniqueName();
        String[][] cases = {
                {"Good Name", "ab1", name, "Your username must be at least 4 characters long. with only letter and numbers."},
                {"Good Name", "myPidio1", name, "Username cannot contain \"Pidio\""},
                {" Abc ", name, name, "Your fullname must be at least 4 characters long."},
                {"Good Name", "alice", name, "Account already exists for this username."},
                {"Good Name", name, "alice", "Account already exists for this email address."}};
        int pwd = R.id.edt_reg_password;
        // The expected focus for each row. The three form errors leave focus on the password field
        // where the loop put it, and the two "already exists" errors move it to the username or
        // email field.
        int[] focus = {pwd, pwd, pwd, R.id.edt_reg_username, R.id.edt_reg_email};
        AlertDialog shown = null;
        for (int i = 0; i < cases.length; i++) {
            // Focus is put on the password field before each case. Without this, a case that
            // leaves focus alone would inherit the previous case's focus.
            login.findViewById(pwd).requestFocus();
            fillSignUp(login, cases[i][0], cases[i][1], cases[i][2].equals("alice") ? "alice@example.com" : name + "@mail.example");
            click(login, R.id.btnSignUp);
            // The dialog from the previous case is passed in, so each message is read from the
            // dialog that case produced.
            shown = waitForDialog(shown);
            assertEquals(cases[i][3], message(shown));
            assertTrue(login.findViewById(focus[i]).isFocused());
        }
        // None of the five rejected attempts signs anyone in.
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void resetPasswordSendsTheMail() throws Exception {
        final ParseUser user = Backend.newUser("Reset Person");
        ParseUser.logOut();
        Login login = Screens.startLogin();
        click(login, R.id.btnLoginShow);
        // The reset-password button is on the sign-in panel, so that panel is opened first.
        click(login, R.id.btnResetPassword);
        AlertDialog dialog = waitForDialog(null);
        View send = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText email = (EditText) dialog.findViewById(R.id.edt_email);
        // The send button stays disabled while the field is empty and also for text that is not an
        // email address.
        assertFalse(send.isEnabled());
        email.setText("not-an-email");
        assertFalse(send.isEnabled());
        email.setText(user.getEmail());
        send.performClick();
        // Passing the input dialog waits for the dialog that comes after it, which carries the
        // success text.
        assertEquals(login.getString(R.string.dg_resetpassword_success), message(waitForDialog(dialog)));
        // The test ends only once Backend reports a mail sent to the account's address.
        waitFor(() -> Backend.mailSentTo(user.getEmail()));
    }

    @Test
    public void facebookCancelledShowsTheSignUpForm() throws Exception {
        Login login = Screens.startLogin();
        click(login, R.id.btnLoginShow);
        click(login, R.id.btnFacebook);
        // Robolectric records activities started for result instead of launching them, and this
        // returns the next one it recorded.
        ShadowActivity.IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", facebook.intent.getComponent().getClassName());

        // A RESULT_CANCELED with no data stands for leaving the Facebook screen without signing
        // in.
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
        AlertDialog shown = waitForDialog(null);
        assertEquals("Your facebook account is not verified, please register using your email.", message(shown));
        // After the cancel, the sign-up panel is visible, in addition to the dialog.
        assertEquals(View.VISIBLE, login.findViewById(R.id.view_signup).getVisibility());

        // From the sign-up form, the form stays.
        click(login, R.id.btnFacebook2);
        // The second Facebook button, on the sign-up panel, starts its own request for result,
        // which is also cancelled.
        facebook = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
        // The earlier dialog is passed, so this waits for a new one before checking that the panel
        // is still visible.
        waitForDialog(shown);
        assertEquals(View.VISIBLE, login.findViewById(R.id.view_signup).getVisibility());
    }

    @Test
    public void formHelpers() throws Exception {
        Login login = Screens.startLogin();
        click(login, R.id.btnLoginShow);
        EditText password = (EditText) login.findViewById(R.id.edt_password);
        View submit = login.findViewById(R.id.btnLogin);
        password.requestFocus();
        // The show-password button is visible while the password field has focus.
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnShowPassword).getVisibility());
        type(login, R.id.edt_password, "pw");
        // With the username still empty, the submit button stays disabled.
        assertFalse(submit.isEnabled());
        click(login, R.id.btnShowPassword);
        // The first click switches the field to plain text. The second switches it back to the
        // password variation.
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType());
        click(login, R.id.btnShowPassword);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

        login.findViewById(R.id.edt_username).requestFocus();
        type(login, R.id.edt_username, "someone");
        // The password is still "pw", yet the button is now enabled, so its state here depends on
        // the username being filled.
        assertTrue(submit.isEnabled());
        click(login, R.id.btn_clear_username);
        assertEquals(0, ((TextView) login.findViewById(R.id.edt_username)).length());
        assertFalse(submit.isEnabled());

        click(login, R.id.btnSignUpShow);
        int[][] fields = {{R.id.edt_reg_fullname, R.id.btn_clear_reg_fullname},
                {R.id.edt_reg_username, R.id.btn_clear_reg_username}, {R.id.edt_reg_email, R.id.btn_clear_reg_email}};
        // Each pair is a field and its clear button. The form is filled again on every pass
        // because the previous pass cleared one field.
        for (int[] field : fields) {
            fillSignUp(login, "Full Name", "someone", "a@b.example");
            assertTrue(login.findViewById(R.id.btnSignUp).isEnabled());
            click(login, field[1]);
            assertEquals(0, ((TextView) login.findViewById(field[0])).length());
            // Once its field is empty, the clear button is GONE, not just invisible.
            assertEquals(View.GONE, login.findViewById(field[1]).getVisibility());
            assertFalse(login.findViewById(R.id.btnSignUp).isEnabled());
        }
    }
}
