/*
 * Builds the settings page and wires each row to its action when the view is created. The autoplay
 * switch reads and writes one boolean in the activity's private preferences. The blocked-users row
 * opens ProfileBlock for the signed-in user in the parent container. The terms and privacy rows
 * start WebPage with a title and an address, and the log-out row hands off to BaseActivity.logOut.
 * The toolbar's home item is the only menu item handled, and it pops this page.
 */
package io.pid.android.Pidio.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.parse.ParseUser;

import io.pid.android.Pidio.R;
import io.pid.android.Pidio.app.BaseActivity;
import io.pid.android.Pidio.app.BaseContainerFragment;
import io.pid.android.Pidio.app.BaseFragment;
import io.pid.android.Pidio.app.WebPage;
import io.pid.android.Pidio.library.LibFunction;
import io.pid.android.Pidio.library.LibSetting;

/**
 * Settings page of the profile tab: autoplay on mobile networks, blocked users, terms, privacy
 * and log out.
 */
public class Setting extends BaseFragment {

    private View fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag is required, or onOptionsItemSelected is never called and the home arrow would
        // not pop this page.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.fragment_setting, container, false);

        Toolbar toolbar = (Toolbar) fragment.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // The toolbar from this layout was just made the activity's action bar, so the title and
        // up arrow set here apply to it.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Settings");

        // The same preferences HomeFragment and ProfileFragment read before autoplaying.
        SwitchCompat swAutoplay = (SwitchCompat) fragment.findViewById(R.id.sw_autoplay);
        // getPreferences gives the file private to this activity class. When the key was never
        // written, the default false leaves autoplay on mobile networks off.
        swAutoplay.setChecked(getActivity().getPreferences(Context.MODE_PRIVATE)
                .getBoolean(LibSetting.PREF_AUTOPLAY_ON_CELLURAL, false));
        // The listener is attached only after setChecked, so restoring the stored state does not
        // trigger a needless write.
        swAutoplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so the next read by another page already sees the new value.
                getActivity().getPreferences(Context.MODE_PRIVATE).edit()
                        .putBoolean(LibSetting.PREF_AUTOPLAY_ON_CELLURAL, isChecked)
                        .apply();
            }
        });

        // Opened for the signed-in user, so the list shows that user's blocks. It replaces this
        // page in the same parent container instead of starting an activity.
        fragment.findViewById(R.id.btnBlocked).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseContainerFragment) getParentFragment()).replaceFragment(
                        ProfileBlock.instance(ParseUser.getCurrentUser()), true);
            }
        });

        fragment.findViewById(R.id.btnTerms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iTerm = new Intent(getContext(), WebPage.class);
                // If WebPage is already on top of the task, SINGLE_TOP reuses it instead of
                // stacking a second copy.
                iTerm.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                iTerm.putExtra("title", getResources().getString(R.string.lb_about_term));
                iTerm.putExtra("url", "http://app-site.example/terms");
                startActivity(iTerm);
            }
        });

        fragment.findViewById(R.id.btnPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iPrivacy = new Intent(getContext(), WebPage.class);
                iPrivacy.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                iPrivacy.putExtra("title", getResources().getString(R.string.lb_about_policy));
                // Same pattern as the terms row: only the title resource and the address differ.
                iPrivacy.putExtra("url", "http://app-site.example/privacy");
                startActivity(iPrivacy);
            }
        });

        // All sign-out work is delegated to the hosting BaseActivity, which this cast assumes it
        // is.
        fragment.findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).logOut();
            }
        });

        LibFunction.setStatusTransparent(getActivity(), false);
        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow pops this page from the parent container rather than finishing the
            // activity.
            case android.R.id.home:
                ((BaseContainerFragment) getParentFragment()).popFragment();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
