/*
 * Shows and toggles whether the current user follows one ParseUser. CacheFollowing holds that
 * state: has(user) tells whether it is known, and value(user) whether the user is followed.
 * setUser draws the cached state, or a disabled wait icon when it is unknown. While the view is
 * attached, handler is polled through LibFunction.startPolling; it applies the state once cached
 * and then stops the timer. A click follows at once, or asks in a dialog before unfollowing, then
 * calls the Pidio instance and updates the view through setFollow.
 */
package io.pid.android.Pidio.custome;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.parse.ParseUser;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.cache.CacheFollowing;
import io.pid.android.Pidio.library.LibFunction;

import java.util.Timer;

public class FollowButton extends LinearLayout{

    private ParseUser user;
    /**
     * Polling timer; it is started on attach and by setWait, and is cancelled and set to null on
     * detach or once the user's state has been applied.
     */
    private Timer timerMonitor = null;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The first poll that finds the user in the cache redraws the button and ends the
            // polling.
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
     * One Pidio instance per button, used for the follow and unfollow calls.
     */
    private Pidio cpPidio = new Pidio();

    private ImageView img;

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        img = new ImageView(context);
        img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        addView(img);

        setClickable(true);
        setPadding(LibFunction.dpToPx(6), LibFunction.dpToPx(6), LibFunction.dpToPx(6), LibFunction.dpToPx(6));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing while the state is uncached; setWait also disables clicks
                // during that time.
                if (CacheFollowing.has(user)) {
                    if (CacheFollowing.value(user)) {
                        // Unfollowing needs confirmation. setCancelable(false) means only the two
                        // dialog buttons can close the dialog.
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
     * The user is stored even when it is null. The button is then redrawn from the cache on every
     * call, so calling it again with the same user refreshes the view.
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
     * Green tick and border mean followed; grey add-person means not followed. The value is
     * written back to CacheFollowing, so later setUser calls for this user read it directly.
     */
    private void setFollow(boolean follow) {
        if (follow) {
            img.setImageResource(R.drawable.ic_done_green_24dp);
            setBackgroundResource(R.drawable.border8_green_transparent);
        }else {
            img.setImageResource(R.drawable.ic_person_add_grey_24dp);
            setBackgroundResource(R.drawable.border8_grey_transparent);
        }

        CacheFollowing.follow(this.user, follow);

        setClickable(true);
    }

    /**
     * Pending state with a history icon and a grey border; clicks stay off until setFollow runs.
     */
    private void setWait() {
        img.setImageResource(R.drawable.ic_history_grey_24dp);
        setBackgroundResource(R.drawable.border8_grey_transparent);

        setClickable(false);

        // A timer that stopped once an earlier user was cached is started again while attached.
        if (timerMonitor == null && ViewCompat.isAttachedToWindow(this)) timerMonitor = LibFunction.startPolling(handler);
    }
}
