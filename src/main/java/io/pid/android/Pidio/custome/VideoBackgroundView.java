package io.pid.android.Pidio.custome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Background of the login screen. No background video ships with the app, so it shows one dark
 * solid colour; play and clear have nothing to start or release.
 */
public class VideoBackgroundView extends View {

    /**
     * Full alpha in the top byte, so nothing behind the view shows through.
     */
    private static final int BACKGROUND_COLOR = 0xFF263238;

    public VideoBackgroundView(Context context) {
        super(context);
        setBackgroundColor(BACKGROUND_COLOR);
    }

    public VideoBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(BACKGROUND_COLOR);
    }

    public VideoBackgroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(BACKGROUND_COLOR);
    }

    /**
     * Kept so screens can call play and clear in their lifecycle; with a plain colour both have
     * nothing to do.
     */
    public void play() {
    }

    public void clear() {
    }
}
