/*
 * Signs in to an existing account identified by the email and username passed as intent extras,
 * and offers a password reset for that email. onCreate reads both extras, shows the email in bold
 * inside an information label, and turns the trailing "Reset my password" phrase into a link that
 * sends a reset request in the background. The done menu item reads the typed credentials, accepts
 * them only for the passed username, and calls Pidio.loginPidio. On success the activity finishes
 * with RESULT_OK; otherwise the error text is shown in a dialog. The home button and the back key
 * both just finish the activity.
 */
package io.pid.android.Pidio.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.PidioApp;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.helper.Interface;
import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.listener.OnClickListener;
import io.pid.android.Pidio.listener.OnPidioFinishListener;

import java.util.List;

public class LoginUserLinked extends AppCompatActivity {

    private MenuItem mnDone;

    /**
     * Expected username from the intent; the typed username must equal it before any login call is
     * made.
     */
    private String username;
    /**
     * Shown in the label and used as the target address of the password reset request.
     */
    private String email;
    /**
     * Helper whose loginPidio performs the sign-in and reports back through an
     * OnPidioFinishListener.
     */
    private Pidio cpPidio = new Pidio();

    @Override
    protected void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PidioApp.trackScreen(getResources().getString(R.string.ga_login_userlinked));

        setContentView(R.layout.login_userlinked);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Both extras are required; getExtras() yields null when the intent carries none.
        email  = getIntent().getExtras().getString("email");
        username = getIntent().getExtras().getString("username");

        // The email is wrapped in <b> tags before it is formatted into the label string, so it
        // renders bold once the text passes through Html.fromHtml.
        String strFormatInfo = getResources().getString(R.string.lb_requestlogin, "<b>"+email+"</b>");
        // The appended phrase must contain the exact text later handed to clickify, which looks
        // for that substring to make it clickable; changing one without the other leaves no link.
        strFormatInfo = strFormatInfo + "  Reset my password.";

        ((TextView)findViewById(R.id.lbInfo)).setText(Html.fromHtml(strFormatInfo));

        // The listener runs when the linked phrase is tapped, and the last argument gives the link
        // the accent colour.
        LibFunction.clickify(((TextView) findViewById(R.id.lbInfo)), "Reset my password", new OnClickListener() {
            @Override
            public void onClick() {

                final Context context = findViewById(R.id.lbInfo).getContext();
                // Non-cancelable wait dialog; both callback branches dismiss it first, so it is
                // gone once the request completes.
                final ProgressDialog prog = ProgressDialog.show(context, "", getResources().getString(R.string.dg_please_wait), false);
                ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
                    public void done(ParseException e) {
                        prog.dismiss();
                        // A null exception means the reset request succeeded; otherwise the
                        // server's message is shown unchanged with a close button.
                        if (e == null) {
                            final AlertDialog dgPidio = new AlertDialog.Builder(context).setMessage(getResources().getString(R.string.dg_resetpassword_success)).setPositiveButton(getResources().getString(R.string.dg_ok_button), null).create();
                            // The button colour is set in onShow because the dialog's buttons are
                            // only available once it has been shown.
                            dgPidio.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface arg0) {
                                    dgPidio.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
                                }
                            });
                            dgPidio.show();
                        } else {
                            final AlertDialog dgPidio = new AlertDialog.Builder(context)
                                    .setMessage(e.getMessage())
                                    .setPositiveButton(getResources().getString(R.string.dg_close_button), null).create();
                            dgPidio.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface arg0) {
                                    dgPidio.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
                                }
                            });
                            dgPidio.show();
                        }
                    }
                });

            }

        }, ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_done, menu);

        mnDone = menu.findItem(R.id.action_done);
        // Enabled at full opacity (alpha 255) because this screen has no field watcher to gate it;
        // validation happens when the item is tapped instead.
        mnDone.setEnabled(true);
        mnDone.getIcon().setAlpha(255);

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                closeIntent();
                return true;

            case R.id.action_done:
            {
                final String uname = ((EditText)findViewById(R.id.edt_username)).getText().toString();
                final String pwd = ((EditText)findViewById(R.id.edt_password)).getText().toString();

                final Context context = findViewById(R.id.edt_username).getContext();

                // Both fields must hold something besides whitespace; for example, a password of
                // three spaces trims to length 0 and produces the "enter your username and
                // password." toast. The untrimmed values are what get compared and sent.
                if (uname.trim().length() != 0 && pwd.trim().length() != 0) {

                    // Only the account's own username, exactly as written, signs in here.
                    if (uname.equals(username)) {

                        // The keyboard is hidden before the modal wait dialog appears.
                        Interface.hideKeyboard(findViewById(R.id.edt_username));

                        final ProgressDialog prog = ProgressDialog.show(context, "", getResources().getString(R.string.dg_please_wait), false);

                        // Only onFinished drives this screen; the other listener callbacks are
                        // left empty.
                        cpPidio.loginPidio(uname, pwd, new OnPidioFinishListener() {
                            @Override
                            public void onFinished(List<ParseObject> entities, ParseException e) {
                                prog.dismiss();

                                if (e == null){
                                    // RESULT_OK tells the launching activity that the sign-in
                                    // completed.
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    final AlertDialog dgPidio = new AlertDialog.Builder(context)
                                            .setMessage(e.getMessage())
                                            .setPositiveButton(getResources().getString(R.string.dg_close_button), null).create();
                                    dgPidio.setOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface arg0) {
                                            dgPidio.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorAccent));
                                        }
                                    });
                                    dgPidio.show();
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

                    } else
                        Toast.makeText (getBaseContext() , "invalid login parameters" , Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText (getBaseContext() , "enter your username and password." , Toast.LENGTH_SHORT).show();
            }
            // Every path through the done case consumes the event, including the validation
            // failures that only show a toast.
            return true;

            default:
                return super.onOptionsItemSelected(item);

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key finishes the activity and then returns false, which reports the event as
        // unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeIntent();
            return false;
        }

        return super.onKeyDown( keyCode, event );
    }

    /**
     * Shared by the home button and the back key. It only finishes without setting a result, so
     * the caller receives the default cancelled result.
     */
    private void closeIntent() {
        finish();
    }


}
