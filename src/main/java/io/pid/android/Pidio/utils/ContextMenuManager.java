package io.pid.android.Pidio.utils;

import android.support.v7.widget.RecyclerView;

/**
 * Keeps the one ContextMenu that may be open and closes it when the list under it scrolls.
 */
public class ContextMenuManager {

    private static ContextMenuManager instance;

    private ContextMenu contextMenuView;

    private ContextMenuManager() {
    }

    public static ContextMenuManager getInstance() {
        if (instance == null) {
            instance = new ContextMenuManager();
        }
        return instance;
    }

    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Any scroll closes the menu, whatever its direction or distance; dx and dy are not read.
        if (contextMenuView != null) {
            contextMenuView.dismiss();
            // Cleared so that later scroll events do nothing until another menu is held here.
            contextMenuView = null;
        }
    }
}
