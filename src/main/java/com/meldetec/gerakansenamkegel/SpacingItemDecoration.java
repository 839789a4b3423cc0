/*
 * Gives every grid item the same margin on all four sides, one density-scaled pixel, computed once
 * when the decoration is built.
 */
package com.meldetec.gerakansenamkegel;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Keeps a thin gap around each thumbnail of the grid.
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    /**
     * Math.round makes the gap 2 px at density 1.5 and 1 px at density 0.75.
     */
    public SpacingItemDecoration(Context context) {
        // 1dp
        spacing = Math.round(context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Offsets of neighbours add up, so two adjacent thumbnails end up twice the spacing apart,
        // e.g. 2 px at density 1.0.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
