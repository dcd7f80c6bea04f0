/*
 * Vertical container drawn on a shadow background with a fixed width of 240 dp. It removes itself
 * from its parent on dismiss.
 */
package io.pid.android.Pidio.utils;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import io.pid.android.Pidio.R;
import io.pid.android.Pidio.library.LibFunction;

public class ContextMenu extends LinearLayout{
    /**
     * Converted to pixels once, when the class is first loaded.
     */
    private static final int CONTEXT_MENU_WIDTH = LibFunction.dpToPx(240);

    public ContextMenu(Context context) {
        super(context);
        // The constructor runs loadLayout before init, and loadLayout does nothing here.
        loadLayout();
        init();
    }

    public void loadLayout() {
    }

    public void init() {
        setBackgroundResource(R.drawable.bg_container_shadow);
        setOrientation(LinearLayout.VERTICAL);

        LayoutParams params = new LayoutParams(CONTEXT_MENU_WIDTH, LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * The view must be attached to a ViewGroup when this is called, because a detached view has a
     * null parent.
     */
    public void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
    }
}
