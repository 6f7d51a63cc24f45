/*
 * Spaces and paints list dividers: getItemOffsets reserves dividerSize pixels after each row, and
 * onDraw fills that gap with paint. Both methods read the same orientation and size, so the drawn
 * bar lands in the reserved gap.
 */
package com.garsanex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider of dividerSize pixels after every row but the last. The divider is inset by
 * startInset and endInset pixels across the list (left and right in a vertical list).
 */
class RowDividerDecoration extends RecyclerView.ItemDecoration {

    private final int orientation;
    private final int startInset;
    private final int endInset;
    private final Paint paint = new Paint();
    /**
     * One pixel until setDividerSize changes it; paint keeps its default color until
     * setDividerColor is called.
     */
    private int dividerSize = 1;

    RowDividerDecoration(Context context, int orientation, int startInset, int endInset) {
        this.orientation = orientation;
        this.startInset = startInset;
        this.endInset = endInset;
    }

    void setDividerColor(int color) {
        paint.setColor(color);
    }

    void setDividerSize(int size) {
        dividerSize = size;
    }

    /**
     * Every row, including the last, gets the gap at its bottom (vertical) or at its right
     * (horizontal), but onDraw skips the last row, so that gap stays empty.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, dividerSize);
        } else {
            outRect.set(0, 0, dividerSize, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();

        // Covers only the attached children and stops before the last one, so a list with a single
        // row draws nothing.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);

            if (orientation == LinearLayoutManager.VERTICAL) {
                // Adding the translation lets the divider follow a row while it animates.
                float top = child.getBottom() + child.getTranslationY();
                canvas.drawRect(parent.getPaddingLeft() + startInset, top,
                        parent.getWidth() - parent.getPaddingRight() - endInset, top + dividerSize, paint);
            } else {
                float left = child.getRight() + child.getTranslationX();
                canvas.drawRect(left, parent.getPaddingTop() + startInset,
                        left + dividerSize, parent.getHeight() - parent.getPaddingBottom() - endInset, paint);
            }
        }
    }
}
