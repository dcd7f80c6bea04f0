/*
 * Callback for a tapped link in a description, giving its text and kind.
 */
package io.pid.android.Pidio.listener;

public interface OnClickDescriptionListener {

    int TYPE_MENTION = 1;
    int TYPE_TAG = 2;
    int TYPE_URL = 3;

    void onClick(String value, int typelink);
}
