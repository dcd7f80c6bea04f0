package io.pid.android.Pidio.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import io.pid.android.Pidio.library.LibFunction;

/**
 * Gutters of a grid: every cell gets half the space (in dp) on each side, so two neighbouring
 * cells are the full space apart.
 */
public class DecorationSpace extends RecyclerView.ItemDecoration {

    private int halfSpace;

    public DecorationSpace(int space) {
        // Integer halves: 8 dp at 1.5x is 12 px, so 6 px on each side; an odd 7 px gives 3 px per
        // side.
        halfSpace = LibFunction.dpToPx(space) / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpace, halfSpace, halfSpace, halfSpace);
    }
}
