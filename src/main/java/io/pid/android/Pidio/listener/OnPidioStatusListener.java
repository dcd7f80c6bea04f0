/*
 * Callback signalling completion with a Parse exception, if any.
 */
package io.pid.android.Pidio.listener;

import com.parse.ParseException;

public interface OnPidioStatusListener {
    void onSuccess(ParseException e);
}
