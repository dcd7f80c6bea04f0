/*
 * Callback delivering one fetched pidio object or the error.
 */
package io.pid.android.Pidio.listener;

import com.parse.ParseException;
import com.parse.ParseObject;

public interface OnPidioInfoListener {

    void onFinished(ParseObject pidio, ParseException e);
}
