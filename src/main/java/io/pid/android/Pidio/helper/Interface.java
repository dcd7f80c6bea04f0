/*
 * Helper that hides the soft keyboard for the window a view belongs to.
 */
package io.pid.android.Pidio.helper;

import android.app.Service;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Interface {
    public static void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Service.INPUT_METHOD_SERVICE);
        // A view that is not attached has no window token, and then the call is skipped.
        if (v.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
