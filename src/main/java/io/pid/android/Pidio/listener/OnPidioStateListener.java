/*
 * Callback reporting a boolean status together with its type code.
 */
package io.pid.android.Pidio.listener;

public interface OnPidioStateListener {
    void onGetStatus(Boolean status, int type);

}
