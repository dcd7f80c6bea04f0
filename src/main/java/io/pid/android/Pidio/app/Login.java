/*
 * Runs the sign-in screen: over a playing video background the user switches between a login panel
 * and a sign-up panel, and each path ends with RESULT_OK and finish() once a Parse session exists.
 * Username login and sign-up go through cpPidio with OnPidioFinishListener callbacks, and sign-up
 * adds local checks first and then calls the cloud function followDefaultSuggestUser. Facebook
 * login uses ParseFacebookUtils: a returning user finishes at once, and a newly created account is
 * checked through a Graph "me" request, then deleted or kept depending on its email. The Facebook
 * path stores state in FbAccessToken, facebookFotoProfile and facebookCoverProfile, and
 * onActivityResult reads it when LoginUserLinked or LoginUserNew returns. Two TextWatcher classes
 * and a shared focus listener keep the buttons and clear icons in step with the field contents.
 */
package io.pid.android.Pidio.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.PidioApp;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.custome.VideoBackgroundView;
import io.pid.android.Pidio.helper.Interface;
import io.pid.android.Pidio.helper.SoftKeyboardHandledLinearLayout;
import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.library.LibSetting;
import io.pid.android.Pidio.listener.OnClickListener;
import io.pid.android.Pidio.listener.OnPidioFinishListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The activity is its own click listener for every button wired in onCreate, and onClick picks the
 * action from the clicked view's id.
 */
public class Login extends AppCompatActivity implements View.OnClickListener {

    /**
     * Does username login and sign-up; only onFinished of its OnPidioFinishListener is used here,
     * and the other three callbacks are empty.
     */
    private Pidio cpPidio = new Pidio();
    /**
     * Stored when a new Facebook account is created, and read in onActivityResult to link that
     * Facebook session to the current user once LoginUserLinked returns RESULT_OK.
     */
    private AccessToken FbAccessToken;
    private VideoBackgroundView videoBackground;
    /**
     * Holds a private copy made by setFacebookLoginPermissions; it stays null until that is called
     * with a non-null collection.
     */
    private Collection<String> facebookLoginPermissions;
    /**
     * Graph picture URL for a new Facebook user; a non-null value makes onActivityResult start a
     * profile-picture download after LoginUserNew returns OK.
     */
    private String facebookFotoProfile = null;
    /**
     * Set only when the Graph response has a non-null "cover" object; it stays null otherwise, so
     * no cover download starts.
     */
    private String facebookCoverProfile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An App Link inbound intent carries a target URL; when one is present the intent is
        // handed to the branch activity and this activity finishes.
        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());

        if (targetUrl != null) {
            Bundle bundle = AppLinks.getAppLinkData(getIntent());
            Intent intent = new Intent(this, branch.class);
            // The same "target_url" string is passed both as the "appLinkData" extra and as the
            // intent's data URI.
            intent.putExtra("appLinkData", bundle.getString("target_url"));
            intent.setData(Uri.parse(bundle.getString("target_url")));
            // CLEAR_TOP with SINGLE_TOP makes an existing branch instance on the back stack
            // receive the intent instead of a new one being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }

        // These read permissions are requested on every Facebook login; the new-user path depends
        // on "email" being granted, because an empty email deletes the account.
        List<String> LoginPermission = Arrays.asList("user_friends", "email");

        setFacebookLoginPermissions(LoginPermission);

        PidioApp.trackScreen(getResources().getString(R.string.ga_login));
        setContentView(R.layout.login);
        findViewById(R.id.btnLogin).setOnClickListener(this);
        // The login button stays disabled until TextWatcherSignIn sees both the username and the
        // password fields non-empty.
        findViewById(R.id.btnLogin).setEnabled(false);
        findViewById(R.id.btnFacebook).setOnClickListener(this);
        findViewById(R.id.btnFacebook2).setOnClickListener(this);
        findViewById(R.id.btnSignUp).setOnClickListener(this);
        // The sign-up button stays disabled until TextWatcherSignUp sees all four registration
        // fields non-empty.
        findViewById(R.id.btnSignUp).setEnabled(false);
        findViewById(R.id.btnLoginShow).setOnClickListener(this);
        findViewById(R.id.btnSignUpShow).setOnClickListener(this);
        findViewById(R.id.btnShowPassword).setOnClickListener(this);
        findViewById(R.id.btnShowRegPassword).setOnClickListener(this);
        findViewById(R.id.btn_clear_username).setOnClickListener(this);
        findViewById(R.id.btn_clear_reg_fullname).setOnClickListener(this);
        findViewById(R.id.btn_clear_reg_username).setOnClickListener(this);
        findViewById(R.id.btn_clear_reg_email).setOnClickListener(this);

        EditText edt_username = (EditText) findViewById(R.id.edt_username);
        edt_username.addTextChangedListener(new TextWatcherSignIn(edt_username));
        edt_username.setOnFocusChangeListener(TextOnFocus);

        EditText edt_password = (EditText) findViewById(R.id.edt_password);
        edt_password.addTextChangedListener(new TextWatcherSignIn(edt_password));
        edt_password.setOnFocusChangeListener(TextOnFocus);
        // Starts hidden. The show-password toggle tests for plain TYPE_CLASS_TEXT, so the first
        // tap on btnShowPassword reveals the text.
        edt_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        EditText edt_reg_fullname = (EditText) findViewById(R.id.edt_reg_fullname);
        edt_reg_fullname.addTextChangedListener(new TextWatcherSignUp(edt_reg_fullname));
        edt_reg_fullname.setOnFocusChangeListener(TextOnFocus);

        EditText edt_reg_username = (EditText) findViewById(R.id.edt_reg_username);
        edt_reg_username.addTextChangedListener(new TextWatcherSignUp(edt_reg_username));
        edt_reg_username.setOnFocusChangeListener(TextOnFocus);

        EditText edt_reg_email = (EditText) findViewById(R.id.edt_reg_email);
        edt_reg_email.addTextChangedListener(new TextWatcherSignUp(edt_reg_email));
        edt_reg_email.setOnFocusChangeListener(TextOnFocus);

        EditText edt_reg_password = (EditText) findViewById(R.id.edt_reg_password);
        edt_reg_password.addTextChangedListener(new TextWatcherSignUp(edt_reg_password));
        edt_reg_password.setOnFocusChangeListener(TextOnFocus);
        edt_reg_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        findViewById(R.id.btnResetPassword).setOnClickListener(this);

        videoBackground = (VideoBackgroundView) findViewById(R.id.videoview);
        // Playback starts here and the view is released in onDestroy.
        videoBackground.play();

        // Both panels start hidden; showLoginPage and showSignUpPage then toggle them from the
        // buttons in lySwitchButton.
        findViewById(R.id.view_login).setVisibility(View.GONE);
        findViewById(R.id.view_signup).setVisibility(View.GONE);

        final SoftKeyboardHandledLinearLayout mainView = (SoftKeyboardHandledLinearLayout) findViewById(R.id.view_container);
        // The panel switch buttons are hidden while the soft keyboard is up and shown again when
        // it closes.
        mainView.setOnSoftKeyboardVisibilityChangeListener(new SoftKeyboardHandledLinearLayout.SoftKeyboardVisibilityChangeListener() {
            @Override
            public void onSoftKeyboardShow() {
            if (LibSetting.SHOW_LOG) Log.i(LibSetting.TAG_PIDIO, "show keyboard");
                findViewById(R.id.lySwitchButton).setVisibility(View.GONE);
            }

            @Override
            public void onSoftKeyboardHide() {
                if (LibSetting.SHOW_LOG) Log.i(LibSetting.TAG_PIDIO, "hide keyboard");
                findViewById(R.id.lySwitchButton).setVisibility(View.VISIBLE);
            }
        });

        // Turns the phrase "Terms of Use" inside lbToc into a link that opens WebPage with a title
        // and a url extra; the next call adds a second link on the same TextView.
        LibFunction.clickify((TextView) findViewById(R.id.lbToc), "Terms of Use", new OnClickListener() {
            @Override
            public void onClick() {
                Intent iTerm = new Intent(getBaseContext(), WebPage.class);
                iTerm.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                iTerm.putExtra("title", getResources().getString(R.string.lb_about_term));
                iTerm.putExtra("url", "http://app-site.example/terms");
                startActivity(iTerm);
            }
        }, 0xFF999999);

        LibFunction.clickify((TextView) findViewById(R.id.lbToc), "Privacy Policy", new OnClickListener() {
            @Override
            public void onClick() {
                Intent iPrivacy = new Intent(getBaseContext(), WebPage.class);
                iPrivacy.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                iPrivacy.putExtra("title", getResources().getString(R.string.lb_about_policy));
                iPrivacy.putExtra("url", "http://app-site.example/privacy");
                startActivity(iPrivacy);
            }
        }, 0xFF999999);
    }

    /**
     * Toggles the login panel. When it is hidden, the sign-up panel and logo are hidden and the
     * login panel slides in; when it is showing, it is hidden and the logo fades back in, so two
     * taps on btnLoginShow return to the logo.
     */
    private void showLoginPage() {
        if (findViewById(R.id.view_login).getVisibility() == View.GONE) {
            findViewById(R.id.view_signup).setVisibility(View.GONE);
            findViewById(R.id.view_login).setVisibility(View.VISIBLE);
            // Starts 10 dp lower and fully transparent, then animates up to offset 0 and alpha 1.
            findViewById(R.id.view_login).setTranslationY(LibFunction.dpToPx(10));
            findViewById(R.id.view_login).setAlpha(0f);
            findViewById(R.id.view_login).animate().translationY(0).alpha(1);
            findViewById(R.id.logo).setVisibility(View.GONE);
        } else {
            findViewById(R.id.view_login).setVisibility(View.GONE);
            findViewById(R.id.logo).setVisibility(View.VISIBLE);
            findViewById(R.id.logo).setAlpha(0f);
            findViewById(R.id.logo).animate().alpha(1);
        }
    }

    /**
     * Mirror of showLoginPage for the sign-up panel: it opens sign-up and closes login, or closes
     * sign-up and brings back the logo.
     */
    private void showSignUpPage() {
        if (findViewById(R.id.view_signup).getVisibility() == View.GONE) {
            findViewById(R.id.view_login).setVisibility(View.GONE);
            findViewById(R.id.view_signup).setVisibility(View.VISIBLE);
            findViewById(R.id.view_signup).setTranslationY(LibFunction.dpToPx(10));
            findViewById(R.id.view_signup).setAlpha(0f);
            findViewById(R.id.view_signup).animate().translationY(0).alpha(1);
            findViewById(R.id.logo).setVisibility(View.GONE);
        } else {
            findViewById(R.id.view_signup).setVisibility(View.GONE);
            findViewById(R.id.logo).setVisibility(View.VISIBLE);
            findViewById(R.id.logo).setAlpha(0f);
            findViewById(R.id.logo).animate().alpha(1);
        }
    }

    @Override
    public void onClick(final View v) {
        // The v parameter is final because the async callbacks below use v.getContext() to build
        // their dialogs after onClick has returned.
        switch (v.getId()) {
            case R.id.btn_clear_username:
                ((TextView) findViewById(R.id.edt_username)).setText("");
                break;

            case R.id.btnShowPassword:
                EditText edt = (EditText) findViewById(R.id.edt_password);

                // Plain TYPE_CLASS_TEXT means the password is visible, so a tap masks it again and
                // shows the "visible" icon; any other type is treated as masked and switches to
                // plain text.
                if (edt.getInputType() == InputType.TYPE_CLASS_TEXT) {
                    edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ((ImageView) v).setImageResource(R.drawable.ic_visibility_white_24dp);
                } else {
                    edt.setInputType(InputType.TYPE_CLASS_TEXT);
                    ((ImageView) v).setImageResource(R.drawable.ic_visibility_off_white_24dp);
                }
                // Puts the cursor back at the end of the text after the input type changes.
                edt.setSelection(edt.getText().length());

                break;
            case R.id.btnLogin:
                // Hides the keyboard before the progress dialog covers the form.
                Interface.hideKeyboard(v);

                // The progress dialog is dismissed in onFinished on both success and error.
                final ProgressDialog loginProg = ProgressDialog.show(v.getContext(), "", getResources().getString(R.string.dg_please_wait), false);

                // The username is lowercased and the password is sent as typed, so "Alice" is sent
                // as "alice".
                cpPidio.loginPidio(
                        ((TextView) findViewById(R.id.edt_username)).getText().toString().toLowerCase(),
                        ((TextView) findViewById(R.id.edt_password)).getText().toString(),
                        new OnPidioFinishListener() {

                            @Override
                            public void onEOF(int counts) {

                            }

                            @Override
                            public void onFinished(List<ParseObject> result, ParseException err) {
                                loginProg.dismiss();
                                // A null error means the session is in place: RESULT_OK is
                                // returned to the caller and this screen closes; otherwise the
                                // exception's message is shown and the form stays.
                                if (err == null) {
                                    Login.this.setResult(RESULT_OK);
                                    Login.this.finish();
                                } else {
                                    showMessage(err, v.getContext());
                                }
                            }

                            @Override
                            public void onUpdateRelation(List<ParseObject> result, ParseException err) {

                            }

                            @Override
                            public void onCanceled() {

                            }
                        });

                break;
            case R.id.btnFacebook:
            case R.id.btnFacebook2:
                if (LibSetting.SHOW_LOG) Log.i(LibSetting.TAG_PIDIO, "Facebook Request");

                // The callback has three outcomes: no user, a newly created Parse user, or an
                // existing user who is logged back in.
                ParseFacebookUtils.logInWithReadPermissionsInBackground(Login.this, getFacebookLoginPermissions(), new LogInCallback() {
                    @Override
                    public void done(final ParseUser user, ParseException err) {
                        // No user and no error shows the sign-up panel with a prompt to register
                        // by email; no user with an error shows that error.
                        if (user == null) {
                            if (err == null) {
                                // Only calls showSignUpPage when the panel is hidden, because that
                                // method hides the panel when it is already visible.
                                if (findViewById(R.id.view_signup).getVisibility() == View.GONE) showSignUpPage();
                                final AlertDialog dgPidio = new AlertDialog.Builder(v.getContext())
                                        .setMessage("Your facebook account is not verified, please register using your email.")
                                        .setPositiveButton(getResources().getString(R.string.dg_ok_button), null)
                                        .create();
                                // The positive button is recolored in onShow because the dialog's
                                // buttons are available only once it has been shown.
                                dgPidio.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface arg0) {
                                        dgPidio.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
                                    }
                                });

                                dgPidio.show();
                            } else {
                                showMessage(err, v.getContext());
                            }
                        } else if (user.isNew()) {
                            // A Parse account was just created from Facebook; the Graph profile
                            // decides whether it is kept, deleted in favor of an existing account,
                            // or deleted outright.
                            if (LibSetting.SHOW_LOG) Log.i(LibSetting.TAG_PIDIO, "FB New User created");

                            final ProgressDialog facebookProg = ProgressDialog.show(v.getContext(), "", getResources().getString(R.string.dg_please_wait), false);

                            // Kept so that onActivityResult can link this Facebook session to an
                            // existing account later.
                            FbAccessToken = AccessToken.getCurrentAccessToken();

                            Bundle parameters = new Bundle();
                            // Asks the Graph "me" request for id, name, link, cover and email; id,
                            // name, cover and email are used in the callback.
                            parameters.putString("fields", "id,name,link,cover,email");

                            GraphRequest request = GraphRequest.newMeRequest(
                                    AccessToken.getCurrentAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(final JSONObject fbUser, GraphResponse response) {

                                            if (LibSetting.SHOW_LOG) Log.i(LibSetting.TAG_PIDIO, "Getting FB Info" + fbUser.optString("email"));

                                            // A failed request brings no profile: the new user
                                            // is deleted (the branch at the end).
                                            if (fbUser != null) {
                                                // The email is trimmed and compared by regex to the
                                                // empty pattern, which matches only an empty string,
                                                // so a blank or whitespace-only email deletes the
                                                // new account and sends the user to e-mail sign-up.
                                                if (fbUser.optString("email").trim().matches("")) {
                                                    facebookProg.dismiss();
                                                    deleteCurrentUser(user);
                                                    if (findViewById(R.id.view_signup).getVisibility() == View.GONE) showSignUpPage();

                                                    final AlertDialog dgPidio = new AlertDialog.Builder(v.getContext())
                                                            .setMessage("Your facebook account is not verified, please register using your email.")
                                                            .setPositiveButton(getResources().getString(R.string.dg_ok_button), null)
                                                            .create();
                                                    dgPidio.setOnShowListener(new DialogInterface.OnShowListener() {
                                                        @Override
                                                        public void onShow(DialogInterface arg0) {
                                                            dgPidio.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
                                                        }
                                                    });

                                                    dgPidio.show();
                                                } else {

                                                    // Looks for any existing Parse user registered with
                                                    // the Facebook email, to decide between linking to
                                                    // that user and keeping the new one.
                                                    ParseUser.getQuery()
                                                            .whereEqualTo("email", fbUser.optString("email"))
                                                            .findInBackground(new FindCallback<ParseUser>() {
                                                                @Override
                                                                public void done(List<ParseUser> result, ParseException e) {
                                                                    if (e == null) {
                                                                        // A match means the email belongs to an existing
                                                                        // account. The new Facebook user is deleted and
                                                                        // LoginUserLinked opens with the first match's email
                                                                        // and username; if it returns OK, onActivityResult
                                                                        // links FbAccessToken to the current user.
                                                                        if (result.size() > 0) {
                                                                            facebookProg.dismiss();
                                                                            if (LibSetting.SHOW_LOG) {
                                                                                if (LibSetting.SHOW_LOG)
                                                                                    Log.i(LibSetting.TAG_PIDIO, "Email Found : " + result.get(0).getEmail());
                                                                            }
                                                                            // Deletion runs in the background and logs out
                                                                            // afterwards, while LoginUserLinked is started right
                                                                            // away.
                                                                            deleteCurrentUser(user);

                                                                            Intent intent = new Intent(getBaseContext(), LoginUserLinked.class);
                                                                            intent.putExtra("email", result.get(0).getEmail());
                                                                            intent.putExtra("username", result.get(0).getUsername());
                                                                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                                            startActivityForResult(intent, LibSetting.INTENT_REQUEST_USERLINKED);
                                                                        } else {
                                                                            if (LibSetting.SHOW_LOG)
                                                                                if (LibSetting.SHOW_LOG)
                                                                                    Log.i(LibSetting.TAG_PIDIO, "Not Filtered" + fbUser.optString("name") + fbUser.optString("email"));

                                                                            // No match: the new user is kept, and email and
                                                                            // fullName (name passed through
                                                                            // LibFunction.UpperFirstWord) are put on the current
                                                                            // user; no save is called in this callback.
                                                                            ParseUser parseUser = ParseUser.getCurrentUser();

                                                                            parseUser.setEmail(fbUser.optString("email"));
                                                                            parseUser.put("fullName", LibFunction.UpperFirstWord(fbUser.optString("name")));

                                                                            facebookProg.dismiss();

                                                                            // Builds the picture URL from the Graph id asking
                                                                            // for a 300 by 300 square image; it is downloaded
                                                                            // only after LoginUserNew returns OK.
                                                                            facebookFotoProfile = "https://graph.facebook.com/" + fbUser.optString("id") + "/picture?type=square&width=300&height=300";

                                                                            // isNull is true both when "cover" is absent and
                                                                            // when it is JSON null, so facebookCoverProfile
                                                                            // keeps its earlier value in those cases.
                                                                            if (!fbUser.isNull("cover")) {
                                                                                facebookCoverProfile = fbUser.optJSONObject("cover").optString("source");
                                                                            }

                                                                            // The result arrives in onActivityResult under
                                                                            // INTENT_REQUEST_USERNEW.
                                                                            Intent intent = new Intent(getBaseContext(), LoginUserNew.class);
                                                                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                                            startActivityForResult(intent, LibSetting.INTENT_REQUEST_USERNEW);
                                                                        }
                                                                    } else {
                                                                        // The email query failed: the new account is deleted
                                                                        // and the query error is shown.
                                                                        facebookProg.dismiss();
                                                                        deleteCurrentUser(user);
                                                                        showMessage(e, v.getContext());
                                                                    }
                                                                }
                                                            });
                                                }
                                            } else {
                                                // No Graph profile: the progress dialog closes and
                                                // the new account is deleted without any message.
                                                facebookProg.dismiss();

                                                deleteCurrentUser(user);
                                            }
                                        }
                                    });
                            // The fields bundle has to be attached before executeAsync, otherwise
                            // the request is sent without it.
                            request.setParameters(parameters);
                            request.executeAsync();
                        } else {
                            // An existing Facebook-linked user is logged in, so the screen closes
                            // with RESULT_OK without further checks.
                            if (LibSetting.SHOW_LOG) Log.i(LibSetting.TAG_PIDIO, "FB Relogin");

                            Login.this.setResult(RESULT_OK);
                            Login.this.finish();
                        }
                    }
                });

                break;
            case R.id.btnResetPassword:
                // Builds the reset-password dialog from its own layout, with an email field, a
                // send button and a cancel button.
                final View vResetPwd = LayoutInflater.from(this).inflate(R.layout.view_dialog_resetpassword, null);
                final AlertDialog dgResetPwd = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.lb_login_resetpassword))
                        .setView(vResetPwd)
                        .setPositiveButton(getResources().getString(R.string.dg_send_button), new DialogInterface.OnClickListener() {
                            // Send hides the keyboard, shows progress and asks Parse to mail a
                            // reset link to the typed address; the progress closes when the
                            // callback returns.
                            public void onClick(DialogInterface dialog, int arg1) {
                                Interface.hideKeyboard(vResetPwd);
                                final ProgressDialog prog = ProgressDialog.show(v.getContext(), "", getResources().getString(R.string.dg_please_wait), false);

                                String email = ((EditText) vResetPwd.findViewById(R.id.edt_email)).getText().toString();

                                ParseUser.requestPasswordResetInBackground(email,
                                        new RequestPasswordResetCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                prog.dismiss();
                                                // Success shows a confirmation dialog; a failure
                                                // shows the ParseException message.
                                                if (e == null) {

                                                    final AlertDialog dgPidio = new AlertDialog.Builder(v.getContext())
                                                            .setMessage(getResources().getString(R.string.dg_resetpassword_success))
                                                            .setPositiveButton(getResources().getString(R.string.dg_ok_button), null)
                                                            .create();

                                                    dgPidio.setOnShowListener(new DialogInterface.OnShowListener() {
                                                        @Override
                                                        public void onShow(DialogInterface arg0) {
                                                            dgPidio.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
                                                        }
                                                    });

                                                    dgPidio.show();
                                                } else {
                                                    showMessage(e, v.getContext());
                                                }
                                            }
                                        });
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.dg_cancel_button), new DialogInterface.OnClickListener() {
                            // Cancel has no action of its own; the dialog closes as the button's
                            // default behavior.
                            public void onClick(DialogInterface dialog, int arg1) {

                            }
                        }).create();

                // Recolors both buttons in onShow, once they exist.
                dgResetPwd.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        dgResetPwd.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
                        dgResetPwd.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
                    }
                });

                // show() comes before getButton is used below, because before that the buttons are
                // not available.
                dgResetPwd.show();
                ((EditText) vResetPwd.findViewById(R.id.edt_email)).addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        // Send is enabled only while LibFunction.isEmailValid accepts the current
                        // text, and the check runs again on every edit.
                        dgResetPwd.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(LibFunction.isEmailValid(s.toString()));
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                // Send starts disabled, so an empty field cannot be submitted before the watcher
                // has run.
                dgResetPwd.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

                break;
            case R.id.btn_clear_reg_fullname:
                ((TextView) findViewById(R.id.edt_reg_fullname)).setText("");
                break;
            case R.id.btn_clear_reg_email:
                ((TextView) findViewById(R.id.edt_reg_email)).setText("");
                break;
            case R.id.btn_clear_reg_username:
                ((TextView) findViewById(R.id.edt_reg_username)).setText("");
                break;
            // Same visibility toggle as btnShowPassword, applied to the registration password
            // field.
            case R.id.btnShowRegPassword:
                EditText edt_reg = (EditText) findViewById(R.id.edt_reg_password);

                if (edt_reg.getInputType() == InputType.TYPE_CLASS_TEXT) {
                    edt_reg.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ((ImageView) v).setImageResource(R.drawable.ic_visibility_white_24dp);
                } else {
                    edt_reg.setInputType(InputType.TYPE_CLASS_TEXT);
                    ((ImageView) v).setImageResource(R.drawable.ic_visibility_off_white_24dp);
                }
                edt_reg.setSelection(edt_reg.getText().length());

                break;
            // Runs three local checks in order, each stopping at the first failure with a message,
            // before anything is sent to the server.
            case R.id.btnSignUp:
                Interface.hideKeyboard(v);

                // The username rule itself lives in LibFunction.checkValidUsername; the message
                // here only describes it to the user.
                if (!LibFunction.checkValidUsername(((EditText) findViewById(R.id.edt_reg_username)).getText().toString())) {
                    showMessage("Your username must be at least 4 characters long. with only letter and numbers.", v.getContext());

                    return;
                }

                // Rejects any username that contains "pidio" anywhere, in any case, for example
                // "myPidio1".
                if (((EditText) findViewById(R.id.edt_reg_username)).getText().toString().toLowerCase().matches(".*pidio.*")) {
                    showMessage("Username cannot contain \"Pidio\"", v.getContext());

                    return;
                }

                // The full name is trimmed first, so "  Al  " becomes "Al" with length 2 and is
                // rejected, while "Anna" passes.
                if (((EditText) findViewById(R.id.edt_reg_fullname)).getText().toString().trim().length() < 4) {
                    showMessage("Your fullname must be at least 4 characters long.", v.getContext());

                    return;
                }


                // The progress dialog is dismissed in the cloud callback on success, or in the
                // error branch.
                final ProgressDialog signUpProg = ProgressDialog.show(v.getContext(), "", getResources().getString(R.string.dg_please_wait), false);

                // Arguments go in this order: username, password, email, full name, each exactly
                // as typed.
                cpPidio.signUpPidio(
                        ((TextView) findViewById(R.id.edt_reg_username)).getText().toString(),
                        ((TextView) findViewById(R.id.edt_reg_password)).getText().toString(),
                        ((TextView) findViewById(R.id.edt_reg_email)).getText().toString(),
                        ((TextView) findViewById(R.id.edt_reg_fullname)).getText().toString(),
                        new OnPidioFinishListener() {
                            @Override
                            public void onEOF(int counts) {

                            }

                            @Override
                            public void onFinished(List<ParseObject> result, ParseException err) {
                                if (err == null) {
                                    // After a successful sign-up, followDefaultSuggestUser is
                                    // called with the new user's objectId; its result is only
                                    // logged, and the screen finishes with RESULT_OK either way.
                                    HashMap<String, Object> params = new HashMap<String, Object>();
                                    params.put("userID", ParseUser.getCurrentUser().getObjectId());
                                    ParseCloud.callFunctionInBackground("followDefaultSuggestUser", params, new FunctionCallback<Object>() {
                                        @Override
                                        public void done(Object o, ParseException e) {
                                            if (e == null) {
                                                if (LibSetting.SHOW_LOG) Log.i(LibSetting.TAG_PIDIO, "success adding user suggested");
                                            } else {
                                                if (LibSetting.SHOW_LOG) Log.i(LibSetting.TAG_PIDIO, e.getMessage());
                                            }

                                            // Dismissal and finish happen in this callback whether
                                            // or not the cloud call failed, so the sign-up is
                                            // never rolled back for it.
                                            signUpProg.dismiss();

                                            setResult(RESULT_OK);
                                            Login.this.finish();
                                        }
                                    });
                                } else {
                                    signUpProg.dismiss();
                                    showMessage(err, v.getContext());
                                    if (LibSetting.SHOW_LOG)
                                        Log.i(LibSetting.TAG_PIDIO, err.getCode() + " : " + err.getMessage());
                                    // Focus moves to the field that is taken, and other codes only
                                    // show the message.
                                    switch (err.getCode()) {
                                        case ParseException.USERNAME_TAKEN:
                                            findViewById(R.id.edt_reg_username).requestFocus();
                                            break;
                                        case ParseException.EMAIL_TAKEN:
                                            findViewById(R.id.edt_reg_email).requestFocus();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }

                            @Override
                            public void onUpdateRelation(List<ParseObject> result, ParseException err) {

                            }

                            @Override
                            public void onCanceled() {

                            }
                        }
                );

                break;
            // Login and sign-up show buttons each toggle their own panel; see showLoginPage and
            // showSignUpPage.
            case R.id.btnLoginShow:
                showLoginPage();
                break;
            case R.id.btnSignUpShow:
                showSignUpPage();
                break;
            default:
                break;
        }
    }

    /**
     * Removes a Facebook-created account that is not kept, then logs out in the background, so no
     * session is left for it; the logout call does not depend on whether the delete failed.
     */
    private void deleteCurrentUser(final ParseUser user) {

        user.deleteInBackground(new DeleteCallback() {
            public void done(ParseException e) {
                if (LibSetting.SHOW_LOG) if (LibSetting.SHOW_LOG)
                    Log.i(LibSetting.TAG_PIDIO, "FB New User deleted");
                ParseUser.logOutInBackground();
            }
        });
    }
    /**
     * Attached to both login fields. Every edit recomputes the login button state from both
     * lengths, and for the username field it also shows or hides its clear button.
     */
    private class TextWatcherSignIn implements TextWatcher {

        /**
         * The field this watcher is attached to; it decides which clear button is updated.
         */
        private EditText v;
        private TextWatcherSignIn(EditText v) {
            this.v = v;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        public void afterTextChanged(Editable editable) {

            // Both fields are read on every edit, not only the edited one, so clearing either
            // field disables login at once.
            int username_count = ((EditText) findViewById(R.id.edt_username)).getText().length();
            int password_count = ((EditText) findViewById(R.id.edt_password)).getText().length();

            if (username_count > 0 && password_count > 0) {
                findViewById(R.id.btnLogin).setEnabled(true);
            } else {
                findViewById(R.id.btnLogin).setEnabled(false);
            }

            // Only the username field has a clear button on the login panel; edits to the password
            // field fall through without a visibility change.
            switch (this.v.getId()) {
                case R.id.edt_username:
                    if (username_count > 0) {
                        findViewById(R.id.btn_clear_username).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.btn_clear_username).setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * Attached to all four registration fields; it enables sign-up only when each field is
     * non-empty, and toggles the clear button of the edited field.
     */
    private class TextWatcherSignUp implements TextWatcher {

        private EditText v;

        private TextWatcherSignUp(EditText v) {
            this.v = v;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        public void afterTextChanged(Editable editable) {

            int reg_fullname_count = ((EditText) findViewById(R.id.edt_reg_fullname)).getText().length();
            int reg_username_count = ((EditText) findViewById(R.id.edt_reg_username)).getText().length();
            int reg_email_count = ((EditText) findViewById(R.id.edt_reg_email)).getText().length();
            int reg_password_count = ((EditText) findViewById(R.id.edt_reg_password)).getText().length();

            if (reg_fullname_count > 0 && reg_email_count > 0 && reg_username_count > 0 && reg_password_count > 0) {
                findViewById(R.id.btnSignUp).setEnabled(true);
            } else {
                findViewById(R.id.btnSignUp).setEnabled(false);
            }

            // The registration password has no clear button, so its edits change only the sign-up
            // button state.
            switch (this.v.getId()) {
                case R.id.edt_reg_fullname:
                    if (reg_fullname_count > 0) {
                        findViewById(R.id.btn_clear_reg_fullname).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.btn_clear_reg_fullname).setVisibility(View.GONE);
                    }
                    break;
                case R.id.edt_reg_email:
                    if (reg_email_count > 0) {
                        findViewById(R.id.btn_clear_reg_email).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.btn_clear_reg_email).setVisibility(View.GONE);
                    }
                    break;
                case R.id.edt_reg_username:
                    if (reg_username_count > 0) {
                        findViewById(R.id.btn_clear_reg_username).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.btn_clear_reg_username).setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    // Shows the sibling view tagged "0", "1" or "2" while the field has focus; tag "2" only when the field has text
    private View.OnFocusChangeListener TextOnFocus = new View.OnFocusChangeListener() {
        // One shared listener serves every form field. It looks in the field's parent for a view
        // tagged "0", then "1", then "2", and uses the first one found, so a parent with both "0"
        // and "2" only ever toggles "0".
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            View fv = null;
            if (fv == null) fv = ((View)v.getParent()).findViewWithTag("0");
            if (fv == null) fv = ((View)v.getParent()).findViewWithTag("1");
            if (fv == null) fv = ((View)v.getParent()).findViewWithTag("2");
            if (fv != null) {
                if (hasFocus) {
                    // matches("2") is a whole-string match, so only the tag "2" exactly takes this
                    // branch, and on focus that view stays hidden for an empty field.
                    if (fv.getTag().toString().matches("2")) {
                        if (((EditText) v).getText().length() > 0) {
                            fv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        fv.setVisibility(View.VISIBLE);
                    }
                } else {
                    // On losing focus the tagged view is hidden whatever its tag or the field's
                    // content.
                    fv.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Shows the ParseException's message in a dialog with one close button, recolored in onShow.
     */
    private void showMessage(ParseException err, Context context) {
        final AlertDialog dgPidio = new AlertDialog.Builder(context)
                .setMessage(err.getMessage())
                .setPositiveButton(getResources().getString(R.string.dg_close_button), null)
                .create();
        dgPidio.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dgPidio.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
            }
        });

        dgPidio.show();
    }

    /**
     * Same dialog as the ParseException overload, for a message built locally such as the sign-up
     * validation texts.
     */
    private void showMessage(String err, Context context) {
        final AlertDialog dgPidio = new AlertDialog.Builder(context)
                .setMessage(err)
                .setPositiveButton(getResources().getString(R.string.dg_close_button), null)
                .create();
        dgPidio.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dgPidio.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
            }
        });

        dgPidio.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Codes other than the two sign-up screens belong to the Facebook login and are passed to
        // ParseFacebookUtils below.
        if (requestCode == LibSetting.INTENT_REQUEST_USERLINKED) {
            if (resultCode == RESULT_OK) {


                // The progress dialog stays up until the link callback returns.
                final ProgressDialog pdialog = ProgressDialog.show(this, "", getResources().getString(R.string.dg_please_wait), false);

                // Links the Facebook session saved when the new account was created to whoever is
                // the current Parse user when LoginUserLinked returns.
                ParseFacebookUtils.linkInBackground(ParseUser.getCurrentUser(), FbAccessToken, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        pdialog.dismiss();

                        // Success closes this screen with RESULT_OK; a failure shows the error and
                        // leaves the screen open.
                        if (e == null) {
                            Login.this.setResult(RESULT_OK);
                            Login.this.finish();
                            return;
                        } else {
                            showMessage(e, Login.this);
                        }
                    }
                });

            }
        } else if (requestCode == LibSetting.INTENT_REQUEST_USERNEW) {
            if (resultCode == RESULT_OK) {
                // Each stored URL starts its own ImageDownloaderFb, which puts the picture on the
                // current user and saves it; the activity finishes at once without waiting for
                // either download.
                if (facebookFotoProfile != null)
                    new ImageDownloaderFb().execute(new String[]{facebookFotoProfile, "profile"});

                if (facebookCoverProfile != null)
                    new ImageDownloaderFb().execute(new String[]{facebookCoverProfile, "cover"});

                Login.this.setResult(RESULT_OK);
                Login.this.finish();
            }
        } else {
            if (LibSetting.SHOW_LOG) Log.i(LibSetting.TAG_PIDIO, "Facebook Callback");

            // Forwards the Facebook login result so that the pending
            // logInWithReadPermissionsInBackground callback can run.
            ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns a read-only view of the stored copy, or null when no permissions were ever set.
     */
    public Collection<String> getFacebookLoginPermissions() {
        return facebookLoginPermissions != null ? Collections.unmodifiableCollection(facebookLoginPermissions) : null;
    }

    /**
     * Copies the given collection so later changes by the caller do not affect it; a null argument
     * is ignored and the earlier value is kept.
     */
    public void setFacebookLoginPermissions(Collection<String> permissions) {
        if (permissions != null) {
            facebookLoginPermissions = new ArrayList<String>(permissions.size());
            facebookLoginPermissions.addAll(permissions);
        }
    }

    /**
     * The download runs on a worker thread, and onPostExecute does nothing with the result.
     * ProfileFragment's "Use Facebook Image" runs it too.
     */
    static class ImageDownloaderFb extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... param) {
            // param holds the URL first and the target, "profile" or "cover", second.
            return downloadBitmap(param);
        }

        @Override
        protected void onPostExecute(Bitmap result) {

        }

        // Downloads the image and stores it on the current user as profile or cover picture
        private Bitmap downloadBitmap(String... param) {
            // Returns the downloaded bitmap, or null when any step throws.
            Bitmap bitmap = null;
            try {
                bitmap = LibFunction.getBitmapFromURL(param[0]);

                if (LibSetting.SHOW_LOG) Log.i(LibSetting.TAG_PIDIO, "Load Image: " + param[0]);

                ParseUser parseUser = ParseUser.getCurrentUser();
                // matches is a whole-string regex test, so only "profile" or "cover" exactly
                // select a branch; any other value puts nothing but still reaches the save below.
                if (param[1].matches("profile")) {
                    ParseFile imageFile = new ParseFile("file", LibFunction.getBytesFromBitmap(bitmap));
                    parseUser.put("profilePictureMedium", imageFile);

                    // The small profile picture uses the two-argument getBytesFromBitmap with 150,
                    // while the medium one and the cover use the single-argument form.
                    ParseFile imageFileCrop = new ParseFile("file", LibFunction.getBytesFromBitmap(bitmap, 150));

                    parseUser.put("profilePictureSmall", imageFileCrop);
                } else if (param[1].matches("cover")) {
                    ParseFile imageFile = new ParseFile("file", LibFunction.getBytesFromBitmap(bitmap));

                    parseUser.put("backgroundPicture", imageFile);
                }

                // Saving runs in the background and its outcome is only logged, so a failed upload
                // leaves the user's picture fields unchanged on the server.
                parseUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            if (LibSetting.SHOW_LOG) Log.i(LibSetting.TAG_PIDIO, "Image Uploaded");
                        } else {
                            if (LibSetting.SHOW_LOG) Log.i(LibSetting.TAG_PIDIO, "Image Upload Failed" + e.getCode() + " : " + e.getMessage());
                        }
                    }
                });

            } catch (Exception e) {
                // Any exception from the download, the encoding or the put lands here, so the
                // method returns null and nothing is saved.
                bitmap = null;
                Log.e("ImageDownloader", "Something went wrong while" +
                        " retrieving bitmap");
            }

            return bitmap;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Releases the background video started in onCreate.
        videoBackground.clear();
    }
}
