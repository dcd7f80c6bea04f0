/*
 * Callback for a task returning cached JSON entries and a message, or cancellation or end of data.
 */
package io.pid.android.Pidio.listener;

import io.pid.android.Pidio.cache.CacheJson;

import java.util.ArrayList;

public interface OnTaskFinishListener {
    void onFinished(ArrayList<CacheJson> cache, String message);
    void onCanceled();
    void onEOF();
}
