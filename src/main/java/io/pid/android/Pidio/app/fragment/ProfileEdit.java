/*
 * Shows the signed-in Parse user's full name and username in two fields, then checks and saves the
 * edited values on that same user object. onCreateView fills the fields from
 * ParseUser.getCurrentUser(). The toolbar's done item calls save(), which validates the input,
 * writes the values onto the cached user and saves it in the background. A successful save pops
 * this page off its parent container. A failed save reverts the user and shows the error, and the
 * page stays open for another try.
 */
package io.pid.android.Pidio.app.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import io.pid.android.Pidio.R;
import io.pid.android.Pidio.app.BaseContainerFragment;
import io.pid.android.Pidio.app.BaseFragment;
import io.pid.android.Pidio.helper.Interface;
import io.pid.android.Pidio.library.LibFunction;

/**
 * Edits the current user's full name and username.
 */
public class ProfileEdit extends BaseFragment {

    private View fragment;
    private EditText edtFullname, edtUsername;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment never gets onCreateOptionsMenu or onOptionsItemSelected,
        // so neither the done item nor the home arrow would reach this page.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.fragment_profile_edit, container, false);

        Toolbar toolbar = (Toolbar) fragment.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // The toolbar from this page's own layout became the activity's action bar on the line
        // above, so this returns that toolbar and the title and up arrow apply to it.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Edit Profile");

        edtFullname = (EditText) fragment.findViewById(R.id.edt_fullname);
        edtUsername = (EditText) fragment.findViewById(R.id.edt_username);
        // Filled from the cached current user each time the view is built, so a signed-in user is
        // required here.
        edtFullname.setText(ParseUser.getCurrentUser().getString("fullName"));
        edtUsername.setText(ParseUser.getCurrentUser().getUsername());

        LibFunction.setStatusTransparent(getActivity(), false);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The action_done case in onOptionsItemSelected handles the item this menu adds.
        inflater.inflate(R.menu.menu_done, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The keyboard is hidden before the pop, while the edit field still exists to take
                // the call.
                Interface.hideKeyboard(edtUsername);
                ((BaseContainerFragment) getParentFragment()).popFragment();
                return true;
            case R.id.action_done:
                save();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Same rules as sign-up: the username is letters and digits (4 to 12), stored trimmed and
     * lower-cased, without "pidio"; the full name has at least 4 characters and is stored with
     * its lower-case copy for search.
     */
    private void save() {
        // Both values are trimmed before any check, so surrounding spaces never count: "  Al  "
        // has length 2 and fails the full-name rule.
        String fullname = edtFullname.getText().toString().trim();
        String username = edtUsername.getText().toString().trim();

        if (!LibFunction.checkValidUsername(username)) {
            LibFunction.showMessage("Your username must be 4 to 12 characters long, with only letters and numbers.", getContext());
            return;
        }
        // The input is lower-cased before the match, so any mix of cases is caught. The pattern
        // with .* on both sides acts as a contains test, so "MyPiDiOx" is rejected.
        if (username.toLowerCase().matches(".*pidio.*")) {
            LibFunction.showMessage("Username cannot contain \"Pidio\"", getContext());
            return;
        }
        // Checked last, so a bad username is reported first when both fields are wrong. For
        // example, "Ann" is rejected and "Anna" passes.
        if (fullname.length() < 4) {
            LibFunction.showMessage("Your fullname must be at least 4 characters long.", getContext());
            return;
        }

        Interface.hideKeyboard(edtUsername);

        // The dialog stays up until the save callback dismisses it on success or failure.
        final ProgressDialog prog = ProgressDialog.show(getContext(), "", getResources().getString(R.string.dg_please_wait), false);
        final ParseUser user = ParseUser.getCurrentUser();
        // The two stored forms can differ: for input "jane doe", fullName_lowercase is "jane doe",
        // while fullName is whatever UpperFirstWord returns.
        user.put("fullName", LibFunction.UpperFirstWord(fullname));
        user.put("fullName_lowercase", fullname.toLowerCase());
        // These puts change the cached current user itself, so the rest of the app sees the new
        // values before the server accepts them. The revert below undoes them on failure.
        user.setUsername(username.toLowerCase());
        user.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                prog.dismiss();
                if (e == null) {
                    // The callback can arrive after the page was removed. In that case getContext
                    // and getParentFragment can no longer be used, so the toast and the pop are
                    // skipped.
                    if (isAdded()) {
                        Toast.makeText(getContext(), "Profile saved", Toast.LENGTH_SHORT).show();
                        ((BaseContainerFragment) getParentFragment()).popFragment();
                    }
                } else {
                    // A failed save (e.g. the username is taken) must not leave the unsaved
                    // values on the cached current user.
                    user.revert();
                    // The page stays open with the user's typed values still in the fields, so the
                    // user can correct them and save again.
                    LibFunction.showMessage(e, getContext());
                }
            }
        });
    }
}
