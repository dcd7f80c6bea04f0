/*
 * Parameterless click callback, used here by ClickSpan.
 */
package io.pid.android.Pidio.listener;

public interface OnClickListener {
    void onClick();
}
