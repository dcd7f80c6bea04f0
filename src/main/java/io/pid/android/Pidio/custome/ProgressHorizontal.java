/*
 * Draws a horizontal bar: a primary-dark background with an accent-coloured child view whose width
 * shows a percentage of the bar's own width.
 */
package io.pid.android.Pidio.custome;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import io.pid.android.Pidio.R;

public class ProgressHorizontal extends RelativeLayout {
    private View vProgress;
    /**
     * Measured width in pixels. It stays 0 until the posted runnable runs after attach, so any
     * earlier setProgress call gives the inner view zero width.
     */
    private int width;

    public ProgressHorizontal(Context context, AttributeSet attrs) {
        super(context, attrs);

        vProgress = new View(context);
        addView(vProgress);

        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        vProgress.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Posting defers the read until after layout, when getWidth returns a real size, and then
        // fills the bar completely.
        post(new Runnable() {
            @Override
            public void run() {
                width = getWidth();
                setProgress(100);
            }
        });
    }

    public void setProgress(int progress) {
        // Multiplying before dividing keeps integer precision, so width 720 and progress 50 give
        // 360 pixels.
        int val = width * progress / 100;
        vProgress.setLayoutParams(new RelativeLayout.LayoutParams(val, LayoutParams.MATCH_PARENT));
    }
}
