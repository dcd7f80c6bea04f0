/*
 * Base activity whose log-out and floating-player hooks do nothing by default;
 * isFloatingVideoActive returns false, so pages open the full player screen.
 */
package io.pid.android.Pidio.app;

import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import io.pid.android.Pidio.cache.CacheActivity;

public class BaseActivity extends AppCompatActivity{

    public void logOut() {
    }

    public boolean isFloatingVideoActive() {
        return false;
    }

    public void playOnFloatingPlayer(ImageView thumbnail) {
    }

    public void playOnFloatingPlayer(CacheActivity info,ImageView thumbnail) {
    }



}
