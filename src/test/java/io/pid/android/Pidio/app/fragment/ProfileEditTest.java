/*
 * Edits my profile from the profile tab. The form starts with my full name and username. A
 * username with an underscore is refused in an alert and nothing is saved. A nine-character name
 * entered in upper case is saved in lower case, with the full name title-cased, and both show on
 * the profile page.
 */
package io.pid.android.Pidio.app.fragment;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.pid.android.Pidio.Backend;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.Screens;
import io.pid.android.Pidio.app.Main;
import io.pid.android.Pidio.app.ProfileFragment;

import static io.pid.android.Pidio.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Editing my full name and username from the profile tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    @Test
    public void fullNameAndUsernameAreSavedWhenTheUsernameKeepsTheRule() throws Exception {
        ParseUser me = Backend.newUser("Mia Stone");
        final Main main = Screens.startMain();
        View page = Screens.tab(main, "profile").getView();
        // The edit button replaces the profile tab's page with the edit form, which is looked up
        // again on the next line.
        page.findViewById(R.id.btnEditUser).performClick();
        View edit = Screens.page(main, "profile").getView();
        EditText fullName = (EditText) edit.findViewById(R.id.edt_fullname);
        EditText username = (EditText) edit.findViewById(R.id.edt_username);
        assertEquals("Mia Stone", fullName.getText().toString());
        assertEquals(me.getUsername(), username.getText().toString());

        fullName.setText("mia rivers");
        username.setText("mia_r");
        shadowOf(main).clickMenuItem(R.id.action_done);
        // "mia_r" has an underscore, so saving is refused with the rule message.
        AlertDialog refused = Screens.waitForDialog(null);
        assertEquals("Your username must be 4 to 12 characters long, with only letters and numbers.", Screens.message(refused));
        refused.dismiss();

        // Nine characters fall inside the 4 to 12 the rule allows. Entering the name in upper case
        // checks that it is saved in lower case.
        String name = Backend.uniqueName().substring(0, 9);
        username.setText(name.toUpperCase());
        shadowOf(main).clickMenuItem(R.id.action_done);
        waitFor(() -> Screens.page(main, "profile") instanceof ProfileFragment);
        Screens.waitForText(page, "Mia Rivers");
        Screens.waitForText(page, "@" + name);
        ParseUser saved = (ParseUser) ParseQuery.getQuery("_User").get(me.getObjectId());
        assertEquals(name, saved.getUsername());
        assertEquals("Mia Rivers", saved.getString("fullName"));
        // The full name is stored title-cased as "Mia Rivers", with a lower-case copy kept next to
        // it.
        assertEquals("mia rivers", saved.getString("fullName_lowercase"));
    }
}
