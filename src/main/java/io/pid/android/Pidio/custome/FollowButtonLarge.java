/*
 * Shows and toggles whether the current user follows one ParseUser, with an icon and a label.
 * CacheFollowing holds the state: has(user) tells whether it is known, and value(user) whether the
 * user is followed. setUser draws the cached state, or a wait icon when it is unknown. While the
 * view is attached, handler is polled through LibFunction.startPolling; it applies the state once
 * cached and then stops the timer. A click follows at once, or confirms in a dialog before
 * unfollowing. unfollow() does the same without a dialog. Unlike the smaller variant, clickability
 * never changes.
 */
package io.pid.android.Pidio.custome;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseUser;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.cache.CacheFollowing;
import io.pid.android.Pidio.library.LibFunction;

import java.util.Timer;

public class FollowButtonLarge extends LinearLayout{

    private ParseUser user;
    /**
     * Polling timer; it is started on attach and by setWait, and is cleared on detach or once the
     * user's state has been applied.
     */
    private Timer timerMonitor = null;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The first poll that finds the user in the cache redraws the button and cancels the
            // timer.
            if (user != null && CacheFollowing.has(user)) {
                setFollow(CacheFollowing.value(user));
                if (timerMonitor != null) {
                    timerMonitor.cancel();
                }
                timerMonitor = null;
            }
        }
    };

    /**
     * Pidio instance that makes this button's follow and unfollow calls.
     */
    private Pidio cpPidio = new Pidio();

    private ImageView img;
    private TextView txt;

    /**
     * Lays out a fixed 24dp icon, then a label with weight 1 that fills the rest of the width. The
     * label text stays "Follow" in every state; only its colour changes.
     */
    public FollowButtonLarge(Context context, AttributeSet attrs) {
        super(context, attrs);


        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setVerticalGravity(Gravity.CENTER_VERTICAL);

        img = new ImageView(context);
        img.setLayoutParams(new LinearLayout.LayoutParams(LibFunction.dpToPx(24), LibFunction.dpToPx(24)));
        img.setImageResource(R.drawable.ic_person_add_white_24dp);
        addView(img);

        txt = new TextView(context);
        txt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        txt.setTextSize(14);
        txt.setText("Follow");
        txt.setTextColor(Color.WHITE);
        txt.setGravity(Gravity.CENTER);
        addView(txt);

        setClickable(true);
        setPadding(LibFunction.dpToPx(6), LibFunction.dpToPx(6), LibFunction.dpToPx(6), LibFunction.dpToPx(6));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays clickable even while waiting, so this cache check is the only
                // guard against clicks before the state is known.
                if (CacheFollowing.has(user)) {
                    if (CacheFollowing.value(user)) {
                        // Unfollowing needs confirmation, and the dialog can be closed only
                        // through its two buttons.
                        new AlertDialog.Builder(getContext())
                                .setMessage("Unfollow " + user.getString("fullName") + "?")
                                .setPositiveButton("Unfollow", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        cpPidio.unfollowUser(user);
                                        setFollow(false);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }else {
                        cpPidio.followUser(user);
                        setFollow(true);
                    }
                }
            }
        });
    }

    /**
     * Unfollows without a dialog, and only when the cache says the user is followed; in any other
     * case the call does nothing.
     */
    public void unfollow() {
        if (CacheFollowing.has(user) && CacheFollowing.value(user)) {
            cpPidio.unfollowUser(user);
            setFollow(false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Polling starts again on each attach, because detach clears the timer.
        timerMonitor = LibFunction.startPolling(handler);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (this.timerMonitor != null) {
            this.timerMonitor.cancel();
        }
        this.timerMonitor = null;
    }

    /**
     * The user is stored as given, then drawn from the cache, or shown as pending and polled when
     * the cache does not have it yet.
     */
    public void setUser(ParseUser user) {

        this.user = user;

        if (!CacheFollowing.has(user)) {
            setWait();
        }else {
            setFollow(CacheFollowing.value(user));
        }
    }

    /**
     * Followed uses a green icon, green label and active outline; not followed uses a white icon
     * and label with the plain outline. The value is stored in CacheFollowing for this.user.
     */
    private void setFollow(boolean follow) {
        if (follow) {
            img.setImageResource(R.drawable.ic_done_green_24dp);
            txt.setTextColor(ContextCompat.getColor(getContext(), android.R.color.holo_green_light));
            setBackgroundResource(R.drawable.transparent_button_rounded_outline_active);
        }else {
            img.setImageResource(R.drawable.ic_person_add_white_24dp);
            txt.setTextColor(Color.WHITE);
            setBackgroundResource(R.drawable.transparent_button_rounded_outline);
        }

        CacheFollowing.follow(this.user, follow);
    }

    /**
     * Pending icon; clickability is left as it is.
     */
    private void setWait() {
        img.setImageResource(R.drawable.ic_history_white_24dp);
        txt.setTextColor(Color.WHITE);
        setBackgroundResource(R.drawable.transparent_button_rounded_outline);

        // A timer that stopped once an earlier user was cached is started again while attached.
        if (timerMonitor == null && ViewCompat.isAttachedToWindow(this)) timerMonitor = LibFunction.startPolling(handler);
    }
}
