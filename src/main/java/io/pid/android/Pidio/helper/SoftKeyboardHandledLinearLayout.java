package io.pid.android.Pidio.helper;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * LinearLayout that tells a listener when the soft keyboard opens or closes. After each layout it
 * compares the visible part of the window with the height of the screen's root view: when more
 * than a quarter is hidden, the keyboard is taken as shown.
 */
public class SoftKeyboardHandledLinearLayout extends LinearLayout {

    /**
     * Starts false, so a keyboard already open at the first layout is reported as a show.
     */
    private boolean isKeyboardShown = false;
    private SoftKeyboardVisibilityChangeListener listener;

    public SoftKeyboardHandledLinearLayout(Context context) {
        super(context);
        init();
    }

    public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Runs after every layout pass anywhere in the window, not only when this view lays out.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                getWindowVisibleDisplayFrame(visible);
                int rootHeight = getRootView().getHeight();
                // Example: with a 1920 px root and 1200 px visible, 720 px is hidden, more than
                // 480, so the keyboard counts as shown. Anything else that shrinks the visible
                // frame also counts toward the quarter.
                boolean shown = rootHeight - visible.height() > rootHeight / 4;
                // Only a change is reported, not every layout pass.
                if (shown != isKeyboardShown) {
                    isKeyboardShown = shown;
                    // The state still changes when no listener is set, so a listener set later
                    // hears only later changes.
                    if (listener != null) {
                        if (shown) {
                            listener.onSoftKeyboardShow();
                        } else {
                            listener.onSoftKeyboardHide();
                        }
                    }
                }
            }
        });
    }

    /**
     * Only one listener is held: a new one replaces the old, and null stops the reports.
     */
    public void setOnSoftKeyboardVisibilityChangeListener(SoftKeyboardVisibilityChangeListener listener) {
        this.listener = listener;
    }

    public interface SoftKeyboardVisibilityChangeListener {
        void onSoftKeyboardShow();

        void onSoftKeyboardHide();
    }
}
