/*
 * Click listener that splits taps into single and double by the time between them.
 */
package io.pid.android.Pidio.listener;

import android.view.View;

public abstract class OnDoubleClickListener implements View.OnClickListener {
    private static final long DOUBLE_CLICK_TIME_DELTA = 500;
    /**
     * The time is updated on every click, so taps at 0, 300 and 700 ms count as single, double and
     * double.
     */
    long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long clickTime = System.currentTimeMillis();
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
            onDoubleClick(v);
        } else {
            onSingleClick(v);
        }
        lastClickTime = clickTime;
    }

    public abstract void onDoubleClick(View v);
    public abstract void onSingleClick(View v);
}
