/*
 * Adds horizontal offsets to grid items so that both outer edges and every gap between columns
 * come out about side pixels wide. Integer division can shift a gap by one pixel.
 */
package com.valnomex.app;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class GridPadding extends RecyclerView.ItemDecoration {
    private final int side;

    public GridPadding(int side) {
        this.side = side;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Views not laid out by a GridLayoutManager get no offsets.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        GridLayoutManager.LayoutParams gridParams = layoutParams instanceof GridLayoutManager.LayoutParams ? (GridLayoutManager.LayoutParams) layoutParams : null;
        if (gridParams == null) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        GridLayoutManager gridLayoutManager = layoutManager instanceof GridLayoutManager ? (GridLayoutManager) layoutManager : null;
        // Items spanning the whole row get no side offsets.
        if (gridLayoutManager == null || gridParams.getSpanSize() == gridLayoutManager.getSpanCount()) {
            return;
        }
        int spanIndex = gridParams.getSpanIndex();
        int spanCount = gridLayoutManager.getSpanCount();
        // With side 30 and 3 columns, the left/right offsets are 30/10, 20/20 and 10/30. Each gap
        // is therefore 10+20 or 20+10, which is 30, and each outer edge is 30.
        outRect.left = side - ((spanIndex * side) / spanCount);
        outRect.right = ((spanIndex + 1) * side) / spanCount;
    }
}
