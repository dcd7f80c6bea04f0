/*
 * Runs once per process before any activity: it copies the YouTube key and API address from string
 * resources into static fields, then starts crash reporting, the Parse client pointed at its
 * configured server, Parse's Facebook login and Branch. The static fields stay null until onCreate
 * has run.
 */
package io.pid.android.Pidio;

import android.app.Application;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;
import io.pid.android.Pidio.app.ManagePlayer.ContentPlayer;
import io.pid.android.Pidio.library.LibSetting;

/**
 * Starts the services every screen relies on; their addresses and keys are settings in the
 * resources.
 */
public class PidioApp extends Application {

    /**
     * Not assigned in this class, so it reads null until other code sets it.
     */
    public static ContentPlayer contentPlayer;
    public static String DEVELOPER_KEY;
    public static String API_YOUTUBE;

    @Override
    public void onCreate() {
        super.onCreate();
        DEVELOPER_KEY = getString(R.string.youtube_developer_key);
        API_YOUTUBE = getString(R.string.youtube_api_url);
        Fabric.with(this, new Crashlytics());
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        // Builds on the Parse client configured just above, so it has to stay after
        // Parse.initialize.
        ParseFacebookUtils.initialize(this);
        Branch.getAutoInstance(this);
    }

    public static void trackScreen(String screenName) {
        // Only logs when LibSetting.SHOW_LOG is on.
        if (LibSetting.SHOW_LOG) Log.i(LibSetting.TAG_PIDIO, "Screen: " + screenName);
    }
}
