/*
 * Paints a filled gray100 dome: an oval 24 pixels wider than the view on each side and twice its
 * height, swept from 0 to -180 degrees, so its upper half fills the view and its chord lies on the
 * bottom edge.
 */
package com.garsanex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public class ArcView extends View {
    private final Paint paint;
    private final int inset = 24;

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = ContextCompat.getColor(getContext(), R.color.gray100);
        paint.setAntiAlias(true);
        paint.setColor(color);

        // Both branches draw the same arc, one through the coordinate overload and one through a
        // RectF.
        if (AppUtils.usesFileProvider()) {
            canvas.drawArc(-inset, 0, getWidth() + inset, getHeight() * 2,
                    0, -180, false, paint);
        } else {
            RectF oval = new RectF(-inset, 0, getWidth() + inset, getHeight() * 2);
            canvas.drawArc(oval, 0, -180, false, paint);
        }
    }
}
