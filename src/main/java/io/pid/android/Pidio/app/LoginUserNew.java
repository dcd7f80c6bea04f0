/*
 * Lets the user choose a username and password for the current ParseUser, which the back path
 * treats as a temporary user. Each edit in either field runs fieldsWatcher, which enables the done
 * item only when both fields are non-blank. Done validates the username and then chains background
 * steps: save the lower-cased username, save the password in changePassword, sign in through
 * Pidio.loginPidio, call the followDefaultSuggestUser cloud function in addUserSuggested, and
 * finish with RESULT_OK. Each step starts only from the previous step's success callback. Leaving
 * through home or back deletes the current user and logs out instead.
 */
package io.pid.android.Pidio.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.DeleteCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.PidioApp;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.helper.Interface;
import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.library.LibSetting;
import io.pid.android.Pidio.listener.OnPidioFinishListener;

import java.util.HashMap;
import java.util.List;

public class LoginUserNew extends AppCompatActivity {

    /**
     * Starts disabled and dimmed, and fieldsWatcher toggles it.
     */
    private MenuItem mnDone;
    private Pidio cpPidio = new Pidio();

    @Override
    protected void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PidioApp.trackScreen(getResources().getString(R.string.ga_login_usernew));

        setContentView(R.layout.login_usernew);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.edt_username).requestFocus();

        ((EditText)findViewById(R.id.edt_username)).addTextChangedListener(fieldsWatcher);
        ((EditText)findViewById(R.id.edt_password)).addTextChangedListener(fieldsWatcher);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_done, menu);

        mnDone = menu.findItem(R.id.action_done);
        // Starts disabled at alpha 100 of 255 because both fields are empty when the menu is first
        // built; fieldsWatcher enables it later.
        mnDone.setEnabled(false);
        mnDone.getIcon().setAlpha(100);

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                closeIntent();
                return true;

            case R.id.action_done:

                // Both checks below run independently, so one tap can show two messages; any
                // failure skips the save.
                boolean error = false;

                // Checked on the raw text, while the value saved below is trimmed and lower-cased.
                if (!LibFunction.checkValidUsername(((EditText)findViewById(R.id.edt_username)).getText().toString())) {
                    LibFunction.showMessage("maximum of 12 characters with only letter and numbers.", findViewById(R.id.edt_username).getContext());
                    error = true;
                }

                // the username is stored in lower case, so check it the same way
                if (((EditText)findViewById(R.id.edt_username)).getText().toString().toLowerCase().matches(".*pidio.*")) {
                    // Example: "MyPidioTV" lower-cases to "mypidiotv", which matches the pattern,
                    // so the name is rejected whatever its case.
                    LibFunction.showMessage("not allowed to contain the word \"Pidio\"", findViewById(R.id.edt_username).getContext());
                    error = true;
                }

                if (!error) {

                    Interface.hideKeyboard(findViewById(R.id.edt_username));

                    final ProgressDialog prog = ProgressDialog.show(findViewById(R.id.edt_username).getContext(), "", getResources().getString(R.string.dg_please_wait), false);
                    // The trimmed, lower-cased username is set on the local user object, and
                    // saveInBackground sends it. The password step runs only after this save
                    // succeeds.
                    ParseUser.getCurrentUser().setUsername(((EditText)findViewById(R.id.edt_username)).getText().toString().trim().toLowerCase());
                    ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            prog.dismiss();
                            if (e == null) {
                                // If the server rejects the username, the chain stops here and the
                                // password is never changed.
                                changePassword();
                            } else {
                                LibFunction.showMessage(e, findViewById(R.id.edt_username).getContext());
                            }
                        }
                    });

                }

                return true;

            default:
                return super.onOptionsItemSelected(item);

        }

    }

    /**
     * Last step of the chain. It calls the followDefaultSuggestUser cloud function with the
     * current user's object id.
     */
    private void addUserSuggested() {

        final ProgressDialog prog = ProgressDialog.show(findViewById(R.id.edt_username).getContext(), "", getResources().getString(R.string.dg_please_wait), false);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userID", ParseUser.getCurrentUser().getObjectId());
        ParseCloud.callFunctionInBackground("followDefaultSuggestUser", params, new FunctionCallback<Object>() {
            public void done(Object status, ParseException e) {

                if (e == null){
                    if (LibSetting.SHOW_LOG) Log.i(LibSetting.TAG_PIDIO, "success adding user suggested");
                }else{
                    if (LibSetting.SHOW_LOG) Log.i(LibSetting.TAG_PIDIO, e.getMessage());
                }

                // The dialog is dismissed and the activity finished in both branches, so a cloud
                // failure never blocks completion; the failure is only logged when logging is on.
                prog.dismiss();

                // return to the app
                setResult(RESULT_OK);
                finish();
            }
        });

    }

    /**
     * Stores the trimmed password and saves it. One wait dialog covers both the save and the
     * following login, and it is dismissed on every outcome.
     */
    private void changePassword() {

        final ProgressDialog prog = ProgressDialog.show(findViewById(R.id.edt_password).getContext(), "", getResources().getString(R.string.dg_please_wait), false);
        ParseUser.getCurrentUser().setPassword(((EditText)findViewById(R.id.edt_password)).getText().toString().trim());
        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {

                    // log in with the same values that were saved
                    cpPidio.loginPidio(((TextView) findViewById(R.id.edt_username)).getText().toString().trim().toLowerCase(), ((TextView) findViewById(R.id.edt_password)).getText().toString().trim(), new OnPidioFinishListener() {
                        @Override
                        public void onFinished(List<ParseObject> entities, ParseException e) {
                            // Dismissed before addUserSuggested opens its own wait dialog.
                            prog.dismiss();
                            if (e == null){
                                addUserSuggested();
                            } else {
                                LibFunction.showMessage(e, LoginUserNew.this);
                            }
                        }

                        @Override
                        public void onUpdateRelation(List<ParseObject> arrayList, ParseException e) {

                        }

                        @Override
                        public void onCanceled() {

                        }

                        @Override
                        public void onEOF(int i) {

                        }

                    });

                } else {
                    // When the password save fails, no login is tried and the user stays on this
                    // screen to retry.
                    prog.dismiss();
                    LibFunction.showMessage(e.getMessage(), LoginUserNew.this);
                }
            }
        });

    }

    /**
     * Deletes the given user on the server, then logs out and finishes regardless of the delete
     * outcome. No result is set, so the caller gets the default cancelled result.
     */
    private void deleteCurrentUser(final ParseUser user) {
        final ProgressDialog prog = ProgressDialog.show(this, "", getResources().getString(R.string.dg_please_wait), false);
        user.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                prog.dismiss();
                if (LibSetting.SHOW_LOG) if (LibSetting.SHOW_LOG) Log.i(LibSetting.TAG_PIDIO, "FB New User deleted");
                ParseUser.logOutInBackground();  // reset temp user

                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is routed through closeIntent, so it deletes the current user just like the home
        // button does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeIntent();
            return false;
        }

        return super.onKeyDown( keyCode, event );
    }

    /**
     * Both home and back exits discard the current user instead of simply finishing.
     */
    private void closeIntent() {
        deleteCurrentUser(ParseUser.getCurrentUser());
    }

    /**
     * Attached to both fields. It rereads both on every change, so editing either one re-evaluates
     * the pair.
     */
    private TextWatcher fieldsWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {

            // Whitespace-only input counts as empty; for example, a username of "  " with any
            // password keeps the item disabled at alpha 100.
            if (((EditText)findViewById(R.id.edt_username)).getText().toString().trim().length() > 0 && ((EditText)findViewById(R.id.edt_password)).getText().toString().trim().length() > 0 ) {
                mnDone.setEnabled(true);
                mnDone.getIcon().setAlpha(255);
            } else {
                mnDone.setEnabled(false);
                mnDone.getIcon().setAlpha(100);
            }

        }

    };

}
