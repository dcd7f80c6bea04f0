/*
 * Callback for pidio queries: results or an error, relation updates, end of data per type, or
 * cancellation.
 */
package io.pid.android.Pidio.listener;

import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;

public interface OnPidioFinishListener {
    void onFinished(List<ParseObject> pidios, ParseException e);
    void onUpdateRelation(List<ParseObject> users, ParseException e);
    void onEOF(int type);
    void onCanceled();
}
