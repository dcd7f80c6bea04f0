/*
 * Shows and toggles a like on either a feed or a pidio ParseObject, one at a time. Feed state
 * lives in CacheFeedFavorite and pidio state in CachePidioFavorite; in each, has tells whether the
 * state is known, and value is the like object or null. setFeed and setPidio clear the other
 * object, then draw the cached state or a disabled wait icon. While the view is attached, handler
 * is polled through LibFunction.startPolling; it applies the state once cached and then stops the
 * timer. A click adds or removes the like through Pidio, and setLike stores the result.
 */
package io.pid.android.Pidio.custome;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.parse.ParseObject;

import io.pid.android.Pidio.ContentProvider.Pidio;
import io.pid.android.Pidio.R;
import io.pid.android.Pidio.cache.CacheFeedFavorite;
import io.pid.android.Pidio.cache.CachePidioFavorite;
import io.pid.android.Pidio.library.LibFunction;

import java.util.Timer;

public class LoveButton extends LinearLayout{

    /**
     * After setFeed or setPidio exactly one of feed and pidio is non-null, because clearObject
     * runs first; before either call both are null.
     */
    private ParseObject feed;
    private ParseObject pidio;

    private ImageView img;
    /**
     * Polling timer; it is started on attach and by setWait, and is cleared on detach or once a
     * cached state has been applied.
     */
    private Timer timerMonitor = null;
    /**
     * Tint for the outline and wait icons, changed by setColor; a liked heart is always red.
     */
    private int normalColor = Color.BLACK;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each poll checks both objects, but only the one currently set can match; the first
            // match redraws the icon and ends the polling.
            if (feed != null && CacheFeedFavorite.has(feed)) {
                setLike(CacheFeedFavorite.value(feed));
                if (timerMonitor != null) {
                    timerMonitor.cancel();
                }
                timerMonitor = null;
            }

            if (pidio != null && CachePidioFavorite.has(pidio)) {
                setLike(CachePidioFavorite.value(pidio));
                if (timerMonitor != null) {
                    timerMonitor.cancel();
                }
                timerMonitor = null;
            }
        }
    };

    public LoveButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        img = new ImageView(context);
        img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        img.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_favorite_outline_24dp));
        img.setColorFilter(Color.WHITE);
        addView(img);

        // Size and padding come from the LoveButton styleable, and 0 means unset: the image then
        // stays MATCH_PARENT with no margin.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.LoveButton);
        int padding = attributes.getDimensionPixelOffset (R.styleable.LoveButton_padding, 0);
        int size = attributes.getDimensionPixelOffset (R.styleable.LoveButton_size, 0);
        attributes.recycle();

        if (size > 0) {
            img.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        }

        if (padding > 0) {
            // Margins go on the image's current params. For example, size 20px and padding 2px
            // give a 20px heart with 2px around it.
            LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams) img.getLayoutParams();
            lparam.setMargins(padding, padding, padding, padding);
        }

        final Animation pulse = AnimationUtils.loadAnimation(context, R.anim.pulse);

        setClickable(true);
        setPadding(LibFunction.dpToPx(6), LibFunction.dpToPx(6), LibFunction.dpToPx(6), LibFunction.dpToPx(6));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(pulse);

                // A click only acts once the state is cached. A non-null value is an existing
                // like, which is removed; a null value creates a new like.
                if (feed != null && CacheFeedFavorite.has(feed)) {
                    if (CacheFeedFavorite.value(feed) != null) {
                        Pidio.removeFeed(CacheFeedFavorite.value(feed));

                        setLike(null);
                    }else {
                        ParseObject like = Pidio.addFeedFavorite(feed);
                        setLike(like);
                    }

                }

                // Because only one of feed and pidio is set, at most one of the two blocks runs
                // per click. Pidio.removeFeed is used for both kinds of like object.
                if (pidio != null && CachePidioFavorite.has(pidio)) {
                    if (CachePidioFavorite.value(pidio) != null) {
                        Pidio.removeFeed(CachePidioFavorite.value(pidio));

                        setLike(null);
                    }else {
                        ParseObject like = Pidio.addPidioFavorite(pidio);
                        setLike(like);
                    }

                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Polling starts again on each attach, because detach cancels the timer and sets it to
        // null.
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

    private void clearObject() {
        this.feed = null;
        this.pidio = null;
    }

    /**
     * A non-null like draws the filled heart in red, and null draws the outline in normalColor.
     * The value is cached under whichever object is set, and clicks are enabled again.
     */
    private void setLike(ParseObject like) {
        if (like != null) {
            img.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_favorite_24dp));
            img.setColorFilter(Color.RED);
        }else {
            img.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_favorite_outline_24dp));
            img.setColorFilter(normalColor);
        }

        if (feed != null) {
            CacheFeedFavorite.like(feed, like);
        }

        if (pidio != null) {
            CachePidioFavorite.like(pidio, like);
        }

        setClickable(true);
    }

    /**
     * Pending state with a history icon in normalColor; clicks stay off until setLike runs, and
     * polling resumes if it had stopped.
     */
    private void setWait() {
        img.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_history_grey_24dp));
        img.setColorFilter(normalColor);

        setClickable(false);

        // A timer that stopped once an earlier object was cached is started again while attached.
        if (timerMonitor == null && ViewCompat.isAttachedToWindow(this)) timerMonitor = LibFunction.startPolling(handler);
    }

    /**
     * Redraws in the new tint by replaying the setter for whichever object is set; with neither
     * set, the tint waits for the next draw.
     */
    public void setColor(int color) {
        this.normalColor = color;

        if (this.feed != null) {
            setFeed(this.feed);
        }

        if (this.pidio != null) {
            setPidio(this.pidio);
        }
    }

    /**
     * A null feed is ignored. Otherwise pidio is cleared, and the feed is drawn from
     * CacheFeedFavorite or marked as pending.
     */
    public void setFeed(ParseObject feed) {
        if (feed != null) {
            clearObject();

            this.feed = feed;

            if (!CacheFeedFavorite.has(feed)) {
                setWait();
            }else {
                setLike(CacheFeedFavorite.value(feed));
            }
        }
    }

    /**
     * A null pidio is ignored. Otherwise feed is cleared, and the pidio is drawn from
     * CachePidioFavorite or marked as pending.
     */
    public void setPidio(ParseObject pidio) {
        if (pidio != null) {
            clearObject();

            this.pidio = pidio;

            if (!CachePidioFavorite.has(pidio)) {
                setWait();
            }else {
                setLike(CachePidioFavorite.value(pidio));
            }
        }
    }
}
