/*
 * Shows and toggles the bookmark state of one feed ParseObject as a tinted icon. CacheFeedBookmark
 * holds that state: has(feed) tells whether it is known, and value(feed) is the bookmark object,
 * or null when the feed is not bookmarked. setFeed draws the cached state, or a disabled wait icon
 * when the state is unknown. While the view is attached, handler is polled through
 * LibFunction.startPolling; it applies the state once the cache has it and then cancels the timer.
 * A click adds or removes the bookmark through Pidio, and setBookmark writes the result back to
 * the cache.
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
import io.pid.android.Pidio.cache.CacheFeedBookmark;
import io.pid.android.Pidio.library.LibFunction;

import java.util.Timer;

public class BookmarkButton extends LinearLayout {

    /**
     * Feed whose state is shown; it is null until setFeed, and while it is null the click and
     * polling paths do nothing.
     */
    private ParseObject feed;

    private ImageView img;
    /**
     * Polling timer, kept so it can be cancelled on detach or once the feed's state has been
     * applied; null when no polling runs.
     */
    private Timer timerMonitor = null;
    /**
     * Tint for the not-bookmarked icon, changed by setColor; the bookmarked tint is a fixed
     * constant.
     */
    private int normalColor = Color.BLACK;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The first poll that finds the feed in the cache redraws the icon and stops the
            // timer, so later polls end until setWait starts a new one.
            if (feed != null && CacheFeedBookmark.has(feed)) {
                setBookmark(CacheFeedBookmark.value(feed));
                if (timerMonitor != null) {
                    timerMonitor.cancel();
                }
                timerMonitor = null;
            }
        }
    };

    public BookmarkButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        img = new ImageView(context);
        img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        img.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_bookmark_border_black_24dp));
        img.setColorFilter(Color.WHITE);
        addView(img);

        // Size and padding come from the BookrmarkButton styleable, and 0 means unset: the image
        // then keeps MATCH_PARENT and gets no margin.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.BookrmarkButton);
        int padding = attributes.getDimensionPixelOffset (R.styleable.BookrmarkButton_padding, 0);
        int size = attributes.getDimensionPixelOffset (R.styleable.BookrmarkButton_size, 0);
        attributes.recycle();

        if (size > 0) {
            img.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        }

        if (padding > 0) {
            // Margins go on the params the image already has, which may be the fixed-size ones
            // above; for example, size 24px and padding 4px give a 24px icon with 4px on each
            // side.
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

                // Clicks do nothing until the state is cached. A non-null cached value means the
                // feed is bookmarked, so the click removes that object; a null value creates a new
                // bookmark.
                if (feed != null && CacheFeedBookmark.has(feed)) {
                    if (CacheFeedBookmark.value(feed) != null) {
                        Pidio.removeFeed(CacheFeedBookmark.value(feed));

                        setBookmark(null);
                    }else {
                        ParseObject bookmark = Pidio.addFeedBookmark(feed);
                        setBookmark(bookmark);
                    }

                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Polling starts again on every attach, because detach cancels the timer and sets it to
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
    }

    /**
     * Non-null means bookmarked. The object is stored in the cache for the current feed, and the
     * clicks that setWait turned off are enabled again.
     */
    private void setBookmark(ParseObject bookmark) {
        if (bookmark != null) {
            img.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_bookmark_black_24dp));
            img.setColorFilter(0xFF126AFF);
        }else {
            img.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_bookmark_border_black_24dp));
            img.setColorFilter(normalColor);
        }

        if (feed != null) {
            CacheFeedBookmark.bookmark(feed, bookmark);
        }

        setClickable(true);
    }

    private void setWait() {
        img.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_bookmark_border_black_24dp));
        img.setColorFilter(normalColor);

        setClickable(false);

        // A timer that stopped once an earlier feed was cached is started again while attached.
        if (timerMonitor == null && ViewCompat.isAttachedToWindow(this)) timerMonitor = LibFunction.startPolling(handler);
    }

    /**
     * Redraws in the new tint by replaying setFeed for the current feed; with no feed set, the
     * tint takes effect at the next draw.
     */
    public void setColor(int color) {
        this.normalColor = color;

        if (this.feed != null) {
            setFeed(this.feed);
        }
    }

    /**
     * A null feed is ignored and the previous one is kept. Otherwise an unknown state shows the
     * wait icon and starts polling, and a known state is drawn at once.
     */
    public void setFeed(ParseObject feed) {
        if (feed != null) {
            clearObject();

            this.feed = feed;

            if (!CacheFeedBookmark.has(feed)) {
                setWait();
            }else {
                setBookmark(CacheFeedBookmark.value(feed));
            }
        }
    }
}
